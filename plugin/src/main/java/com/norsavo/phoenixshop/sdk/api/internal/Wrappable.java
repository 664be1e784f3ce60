package com.norsavo.phoenixshop.sdk.api.internal;

/**
 * Represents an interface for unwrapping an object.
 *
 */
public interface Wrappable {
    /**
     * Returns the unwrapped object. The ideal return value for this method is
     * the root object implementation. However, implementers who have not worked
     * with a central object that can be returned as root can simply return the
     * implementation of the demanded instance directly.
     *
     * @return the unwrapped instance
     */
    Object unwrap();
}
