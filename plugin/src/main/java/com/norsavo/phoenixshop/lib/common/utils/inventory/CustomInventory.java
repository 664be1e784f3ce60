/*
 * Base for chest-style menus built on Bukkit inventories. A subclass fills two slot tables in
 * setup, one for items and one for click handlers, using setItem and the fill methods. open builds
 * the inventory away from the main thread: it creates the Bukkit inventory on the main thread,
 * runs setup under the menu's lock, copies the items in, then opens it for the player. The
 * listener installed by register finds these menus through their HolderWrapper holder. It routes
 * clicks to the slot handlers, cancels item moves the flags do not allow, and tracks viewers and
 * open menus as players open and close them.
 */
package com.norsavo.phoenixshop.lib.common.utils.inventory;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

@Deprecated
public abstract class CustomInventory {
    /**
     * Player UUID to the menu that player has open. Entries are added by the open handler and
     * removed by the close handler, and a second open replaces the first.
     */
    private static @Getter Map<UUID, CustomInventory> openedInventories = new ConcurrentHashMap<>();
    /**
     * Because this is an ArrayListMultimap, a menu open for two players is stored twice under its
     * plugin, and each close removes only one of those entries.
     */
    private static @Getter Multimap<ServerPlugin, CustomInventory> inventoriesInstance = ArrayListMultimap.create();

    protected final @Getter ServerPlugin plugin;
    private @Getter @Setter String title;
    private @Getter final int rows;
    /**
     * Number of top slots, nine per row. For example, 3 rows give 27.
     */
    private @Getter final int size;
    /**
     * Item per top slot, where null means an empty slot. The click listener treats an empty slot
     * as having no button.
     */
    private @Getter ItemStack[] stacks;
    @SuppressWarnings("unchecked")
    private @Getter Consumer<InventoryClickEvent>[] consumers;
    public @Getter Consumer<Player> onPlayerCloseInventory;
    /**
     * Concurrent set of players who currently have this menu open. The open and close events add
     * and remove entries, and open(player, ...) and updateInventorySync check it.
     */
    private final @Getter Set<Player> viewers;
    private @Getter @Setter Consumer<Player> setupConsumer;
    private @Getter @Setter
    boolean canPickupInventoryItems;
    private @Getter @Setter
    boolean canPickupMenuItems;

