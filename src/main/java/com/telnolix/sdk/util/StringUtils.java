package com.telnolix.sdk.util;

public final class StringUtils {

    /**
     * Returns true for null or a zero-length string; a string of only spaces counts as not empty.
     */
    public static Boolean isNullOrEmpty(String string){
        return (string == null || string.length() == 0);
    }

    /**
     * Gives the code's decimal digits as text, not the character, so each path part stays an
     * opaque token.
     */
    public static String charFromCode(int code) {
        return String.valueOf(code);
    }
}
