/*
 * Keeps the markers on every hooked map plugin in line with the player shops. register hooks each
 * map plugin that is present and enabled, and only when at least one is hooked does it subscribe
 * to shop changes and removals and lay all shops out. Markers are built from shop data on the
 * calling side, and provider calls go through the scheduler's execute. Each call is wrapped so
 * that a failing map plugin is logged and the others still run. A marker's id is the prefix plus
 * the shop id, in put and remove alike.
 */
package com.norsavo.phoenixshop.playershops.integrations;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopMode;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the map markers in step with the shops: a marker appears together
 * with its sign, and is gone together with it.
 */
@AllArgsConstructor
public class ShopMarkers {

    private static final String ID_PREFIX = "phoenixshop-";

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;

    private final List<MarkerProvider> providers = new CopyOnWriteArrayList<>();

    public void register() {
        // The supplier reads the translation each time a layer is made, so a layer takes the title
        // current at that moment, stripped of colors.
        Supplier<String> layer = () -> plain(Translations.t("player-shops.map.layer")[0]);

        // BlueMap cannot be reached for before its own enable event has passed.
        hook("BlueMap", found -> new BlueMapMarkers(layer,
                () -> plugin.getScheduler().runSync(this::refresh)));
        hook("dynmap", found -> new DynmapMarkers(found, layer));
        hook("squaremap", found -> new SquaremapMarkers(layer));

        // With no map plugin hooked, no shop listeners are registered.
        if (providers.isEmpty()) {
            return;
        }

        this.shops.onChange(this::update);
        this.shops.onRemove(this::remove);
        refresh();
    }

    public void unregister() {
        for (MarkerProvider provider : providers) {
            // Each call goes through apply, so one provider that fails to unregister does not stop
            // the rest.
            apply(provider, "remove the markers from", provider::unregister);
        }
        providers.clear();
    }

    /**
     * Lays every shop out again.
     */
    public void refresh() {
        if (providers.isEmpty()) {
            return;
        }
        List<ShopMarker> markers = new ArrayList<>();
        // When markers are switched off the list stays empty, so the pass below only clears each
        // provider and takes every marker away.
        if (isEnabled()) {
            for (PlayerShop shop : shops.all()) {
                ShopMarker marker = markerOf(shop);
                if (marker != null) {
                    markers.add(marker);
                }
            }
        }
        // A provider that fails is skipped for the rest of this pass; the
        // others still get their markers.
        plugin.getScheduler().execute(() -> {
            for (MarkerProvider provider : providers) {
                if (!apply(provider, "clear the markers on", provider::clear)) {
                    continue; // A provider that cannot even be cleared gets no markers
                }
                for (ShopMarker marker : markers) {
                    if (!apply(provider, "add a marker to", () -> provider.put(marker))) {
                        // Once one put fails, the remaining markers are not tried on that
                        // provider.
                        break;
                    }
                }
            }
        });
    }

    private void update(PlayerShop shop) {
        // A shop that turns pending or incomplete, or has markers switched off, loses its marker
        // rather than getting an updated one.
        ShopMarker marker = isEnabled() ? markerOf(shop) : null;
        if (marker == null) {
            remove(shop);
            return;
        }
        plugin.getScheduler().execute(() -> providers.forEach(
                provider -> apply(provider, "add a marker to", () -> provider.put(marker))));
    }

    private void remove(PlayerShop shop) {
        // Built like the id in markerOf, so shop id 42 removes the marker phoenixshop-42.
        final String id = ID_PREFIX + shop.getId();
        plugin.getScheduler().execute(() -> providers.forEach(
                provider -> apply(provider, "remove a marker from", () -> provider.remove(id))));
    }

    private boolean isEnabled() {
        // All three must hold: the plugin is not lite, map markers are on and player shops are on.
        return !plugin.isLite()
                && plugin.getChestShopSettings().isPlayerShopMapMarkers()
                && plugin.getChestShopSettings().isPlayerShopsEnabled();
    }

    /**
     * @return null for pending or incomplete shops, and for shops whose sign
     * is in no loaded world.
     */
    private ShopMarker markerOf(PlayerShop shop) {
        // A unit of air has no item to show, so such a shop gets no marker.
        if (shop.isPending() || shop.getSign().isEmpty() || shop.getId().isEmpty()
                || shop.unit().getType() == Material.AIR) {
            return null;
        }
        Location at = LocationUtil.unserialize(shop.getSign());
        if (at == null || at.getWorld() == null) {
            return null;
        }

        // Named shops use their own label text; only the first line of each translation is used.
        String label = shop.hasName()
                ? Translations.t("player-shops.map.label-named",
                "%name%", shop.getName(),
                "%item%", shop.getItemName(),
                "%amount%", shop.getTradeAmount(),
                "%owner%", shop.getOwnerLabel(),
                "%prices%", prices(shop))[0]
                : Translations.t("player-shops.map.label",
                "%item%", shop.getItemName(),
                "%amount%", shop.getTradeAmount(),
                "%owner%", shop.getOwnerLabel(),
                "%prices%", prices(shop))[0];

        // Centred on the sign's block: a sign at 10, 64, -3 gives 10.5, 64.5, -2.5.
        return new ShopMarker(
                ID_PREFIX + shop.getId(), at.getWorld(),
                at.getBlockX() + 0.5, at.getBlockY() + 0.5, at.getBlockZ() + 0.5,
                plain(label));
    }

    private String prices(PlayerShop shop) {
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        String buy = shop.priceText(currency, shop.buyPrice());
        String sell = shop.priceText(currency, shop.getSellPrice());

        // A shop in both modes shows both prices, sell mode shows the sell price, and any other
        // mode shows the buy price.
        if (shop.getMode() == PlayerShopMode.BOTH) {
            return Translations.t("player-shops.map.both", "%buy%", buy, "%sell%", sell)[0];
        }
        return shop.getMode() == PlayerShopMode.SELL
                ? Translations.t("player-shops.map.sell", "%price%", sell)[0]
                : Translations.t("player-shops.map.buy", "%price%", buy)[0];
    }

    private void hook(String name, Function<Plugin, MarkerProvider> factory) {
        Plugin found = Bukkit.getPluginManager().getPlugin(name);
        if (found == null || !found.isEnabled()) {
            return;
        }
        try {
            // The factory gets the found plugin, which dynmap needs for its API.
            providers.add(factory.apply(found));
            plugin.getLogger().info("Player shops are shown on " + name + ".");
        } catch (RuntimeException | LinkageError ex) {
            // An optional dependency must never keep the plugin from loading.
            plugin.getLogger().error("Could not hook into " + name + " for player shop markers", ex);
        }
    }

    /**
     * Runs one step on a provider, logging a failure instead of passing it on.
     *
     * @return whether the step succeeded.
     */
    private boolean apply(MarkerProvider provider, String what, Runnable step) {
        // LinkageError is caught as well as runtime exceptions, so a missing or mismatched class
        // in a map plugin is logged like any other failure.
        try {
            step.run();
            return true;
        } catch (RuntimeException | LinkageError ex) {
            plugin.getLogger().error("Could not " + what + " " + provider.name(), ex);
            return false;
        }
    }

    private static String plain(String text) {
        // Map labels take plain text, without color codes.
        String stripped = ChatColor.stripColor(text);
        // stripColor gives null for null text, and an empty label is used then.
        return stripped == null ? "" : stripped;
    }

}
