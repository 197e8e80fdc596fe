/*
 * Stand-in for com.microsoft.services.msa.LiveOperationException (MSA auth library, not served by any
 * registry): the checked exception the app declares and catches around its OneDrive calls.
 */
package com.microsoft.services.msa;

public class LiveOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
