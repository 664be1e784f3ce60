/*
 * Error-level configuration exception; the writer throws it for unsupported types.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions;

public class ErrorException extends ConfigurationException {
    public ErrorException(String message) {
        super(message);
    }
}
