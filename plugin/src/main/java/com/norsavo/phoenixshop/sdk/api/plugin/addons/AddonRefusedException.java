package com.norsavo.phoenixshop.sdk.api.plugin.addons;

/**
 * Thrown by an {@link AddonGate} to refuse that an addon be loaded.
 */
public class AddonRefusedException extends RuntimeException {

    /**
     * Creates an exception with an empty message.
     */
    public AddonRefusedException() {
    }

    /**
     * Creates an exception with a descriptive reason.
     *
     * @param reason why the addon was refused
     */
    public AddonRefusedException(String reason) {
        // The reason becomes the exception message; the no-argument constructor leaves the message
        // empty.
        super(reason);
    }

}
