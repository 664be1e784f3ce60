/*
 * Rewrites message text for a given player before an action sends it.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions.common;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ActionPlaceholders {
    String apply(String text, Player player);
}
