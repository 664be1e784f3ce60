// Stand-in for the server's players (CraftBukkit's CraftPlayer): a connected player whose messages are recorded, and the actions a client would send (click, drag, close, interact, break, place, sign, chat) as methods.
package org.bukkit.craftbukkit.v1_21_R7.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.craftbukkit.v1_21_R7.CraftOfflinePlayer;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_21_R7.profile.CraftPlayerProfile;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;

public class CraftPlayer extends CraftLivingEntity implements Player {

    /** What reached the player, in order. */
    public enum Kind {
        CHAT,
        ACTION_BAR,
        TITLE,
        INVENTORY_OPENED,
        INVENTORY_CLOSED,
        DIALOG,
        BOOK,
        /** A packet sent through the player's connection, told by what it carries. */
        PACKET
    }

    /** One thing the player was sent: its kind, text (legacy colour codes kept) and, for a title, the subtitle. */
    public static final class Received {
        private final Kind kind;
        private final String text;
        private final String subtitle;

        Received(Kind kind, String text, String subtitle) {
            this.kind = kind;
            this.text = text;
            this.subtitle = subtitle;
        }

        public Kind getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        public String getSubtitle() {
            return subtitle;
        }

        /** The text without colour codes. */
        public String getPlainText() {
            return ChatColor.stripColor(text);
        }

        @Override
        public String toString() {
            return kind + ": " + getPlainText() + (subtitle == null ? "" : " / " + ChatColor.stripColor(subtitle));
        }
    }

    private final CraftServer server;
    private final CraftOfflinePlayer record;
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    private final CraftInventory enderChest = new CraftInventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
    private final CraftInventory crafting = new CraftInventory(this, InventoryType.CRAFTING, 5, "Crafting");
    private final CraftInventoryView defaultView;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Map<Material, Long> cooldowns = new HashMap<>();
    private final Set<UUID> hidden = new HashSet<>();
    private CraftInventoryView openView;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private String displayName;
    private boolean sneaking;
    private boolean sprinting;
    private boolean allowFlight;
    private int level;
    private float exp;
    private int totalExperience;
    private Dialog shownDialog;
    private boolean connected = true;
    private int commandUpdates;

    public CraftPlayer(CraftServer server, CraftOfflinePlayer record, Location spawn) {
        super((CraftWorld) spawn.getWorld(), spawn, EntityType.PLAYER, record.getUniqueId());
        this.server = server;
        this.record = record;
        this.defaultView = new CraftInventoryView(this, crafting, "Crafting");
        this.openView = defaultView;
    }

    // ---- what the player was sent

    private void record(Kind kind, String text, String subtitle) {
        if (!connected) {
            return;
        }
        Received item = new Received(kind, text, subtitle);
        received.add(item);
        server.notifyPlayerOutput(this, item);
    }

