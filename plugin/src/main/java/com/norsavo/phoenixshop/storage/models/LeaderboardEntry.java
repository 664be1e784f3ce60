/*
 * Immutable leaderboard row pairing a player's UUID and name with their summed total.
 */
package com.norsavo.phoenixshop.storage.models;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class LeaderboardEntry {

    private final String playerUuid;
    private final String playerName;
    private final double total;

}
