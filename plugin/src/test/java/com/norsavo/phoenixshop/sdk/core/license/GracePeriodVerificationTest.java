package com.norsavo.phoenixshop.sdk.core.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyException;

import org.junit.jupiter.api.Test;

class GracePeriodVerificationTest {

    @Test
    void noGracePeriodIsAccepted() throws Exception {
        byte[] signature = new byte[256];
        assertFalse(new GracePeriodVerification(signature, System.currentTimeMillis() - 1000).validate());
        // A period still running cannot be checked: there is no key.
        assertThrows(KeyException.class, () -> new GracePeriodVerification(signature, Long.MAX_VALUE).validate());
    }
}
