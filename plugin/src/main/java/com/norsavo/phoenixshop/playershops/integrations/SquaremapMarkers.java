/*
 * Shows shops on squaremap as circles on a layer of their own in each map world, registered under
 * a fixed key. put finds the shop's world only if squaremap renders it, creates the layer there
 * when it is missing and adds the circle under a key built from the shop id. remove and clear walk
 * every map world without creating layers. unregister takes the layer out of each world's
 * registry, while clear only empties it.
 */
package com.norsavo.phoenixshop.playershops.integrations;

import java.util.Optional;
import java.util.function.Supplier;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.Registry;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;

/**
 * Shops on squaremap's pages, as circles on a layer of their own.
 */
final class SquaremapMarkers implements MarkerProvider {

    private static final String LAYER_ID = "phoenixshop_player_shops";
    private static final String MARKER_PREFIX = "phoenixshop_";

    /**
     * Radius of a shop's circle.
     */
    private static final double RADIUS = 3;

    private final Supplier<String> layer;

    SquaremapMarkers(Supplier<String> layer) {
        this.layer = layer;
    }

    @Override
    public String name() {
        return "squaremap";
    }

    @Override
    public void put(ShopMarker marker) {
        Optional<MapWorld> world = SquaremapProvider.get()
                .getWorldIfEnabled(BukkitAdapter.worldIdentifier(marker.getWorld()));
        if (world.isEmpty()) {
            return;
        }
        SimpleLayerProvider layer = layer(world.get(), true);
        // Null when the key is held by a layer of another kind; the shop then is not shown in that
        // world.
        if (layer == null) {
            return;
        }

        // The map is flat, so only x and z place the circle and y goes unused.
        Marker shop = Marker.circle(Point.of(marker.getX(), marker.getZ()), RADIUS);
        shop.markerOptions(MarkerOptions.builder()
                .hoverTooltip(marker.html())
                .clickTooltip(marker.html())
                .build());
        // Keyed by the shop id, so each shop has a single marker key per world.
        layer.addMarker(Key.of(MARKER_PREFIX + marker.getId()), shop);
    }

    @Override
    public void remove(String id) {
        for (MapWorld world : SquaremapProvider.get().mapWorlds()) {
            SimpleLayerProvider layer = layer(world, false);
            if (layer != null) {
                layer.removeMarker(Key.of(MARKER_PREFIX + id));
            }
        }
    }

    @Override
    public void clear() {
        for (MapWorld world : SquaremapProvider.get().mapWorlds()) {
            SimpleLayerProvider layer = layer(world, false);
            if (layer != null) {
                layer.clearMarkers();
            }
        }
    }

    @Override
    public void unregister() {
        Key key = Key.of(LAYER_ID);
        for (MapWorld world : SquaremapProvider.get().mapWorlds()) {
            Registry<LayerProvider> layers = world.layerRegistry();
            // Checked first, so only worlds that hold the layer are unregistered.
            if (layers.hasEntry(key)) {
                layers.unregister(key);
            }
        }
    }

    private SimpleLayerProvider layer(MapWorld world, boolean create) {
        Key key = Key.of(LAYER_ID);
        Registry<LayerProvider> layers = world.layerRegistry();

        if (layers.hasEntry(key)) {
            LayerProvider existing = layers.get(key);
            // Only a SimpleLayerProvider can take markers here; anything else under the key is
            // left alone.
            return existing instanceof SimpleLayerProvider simple ? simple : null;
        }
        if (!create) {
            return null;
        }

        // The title is read from the supplier when the layer is made; its controls are shown and
        // it is visible by default.
        SimpleLayerProvider layer = SimpleLayerProvider.builder(this.layer.get())
                .showControls(true)
                .defaultHidden(false)
                .build();
        layers.register(key, layer);
        return layer;
    }

}