    /** Everything the player was sent since it joined (or since clearReceived), in order. */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The chat messages the player was sent, without colour codes. */
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (Received item : getReceived()) {
            if (item.getKind() == Kind.CHAT) {
                messages.add(item.getPlainText());
            }
        }
        return messages;
    }

    public void clearReceived() {
        received.clear();
    }

    /** The server-side player (NMS): its connection hands each packet sent to this player to what it was sent. */
    @Override
    public EntityPlayer getHandle() {
        return (EntityPlayer) super.getHandle();
    }

    @Override
    protected net.minecraft.world.entity.Entity newHandle(EntityTypes<?> type, net.minecraft.world.level.World level) {
        return new EntityPlayer(level, packet -> record(Kind.PACKET, packet.toString(), null));
    }

    public void disconnect() {
        connected = false;
    }

    public int getCommandUpdates() {
        return commandUpdates;
    }

    @Override
    public void sendMessage(String message) {
        record(Kind.CHAT, message, null);
    }

    @Override
    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        record(Kind.TITLE, title == null ? "" : title, subtitle);
    }

    @Override
    public void resetTitle() {
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                sendMessage(new BaseComponent[] {component});
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                record(Kind.CHAT, TextComponent.toLegacyText(components), null);
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                record(position == ChatMessageType.ACTION_BAR ? Kind.ACTION_BAR : Kind.CHAT, TextComponent.toLegacyText(components), null);
            }
        };
    }

    /** Paper's dialogs: the dialog is kept for clickDialogButton. */
    public void showDialog(DialogLike dialog) {
        shownDialog = (Dialog) dialog;
        record(Kind.DIALOG, net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection()
                .serialize(shownDialog.base().title()), null);
    }

    public Dialog getShownDialog() {
        return shownDialog;
    }

    /** Clicks a button of the shown dialog (its index among the actions, or -1 for the exit button) with the texts entered. */
    public void clickDialogButton(int index, Map<String, String> texts) {
        Dialog dialog = shownDialog;
        if (dialog == null) {
            throw new IllegalStateException(getName() + " has no dialog open");
        }
        ActionButton button = index < 0 ? dialog.type().exitAction() : dialog.type().actions().get(index);
        shownDialog = null;
        server.runOnMain(() -> button.action().callback().accept(new DialogResponseView(texts), Audience.empty()));
    }

    // ---- identity

    @Override
    public String getName() {
        return record.getName();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public String getPlayerListName() {
        return getDisplayName();
    }

    @Override
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + getEntityId() % 10000);
    }

    @Override
    public String getLocale() {
        return "en_us";
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public boolean isOnline() {
        return connected && server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return record.hasPlayedBefore();
    }

    @Override
    public long getFirstPlayed() {
        return record.getFirstPlayed();
    }

    @Override
    public long getLastPlayed() {
        return record.getLastPlayed();
    }

    @Override
    public boolean isOp() {
        return record.isOp();
    }

    @Override
    public void setOp(boolean value) {
        record.setOp(value);
        recalculatePermissions();
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new CraftPlayerProfile(getUniqueId(), getName());
    }

    // ---- state

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    @Override
    public boolean isFlying() {
        return false;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean hasCooldown(Material material) {
        return getCooldown(material) > 0;
    }

    @Override
    public int getCooldown(Material material) {
        Long until = cooldowns.get(material);
        return until == null ? 0 : (int) Math.max(0, until - server.getCurrentTick());
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        cooldowns.put(material, server.getCurrentTick() + ticks);
    }

    @Override
    public void giveExp(int amount) {
        totalExperience += amount;
        // The points fill the bar level by level, each level taking the server's count to the next.
        float points = exp * expToNext(level) + amount;
        while (points >= expToNext(level)) {
            points -= expToNext(level);
            level++;
        }
        exp = points / expToNext(level);
    }

    private static int expToNext(int level) {
        return level <= 15 ? 2 * level + 7 : level <= 30 ? 5 * level - 38 : 9 * level - 158;
    }

    @Override
    public void giveExpLevels(int amount) {
        level = Math.max(0, level + amount);
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        if (statistic == Statistic.PLAY_ONE_MINUTE) {
            return statistics.getOrDefault(statistic, 0) + getTicksLived();
        }
        return statistics.getOrDefault(statistic, 0);
    }

    /** Sets a statistic (for a test or the console). */
    public void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    @Override
    public void openBook(ItemStack book) {
        record(Kind.BOOK, book.hasItemMeta() && book.getItemMeta().hasDisplayName() ? book.getItemMeta().getDisplayName() : "book", null);
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
    }

    @Override
    public void stopSound(Sound sound) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        if (data != null && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data (" + data.getClass() + ") should be " + particle.getDataType());
        }
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
    }

    @Override
    public void sendBlockUpdate(Location location, TileState tileState) {
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public void updateCommands() {
        commandUpdates++;
    }

    @Override
    public void saveData() {
    }

    @Override
    public void loadData() {
    }

    @Override
    public void kickPlayer(String message) {
        record(Kind.CHAT, message, null);
        server.quit(this);
    }

    @Override
    public boolean teleport(Location location, TeleportCause cause) {
        if (isDead() || !getPassengers().isEmpty() || isInsideVehicle()) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        moveTo(event.getTo());
        ((CraftWorld) getWorld()).loadChunk(event.getTo().getBlockX() >> 4, event.getTo().getBlockZ() >> 4, true);
        return true;
    }

    // ---- inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Opens the inventory (closing the one open before); InventoryOpenEvent may cancel it, then null is returned. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (inventory == this.inventory || inventory.getType() == InventoryType.CRAFTING) {
            closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
            return defaultView;
        }
        if (openView != defaultView) {
            closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        }
        String title = inventory instanceof CraftInventory ? ((CraftInventory) inventory).getTitle() : inventory.getType().getDefaultTitle();
        CraftInventoryView view = new CraftInventoryView(this, inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        if (inventory instanceof CraftInventory) {
            ((CraftInventory) inventory).onOpen(this);
        }
        record(Kind.INVENTORY_OPENED, title, null);
        return view;
    }

    /** A plug-in closes the open view. */
    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Closes the open view (InventoryCloseEvent fired, with the reason); the cursor stack goes back into the inventory or drops. */
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        CraftInventoryView view = openView;
        if (view == defaultView) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view, reason));
        if (view.getTopInventory() instanceof CraftInventory) {
            ((CraftInventory) view.getTopInventory()).onClose(this);
        }
        if (openView == view) {
            openView = defaultView;
        }
        if (cursor != null && !cursor.getType().isAir()) {
            for (ItemStack rest : inventory.addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), rest);
            }
            cursor = null;
        }
        record(Kind.INVENTORY_CLOSED, view.getTitle(), null);
    }

    @Override
    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    @Override
    public void setItemInHand(ItemStack item) {
        inventory.setItemInMainHand(item);
    }

    /** Never null: no cursor stack is an air stack. */
    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** Puts a copy of the item in the main hand. */
    public void holdItem(ItemStack item) {
        server.runOnMain(() -> inventory.setItemInMainHand(item));
    }

    // ---- what a client does in an open view

    /** A click on a raw slot of the open view (InventoryView.OUTSIDE for outside the window); returns the event fired. */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        return click(rawSlot, click, -1);
    }

    /** A click with a hotbar key (0-8) for NUMBER_KEY, as the client sends it. */
    public InventoryClickEvent click(int rawSlot, ClickType click, int hotbarKey) {
        return server.callOnMain(() -> doClick(rawSlot, click, hotbarKey));
    }

    private InventoryClickEvent doClick(int rawSlot, ClickType click, int hotbarKey) {
        InventoryView view = openView;
        SlotType slotType = view.getSlotType(rawSlot);
        ItemStack current = slotType == SlotType.OUTSIDE ? null : view.getItem(rawSlot);
        InventoryAction action = actionOf(view, rawSlot, slotType, click, current, hotbarKey);
        InventoryClickEvent event = click == ClickType.NUMBER_KEY || click == ClickType.SWAP_OFFHAND
                ? new InventoryClickEvent(view, slotType, rawSlot, click, action, click == ClickType.SWAP_OFFHAND ? 40 : hotbarKey)
                : new InventoryClickEvent(view, slotType, rawSlot, click, action);
        server.getPluginManager().callEvent(event);
        if (event.getResult() != Event.Result.DENY && openView == view) {
            apply(view, rawSlot, action, click == ClickType.SWAP_OFFHAND ? 40 : hotbarKey);
        }
        return event;
    }

    private InventoryAction actionOf(InventoryView view, int rawSlot, SlotType slotType, ClickType click, ItemStack current,
            int hotbarKey) {
        boolean hasCursor = cursor != null;
        boolean hasCurrent = current != null && !current.getType().isAir();
        if (slotType == SlotType.OUTSIDE) {
            if (!hasCursor) {
                return InventoryAction.NOTHING;
            }
            return click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        switch (click) {
            case LEFT:
                if (!hasCurrent) {
                    return hasCursor ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING;
                }
                if (!hasCursor) {
                    return InventoryAction.PICKUP_ALL;
                }
                if (current.isSimilar(cursor)) {
                    int room = current.getMaxStackSize() - current.getAmount();
                    return room <= 0 ? InventoryAction.NOTHING : room >= cursor.getAmount() ? InventoryAction.PLACE_ALL
                            : InventoryAction.PLACE_SOME;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT:
                if (!hasCurrent) {
                    return hasCursor ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
                }
                if (!hasCursor) {
                    return InventoryAction.PICKUP_HALF;
                }
                if (current.isSimilar(cursor)) {
                    return current.getAmount() < current.getMaxStackSize() ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
                }
                return InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT:
            case SHIFT_RIGHT:
                return hasCurrent ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            case NUMBER_KEY:
            case SWAP_OFFHAND:
                ItemStack hotbar = inventory.getItem(click == ClickType.SWAP_OFFHAND ? 40 : hotbarKey);
                return hasCurrent || hotbar != null ? InventoryAction.HOTBAR_SWAP : InventoryAction.NOTHING;
            case DROP:
                return hasCurrent && !hasCursor ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            case CONTROL_DROP:
                return hasCurrent && !hasCursor ? InventoryAction.DROP_ALL_SLOT : InventoryAction.NOTHING;
            case DOUBLE_CLICK:
                return hasCursor ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
            case MIDDLE:
            case CREATIVE:
                return hasCurrent && !hasCursor && gameMode == GameMode.CREATIVE ? InventoryAction.CLONE_STACK : InventoryAction.NOTHING;
            default:
                return InventoryAction.UNKNOWN;
        }
    }

    private void apply(InventoryView view, int rawSlot, InventoryAction action, int hotbarKey) {
        ItemStack current = rawSlot >= 0 ? view.getItem(rawSlot) : null;
        switch (action) {
            case PICKUP_ALL:
                cursor = current.clone();
                view.setItem(rawSlot, null);
                break;
            case PICKUP_HALF: {
                int taken = (current.getAmount() + 1) / 2;
                cursor = current.clone();
                cursor.setAmount(taken);
                current.setAmount(current.getAmount() - taken);
                view.setItem(rawSlot, current.getAmount() > 0 ? current : null);
                break;
            }
            case PLACE_ALL:
            case PLACE_SOME:
            case PLACE_ONE: {
                int wanted = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                int existing = current == null ? 0 : current.getAmount();
                int moved = Math.min(wanted, cursor.getMaxStackSize() - existing);
                ItemStack placed = cursor.clone();
                placed.setAmount(existing + moved);
                view.setItem(rawSlot, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                if (cursor.getAmount() <= 0) {
                    cursor = null;
                }
                break;
            }
            case SWAP_WITH_CURSOR: {
                ItemStack held = cursor;
                cursor = current.clone();
                view.setItem(rawSlot, held);
                break;
            }
            case DROP_ALL_CURSOR:
                getWorld().dropItemNaturally(getLocation(), cursor);
                cursor = null;
                break;
            case DROP_ONE_CURSOR: {
                ItemStack one = cursor.clone();
                one.setAmount(1);
                getWorld().dropItemNaturally(getLocation(), one);
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() <= 0) {
                    cursor = null;
                }
                break;
            }
            case DROP_ONE_SLOT: {
                ItemStack one = current.clone();
                one.setAmount(1);
                getWorld().dropItemNaturally(getLocation(), one);
                current.setAmount(current.getAmount() - 1);
                view.setItem(rawSlot, current.getAmount() > 0 ? current : null);
                break;
            }
            case DROP_ALL_SLOT:
                getWorld().dropItemNaturally(getLocation(), current.clone());
                view.setItem(rawSlot, null);
                break;
            case MOVE_TO_OTHER_INVENTORY:
                moveToOther(view, rawSlot, current);
                break;
            case HOTBAR_SWAP: {
                ItemStack hotbar = inventory.getItem(hotbarKey);
                inventory.setItem(hotbarKey, current);
                view.setItem(rawSlot, hotbar);
                break;
            }
            case COLLECT_TO_CURSOR:
                for (int slot = 0; slot < view.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); slot++) {
                    ItemStack item = view.getItem(slot);
                    if (item != null && item.isSimilar(cursor)) {
                        int moved = Math.min(item.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + moved);
                        item.setAmount(item.getAmount() - moved);
                        view.setItem(slot, item.getAmount() > 0 ? item : null);
                    }
                }
                break;
            case CLONE_STACK:
                cursor = current.clone();
                cursor.setAmount(cursor.getMaxStackSize());
                break;
            default:
                break;
        }
    }

    /** Shift-click: into the other inventory of the view (or, in the player's own view, between hotbar and storage). */
    private void moveToOther(InventoryView view, int rawSlot, ItemStack current) {
        Inventory clicked = view.getInventory(rawSlot);
        Map<Integer, ItemStack> rest;
        if (clicked == view.getTopInventory() && view.getType() != InventoryType.CRAFTING) {
            rest = inventory.addItem(current.clone());
        } else if (view.getType() == InventoryType.CRAFTING) {
            int slot = view.convertSlot(rawSlot);
            CraftInventory target = new CraftInventory(null, InventoryType.CHEST, slot < 9 ? 27 : 9, "");
            int offset = slot < 9 ? 9 : 0;
            for (int i = 0; i < target.getSize(); i++) {
                target.setItem(i, inventory.getItem(offset + i));
            }
            rest = target.addItem(current.clone());
            for (int i = 0; i < target.getSize(); i++) {
                inventory.setItem(offset + i, target.getItem(i));
            }
        } else {
            rest = view.getTopInventory().addItem(current.clone());
        }
        view.setItem(rawSlot, rest.isEmpty() ? null : rest.values().iterator().next());
    }

    /** Drags the cursor stack over raw slots (right: one item each, else split evenly); returns the event fired. */
    public InventoryDragEvent drag(Collection<Integer> rawSlots, boolean right) {
        return server.callOnMain(() -> {
            if (cursor == null) {
                throw new IllegalStateException(getName() + " has nothing on the cursor to drag");
            }
            InventoryView view = openView;
            ItemStack oldCursor = cursor.clone();
            Set<Integer> slots = new LinkedHashSet<>(rawSlots);
            int each = right ? 1 : Math.max(1, cursor.getAmount() / slots.size());
            int left = cursor.getAmount();
            Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
            for (int slot : slots) {
                ItemStack existing = view.getItem(slot);
                if (left <= 0 || existing != null && !existing.isSimilar(cursor)) {
                    continue;
                }
                int base = existing == null ? 0 : existing.getAmount();
                int added = Math.min(Math.min(each, left), cursor.getMaxStackSize() - base);
                if (added <= 0) {
                    continue;
                }
                ItemStack result = cursor.clone();
                result.setAmount(base + added);
                newItems.put(slot, result);
                left -= added;
            }
            ItemStack newCursor = null;
            if (left > 0) {
                newCursor = cursor.clone();
                newCursor.setAmount(left);
            }
            InventoryDragEvent event = new InventoryDragEvent(view, newCursor, oldCursor, right, newItems);
            server.getPluginManager().callEvent(event);
            if (event.getResult() != Event.Result.DENY && openView == view) {
                for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
                    view.setItem(entry.getKey(), entry.getValue());
                }
                setItemOnCursor(event.getCursor());
            }
            return event;
        });
    }

    /** The player closes the window it has open (InventoryCloseEvent). */
    public void closeWindow() {
        server.runOnMain(() -> closeInventory(InventoryCloseEvent.Reason.PLAYER));
    }

    // ---- what a client does in the world

    /** The player clicks a block; a right click on a container that nothing denied opens it. Returns the event fired. */
    public PlayerInteractEvent interact(Block block, Action action, BlockFace face) {
        return server.callOnMain(() -> {
            ItemStack hand = inventory.getItem(inventory.getHeldItemSlot());
            PlayerInteractEvent event = new PlayerInteractEvent(this, action, hand, block, face, EquipmentSlot.HAND);
            server.getPluginManager().callEvent(event);
            if (action == Action.RIGHT_CLICK_BLOCK && block != null && event.useInteractedBlock() != Event.Result.DENY
                    && !(sneaking && hand != null)) {
                BlockState state = block.getState();
                if (state instanceof Container) {
                    openInventory(((Container) state).getInventory());
                } else if (block.getType() == Material.ENDER_CHEST) {
                    openInventory(enderChest);
                }
            }
            return event;
        });
    }

    /** The player breaks a block (BlockBreakEvent; unless cancelled the block goes, dropping its items if asked). */
    public BlockBreakEvent breakBlock(Block block) {
        return server.callOnMain(() -> {
            BlockBreakEvent event = new BlockBreakEvent(block, this);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                if (event.isDropItems() && gameMode != GameMode.CREATIVE) {
                    block.breakNaturally();
                } else {
                    block.setType(Material.AIR);
                }
            }
            return event;
        });
    }

    /**
     * The player places the block it holds at target, against the face of the block it clicked (a wall sign hangs on that
     * face; other facing blocks face the player). BlockPlaceEvent may cancel it, then the old block is put back.
     */
    public BlockPlaceEvent placeBlock(Block target, BlockFace face) {
        return server.callOnMain(() -> {
            ItemStack hand = inventory.getItemInMainHand();
            if (hand.getType().isAir() || !hand.getType().isBlock()) {
                throw new IllegalStateException(getName() + " holds no block to place");
            }
            Material type = hand.getType();
            if (face != BlockFace.UP && face != BlockFace.DOWN && type.name().endsWith("_SIGN") && !type.name().contains("HANGING")) {
                type = Material.getMaterial(type.name().replace("_SIGN", "_WALL_SIGN"));
            }
            BlockState replaced = target.getState();
            CraftBlockData data = CraftBlockData.newData(type, null);
            if (data instanceof Directional) {
                BlockFace facing = type.name().contains("_WALL_") ? face : getFacing().getOppositeFace();
                if (((Directional) data).getFaces().contains(facing)) {
                    ((Directional) data).setFacing(facing);
                }
            } else if (data instanceof Rotatable) {
                ((Rotatable) data).setRotation(getFacing().getOppositeFace());
            }
            target.setBlockData(data);
            BlockPlaceEvent event = new BlockPlaceEvent(target, replaced, target.getRelative(face.getOppositeFace()), hand.clone(), this,
                    true, EquipmentSlot.HAND);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled() || !event.canBuild()) {
                replaced.update(true, false);
            } else if (gameMode != GameMode.CREATIVE) {
                hand.setAmount(hand.getAmount() - 1);
                inventory.setItemInMainHand(hand.getAmount() > 0 ? hand : null);
            }
            return event;
        });
    }

    /** The player writes a sign's (front) lines: SignChangeEvent, then the lines it leaves are set. */
    public SignChangeEvent writeSign(Block block, String... lines) {
        return server.callOnMain(() -> {
            String[] four = new String[4];
            for (int i = 0; i < 4; i++) {
                four[i] = i < lines.length && lines[i] != null ? lines[i] : "";
            }
            SignChangeEvent event = new SignChangeEvent(block, this, four);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && block.getState() instanceof Sign) {
                Sign sign = (Sign) block.getState();
                for (int i = 0; i < 4; i++) {
                    sign.setLine(i, event.getLine(i));
                }
                sign.update();
            }
            return event;
        });
    }

    /** The player runs a command (the line without the slash). */
    @Override
    public boolean performCommand(String command) {
        return server.callOnMain(() -> server.dispatchCommand(this, command));
    }

    /** The player types in chat: a line starting with / runs a command, anything else is chat (AsyncPlayerChatEvent off the main thread). */
    @Override
    public void chat(String msg) {
        if (msg.startsWith("/")) {
            performCommand(msg.substring(1));
            return;
        }
        CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
            Set<Player> recipients = new LinkedHashSet<>(server.getOnlinePlayers());
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, this, msg, recipients);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                String line = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
                for (Player recipient : event.getRecipients()) {
                    recipient.sendMessage(line);
                }
                server.getConsoleSender().sendMessage(line);
            }
        });
        try {
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** The completions the server offers for a partly typed command line (without the slash). */
    public List<String> tabComplete(String commandLine) {
        return server.tabComplete(this, commandLine);
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + getName() + '}';
    }
}
