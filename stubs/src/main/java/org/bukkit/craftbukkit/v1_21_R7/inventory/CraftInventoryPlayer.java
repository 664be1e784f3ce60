// Stand-in for the server's player inventories (CraftBukkit's CraftInventoryPlayer): 36 storage slots (0-8 the hotbar), armour 36-39, off hand 40.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {

    public static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldItemSlot;

    public CraftInventoryPlayer(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "container.inventory");
        this.owner = owner;
    }

    @Override
    protected int[] storageSlots() {
        int[] slots = new int[36];
        for (int i = 0; i < 36; i++) {
            slots[i] = i;
        }
        return slots;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(items, 0, 36);
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > 36) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected 36 or less");
        }
        for (int i = 0; i < 36; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, 36, 40);
    }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) {
            setItem(36 + i, armor != null && i < armor.length ? armor[i] : null);
        }
    }

    @Override
    public ItemStack[] getExtraContents() {
        return new ItemStack[] {items[OFF_HAND]};
    }

    @Override
    public void setExtraContents(ItemStack[] extra) {
        setItem(OFF_HAND, extra != null && extra.length > 0 ? extra[0] : null);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(39);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(39, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(38);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(38, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(37);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(37, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(36);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(36, boots);
    }

    private int slotOf(EquipmentSlot slot) {
        switch (slot) {
            case HAND:
                return heldItemSlot;
            case OFF_HAND:
                return OFF_HAND;
            case FEET:
                return 36;
            case LEGS:
                return 37;
            case CHEST:
                return 38;
            case HEAD:
                return 39;
            default:
                throw new IllegalArgumentException("Not implemented. This is a bug");
        }
    }

    /** Never null: an empty slot gives an air stack. */
    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(slotOf(slot));
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot), item);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        }
        this.heldItemSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
