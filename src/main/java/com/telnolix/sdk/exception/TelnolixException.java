/*
 * Checked exception for the SDK, built from a message or wrapping another exception.
 */
package com.telnolix.sdk.exception;

public class TelnolixException extends Exception{

    public TelnolixException(String message){
        super(message);
    }

    public TelnolixException(Exception exception){
        super(exception);
    }

}
