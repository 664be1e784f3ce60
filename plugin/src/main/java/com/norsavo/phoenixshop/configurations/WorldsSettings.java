/*
 * Holds a world filter mode with a whitelist and a blacklist of world names, and decides whether a
 * given world name passes that filter. The clone puts both lists into new ArrayList instances, so
 * editing a copy's lists leaves this instance's lists unchanged.
 */
package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorldsSettings extends Configuration {

    public enum Mode { OFF, WHITELIST, BLACKLIST }

    @ConfigField
    private Mode mode = Mode.OFF;

    @ConfigField
    private List<String> whitelist = new ArrayList<>();

    @ConfigField
    private List<String> blacklist = new ArrayList<>();

    /**
     * A null world or a null mode lets the world through. Under WHITELIST, a null or empty
     * whitelist also lets every world through: with mode WHITELIST and whitelist [],
     * "world_nether" returns true. BLACKLIST rejects only the names it finds in the list.
     */
    public boolean allows(String world) {
        if (world == null || mode == null) return true;
        switch (mode) {
            case WHITELIST:
                return whitelist == null || whitelist.isEmpty() || contains(whitelist, world);
            case BLACKLIST:
                return !contains(blacklist, world);
            case OFF:
            default:
                return true;
        }
    }

    /**
     * Each entry is trimmed and compared ignoring case, so the entry " World " matches "world".
     * The world argument itself is not trimmed, and null entries are skipped.
     */
    private static boolean contains(List<String> worlds, String world) {
        if (worlds == null) return false;
        for (String entry : worlds) {
            if (entry != null && entry.trim().equalsIgnoreCase(world)) return true;
        }
        return false;
    }

    @Override
    public Configuration clone() {
        WorldsSettings copy = new WorldsSettings();
        copy.mode = this.mode;
        copy.whitelist = new ArrayList<>(this.whitelist);
        copy.blacklist = new ArrayList<>(this.blacklist);
        return copy;
    }

}
