/*
 * Names why a claim exists, with a translated label and a lenient parse from stored names.
 */
package com.norsavo.phoenixshop.auctionhouse.model;

import com.norsavo.phoenixshop.internal.Translations;

import java.util.Locale;

public enum ClaimReason {
	EXPIRED, CANCELLED, REMOVED, BOUGHT, WON, SOLD, REFUND;

	public String label() {
		return Translations.t("auction-house.reasons." + name().toLowerCase(Locale.ROOT))[0];
	}

	public static ClaimReason of(String name) {
		try {
			return valueOf(name);
		} catch (IllegalArgumentException | NullPointerException ex) {
			// Unknown or null names fall back to EXPIRED, so Claim.read never fails on the reason.
			return EXPIRED;
		}
	}
}
