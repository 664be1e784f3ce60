// Stand-in for the server's scoreboard teams (CraftBukkit's CraftTeam).
package org.bukkit.craftbukkit.v1_21_R7.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class CraftTeam implements Team {

    private final CraftScoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private String displayName;
    private String prefix = "";
    private String suffix = "";
    private ChatColor color = ChatColor.RESET;
    private boolean friendlyFire = true;
    private boolean seeInvisibles = true;
    private boolean registered = true;

    CraftTeam(CraftScoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = name;
    }

    private void check() {
        if (!registered) {
            throw new IllegalStateException("Unregistered scoreboard component");
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        check();
        this.displayName = displayName;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void setPrefix(String prefix) {
        check();
        this.prefix = prefix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    @Override
    public void setSuffix(String suffix) {
        check();
        this.suffix = suffix;
    }

    @Override
    public ChatColor getColor() {
        return color;
    }

    @Override
    public void setColor(ChatColor color) {
        check();
        this.color = color;
    }

    @Override
    public boolean allowFriendlyFire() {
        return friendlyFire;
    }

    @Override
    public void setAllowFriendlyFire(boolean enabled) {
        check();
        this.friendlyFire = enabled;
    }

    @Override
    public boolean canSeeFriendlyInvisibles() {
        return seeInvisibles;
    }

    @Override
    public void setCanSeeFriendlyInvisibles(boolean enabled) {
        check();
        this.seeInvisibles = enabled;
    }

    @Override
    public OptionStatus getOption(Option option) {
        return options.getOrDefault(option, OptionStatus.ALWAYS);
    }

    @Override
    public void setOption(Option option, OptionStatus status) {
        check();
        options.put(option, status);
    }

    @Override
    public Set<String> getEntries() {
        synchronized (scoreboard) {
            return new LinkedHashSet<>(entries);
        }
    }

    @Override
    public int getSize() {
        return entries.size();
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** Adds the entry, taking it out of any other team of the scoreboard. */
    @Override
    public void addEntry(String entry) {
        check();
        synchronized (scoreboard) {
            for (CraftTeam team : scoreboard.teams.values()) {
                team.entries.remove(entry);
            }
            entries.add(entry);
        }
    }

    @Override
    public boolean removeEntry(String entry) {
        check();
        synchronized (scoreboard) {
            return entries.remove(entry);
        }
    }

    @Override
    public boolean hasEntry(String entry) {
        synchronized (scoreboard) {
            return entries.contains(entry);
        }
    }

    @Override
    public void unregister() {
        check();
        synchronized (scoreboard) {
            scoreboard.teams.remove(name);
        }
        registered = false;
    }
}
