/*
 * Mirrors desired team states onto the teams of the server's main scoreboard. apply registers or
 * reuses the scoreboard team of that name, copies its options onto it and brings its entries in
 * line, then keeps the desired state in a local map. The entry methods change both the scoreboard
 * team and the stored record, and claim strips moved entries from the records of other teams here.
 * Every method that reads or writes the map is synchronized on this object, and close unregisters
 * the tracked teams.
 */
package com.norsavo.phoenixshop.lib.common.utils.scoreboard;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.PacketTeam;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamCollision;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.teams.TeamVisibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Bukkit fallback backed by the server's main {@link Scoreboard}. It only applies changes to viewers who work
 * from the main scoreboard; players using a private scoreboard are unaffected.
 */
public class BukkitScoreboardTeams implements ScoreboardTeams {

    /** Insertion-ordered so {@link #names()} reflects creation order. */
    private final Map<String, PacketTeam> teams = new LinkedHashMap<>();

    /**
     * The team state lives on the shared server scoreboard rather than being sent to each viewer.
     */
    @Override
    public boolean isPacketBased() {
        return false;
    }

    /**
     * Only the standard scoreboard API is used, so this returns true on every server.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public synchronized void apply(PacketTeam team) {
        // The result of team.copy() is what gets stored, not the caller's object.
        PacketTeam next = team.copy();
        Scoreboard scoreboard = scoreboard();
        // A team of that name already on the main scoreboard, even one registered elsewhere, is
        // reused rather than registered twice.
        Team handle = scoreboard.getTeam(next.getName());
        if (handle == null) {
            handle = scoreboard.registerNewTeam(next.getName());
        }

        // With no display name, the scoreboard team keeps whatever it had before.
        if (next.getDisplayName() != null) {
            handle.setDisplayName(next.getDisplayName());
        }
        // A null prefix or suffix becomes empty, so an earlier value is cleared instead of left in
        // place.
        handle.setPrefix(next.getPrefix() == null ? "" : next.getPrefix());
        handle.setSuffix(next.getSuffix() == null ? "" : next.getSuffix());
        // A format code such as BOLD is not a color, so it falls back to RESET, the same as null.
        handle.setColor(next.getColor() == null || next.getColor().isFormat() ? ChatColor.RESET : next.getColor());
        handle.setOption(Team.Option.NAME_TAG_VISIBILITY, visibility(next.getNameTagVisibility()));
        handle.setOption(Team.Option.COLLISION_RULE, collision(next.getCollisionRule()));
        handle.setAllowFriendlyFire(next.isFriendlyFire());
        handle.setCanSeeFriendlyInvisibles(next.isSeeFriendlyInvisibles());

        // Make the Bukkit team's entries match the desired team: drop the ones it no longer lists and add new ones.
        for (String entry : new ArrayList<>(handle.getEntries())) {
            // The loop runs over a fresh ArrayList, so removing entries cannot disturb the
            // iteration.
            if (!next.hasEntry(entry)) {
                handle.removeEntry(entry);
            }
        }
        for (String entry : next.getEntries()) {
            if (!handle.hasEntry(entry)) {
                handle.addEntry(entry);
            }
        }

        // claim skips this team's own name, so only the other records lose these entries.
        claim(next.getName(), next.getEntries());
        teams.put(next.getName(), next);
    }

    @Override
    public synchronized void remove(String name) {
        // The scoreboard team is unregistered even when no record was kept here for this name.
        teams.remove(name);
        Team handle = scoreboard().getTeam(name);
        if (handle != null) {
            handle.unregister();
        }
    }

    @Override
    public synchronized void addEntries(String name, Collection<String> entries) {
        PacketTeam team = teams.get(name);
        Team handle = scoreboard().getTeam(name);
        // If the team is not tracked here or was unregistered elsewhere, nothing changes.
        if (team == null || handle == null) {
            return;
        }
        for (String entry : entries) {
            if (!handle.hasEntry(entry)) {
                handle.addEntry(entry);
            }
        }
        // Other records lose the entries before this record gains them, keeping each entry in one
        // record.
        claim(name, entries);
        team.addEntries(entries);
    }

    @Override
    public synchronized void removeEntries(String name, Collection<String> entries) {
        PacketTeam team = teams.get(name);
        Team handle = scoreboard().getTeam(name);
        // The local record is trimmed even when the scoreboard team is gone, so get() stays
        // accurate.
        if (team == null) {
            return;
        }
        team.removeEntries(entries);
        if (handle == null) {
            return;
        }
        for (String entry : entries) {
            if (handle.hasEntry(entry)) {
                handle.removeEntry(entry);
            }
        }
    }

    @Override
    public synchronized Optional<PacketTeam> get(String name) {
        PacketTeam team = teams.get(name);
        // A copy is returned so callers cannot change the stored state.
        return team == null ? Optional.empty() : Optional.of(team.copy());
    }

    @Override
    public synchronized Collection<String> names() {
        // The snapshot keeps creation order and does not follow later changes.
        return Collections.unmodifiableList(new ArrayList<>(teams.keySet()));
    }

    // The Bukkit scoreboard is shared, so there is no per-viewer audience to show or hide a team to.
    @Override
    public void show(Player viewer) {
    }

    /**
     * Empty for the same reason as show.
     */
    @Override
    public void hide(Player viewer) {
    }

