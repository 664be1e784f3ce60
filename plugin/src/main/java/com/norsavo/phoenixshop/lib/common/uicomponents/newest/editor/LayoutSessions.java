package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Gives every player editing a menu layout a temporary hotbar that holds the
 * edit controls.
 * <p>
 * The player's hotbar is backed up to disk while the edit lasts and put back
 * when the edit ends, or the next time the player joins if a backup was left
 * behind. The control items cannot be dropped, placed or moved.
 */
public class LayoutSessions implements Listener {

    private static final String FOLDER = "layout-sessions";
    private static final String KEY = "hotbar";
    //A full inventory backup, restored in preference to the hotbar backup.
    private static final String FULL_KEY = "inventory";
    private static final int HOTBAR = 9;
    //Size of PlayerInventory#getContents, including the armour and off hand slots.
    private static final int SERIALIZED_SIZE = 41;
    /**
     * Close reason of a player closing the inventory themselves.
     */
    private static final String CLOSED_BY_PLAYER = "PLAYER";

    private final LayoutEditorContext context;
    private final Map<UUID, MenuLayoutEditor> editors = new HashMap<>();

    public LayoutSessions(LayoutEditorContext context) {
        this.context = context;
    }

    public MenuLayoutEditor get(Player player) {
        return editors.get(player.getUniqueId());
    }

