package com.mivolin.pickupplus.exceptions;

/**
 * A failure whose message is meant for the user as it is.
 */
public class CustomException extends Exception {

    public CustomException(String message) {
        super(message);
    }
}
