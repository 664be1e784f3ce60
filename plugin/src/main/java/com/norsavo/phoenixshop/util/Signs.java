/*
 * Writes lines to a sign block and pushes the change to nearby players in the same world.
 */
package com.norsavo.phoenixshop.util;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;

public final class Signs {

    private Signs() {
    }

    public static void write(Block block, String[] lines) {
        if (block == null)
            return;
        BlockState state = block.getState();
        if (!(state instanceof Sign))
            return;
        Sign face = (Sign) state;
        // Unchanged text ends here, sparing a block update and packets.
        if (Arrays.equals(face.getLines(), lines))
            return;
        for (int line = 0; line < lines.length; line++)
            face.setLine(line, lines[line]);
        // Forces the state onto the block without applying physics.
        face.update(true, false);
        Location location = block.getLocation();
        // View distance in chunks times 16 blocks, compared squared: a view distance of 10 gives
        // 160 blocks, or 25600 squared.
        double range = Bukkit.getViewDistance() * 16.0;
        for (Player player : block.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= range * range)
                player.sendBlockUpdate(location, face);
        }
    }
}
