// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.BlueMapAPI): present while the BlueMap
// plug-in is enabled; listeners hear when it comes and goes.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.World;

public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> enableListeners = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BlueMapAPI>> disableListeners = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;

    private final Map<String, BlueMapWorld> worlds;

    /** One BlueMap world, with its maps, per server world name. */
    public BlueMapAPI(Map<String, BlueMapWorld> worlds) {
        this.worlds = worlds;
    }

    /** Runs at once when the API is present already. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        enableListeners.add(listener);
        BlueMapAPI present = instance;
        if (present != null) listener.accept(present);
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) {
        disableListeners.add(listener);
    }

    public static boolean unregisterListener(Consumer<BlueMapAPI> listener) {
        return enableListeners.remove(listener) | disableListeners.remove(listener);
    }

    /** Called by the plug-in as it enables. */
    public static void register(BlueMapAPI api) {
        instance = api;
        for (Consumer<BlueMapAPI> listener : enableListeners) listener.accept(api);
    }

    /** Called by the plug-in as it disables. */
    public static void unregister() {
        BlueMapAPI gone = instance;
        if (gone == null) return;
        for (Consumer<BlueMapAPI> listener : disableListeners) listener.accept(gone);
        instance = null;
    }

    /** The BlueMap world of a server world (or of its name). */
    public Optional<BlueMapWorld> getWorld(Object world) {
        String name = world instanceof World bukkit ? bukkit.getName() : String.valueOf(world);
        return Optional.ofNullable(worlds.get(name));
    }

    public Collection<BlueMapMap> getMaps() {
        List<BlueMapMap> maps = new ArrayList<>();
        for (BlueMapWorld world : worlds.values()) maps.addAll(world.getMaps());
        return maps;
    }
}
