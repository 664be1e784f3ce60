/*
 * Mirrors shop markers onto BlueMap, but only while an API instance is held, and that instance is
 * set and cleared by the listeners the constructor registers. The enable listener also runs the
 * ready callback so the caller can lay the markers out again. Until then, and after a disable,
 * put, remove and clear find no instance and do nothing. Each shop goes into a marker set with a
 * fixed id on every map of its world.
 */
package com.norsavo.phoenixshop.playershops.integrations;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Shops on BlueMap's pages. The API only exists once BlueMap is enabled,
 * and is withdrawn when it isn't — so the hook rides BlueMap's own
 * lifecycle instead of reaching for the API whenever it likes.
 */
final class BlueMapMarkers implements MarkerProvider {

    private static final String SET_ID = "phoenixshop-player-shops";

    private final Supplier<String> layer;
    /**
     * Kept as fields so unregister can hand BlueMap the very same listener objects it was given.
     */
    private final Consumer<BlueMapAPI> onEnable;
    private final Consumer<BlueMapAPI> onDisable;

    /**
     * Volatile because BlueMap's listeners write it while other code reads it; each method copies
     * it to a local once, so it cannot turn null halfway through.
     */
    private volatile BlueMapAPI instance;

    BlueMapMarkers(Supplier<String> layer, Runnable ready) {
        this.layer = layer;
        this.onEnable = blueMap -> {
            instance = blueMap;
            ready.run();
        };
        this.onDisable = blueMap -> instance = null;
        BlueMapAPI.onEnable(onEnable);
        BlueMapAPI.onDisable(onDisable);
    }

    @Override
    public String name() {
        return "BlueMap";
    }

    @Override
    public void put(ShopMarker marker) {
        BlueMapAPI blueMap = instance;
        if (blueMap == null) {
            return;
        }
        Optional<BlueMapWorld> world = blueMap.getWorld(marker.getWorld());
        if (world.isEmpty()) {
            return;
        }
        // A world can have several maps, and the shop is put into each of them, with the set
        // created where it is missing.
        for (BlueMapMap map : world.get().getMaps()) {
            set(map, true).put(marker.getId(), poi(marker));
        }
    }

    @Override
    public void remove(String id) {
        // Only the id is known here, so every map of every world is searched, and no set is
        // created just to remove from it.
        for (BlueMapMap map : maps()) {
            MarkerSet set = set(map, false);
            if (set != null) {
                set.remove(id);
            }
        }
    }

    @Override
    public void clear() {
        for (BlueMapMap map : maps()) {
            map.getMarkerSets().remove(SET_ID);
        }
    }

    @Override
    public void unregister() {
        // Clears before dropping the instance, since clear reaches the maps through it.
        clear();
        BlueMapAPI.unregisterListener(onEnable);
        BlueMapAPI.unregisterListener(onDisable);
        instance = null;
    }

    private Collection<BlueMapMap> maps() {
        BlueMapAPI blueMap = instance;
        return blueMap == null ? Collections.emptyList() : blueMap.getMaps();
    }

    private MarkerSet set(BlueMapMap map, boolean create) {
        Map<String, MarkerSet> sets = map.getMarkerSets();
        MarkerSet set = sets.get(SET_ID);
        if (set == null && create) {
            set = new MarkerSet(layer.get());
            sets.put(SET_ID, set);
        }
        return set;
    }

    private static POIMarker poi(ShopMarker marker) {
        return POIMarker.builder()
                .label(marker.getLabel())
                .position(marker.getX(), marker.getY(), marker.getZ())
                .detail(marker.html())
                .build();
    }

}
