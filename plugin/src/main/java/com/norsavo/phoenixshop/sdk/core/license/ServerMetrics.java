package com.norsavo.phoenixshop.sdk.core.license;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.ToString;

/**
 * Represents server metrics that will be sent to the license server.
 * This class holds information about the server and its state.
 *
 */
@Getter
@ToString
public class ServerMetrics {

    /**
     * Identifier of the server.
     */
    @SerializedName("server_id")
    private final String serverId;
    /**
     * Version of the server.
     */
    @SerializedName("server_version")
    private final String serverVersion;
    /**
     * Name and version of the server software (e.g., "Paper 1.20.4").
     */
    @SerializedName("server_software")
    private final String serverSoftware;
    /**
     * Domain of the server.
     */
    @SerializedName("server_domain")
    private final String serverDomain;
    /**
     * Current amount of online players.
     */
    @SerializedName("online_players")
    private final int onlinePlayers;

    /**
     * Constructs new ServerMetrics.
     *
     * @param serverId       The identifier of the server
     * @param serverVersion  Version of the server
     * @param serverSoftware The server software being used
     * @param serverDomain   Domain of the server
     * @param onlinePlayers  The number of players currently online on the server
     */
    public ServerMetrics(String serverId, String serverVersion, String serverSoftware, String serverDomain, int onlinePlayers) {
        // Fields are stored exactly as given; nothing is checked for null, and a negative player
        // count is kept as is.
        this.serverId = serverId;
        this.serverVersion = serverVersion;
        this.serverSoftware = serverSoftware;
        this.onlinePlayers = onlinePlayers;
        // The domain is assigned last, though it comes fourth in the parameter list, so care is
        // needed when parameters are reordered because the order of these assignments carries no
        // meaning.
        this.serverDomain = serverDomain;
    }

}
