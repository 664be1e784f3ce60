/*
 * Pairs a fake entity with a flag saying whether its viewers should be refreshed automatically.
 * refreshAudience() collects the players within range of the entity, orders them nearest first,
 * hands that list to the entity as its audience and returns the same list.
 */
package com.norsavo.phoenixshop.lib.common.services.services.watcher;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntity;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;

@AllArgsConstructor
@Getter
public class WatcherEntry {
    private final FakeEntity entity;
    private final boolean autoUpdateAudience;

    public List<Player> refreshAudience(double range) {
        Location entityLocation = entity.getLocation();
        List<Player> audience = new ArrayList<>();

        audience.addAll(BukkitUtil.getNearbyPlayers(entityLocation, range));
        // Squared distance gives the same order as true distance without a square root; nearest
        // players come first.
        audience.sort((a, b) -> Double.compare(a.getLocation().distanceSquared(entityLocation), b.getLocation().distanceSquared(entityLocation)));
        entity.setAudience(audience);

        return audience;
    }
}
