package com.norsavo.phoenixshop.history;

import com.norsavo.phoenixshop.playershops.PlayerShop;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Filter, export and teleport actions used by the history screens.
 */
public interface HistoryTools {

    /**
     * Opens the filter screen for the given filter; back is the layout returned to when it closes.
     */
    void openFilters(HistoryLayout back, HistoryFilter filter, Player viewer);

    void export(CommandSender sender, HistoryFilter filter);

    void teleport(Player viewer, PlayerShop shop);
}
