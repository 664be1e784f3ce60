/*
 * Checks that a cached add-on list was signed for this licence: a SHA256withRSA signature, decoded
 * from Base64, is verified over a text payload against the public key that GracePeriodVerification
 * loads.
 */
package com.norsavo.phoenixshop.lib.common.utils.api.authentication;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Verifies the listed add-ons covered by a signed NorsaVo licence.
 */
public final class AddonEntitlements {

    private AddonEntitlements() {}

    public static boolean isSigned(String license, long gracePeriodExpiry, List<String> addons, String signature)
            throws Exception {
        // A null licence, list or signature returns false before any key is loaded; a malformed
        // Base64 signature throws instead.
        if (license == null || addons == null || signature == null) return false;

        Signature perf = Signature.getInstance("SHA256withRSA");
        perf.initVerify(GracePeriodVerification.loadPublicKey());
        perf.update(payload(license, gracePeriodExpiry, addons).getBytes(StandardCharsets.UTF_8));
        return perf.verify(Base64.getDecoder().decode(signature));
    }

    static String payload(String license, long gracePeriodExpiry, List<String> addons) {
        // Example: key " ab-1 ", expiry 100 and add-ons [x, y] give "AB-1:100:x,y"; a reordered
        // list gives different bytes and fails verification.
        return license.trim().toUpperCase(Locale.ROOT) + ":" + gracePeriodExpiry + ":" + String.join(",", addons);
    }
}
