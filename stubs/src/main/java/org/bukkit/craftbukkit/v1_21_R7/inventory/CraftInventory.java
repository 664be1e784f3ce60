// Stand-in for the server's inventories (CraftBukkit's CraftInventory): slots of item stacks, a type, a title, a holder and the players viewing it.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {

    protected final ItemStack[] items;
    private final InventoryType type;
    private final String title;
    private final Supplier<InventoryHolder> holder;
    private final Supplier<Location> location;
    private final List<HumanEntity> viewers = new ArrayList<>();
    private int maxStackSize = 99;

    public CraftInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this(() -> holder, null, type, size, title);
    }

    /** A block's inventory: its holder (the block's state) and location are looked up when asked for. */
    public CraftInventory(Supplier<InventoryHolder> holder, Supplier<Location> location, InventoryType type, int size, String title) {
        this.items = new ItemStack[size];
        this.type = type;
        this.title = title;
        this.holder = holder;
        this.location = location;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(int size) {
        this.maxStackSize = size;
    }

    public String getTitle() {
        return title;
    }

    /** The stack in the slot itself (changing it changes the inventory, as on the server), or null if empty. */
    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Keeps a copy of the stack; null or air empties the slot. */
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null) {
                throw new IllegalArgumentException("ItemStack cannot be null");
            }
            int remaining = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), maxStackSize);
            int[] slots = storageSlots();
            for (int slot : slots) {
                ItemStack existing = items[slot];
                if (remaining > 0 && existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int moved = Math.min(max - existing.getAmount(), remaining);
                    existing.setAmount(existing.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot : slots) {
                if (remaining > 0 && items[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, remaining));
                    items[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The slots addItem and the storage contents use (all of them, for a plain inventory). */
    protected int[] storageSlots() {
        int[] slots = new int[items.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        return slots;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... toRemove) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toRemove.length; i++) {
            ItemStack item = toRemove[i];
            int remaining = item.getAmount();
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack existing = items[slot];
                if (existing != null && existing.isSimilar(item)) {
                    int taken = Math.min(existing.getAmount(), remaining);
                    remaining -= taken;
                    if (taken == existing.getAmount()) {
                        items[slot] = null;
                    } else {
                        existing.setAmount(existing.getAmount() - taken);
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        setContents(contents);
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public boolean contains(ItemStack item) {
        return item != null && first(item) >= 0;
    }

    @Override
    public boolean contains(Material material, int amount) {
        int found = 0;
        for (ItemStack item : items) {
            if (item != null && item.getType() == material) {
                found += item.getAmount();
            }
        }
        return found >= amount;
    }

    @Override
    public boolean contains(ItemStack item, int amount) {
        int found = 0;
        for (ItemStack existing : items) {
            if (existing != null && existing.equals(item)) {
                found++;
            }
        }
        return found >= amount;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        int found = 0;
        for (ItemStack existing : items) {
            if (existing != null && existing.isSimilar(item)) {
                found += existing.getAmount();
            }
        }
        return found >= amount;
    }

    @Override
    public HashMap<Integer, ? extends ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> result = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == material) {
                result.put(i, items[i]);
            }
        }
        return result;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == material) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int first(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int slot : storageSlots()) {
            if (items[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack item : items) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void remove(Material material) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == material) {
                items[i] = null;
            }
        }
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].equals(item)) {
                items[i] = null;
            }
        }
    }

    @Override
    public void clear(int index) {
        items[index] = null;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        synchronized (viewers) {
            return new ArrayList<>(viewers);
        }
    }

    public void onOpen(HumanEntity who) {
        synchronized (viewers) {
            viewers.add(who);
        }
    }

    public void onClose(HumanEntity who) {
        synchronized (viewers) {
            viewers.remove(who);
        }
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder == null ? null : holder.get();
    }

    @Override
    public ListIterator<ItemStack> iterator() {
        return Arrays.asList(items).listIterator();
    }

    @Override
    public Location getLocation() {
        if (location != null) {
            return location.get();
        }
        InventoryHolder owner = getHolder();
        if (owner instanceof BlockInventoryHolder) {
            return ((BlockInventoryHolder) owner).getBlock().getLocation();
        }
        if (owner instanceof Entity) {
            return ((Entity) owner).getLocation();
        }
        return null;
    }
}
