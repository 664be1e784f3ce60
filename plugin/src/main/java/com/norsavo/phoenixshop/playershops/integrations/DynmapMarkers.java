/*
 * Shows shop markers on dynmap through the marker API of the dynmap plugin object, which is cast
 * to its API type. Each call first checks that dynmap is enabled and looks up the marker set,
 * which only put creates, and does nothing when there is none. Clearing drops the whole set.
 */
package com.norsavo.phoenixshop.playershops.integrations;

import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

/**
 * Shops on the dynmap pages. A marker is deleted and redrawn rather than
 * updated in place.
 */
final class DynmapMarkers implements MarkerProvider {

    private static final String SET_ID = "phoenixshop.player-shops";
    private static final String ICON = "chest";
    private static final String FALLBACK_ICON = "default";

    private final Plugin plugin;
    private final DynmapCommonAPI dynmap;
    private final Supplier<String> layer;

    DynmapMarkers(Plugin plugin, Supplier<String> layer) {
        this.plugin = plugin;
        this.dynmap = (DynmapCommonAPI) plugin;
        this.layer = layer;
    }

    @Override
    public String name() {
        return "dynmap";
    }

    @Override
    public void put(ShopMarker marker) {
        MarkerAPI markers = markers();
        MarkerSet set = markers == null ? null : set(markers, true);
        if (set == null) {
            return;
        }

        // Deleting first frees the id, so the new marker carries the shop's current label,
        // position and description.
        delete(set, marker.getId());

        MarkerIcon icon = markers.getMarkerIcon(ICON);
        if (icon == null) {
            icon = markers.getMarkerIcon(FALLBACK_ICON);
        }

        // The first false takes the label as plain text rather than markup; the last false leaves
        // the marker out of dynmap's saved markers.
        Marker shop = set.createMarker(marker.getId(),
                marker.getLabel(), false,
                marker.getWorld().getName(),
                marker.getX(), marker.getY(), marker.getZ(),
                icon, false);
        // createMarker can return null; the shop then has no marker and no description is set.
        if (shop != null) {
            shop.setDescription(marker.html());
        }
    }

    @Override
    public void remove(String id) {
        MarkerAPI markers = markers();
        MarkerSet set = markers == null ? null : set(markers, false);
        if (set != null) {
            delete(set, id);
        }
    }

    @Override
    public void clear() {
        // A set removed and asked for again is established again, so dropping
        // it whole is clearing it.
        unregister();
    }

    @Override
    public void unregister() {
        MarkerAPI markers = markers();
        MarkerSet set = markers == null ? null : set(markers, false);
        if (set != null) {
            set.deleteMarkerSet();
        }
    }

    private MarkerAPI markers() {
        return plugin.isEnabled() ? dynmap.getMarkerAPI() : null;
    }

    private MarkerSet set(MarkerAPI markers, boolean create) {
        MarkerSet set = markers.getMarkerSet(SET_ID);
        if (set == null && create) {
            // The null leaves the icon limit unset and false keeps the set unsaved; the label is
            // read from the supplier at the moment the set is made.
            set = markers.createMarkerSet(SET_ID, layer.get(), null, false);
        }
        return set;
    }

    private static void delete(MarkerSet set, String id) {
        Marker existing = set.findMarker(id);
        if (existing != null) {
            existing.deleteMarker();
        }
    }

}
