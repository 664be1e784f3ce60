package com.norsavo.phoenixshop.sdk.core.license;

import com.google.gson.annotations.SerializedName;
import com.norsavo.phoenixshop.lib.common.utils.api.ProductVersion;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Represents the POJO response received from the Phoenix Plugins authentication server.
 * This data contains session info, token expiry, and grace period data used for 
 * local validation if the server is unreachable.
 *
 */
@ToString
@Getter
@AllArgsConstructor
public class AuthenticationResponse {

    /**
     * The current version available for the authenticated product.
     */
    @SerializedName("current_version")
    private final ProductVersion currentVersion;

    /**
     * The session authentication token.
     */
    @SerializedName("auth_token")
    private String authToken;

    /**
     * UNIX timestamp (ms) when the session token expires.
     */
    @SerializedName("auth_token_expiry")
    private long authTokenExpiry;

    /**
     * Signed data blob used for offline verification during server outages.
     */
    @SerializedName("grace_period_signature")
    private String gracePeriodSignature;

    /**
     * Time when the local grace period expires.
     */
    @SerializedName("grace_period_expiry")
    private long gracePeriodExpiry;

}
