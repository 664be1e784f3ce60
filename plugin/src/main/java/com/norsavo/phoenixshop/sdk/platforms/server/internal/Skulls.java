/*
 * Builds player-head items through XSkull and keeps them in a shared concurrent map, keyed by the
 * UUID string for OfflinePlayer lookups or by the raw name for name lookups, returning clones of
 * the cached stacks.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.internal;

import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.profiles.builder.XSkull;
import com.cryptomorin.xseries.profiles.objects.Profileable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

public class Skulls {
    private static final Map<String, ItemStack> cache = new ConcurrentHashMap<>();

    public static ItemStack getPlayerHead(OfflinePlayer player) {
        // computeIfAbsent builds at most once per key; clone gives each caller its own stack, so
        // edits to it do not reach the cached one.
        return cache.computeIfAbsent(player.getUniqueId().toString(), id -> {
            try {
                return XSkull.createItem()
                        .lenient()
                        .profile(Profileable.of(player))
                        .apply();
            } catch (Exception ignored) {}
            // Any build failure falls back to a plain head, which is cached too, so that key is
            // not retried.
            return XMaterial.PLAYER_HEAD.parseItem();
        }).clone();
    }

    public static ItemStack getPlayerHead(String playerName) {
        return cache.computeIfAbsent(playerName, id -> {
            try {
                return XSkull.createItem()
                        .lenient()
                        .profile(Profileable.username(playerName))
                        .apply();
            } catch (Exception ignored) {}
            return XMaterial.PLAYER_HEAD.parseItem();
        }).clone();
    }
}
