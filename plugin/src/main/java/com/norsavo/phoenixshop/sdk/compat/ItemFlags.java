package com.norsavo.phoenixshop.sdk.compat;

import java.util.Map;

import org.bukkit.inventory.ItemFlag;

/**
 * Version-proof access to {@link ItemFlag}, whose constants were renamed as item data moved to
 * components ({@code HIDE_POTION_EFFECTS} became {@code HIDE_ADDITIONAL_TOOLTIP}, later split
 * into {@code HIDE_POTION_CONTENTS} and others).
 */
public final class ItemFlags {

    /** Renamed flags; lists newest first. */
    private static final Map<String, String[]> RENAMED = Names.groups(new String[][]{
            {"HIDE_POTION_CONTENTS", "HIDE_ADDITIONAL_TOOLTIP", "HIDE_POTION_EFFECTS"},
    });

    private ItemFlags() {
    }

    /**
     * Finds a flag by name, folding old names into the current one.
     *
     * <p>Callers add the result to a list of flags, so this never gives {@code null}: a flag
     * this server does not know gives {@link ItemFlag#HIDE_ATTRIBUTES}, which the menus that
     * ask for one hide already.
     *
     * @param input a flag name
     */
    public static ItemFlag of(String input) {
        String name = Names.constant(input);
        ItemFlag direct = byName(name);
        if (direct != null) {
            return direct;
        }
        String[] group = RENAMED.get(name);
        if (group != null) {
            for (String other : group) {
                ItemFlag renamed = byName(other);
                if (renamed != null) {
                    return renamed;
                }
            }
        }
        return ItemFlag.HIDE_ATTRIBUTES;
    }

    private static ItemFlag byName(String name) {
        try {
            return name == null ? null : ItemFlag.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