    /**
     * Whether another player currently edits the menu with the given name.
     */
    public boolean isEditedByAnother(Player player, String menu) {
        for (Map.Entry<UUID, MenuLayoutEditor> entry : editors.entrySet()) {
            if (!entry.getKey().equals(player.getUniqueId()) && entry.getValue().getTarget().getName().equals(menu)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backs the player's hotbar up to disk and puts the editor controls in its
     * place.
     * <p>
     * Returns false when the backup could not be written.
     */
    public boolean begin(Player player, MenuLayoutEditor editor) {
        //Ends a running edit first, so the backup taken next is of the
        //player's real hotbar.
        end(player);

        PlayerInventory inventory = player.getInventory();
        // The array is sized like a full inventory so the same serializer can read it back, but
        // only the first nine slots are filled; the rest stay null.
        ItemStack[] hotbar = new ItemStack[SERIALIZED_SIZE];
        for (int i = 0; i < HOTBAR; i++) {
            hotbar[i] = inventory.getItem(i);
        }
        try {
            File file = file(player.getUniqueId());
            YamlConfiguration data = new YamlConfiguration();
            // The folder may not exist yet on the first edit; a failed save falls into the catch
            // and the edit does not start.
            file.getParentFile().mkdirs();
            data.set(KEY, BukkitSerialization.serializeInventoryToBase64(hotbar));
            data.save(file);
        } catch (Exception exception) {
            context.getPlugin().getLogger().error("Could not back up the hotbar of " + player.getName() + " before editing a menu layout", exception);
            return false;
        }
        // The editor is only registered once the backup is on disk, so a failed backup leaves the
        // hotbar untouched.
        editors.put(player.getUniqueId(), editor);
        refresh(player, null);
        return true;
    }

    /**
     * Clears the hotbar and places every edit control, built for the selected
     * control.
     */
    public void refresh(Player player, LayoutControl selected) {
        // Slots without a control are left empty, so no item of the player stays among the
        // controls.
        for (int i = 0; i < HOTBAR; i++) {
            player.getInventory().setItem(i, null);
        }
        for (LayoutControl control : LayoutControl.values()) {
            player.getInventory().setItem(control.getSlot(), control.build(context, selected));
        }
        player.updateInventory();
    }

    /**
     * Ends the player's edit, if any, and restores the backed up items.
     */
    public void end(Player player) {
        // Restoring only when a session was removed keeps a second call from touching the
        // inventory again.
        if (editors.remove(player.getUniqueId()) != null) {
            restore(player);
        }
    }

    /**
     * Saves the edits of every online player and ends their sessions.
     */
    public void endAll() {
        // Iterates over a copy because end removes entries from the map while looping.
        for (UUID uuid : new ArrayList<>(editors.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Sessions of players no longer online are dropped by the clear below without
                // being saved or restored; their backup file stays for the next join.
                editors.get(uuid).save();
                end(player);
            }
        }
        editors.clear();
    }

    /**
     * The hotbar backed up for this player, or null when there is none.
     */
    private ItemStack[] backup(Player player) {
        File file = file(player.getUniqueId());
        if (!file.exists()) {
            return null;
        }
        String data = YamlConfiguration.loadConfiguration(file).getString(KEY);
        if (data == null) {
            context.getPlugin().getLogger().warn("The layout editor backup of " + player.getName() + " is empty, so " + file.getName() + " was left in place.");
            return null;
        }
        // The file is left on disk here; callers delete it once the items are back in place.
        return BukkitSerialization.deserializeInventoryFromBase64(data);
    }

    private boolean restore(Player player) {
        //A full inventory backup is tried before the hotbar backup.
        File file = file(player.getUniqueId());
        if (file.exists()) {
            String data = YamlConfiguration.loadConfiguration(file).getString(FULL_KEY);
            if (data != null) {
                ItemStack[] contents = BukkitSerialization.deserializeInventoryFromBase64(data);
                // Controls are cleared before setContents so no control survives in a slot the
                // backup leaves empty.
                clearControls(player);
                //fitted to the size of the current inventory.
                player.getInventory().setContents(Arrays.copyOf(contents, player.getInventory().getContents().length));
                player.updateInventory();
                // A failed delete would let the next join restore the same items again.
                file.delete();
                return true;
            }
        }
        ItemStack[] hotbar = backup(player);
        if (hotbar == null) {
            return false;
        }
        clearControls(player);
        // Only the first nine entries are read, matching how begin filled the backup.
        for (int i = 0; i < HOTBAR; i++) {
            player.getInventory().setItem(i, hotbar[i]);
        }
        player.updateInventory();
        file(player.getUniqueId()).delete();
        return true;
    }

    /**
     * Removes every control item from the whole inventory and the cursor.
     */
    private void clearControls(Player player) {
        PlayerInventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getSize(); i++) {
            if (LayoutControl.of(inventory.getItem(i)) != null) {
                inventory.setItem(i, null);
            }
        }
        if (LayoutControl.of(player.getItemOnCursor()) != null) {
            player.setItemOnCursor(null);
        }
    }

    private File file(UUID player) {
        return new File(context.getPlugin().getDataFolder(), FOLDER + "/" + player + ".yml");
    }

    private boolean isEditing(HumanEntity human) {
        return human instanceof Player && editors.containsKey(human.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        //No backup left behind means there is nothing to bring back.
        if (!isEditing(player) && restore(player)) {
            context.message(player, "layout-editor.restored");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getPlayer();
        MenuLayoutEditor editor = get(player);
        InventoryHolder holder = event.getInventory().getHolder();
        if (editor == null || !(holder instanceof ContainerView)) {
            return;
        }
        Object container = ((ContainerView) holder).getContainer();
        if (!(container instanceof ContainerLayout) || !editor.owns((ContainerLayout) container)) {
            return;
        }
        //Only a close by the player ends the edit; when the reason is not
        //available, only a close of the editor itself does.
        String reason = reason(event);
        // With a close reason, any close by the player ends the edit, even from a sub-screen the
        // editor owns; without one, only closing the editor screen itself counts.
        boolean playerClosing = reason == null ? container == editor : CLOSED_BY_PLAYER.equals(reason);
        if (!playerClosing) {
            return;
        }
        end(player);
        editor.finish(player);
    }

    private static String reason(InventoryCloseEvent event) {
        try {
            // Looked up by reflection because getReason is not present on every server API; any
            // failure means no reason.
            Object reason = InventoryCloseEvent.class.getMethod("getReason").invoke(event);
            return reason == null ? null : reason.toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        MenuLayoutEditor editor = get(event.getPlayer());
        if (editor != null) {
            // Saved before end so the edits are kept even though the restore replaces the
            // controls.
            editor.save();
        }
        end(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (!isEditing(player)) {
            return;
        }
        //The edit is saved, and the backed up hotbar is dropped in place of
        //the controls.
        get(player).save();
        // With kept inventory nothing drops, so the normal restore puts the hotbar back.
        if (event.getKeepInventory()) {
            end(player);
            return;
        }
        ItemStack[] hotbar = backup(player);
        // Control items are removed from the drops before the backed up hotbar is added in their
        // place.
        event.getDrops().removeIf(item -> LayoutControl.of(item) != null);
        if (hotbar != null) {
            for (int i = 0; i < HOTBAR; i++) {
                if (hotbar[i] != null) {
                    event.getDrops().add(hotbar[i]);
                }
            }
        }
        //The hotbar was dropped, so the backup is no longer needed.
        editors.remove(player.getUniqueId());
        // Removed without restore, since the backed up items are now in the drops; keeping the
        // file would duplicate them on the next join.
        file(player.getUniqueId()).delete();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent event) {
        if (LayoutControl.of(event.getItemDrop().getItemStack()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlace(BlockPlaceEvent event) {
        if (LayoutControl.of(event.getItemInHand()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (isEditing(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Only the item in the main hand is checked.
        if (isEditing(event.getPlayer()) && LayoutControl.of(event.getPlayer().getItemInHand()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        MenuLayoutEditor editor = get(player);
        LayoutControl control = LayoutControl.of(event.getItem());
        if (editor == null || control == null) {
            return;
        }
        event.setCancelled(true);
        // Left clicks are cancelled too but do not trigger the control.
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            editor.control(player, control);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!isEditing(event.getWhoClicked())) {
            return;
        }
        //Blocks every click that could move the hotbar or a control item.
        boolean touchingHotbar = event.getClickedInventory() == event.getWhoClicked().getInventory()
                && event.getSlot() >= 0 && event.getSlot() < HOTBAR;
        if (touchingHotbar
                || event.getHotbarButton() >= 0
                || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || event.getAction() == InventoryAction.COLLECT_TO_CURSOR
                || LayoutControl.of(event.getCurrentItem()) != null
                || LayoutControl.of(event.getCursor()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (isEditing(event.getWhoClicked())) {
            // Every drag is cancelled, since a drag can spread items across hotbar slots.
            event.setCancelled(true);
        }
    }
}
