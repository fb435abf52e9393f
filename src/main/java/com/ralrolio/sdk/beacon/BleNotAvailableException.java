/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.ralrolio.sdk.beacon;

public class BleNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 2242747823097637729L;

    public BleNotAvailableException(String message) {
        super(message);
    }
}
