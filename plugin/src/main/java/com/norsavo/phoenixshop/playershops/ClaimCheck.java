package com.norsavo.phoenixshop.playershops;

import java.util.function.BiFunction;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Optional protection hook for chest shop signs. The defaults allow everything.
 */
public final class ClaimCheck {

    /**
     * Both hooks are volatile, so a hook set from one thread is seen by later checks on any
     * thread.
     */
    private static volatile BiFunction<Player, Block, String[]> check = (player, sign) -> null;
    private static volatile BiFunction<Player, Block, Boolean> rights = (player, block) -> Boolean.TRUE;

    private ClaimCheck() {}

    /**
     * Installs the check. It receives the player and the sign block and returns {@code null}
     * to allow, or the message lines to refuse. A null check restores the default.
     */
    public static void set(final BiFunction<Player, Block, String[]> check) {
        ClaimCheck.check = check == null ? (player, sign) -> null : check;
    }

    // Null means allowed.
    public static String[] refusal(final Player player, final Block sign) {
        // Returns whatever the installed check gives back; the default always returns null, which
        // allows the action.
        return check.apply(player, sign);
    }

    /**
     * Installs the rights test for a player at a block. A null function restores the default,
     * which answers true.
     */
    public static void setRights(final BiFunction<Player, Block, Boolean> rights) {
        ClaimCheck.rights = rights == null ? (player, block) -> Boolean.TRUE : rights;
    }

    public static Boolean rights(final Player player, final Block block) {
        // The result is a boxed Boolean, so a custom hook may return null and callers have to
        // handle that.
        return rights.apply(player, block);
    }
}
