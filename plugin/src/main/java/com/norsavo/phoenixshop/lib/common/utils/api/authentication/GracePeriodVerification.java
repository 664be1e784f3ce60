package com.norsavo.phoenixshop.lib.common.utils.api.authentication;

/**
 * The sdk's grace-period check under this package's name: no key exists, so nothing it checks
 * is ever accepted, and loadPublicKey always throws.
 */
public class GracePeriodVerification extends com.norsavo.phoenixshop.sdk.core.license.GracePeriodVerification {

    public GracePeriodVerification(byte[] signature, long gracePeriodExpiry) {
        super(signature, gracePeriodExpiry);
    }
}
