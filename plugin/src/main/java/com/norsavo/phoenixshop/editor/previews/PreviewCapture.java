package com.norsavo.phoenixshop.editor.previews;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.layouts.EditorMainLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Records an installed add-on's editor as the preview that {@link PreviewSnapshot} reads: each
 * screen is opened for the player in turn, from the add-on's root screen along the stops its
 * {@link PreviewTour} lists, and what it shows is written to {@code previews/<id>.yml} in the data
 * folder.
 */
public final class PreviewCapture {

    /** How long a screen may take to open before the capture gives up, in ticks. */
    private static final int OPEN_TICKS = 100;

    /** The capture running, if any; there is one at a time. */
    private static PreviewCapture running;

    private final PhoenixShop plugin;
    private final Player player;
    private final AddonPreview preview;
    /** The tour of the add-on's root screen, for screens that do not list their own stops. */
    private final PreviewTour tour;
    private final Deque<ContainerLayout> queue = new ArrayDeque<>();
    /** The ids of the screens queued so far, so each is recorded once. */
    private final Set<String> seen = new HashSet<>();
    private final YamlConfiguration file = new YamlConfiguration();
    private int waited;

    private PreviewCapture(PhoenixShop plugin, Player player, AddonPreview preview, ContainerLayout root) {
        this.plugin = plugin;
        this.player = player;
        this.preview = preview;
        this.tour = root instanceof PreviewTour ? (PreviewTour) root : null;

        String id = idOf(root);
        file.set(PreviewSnapshot.ADDON, preview.getAddon());
        file.set(PreviewSnapshot.ROOT, id);
        seen.add(id);
        queue.add(root);
    }

    /**
     * Starts capturing the preview of an installed add-on for the player.
     *
     * @return false when a capture is running already, or the add-on's screen cannot be made
     */
    public static boolean start(PhoenixShop plugin, Player player, AddonPreview preview) {
        if (running != null) {
            return false;
        }
        // The root screen sits under the main editor, as the tile opens it.
        ContainerLayout root = plugin.getEditorScreens().create(preview.getScreen(), plugin, new EditorMainLayout(plugin));
        if (root == null) {
            return false;
        }
        running = new PreviewCapture(plugin, player, preview, root);
        running.next();
        return true;
    }

    private void next() {
        ContainerLayout layout = queue.poll();
        if (layout == null) {
            finish();
            return;
        }
        waited = 0;
        layout.open(player);
        plugin.getScheduler().runSync(player, () -> await(layout), 1L);
    }

    /** Records the screen once the player has it open; screens open a few ticks after asking. */
    private void await(ContainerLayout layout) {
        if (!player.isOnline()) {
            stop("the player left");
            return;
        }
        InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
        if (!(holder instanceof ContainerView) || ((ContainerView) holder).getContainer() != layout) {
            if (++waited > OPEN_TICKS) {
                stop("the screen " + idOf(layout) + " did not open");
                return;
            }
            plugin.getScheduler().runSync(player, () -> await(layout), 1L);
            return;
        }
        record(layout);
        next();
    }

    /** Writes the screen the player has open: its title, rows and every item, with where it leads. */
    private void record(ContainerLayout layout) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        Map<Integer, String> targets = stops(layout);

        String screen = PreviewSnapshot.SCREENS + "." + idOf(layout) + ".";
        file.set(screen + PreviewSnapshot.TITLE, view.getTitle());
        file.set(screen + PreviewSnapshot.ROWS, top.getSize() / 9);
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            String entry = screen + PreviewSnapshot.ITEMS + "." + slot + ".";
            file.set(entry + PreviewSnapshot.MATERIAL, item.getType().name());
            file.set(entry + PreviewSnapshot.NAME, meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "");
            file.set(entry + PreviewSnapshot.LORE, meta != null && meta.hasLore() ? meta.getLore() : Collections.emptyList());
            file.set(entry + PreviewSnapshot.TARGET, targets.get(slot));
            file.set(entry + PreviewSnapshot.ITEM, item);
        }
    }

    /** The screen id each slot of the layout leads to; screens not seen yet are queued. */
    private Map<Integer, String> stops(ContainerLayout layout) {
        Map<Integer, String> targets = new HashMap<>();
        PreviewTour stops = layout instanceof PreviewTour ? (PreviewTour) layout : tour;
        if (stops == null) {
            return targets;
        }
        for (PreviewStop stop : stops.getPreviewStops(plugin, layout)) {
            if (stop.getLayout() == null || !stop.getFrom().isInstance(layout)) {
                continue;
            }
            String target = idOf(stop.getLayout());
            targets.put(stop.getSlot(), target);
            if (seen.add(target)) {
                queue.add(stop.getLayout());
            }
        }
        return targets;
    }

    private void finish() {
        running = null;
        player.closeInventory();
        File saved = new File(plugin.getDataFolder(), AddonPreviews.FOLDER + "/" + preview.getId() + ".yml");
        try {
            file.save(saved);
            plugin.getLogger().info("Captured the preview of " + preview.getId() + " into " + saved.getPath());
        } catch (IOException ex) {
            plugin.getLogger().error("Could not write the preview of " + preview.getId(), ex);
        }
    }

    private void stop(String reason) {
        running = null;
        if (player.isOnline()) {
            player.closeInventory();
        }
        plugin.getLogger().warn("The preview of " + preview.getId() + " was not captured: " + reason);
    }

    private static String idOf(ContainerLayout layout) {
        return PreviewSnapshot.screenId(layout.getClass().getSimpleName());
    }
}
