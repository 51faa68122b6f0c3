/*
 * Unchecked exception for a failed hash check; the no-argument form uses a fixed default message.
 */
package com.ixvedex.packaging.util;

public class HashValidationException extends RuntimeException {
    public HashValidationException() {
        super("Invalid hash supplied.");
    }

    public HashValidationException(String message) {
        super(message);
    }

    public HashValidationException(String message, Throwable err) {
        super(message, err);
    }
}
