// Stand-in for the WorldGuard API (com.sk89q.worldguard.session.SessionManager): who may ignore regions.
package com.sk89q.worldguard.session;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;

public class SessionManager {

    /** By the permission worldguard.region.bypass.&lt;world&gt;. */
    public boolean hasBypass(LocalPlayer player, World world) {
        return player.hasPermission("worldguard.region.bypass." + world.getName());
    }
}
