package com.telnolix.sdk.util;

public final class StringUtils {

    /**
     * Returns true for null or a zero-length string; a string of only spaces counts as not empty.
     */
    public static Boolean isNullOrEmpty(String string){
        return (string == null || string.length() == 0);
    }
}
