// Stand-in for the VotingPlugin plug-in (com.bencodez.votingplugin.VotingPluginMain).
package com.bencodez.votingplugin;

import com.bencodez.votingplugin.user.VotingPluginUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/** Keeps one user, with its vote points, per player in memory. */
public class VotingPluginMain extends JavaPlugin {
    private final Map<UUID, VotingPluginUser> users = new HashMap<>();

    public synchronized VotingPluginUser getUser(UUID player) {
        return users.computeIfAbsent(player, VotingPluginUser::new);
    }
}
