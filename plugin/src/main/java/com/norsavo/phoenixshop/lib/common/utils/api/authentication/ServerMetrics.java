/*
 * Carries a server's identity, domains and player counts to Gson, with each field renamed to the
 * snake_case key in its @SerializedName. Every value is passed in through the constructor and
 * stored as given, and the nested sample type pairs a timestamp with a player count to make up the
 * online_players_timeline array.
 */
package com.norsavo.phoenixshop.lib.common.utils.api.authentication;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class ServerMetrics {

    @SerializedName("server_id")
    private final String serverId;
    @SerializedName("server_version")
    private final String serverVersion;
    @SerializedName("server_software")
    private final String serverSoftware;
    @SerializedName("server_domain")
    private final String serverDomain;
    @SerializedName("server_domains")
    private final List<String> serverDomains;
    @SerializedName("online_players")
    private final int onlinePlayers;
    @SerializedName("online_players_timeline")
    private final List<OnlinePlayersSample> onlinePlayersTimeline;
    @SerializedName("reason")
    private final String reason;

    /**
     * No argument is checked or copied, so nulls pass straight through and later changes to the
     * passed lists show up in what is serialized.
     */
    public ServerMetrics(String serverId, String serverVersion, String serverSoftware, String serverDomain,
                         List<String> serverDomains,
                         int onlinePlayers, List<OnlinePlayersSample> onlinePlayersTimeline, String reason) {
        this.serverId = serverId;
        this.serverVersion = serverVersion;
        this.serverSoftware = serverSoftware;
        this.serverDomain = serverDomain;
        this.serverDomains = serverDomains;
        this.onlinePlayers = onlinePlayers;
        this.onlinePlayersTimeline = onlinePlayersTimeline;
        this.reason = reason;
    }

    @Getter
    @ToString
    public static class OnlinePlayersSample {

        @SerializedName("timestamp")
        private final long timestamp;
        @SerializedName("online_players")
        private final int onlinePlayers;

        public OnlinePlayersSample(long timestamp, int onlinePlayers) {
            this.timestamp = timestamp;
            this.onlinePlayers = onlinePlayers;
        }
    }
}
