// Stand-in for BetterModel's BukkitAdapter (kr.toxicity.model.api.bukkit.platform.BukkitAdapter).
package kr.toxicity.model.api.bukkit.platform;

import kr.toxicity.model.api.platform.PlatformEntity;
import kr.toxicity.model.api.platform.PlatformLocation;
import kr.toxicity.model.api.platform.PlatformPlayer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static PlatformPlayer adapt(Player player) {
        return new PlatformPlayer(player.getUniqueId());
    }

    public static PlatformEntity adapt(Entity entity) {
        return new PlatformEntity(entity.getUniqueId());
    }

    public static PlatformLocation adapt(Location location) {
        return new PlatformLocation(location.getWorld() == null ? null : location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }
}