    /**
     * Registers one listener on the plugin's event bus that serves every CustomInventory. It
     * handles clicks, opens, closes and plugin shutdown.
     */
    public static void register(ServerPlugin plugin) {
        plugin.getEventBus().registerListener(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            protected void onClick(InventoryClickEvent event) {
                Player player = (Player) event.getWhoClicked();
                Inventory inventory = player.getOpenInventory().getTopInventory();
                // A click outside the window has no clicked inventory, so it is ignored.
                if (event.getClickedInventory() == null || inventory == null)
                    return;

                InventoryHolder holder = inventory.getHolder();
                // Only inventories created by prepareInventory carry a HolderWrapper, so all other
                // inventories are left alone.
                if (!(holder instanceof HolderWrapper)) return;
                HolderWrapper holderWrapper = (HolderWrapper) holder;
                CustomInventory sustainer = holderWrapper.getSustainer();

                // The subclass hook runs first. If it cancels the event, the default cancelling
                // and the slot handler are both skipped.
                sustainer.onMenuClick(event);
                if (event.isCancelled())
                    return;

                // Cancels unless canPickupMenuItems is set, or the click is a non-shift click in
                // the player's own inventory with canPickupInventoryItems set. For example, with
                // only canPickupInventoryItems true, a click in the player's hotbar passes, while
                // a shift-click there or any click in the menu is cancelled.
                if (!(player.getOpenInventory().getBottomInventory().equals(event.getClickedInventory())
                        && sustainer.canPickupInventoryItems
                        && event.getAction() != InventoryAction.MOVE_TO_OTHER_INVENTORY)
                        && !sustainer.canPickupMenuItems)
                    event.setCancelled(true);

                // The slot tables are read under the menu's lock, so a build on another thread
                // is never seen half done.
                synchronized (sustainer) {
                    // Raw slots below size are menu slots. An empty menu slot ends handling with
                    // no handler call. A filled one is always cancelled, whatever the flags say.
                    if (event.getRawSlot() < sustainer.getSize()) {
                        if (sustainer.getStacks()[event.getRawSlot()] == null)
                            return;
                        event.setCancelled(true);
                    }

                    // Raw slots of the player's inventory fall into the extra 36 entries. The
                    // handler runs only when the cursor holds nothing, so dropping a carried item
                    // on a button does not trigger it.
                    Consumer<InventoryClickEvent> consumer = sustainer.getConsumers()[event.getRawSlot()];
                    if (consumer != null && event.getCursor() != null && event.getCursor().getType() == Material.AIR) {
                        consumer.accept(event);
                    }
                }
            }

            // Handles the open event: it records the player as a viewer and in both static maps
            // before calling onMenuOpen.
            @EventHandler(priority = EventPriority.LOW)
            protected void onClose(InventoryOpenEvent event) {
                Inventory inventory = event.getInventory();
                Player player = (Player) event.getPlayer();
                if (inventory == null || !(inventory.getHolder() instanceof HolderWrapper))
                    return;
                HolderWrapper holderWrapper = (HolderWrapper) inventory.getHolder();
                CustomInventory sustainer = holderWrapper.getSustainer();
                sustainer.getViewers().add(player);
                openedInventories.put(player.getUniqueId(), sustainer);
                inventoriesInstance.put(sustainer.getPlugin(), sustainer);
                sustainer.onMenuOpen(event);
            }

            // Reverses the open bookkeeping before calling onMenuClose.
            @EventHandler(priority = EventPriority.LOW)
            protected void onClose(InventoryCloseEvent event) {
                Inventory inventory = event.getInventory();
                Player player = (Player) event.getPlayer();
                if (inventory == null || !(inventory.getHolder() instanceof HolderWrapper))
                    return;
                HolderWrapper holderWrapper = (HolderWrapper) inventory.getHolder();
                CustomInventory sustainer = holderWrapper.getSustainer();
                sustainer.getViewers().remove(player);
                openedInventories.remove(player.getUniqueId());
                inventoriesInstance.remove(sustainer.getPlugin(), sustainer);
                sustainer.onMenuClose(event);
            }

            // When a JavaPlugin is disabled, every tracked player's menu is closed through
            // unregister(plugin).
            @EventHandler
            protected void onPluginDisable(PluginDisableEvent event) {
                if (!(event.getPlugin() instanceof JavaPlugin))
                    return;
                JavaPlugin plugin = (JavaPlugin) event.getPlugin();
                unregister(plugin);
            }
        });
    }

    /**
     * Closes the open inventory of each online player listed in openedInventories. Closing fires
     * the close event, which removes the entry while the loop runs; the ConcurrentHashMap key view
     * allows this.
     */
    public static void unregister() {
        for (UUID uniqueId : openedInventories.keySet()) {
            Player player = Bukkit.getPlayer(uniqueId);
            if (player != null) player.closeInventory();
        }
    }

    /**
     * Closes menus for every tracked online player in the same way as unregister().
     */
    public static void unregister(JavaPlugin plugin) {
        for (UUID uniqueId : openedInventories.keySet()) {
            Player player = Bukkit.getPlayer(uniqueId);
            if (player != null) player.closeInventory();
        }
    }

    /**
     * Both tables start empty and are replaced before every build. For example, 6 rows give size
     * 54 and 90 handler entries.
     */
    public CustomInventory(ServerPlugin plugin, String title, int rows) {
        this.plugin = plugin;
        this.title = title;
        this.rows = rows;
        this.size = rows * 9;
        this.stacks = new ItemStack[size];
        this.consumers = new Consumer[size + 4 * 9];
        this.viewers = ConcurrentHashMap.newKeySet();
    }

    /**
     * Each call makes a new holder, so each open gets its own Bukkit inventory.
     */
    public void open(Player player) {
        this.open(player, new HolderWrapper(this));
    }

    /**
     * Returns at once if the player already views this menu. Otherwise it blocks a worker of the
     * async service on prepareInventory, and then opens the result through the scheduler for that
     * player. Failures, including the build timing out, are logged rather than thrown.
     */
    public void open(Player player, HolderWrapper wrapper) {
        if (this.getViewers().contains(player))
            return;
        Utilities.getAsyncService().execute(() -> {
            try {
                Inventory inventory = prepareInventory(wrapper, player).get();
                plugin.getScheduler().runSync(player, () -> {
                    player.openInventory(inventory);
                });
            } catch (Exception e) {
                plugin.getLogger().error("Error opening inventory", e);
            }
        });
    }

    /**
     * Runs on CompletableFuture's default executor and gives null when any step fails. The title
     * is read once, so a setTitle call during the build does not affect this inventory.
     */
    public Future<Inventory> prepareInventory(HolderWrapper wrapper, Player player) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String normalizedTitle = title;
                CompletableFuture<Inventory> future = new CompletableFuture<>();
                // The inventory itself must be created on the main thread
                getPlugin().getScheduler().runSync(() -> {
                    try {
                        Inventory inv = Bukkit.createInventory(wrapper, size, normalizedTitle);
                        future.complete(inv);
                    } catch (Exception e) {
                        future.completeExceptionally(e);
                    }
                });

                // Waits at most two seconds for the main thread. A TimeoutException falls into the
                // catch below, which logs it and gives null.
                Inventory inventory = future.get(2, TimeUnit.SECONDS);
                // The tables are swapped, filled and copied under the menu's lock. It is taken only
                // after the wait above, because a click on the main thread may be waiting for it.
                synchronized (this) {
                    stacks = new ItemStack[size];
                    consumers = new Consumer[size + 4 * 9];
                    // The holder gets the inventory before setup runs, so setup can reach it
                    // through the wrapper.
                    wrapper.setInventory(inventory);
                    this.setup(player, inventory);
                    // Copies only filled slots, because the inventory was created empty.
                    for (int i = 0; i < stacks.length; i++) {
                        if (stacks[i] != null) {
                            inventory.setItem(i, stacks[i]);
                        }
                    }
                }
                return inventory;
            } catch (Exception e) {
                plugin.getLogger().error("Error preparing inventory", e);
                return null;
            }
        });
    }

    /**
     * Called with the menu's lock held, from both prepareInventory and updateInventorySync. It
     * should place items with setItem and the fill methods into the freshly cleared tables.
     */
    public abstract void setup(Player player, Inventory inventory);

    /**
     * Re-runs setup against the top inventory the player has open now, not the one stored in the
     * holder, and then pushes the result to the client with updateInventory.
     */
    public synchronized void updateInventorySync(Player player) {
        // Runs under the menu's lock, like a build and a click. The tables are cleared before the
        // viewer check, so calling this for a non-viewer still empties them.
        this.stacks = new ItemStack[size];
        this.consumers = new Consumer[size + 4 * 9];
        Inventory inventory = player.getOpenInventory().getTopInventory();
        if (inventory == null || !this.getViewers().contains(player))
            return;
        setup(player, inventory);
        // Empty slots are set to AIR, so items removed by the new setup disappear. The bound check
        // skips slots beyond the size of the open top inventory.
        for (int i = 0; i < stacks.length; i++) {
            if (stacks[i] == null) {
                if (i < inventory.getSize())
                    inventory.setItem(i, new ItemStack(Material.AIR));
            } else {
                if (i < inventory.getSize())
                    inventory.setItem(i, stacks[i]);
            }
        }

        player.updateInventory();
    }

    /**
     * Runs setup once per viewer, each time with that viewer as the argument. The tables therefore
     * end up holding the last viewer's layout.
     */
    public void updateInventorySync() {
        viewers.forEach(this::updateInventorySync);
    }

    /**
     * The column and row pair is turned into a slot by InventoryUtil.getPositionRaw before it
     * reaches the slot-based setItem.
     */
    public void setItem(int x, int y, ItemBuilder itemBuilder, Consumer<InventoryClickEvent> consumer) {
        this.setItem(InventoryUtil.getPositionRaw(x, y), itemBuilder.build(), consumer);
    }

    public void setItem(int x, int y, ItemStack item, Consumer<InventoryClickEvent> consumer) {
        this.setItem(InventoryUtil.getPositionRaw(x, y), item, consumer);
    }

    public void setItem(int x, int y, ItemBuilder itemBuilder) {
        this.setItem(InventoryUtil.getPositionRaw(x, y), itemBuilder.build(), null);
    }

    public void setItem(int x, int y, ItemStack item) {
        this.setItem(InventoryUtil.getPositionRaw(x, y), item, null);
    }

    public void setItem(int slot, ItemBuilder itemBuilder, Consumer<InventoryClickEvent> consumer) {
        this.setItem(slot, itemBuilder.build(), consumer);
    }

    public void setItem(int slot, ItemStack item) {
        this.setItem(slot, item, null);
    }

    public void setItem(int slot, ItemBuilder itemBuilder) {
        this.setItem(slot, itemBuilder, null);
    }

    /**
     * The slot must be below size, or the stacks write throws ArrayIndexOutOfBoundsException.
     * Calls made outside setup are lost at the next build or update, because both of those replace
     * the tables first.
     */
    public void setItem(int slot, ItemStack item, Consumer<InventoryClickEvent> consumer) {
        this.consumers[slot] = consumer;
        this.stacks[slot] = item;
    }

    public void fillMenu(ItemBuilder itemBuilder) {
        this.fillMenu(itemBuilder.build(), null);
    }

    public void fillMenu(ItemBuilder itemBuilder, Consumer<InventoryClickEvent> consumer) {
        this.fillMenu(itemBuilder.build(), consumer);
    }

    public void fillMenu(ItemStack item) {
        this.fillMenu(item, null);
    }

    /**
     * Fills only empty slots, so call it after placing specific items. Those items and their
     * handlers are kept.
     */
    public void fillMenu(ItemStack item, Consumer<InventoryClickEvent> consumer) {
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot] == null) {
                this.consumers[slot] = consumer;
                this.stacks[slot] = item;
            }
        }
    }

    public void fillBorder(ItemBuilder itemBuilder) {
        this.fillBorder(itemBuilder.build(), null);
    }

    public void fillBorder(ItemBuilder itemBuilder, Consumer<InventoryClickEvent> consumer) {
        this.fillBorder(itemBuilder.build(), consumer);
    }

    public void fillBorder(ItemStack item) {
        this.fillBorder(item, null);
    }

    public void fillBorder(ItemStack item, Consumer<InventoryClickEvent> consumer) {
        // x is the 1-based column and y the 1-based row. Empty slots in column 1, column 9, row 1
        // or the last row are filled.
        int x = 1;
        int y = 1;
        for (int slot = 0; slot < stacks.length; slot++) {
            // With 3 rows this fills slots 0 to 8, slots 9 and 17, and slots 18 to 26, which is 20
            // slots in all, skipping any already set.
            if ((stacks[slot] == null) && (x == 1 || x == 9 || y == 1 || y == rows)) {
                this.consumers[slot] = consumer;
                this.stacks[slot] = item;
            }
            x++;
            if (x > 9) {
                x = 1;
                y++;
            }
        }
    }

    /**
     * Overwrites column 1 (slots 0, 9, 18, ...) whether or not those slots are filled. It does not
     * touch the handler table, so a handler already stored for such a slot stays active.
     */
    public void fillLeftBorder(ItemStack item) {
        int x = 1;
        for (int slot = 0; slot < stacks.length; slot++) {
            if (x == 1) {
                this.stacks[slot] = item;
            }
            x++;
            if (x > 9)
                x = 1;
        }
    }

    public void fillLeftBorder(ItemBuilder itemBuilder) {
        this.fillLeftBorder(itemBuilder.build());
    }

    /**
     * Overwrites column 9 (slots 8, 17, 26, ...) in the same way, leaving handlers unchanged.
     */
    public void fillRightBorder(ItemStack item) {
        int x = 1;
        for (int slot = 0; slot < stacks.length; slot++) {
            if (x == 9) {
                this.stacks[slot] = item;
            }
            x++;
            if (x > 9)
                x = 1;
        }
    }

    public void fillRightBorder(ItemBuilder itemBuilder) {
        this.fillRightBorder(itemBuilder.build());
    }

    /**
     * Overwrites slots 0 to 8 and leaves handlers unchanged.
     */
    public void fillTopBorder(ItemStack item) {
        for (int i = 0; i < 9; i++) {
            this.stacks[i] = item;
        }
    }

    public void fillBottomBorder(ItemBuilder itemBuilder) {
        this.fillBottomBorder(itemBuilder.build());
    }

    public void fillBottomBorder(ItemStack item) {
        // The slots come from InventoryUtil.getPositionRaw with the last row, rows. The existing
        // items are overwritten.
        for (int x = 1; x <= 9; x++) {
            this.stacks[InventoryUtil.getPositionRaw(x, rows)] = item;
        }
    }

    public void fillTopBorder(ItemBuilder itemBuilder) {
        this.fillTopBorder(itemBuilder.build());
    }

    /**
     * Method onMenuOpen. Only can be used in HolderWrapped menus
     */
    public void onMenuOpen(InventoryOpenEvent event) {

    }

    /**
     * Method onMenuClose. Only can be used in HolderWrapped menus
     */
    public void onMenuClose(InventoryCloseEvent event) {

    }

    /**
     * Method onMenuClick. Only can be used in HolderWrapped menus
     */
    public void onMenuClick(InventoryClickEvent event) {

    }

    /**
     * Holder that links a Bukkit inventory back to its menu; the listener recognises menus by this
     * type. Its inventory is null until prepareInventory sets it.
     */
    @Getter
    public static class HolderWrapper implements InventoryHolder {
        private @Setter Inventory inventory;
        private final CustomInventory sustainer;

        public HolderWrapper(CustomInventory sustainer) {
            this.sustainer = sustainer;
        }
    }

    /**
     * Holder that also carries a page number starting at 1. It is used by passing it to
     * open(player, wrapper).
     */
    @Getter
    public static class PaginationWrapper extends HolderWrapper {
        private @Setter int currentPage = 1;

        public PaginationWrapper(CustomInventory sustainer) {
            super(sustainer);
        }
    }
}
