/*
 * Unchecked exception carrying the message of a validation failure.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.limbo;

public class ObjectValidationException extends IllegalArgumentException {
    public ObjectValidationException(String s) {
        super(s);
    }
}
