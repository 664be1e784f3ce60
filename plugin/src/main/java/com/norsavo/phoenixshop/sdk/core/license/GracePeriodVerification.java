package com.norsavo.phoenixshop.sdk.core.license;

import java.security.KeyException;
import java.security.PublicKey;

import lombok.AllArgsConstructor;

/**
 * Checks the grace period that the licence server signs with each login, which lets a licensed
 * server keep running for a while when the licence server cannot be reached.
 * <p>
 * A signature can only be checked with the licence server's public key, and no such key exists
 * in this build: no grace period is ever accepted.
 */
@AllArgsConstructor
public class GracePeriodVerification {

    /**
     * The licence server's signature over the grace period.
     */
    private final byte[] signature;

    /**
     * UNIX timestamp (ms) when the grace period ends.
     */
    private final long gracePeriodExpiry;

    /**
     * The licence server's public key.
     *
     * @throws KeyException always: there is no key
     */
    public static PublicKey loadPublicKey() throws KeyException {
        throw new KeyException("No public key is available to verify licence signatures");
    }

    /**
     * @return {@code false} when the grace period is over
     * @throws KeyException when it is not over: its signature cannot be checked without a key
     */
    public boolean validate() throws Exception {
        if (gracePeriodExpiry <= System.currentTimeMillis()) {
            return false;
        }
        // Checking the signature needs the key, which loadPublicKey cannot give.
        loadPublicKey();
        return false;
    }
}
