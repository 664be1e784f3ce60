package com.norsavo.phoenixshop.lib.common.nms.interfaces.teams;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import org.bukkit.ChatColor;

/**
 * Desired state of one scoreboard team: its options and its entries (player names or entity ids).
 * Entries keep their insertion order.
 */
@Getter
@Builder(toBuilder = true)
public class PacketTeam {
    private final String name;
    private final String displayName;
    private final String prefix;
    private final String suffix;
    private final ChatColor color;
    private final TeamVisibility nameTagVisibility;
    private final TeamCollision collisionRule;
    private final boolean friendlyFire;
    private final boolean seeFriendlyInvisibles;
    @Builder.Default
    private final Set<String> entries = new LinkedHashSet<>();

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void addEntries(Collection<String> added) {
        entries.addAll(added);
    }

    public void removeEntries(Collection<String> removed) {
        entries.removeAll(removed);
    }

    public void removeEntry(String entry) {
        entries.remove(entry);
    }

    /**
     * Same options with its own set of entries, so changing either team leaves the other as it is.
     */
    public PacketTeam copy() {
        return toBuilder().entries(new LinkedHashSet<>(entries)).build();
    }

    /**
     * True when every option but the entries is equal.
     */
    public boolean sameOptions(PacketTeam other) {
        return Objects.equals(name, other.name)
                && Objects.equals(displayName, other.displayName)
                && Objects.equals(prefix, other.prefix)
                && Objects.equals(suffix, other.suffix)
                && color == other.color
                && nameTagVisibility == other.nameTagVisibility
                && collisionRule == other.collisionRule
                && friendlyFire == other.friendlyFire
                && seeFriendlyInvisibles == other.seeFriendlyInvisibles;
    }
}
