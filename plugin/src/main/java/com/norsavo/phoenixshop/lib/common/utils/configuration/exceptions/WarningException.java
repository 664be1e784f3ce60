/*
 * Warning-level checked configuration exception, sibling of ErrorException, message only.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions;

public class WarningException extends ConfigurationException {
    public WarningException(String message) {
        super(message);
    }
}
