package com.norsavo.phoenixshop.sdk.core.license;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Represents the POJO response for a session renewal event.
 * <p>
 * Holding updated authentication tokens and grace period data.
 *
 */
@AllArgsConstructor
@Getter
public class RenewResponse {

    /**
     * The refreshed session authentication token.
     */
    private final String authToken;

    /**
     * UNIX timestamp (ms) when the new session token expires.
     */
    private final long authTokenExpiry;

    /**
     * Updated signed data blob used for offline verification.
     */
    private final String gracePeriodSignature;

    /**
     * Time when the updated local grace period expires.
     */
    private final long gracePeriodExpiry;
    
}
