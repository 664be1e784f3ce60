// Part of the plug-in stand-ins (no library of its own): the claimed areas of the claim plug-in
// stand-ins (GriefPrevention, Towny, Lands), read from the `areas` list of the stand-in's config.yml.
package stubs.plugins;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Each entry: {@code {world: world, from: [x, z], to: [x, z], owner: Alice, members: [Bob]}}; an
 * area spans every height. Its owner and members may build in it, nobody else.
 */
public final class Plots {
    private final List<Plot> plots = new ArrayList<>();

    public static Plots read(Plugin plugin) {
        Plots read = new Plots();
        for (Map<?, ?> entry : StandIns.config(plugin).getMapList("areas")) {
            List<?> from = (List<?>) entry.get("from");
            List<?> to = (List<?>) entry.get("to");
            Set<String> builders = new HashSet<>();
            builders.add(String.valueOf(entry.get("owner")).toLowerCase(Locale.ROOT));
            Object members = entry.get("members");
            if (members instanceof List<?> names) for (Object name : names) builders.add(String.valueOf(name).toLowerCase(Locale.ROOT));
            read.plots.add(new Plot(String.valueOf(entry.get("world")), number(from, 0), number(from, 1), number(to, 0), number(to, 1), builders));
        }
        return read;
    }

    private static int number(List<?> pair, int index) {
        return ((Number) pair.get(index)).intValue();
    }

    /** The area holding the location, or null outside every area. */
    public Plot at(Location at) {
        if (at == null || at.getWorld() == null) return null;
        for (Plot plot : plots) if (plot.contains(at)) return plot;
        return null;
    }

    public static final class Plot {
        private final String world;
        private final int minX, minZ, maxX, maxZ;
        private final Set<String> builders;

        Plot(String world, int x1, int z1, int x2, int z2, Set<String> builders) {
            this.world = world;
            this.minX = Math.min(x1, x2);
            this.minZ = Math.min(z1, z2);
            this.maxX = Math.max(x1, x2);
            this.maxZ = Math.max(z1, z2);
            this.builders = builders;
        }

        boolean contains(Location at) {
            return at.getWorld().getName().equals(world) && at.getBlockX() >= minX && at.getBlockX() <= maxX
                    && at.getBlockZ() >= minZ && at.getBlockZ() <= maxZ;
        }

        /** Whether the player (by the name the server knows for the id) owns the area or is a member. */
        public boolean allows(UUID player) {
            OfflinePlayer known = Bukkit.getOfflinePlayer(player);
            return known.getName() != null && builders.contains(known.getName().toLowerCase(Locale.ROOT));
        }
    }
}
