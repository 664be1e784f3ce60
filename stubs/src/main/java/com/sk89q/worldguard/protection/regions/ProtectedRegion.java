// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.ProtectedRegion): a named area with owners, members, a priority and flags.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class ProtectedRegion {
    private final String id;
    private final Set<UUID> owners = new HashSet<>();
    private final Set<UUID> members = new HashSet<>();
    private final Map<Flag<?>, Object> flags = new HashMap<>();
    private int priority;

    /** Ids are kept in lower case. */
    protected ProtectedRegion(String id) {
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    public abstract BlockVector3 getMinimumPoint();

    public abstract BlockVector3 getMaximumPoint();

    public boolean contains(BlockVector3 position) {
        return position.containedWithin(getMinimumPoint(), getMaximumPoint());
    }

    public boolean contains(int x, int y, int z) {
        return contains(BlockVector3.at(x, y, z));
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Set<UUID> getOwners() {
        return owners;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    /** Owners count as members. */
    public boolean isMember(LocalPlayer player) {
        return owners.contains(player.getUniqueId()) || members.contains(player.getUniqueId());
    }

    @SuppressWarnings("unchecked")
    public <V> V getFlag(Flag<V> flag) {
        return (V) flags.get(flag);
    }

    /** A null value removes the flag from the region. */
    public <V> void setFlag(Flag<V> flag, V value) {
        if (value == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, value);
        }
    }
}
