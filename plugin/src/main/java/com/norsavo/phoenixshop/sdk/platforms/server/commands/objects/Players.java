/*
 * A list of players copied from the given collection, used by the Players resolver for one or all
 * online players.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.commands.objects;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.entity.Player;

public class Players extends ArrayList<Player> {
    public Players(Collection<? extends Player> players) {
        super(players);
    }
}