    @Override
    public synchronized void close() {
        // Only teams tracked here are unregistered; other teams on the main scoreboard are left
        // alone.
        Scoreboard scoreboard = scoreboard();
        for (String name : teams.keySet()) {
            Team handle = scoreboard.getTeam(name);
            if (handle != null) {
                handle.unregister();
            }
        }
        teams.clear();
    }

    /**
     * Removes {@code entries} from every other team tracked here, so each entry is tracked as belonging only
     * to {@code name}.
     */
    private void claim(String name, Collection<String> entries) {
        // With red{A, B} and blue{C}, claim("blue", [A]) leaves red{B}; only the records change,
        // not the scoreboard.
        for (Map.Entry<String, PacketTeam> other : teams.entrySet()) {
            if (other.getKey().equals(name)) {
                continue;
            }
            other.getValue().removeEntries(entries);
        }
    }

    /**
     * Looked up on each call rather than held in a field.
     */
    private static Scoreboard scoreboard() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /**
     * Null and values not listed map to ALWAYS; HIDE_FOR_OTHER_TEAMS becomes FOR_OTHER_TEAMS.
     */
    private static Team.OptionStatus visibility(TeamVisibility visibility) {
        if (visibility == null) {
            return Team.OptionStatus.ALWAYS;
        }
        switch (visibility) {
            case NEVER:
                return Team.OptionStatus.NEVER;
            case HIDE_FOR_OTHER_TEAMS:
                return Team.OptionStatus.FOR_OTHER_TEAMS;
            case HIDE_FOR_OWN_TEAM:
                return Team.OptionStatus.FOR_OWN_TEAM;
            default:
                return Team.OptionStatus.ALWAYS;
        }
    }

    /**
     * Same mapping as visibility: PUSH_OWN_TEAM becomes FOR_OWN_TEAM, and null or unlisted values
     * become ALWAYS.
     */
    private static Team.OptionStatus collision(TeamCollision collision) {
        if (collision == null) {
            return Team.OptionStatus.ALWAYS;
        }
        switch (collision) {
            case NEVER:
                return Team.OptionStatus.NEVER;
            case PUSH_OTHER_TEAMS:
                return Team.OptionStatus.FOR_OTHER_TEAMS;
            case PUSH_OWN_TEAM:
                return Team.OptionStatus.FOR_OWN_TEAM;
            default:
                return Team.OptionStatus.ALWAYS;
        }
    }
}
