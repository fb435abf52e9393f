/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package com.ralrolio.sdk.beacon.client;

public class DataProviderException extends Exception {

    public DataProviderException(String message) {
        super(message);
    }
}
