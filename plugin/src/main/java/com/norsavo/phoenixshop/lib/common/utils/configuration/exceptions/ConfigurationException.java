/*
 * Checked, message-only base for configuration failures.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions;

public class ConfigurationException extends Exception {
    /**
     * Protected, so only subclasses or package code construct it.
     */
    protected ConfigurationException(String message) {
        super(message);
    }
}
