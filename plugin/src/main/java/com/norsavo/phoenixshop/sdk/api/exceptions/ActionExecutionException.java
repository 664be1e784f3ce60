package com.norsavo.phoenixshop.sdk.api.exceptions;

/**
 * This exception is thrown from inside a CommandAction to stop the entire execution from advancing.
 *
 */
public class ActionExecutionException extends Exception {
    /**
     * Constructs a new action execute exception
     */
    public ActionExecutionException() {
    }

    /**
     * Constructs a new action execute exception with a reason
     *
     * @param message the exception reason
     */
    public ActionExecutionException(String message) {
        // The message is passed to Exception unchanged; the no-argument constructor leaves it
        // null.
        super(message);
    }
}
