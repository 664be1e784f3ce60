/*
 * Keeps the server's command map in step with the open commands configured on shops and
 * categories. Each sync builds a map from label to target, drops registered aliases whose label is
 * no longer wanted or now points elsewhere, and registers the missing ones unless another plugin
 * already owns the label. The registered map is the only record of what this class put in place,
 * so drop and unload work from it alone. Shop labels are collected before category labels, which
 * gives a shop priority over a category that asks for the same label. When anything changed, the
 * command tree is sent again to the players.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.subcommands.OpenCommand;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommandManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ShopAliasCommands {

    /**
     * Label that is moved to FALLBACK_LABEL when another plugin already holds it.
     */
    private static final String DEFAULT_LABEL = "shop";
    private static final String FALLBACK_LABEL = "exampleshop";

    private final PhoenixShop plugin;
    private final OpenCommand open;
    /**
     * Maps each lowercase label to the alias this class registered under it. An entry is added
     * right after registerCommand and removed in drop.
     */
    private final Map<String, ShopAliasCommand> registered = new HashMap<>();

    public ShopAliasCommands(final PhoenixShop plugin, final OpenCommand open) {
        this.plugin = plugin;
        this.open = open;
    }

    /**
     * Works out the wanted commands and brings the registered ones in line.
     * A registered command is kept as long as it still points at the same shop
     * and category; otherwise it is dropped and the wanted one registered.
     */
    public void sync() {
        // Nothing can be registered before the command manager exists, so sync does nothing in
        // that case.
        ServerCommandManager commands = plugin.getCommandManager();
        if (commands == null) {
            return;
        }
        // Keys are trimmed, lowercased labels. Each value is {shop identifier, category identifier
        // or null}.
        Map<String, String[]> wanted = new HashMap<>();
        for (Shop shop : plugin.getShopsManager().getShops()) {
            String command = shop.getOpenCommand();
            if (command != null && !command.trim().isEmpty()) {
                // If two shops ask for the same label, the shop met later replaces the earlier
                // entry.
                wanted.put(command.trim().toLowerCase(), new String[] { shop.getIdentifier(), null });
            }
        }
        for (Shop shop : plugin.getShopsManager().getShops()) {
            for (Category category : shop.getCategories()) {
                String command = category.getOpenCommand();
                if (command != null && !command.trim().isEmpty()) {
                    String label = command.trim().toLowerCase();
                    if (wanted.containsKey(label)) {
                        plugin.getLogger().warn("Category \"" + shop.getIdentifier() + ":" + category.getIdentifier()
                                + "\" gets no command of its own: \"/" + label
                                + "\" is already the command of another shop or category.");
                        continue;
                    }
                    wanted.put(label, new String[] { shop.getIdentifier(), category.getIdentifier() });
                }
            }
        }
        // Runs before the comparison, so a moved /shop entry is compared and registered under the
        // fallback label.
        useFallback(commands, wanted);
        boolean changed = false;
        // Iterates over a copy because drop removes entries from registered during the loop.
        for (String label : new ArrayList<>(registered.keySet())) {
            String[] target = wanted.get(label);
            // An alias is kept when its label is still wanted for the same shop and category. A
            // label whose target changed is dropped here and registered again by the next loop.
            if (target != null && isFor(registered.get(label), target)) {
                continue;
            }
            drop(commands, label);
            changed = true;
        }
        for (Map.Entry<String, String[]> entry : wanted.entrySet()) {
            String label = entry.getKey();
            // Labels already registered are skipped. A label owned elsewhere is skipped with a
            // warning, and the next sync tries it again.
            if (registered.containsKey(label) || taken(commands, label)) {
                continue;
            }
            ShopAliasCommand command = new ShopAliasCommand(plugin, open, label, entry.getValue()[0], entry.getValue()[1]);
            commands.registerCommand(command, true);
            registered.put(label, command);
            changed = true;
        }
        // When neither loop changed anything, the command tree is not sent again.
        if (changed) {
            resendCommands();
        }
    }

    /**
     * Moves the shop that asks for /shop to the fallback command when another plugin already owns /shop.
     */
    private void useFallback(final ServerCommandManager commands, final Map<String, String[]> wanted) {
        // Worked case: shop is wanted, another plugin holds shop, this class has nothing
        // registered under shop, no one wants exampleshop, and exampleshop is free, so the entry
        // moves to exampleshop. On later syncs, registered already holds exampleshop, so the move
        // repeats without logging.
        Map<String, ?> known = commands.getBukkitKnownCommands();
        // If this class already owns /shop, the label stays where it is.
        if (known == null || !wanted.containsKey(DEFAULT_LABEL) || registered.containsKey(DEFAULT_LABEL)) {
            return;
        }
        if (!known.containsKey(DEFAULT_LABEL) || wanted.containsKey(FALLBACK_LABEL)) {
            return;
        }
        // If another command owns the fallback label, /shop stays in wanted, and taken then warns
        // about it.
        if (known.containsKey(FALLBACK_LABEL) && !registered.containsKey(FALLBACK_LABEL)) {
            return;
        }
        wanted.put(FALLBACK_LABEL, wanted.remove(DEFAULT_LABEL));
        if (!registered.containsKey(FALLBACK_LABEL)) {
            plugin.getLogger().info("\"/" + DEFAULT_LABEL + "\" already belongs to another plugin, so the shop that asks for it opens with \"/" + FALLBACK_LABEL + "\" instead.");
        }
    }

    /**
     * Sends the updated command tree to the online players, through the server's
     * syncCommands when it has one and per player otherwise.
     */
    private void resendCommands() {
        // syncCommands is found and called by reflection on the server's runtime class. Any
        // reflective failure, including a missing method or an exception thrown inside the call,
        // falls back to refreshing each online player's commands.
        try {
            Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException ex) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.updateCommands();
            }
        }
    }

    /**
     * Compares shop and category without regard to case. A null category matches only a null
     * target category.
     */
    private static boolean isFor(final ShopAliasCommand command, final String[] target) {
        return command.getShop().equalsIgnoreCase(target[0])
                && (command.getCategory() == null ? target[1] == null : command.getCategory().equalsIgnoreCase(target[1]));
    }

    /**
     * Unregisters every alias this class registered and empties registered. It does not send the
     * command tree to the players again.
     */
    public void unload() {
        ServerCommandManager commands = plugin.getCommandManager();
        if (commands == null) {
            return;
        }
        for (String label : new ArrayList<>(registered.keySet())) {
            drop(commands, label);
        }
    }

    /**
     * Removes the label from registered first, then unregisters the command only if one was
     * stored.
     */
    private void drop(final ServerCommandManager commands, final String label) {
        ShopAliasCommand command = registered.remove(label);
        if (command != null) {
            commands.unregisterCommand(command);
        }
    }

    /**
     * Checks the Bukkit known-commands map. A null map counts as free.
     */
    private boolean taken(final ServerCommandManager commands, final String label) {
        Map<String, ?> known = commands.getBukkitKnownCommands();
        if (known != null && known.containsKey(label)) {
            plugin.getLogger().warn("\"/" + label + "\" is not registered: it already belongs to another plugin. Use \"/pshop open <shop> [category]\", or pick another open command for the shop or category that asks for it.");
            return true;
        }
        return false;
    }

    /**
     * @return the registered alias labels (lowercase), without the leading "/".
     */
    public List<String> getLabels() {
        // Returns a copy, so callers cannot change registered through it.
        return new ArrayList<>(registered.keySet());
    }

}
