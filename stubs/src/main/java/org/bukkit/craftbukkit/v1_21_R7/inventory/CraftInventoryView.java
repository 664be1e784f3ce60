// Stand-in for the server's open inventory views (CraftBukkit's CraftInventoryView): top and bottom inventory under one raw slot numbering.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots: the top inventory first (0 to its size - 1), then the player's 27 storage slots, then the hotbar. The player's
 * own view (type CRAFTING) numbers them as the client does: 0 result, 1-4 grid, 5-8 armour (head first), 9-35 storage,
 * 36-44 hotbar, 45 off hand.
 */
public class CraftInventoryView implements InventoryView {

    private final HumanEntity player;
    private final Inventory top;
    private final CraftInventoryPlayer bottom;
    private String title;
    private final String originalTitle;

    public CraftInventoryView(HumanEntity player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.bottom = (CraftInventoryPlayer) player.getInventory();
        this.title = title;
        this.originalTitle = title;
    }

    private boolean isCrafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        } else if (item != null && player.getWorld() != null) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1 || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        if (isCrafting()) {
            return rawSlot < 5 ? top : bottom;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (isCrafting()) {
            if (rawSlot < 5) {
                return rawSlot;
            }
            if (rawSlot < 9) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot == 45) {
                return CraftInventoryPlayer.OFF_HAND;
            }
            return rawSlot >= 36 ? rawSlot - 36 : rawSlot;
        }
        int topSize = top.getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int index = rawSlot - topSize;
        return index < 27 ? index + 9 : index - 27;
    }

    @Override
    public SlotType getSlotType(int slot) {
        if (slot == OUTSIDE || slot < 0) {
            return SlotType.OUTSIDE;
        }
        if (isCrafting()) {
            if (slot == 0) {
                return SlotType.RESULT;
            }
            if (slot < 5) {
                return SlotType.CRAFTING;
            }
            if (slot < 9) {
                return SlotType.ARMOR;
            }
            return slot >= 36 && slot < 45 ? SlotType.QUICKBAR : SlotType.CONTAINER;
        }
        return slot >= top.getSize() + 27 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override
    public void close() {
        player.closeInventory();
    }

    @Override
    public int countSlots() {
        return isCrafting() ? 46 : top.getSize() + 36;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getOriginalTitle() {
        return originalTitle;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
}
