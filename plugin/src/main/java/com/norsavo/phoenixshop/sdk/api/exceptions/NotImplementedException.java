/*
 * Unchecked exception, with or without a reason message, so callers need no throws clause.
 */
package com.norsavo.phoenixshop.sdk.api.exceptions;

public class NotImplementedException extends RuntimeException {
    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String reason) {
        super(reason);
    }
}
