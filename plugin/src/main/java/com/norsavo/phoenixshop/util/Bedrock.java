/*
 * Decides how Bedrock players are served, using the Floodgate hook when it is enabled and
 * otherwise the Geyser hook. usesForms combines the forms setting, the player's stored opt-out and
 * an optional input-mode allow list. usesChestResize needs only the resize setting and a Bedrock
 * player. The opt-out is a flag in the player's persistent data, set and cleared by setOptedOut.
 */
package com.norsavo.phoenixshop.util;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHook;
import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.geyser.GeyserHook;
import com.norsavo.phoenixshop.sdk.hooks.geyser.GeyserHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class Bedrock {

    private static final String OPT_OUT_KEY = "bedrock_forms_off";

    private Bedrock() {
    }

    public static boolean isAvailable(PhoenixShop plugin) {
        ServerHookRegistry hooks = plugin.getHookRegistry();
        return hooks.isHookEnabled(FloodgateHookProvider.class) || hooks.isHookEnabled(GeyserHookProvider.class);
    }

    public static boolean isBedrock(PhoenixShop plugin, Player player) {
        ServerHookRegistry hooks = plugin.getHookRegistry();
        // Floodgate is asked first, so with both hooks enabled Geyser is never consulted.
        if (hooks.isHookEnabled(FloodgateHookProvider.class))
            return hooks.getHook(FloodgateHook.class).isBedrockPlayer(player);
        if (hooks.isHookEnabled(GeyserHookProvider.class))
            return hooks.getHook(GeyserHook.class).isBedrockPlayer(player);
        return false;
    }

    public static String inputMode(PhoenixShop plugin, Player player) {
        ServerHookRegistry hooks = plugin.getHookRegistry();
        if (hooks.isHookEnabled(FloodgateHookProvider.class))
            return hooks.getHook(FloodgateHook.class).getInputMode(player);
        if (hooks.isHookEnabled(GeyserHookProvider.class))
            return hooks.getHook(GeyserHook.class).getInputMode(player);
        // Returned only when neither hook is enabled; such a player is never reported as Bedrock,
        // so usesForms returns false before reaching the mode list.
        return "UNKNOWN";
    }

    public static boolean usesForms(PhoenixShop plugin, Player player) {
        SettingsConfiguration settings = plugin.getConfiguration();
        if (!settings.isBedrockForms() || !isBedrock(plugin, player))
            return false;
        // A stored opt-out is ignored unless the opt-out setting is on.
        if (settings.isBedrockOptOut() && isOptedOut(plugin, player))
            return false;
        // A null or empty mode list allows every input mode; otherwise the mode must match an
        // entry, trimmed and ignoring case.
        if (settings.getBedrockInputModes() != null && !settings.getBedrockInputModes().isEmpty()) {
            String mode = inputMode(plugin, player);
            for (String allowed : settings.getBedrockInputModes()) {
                if (allowed.trim().equalsIgnoreCase(mode))
                    return true;
            }
            return false;
        }
        return true;
    }

    public static boolean usesChestResize(PhoenixShop plugin, Player player) {
        return plugin.getConfiguration().isBedrockResizeMenus() && isBedrock(plugin, player);
    }

    public static boolean isOptedOut(PhoenixShop plugin, Player player) {
        // Only the presence of the key counts; the stored byte value is never read.
        return player.getPersistentDataContainer().has(key(plugin), PersistentDataType.BYTE);
    }

    public static void setOptedOut(PhoenixShop plugin, Player player, boolean optedOut) {
        if (optedOut)
            player.getPersistentDataContainer().set(key(plugin), PersistentDataType.BYTE, (byte) 1);
        else
            player.getPersistentDataContainer().remove(key(plugin));
    }

    /**
     * A new key is built on each call, under the namespace of getOriginal's result and a fixed
     * name.
     */
    private static NamespacedKey key(PhoenixShop plugin) {
        return new NamespacedKey(plugin.getOriginal(), OPT_OUT_KEY);
    }
}
