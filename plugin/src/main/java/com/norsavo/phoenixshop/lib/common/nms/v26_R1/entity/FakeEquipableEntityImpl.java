/*
 * Adds six equipment slots to a living fake entity whose wrapped entity is an armor stand or a
 * mob, the two types its constructors accept. Every getter and setter branches on armor stand and
 * otherwise casts to Mob, converting items between Bukkit and server form through CraftItemStack.
 * Setters raise equipmentChanged, which replaces the base class's fixed false.
 * prepareEquipmentPacket snapshots every slot into one packet for senders that check and reset
 * that flag.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R1.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {

    /**
     * Raised by every slot setter; read and lowered only through hasEquipmentChanged and
     * setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    /**
     * Accepting only ArmorStand or Mob here is what keeps the Mob casts in the else branches below
     * from failing.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, ArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, Mob nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public ItemStack getItemInHand() {
        // Armor stand and mob are reached through different casts, so each accessor repeats this
        // two-way branch with its own slot.
        if (nmsEntity instanceof ArmorStand) {
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.MAINHAND));
        }
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.MAINHAND));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if (nmsEntity instanceof ArmorStand) {
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.OFFHAND));
        }
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.OFFHAND));
    }

    @Override
    public ItemStack getHelmet() {
        if (nmsEntity instanceof ArmorStand) {
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.HEAD));
        }
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.HEAD));
    }

    @Override
    public ItemStack getChestplate() {
        if (nmsEntity instanceof ArmorStand) {
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.CHEST));
        }
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.CHEST));
    }

    @Override
    public ItemStack getLeggings() {
        if (nmsEntity instanceof ArmorStand) {
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.LEGS));
        }
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.LEGS));
    }

    @Override
    public ItemStack getBoots() {
        if (nmsEntity instanceof ArmorStand) {
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.FEET));
        }
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.FEET));
    }

    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        // Same pattern as the other five setters: convert the item, store it in its slot, raise
        // the flag, and return this for chaining.
        if (nmsEntity instanceof ArmorStand) {
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.MAINHAND, toNMS(item));
        } else {
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.MAINHAND, toNMS(item));
        }
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if (nmsEntity instanceof ArmorStand) {
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.OFFHAND, toNMS(item));
        } else {
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.OFFHAND, toNMS(item));
        }
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if (nmsEntity instanceof ArmorStand) {
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.HEAD, toNMS(item));
        } else {
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.HEAD, toNMS(item));
        }
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if (nmsEntity instanceof ArmorStand) {
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.CHEST, toNMS(item));
        } else {
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.CHEST, toNMS(item));
        }
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if (nmsEntity instanceof ArmorStand) {
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.LEGS, toNMS(item));
        } else {
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.LEGS, toNMS(item));
        }
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if (nmsEntity instanceof ArmorStand) {
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.FEET, toNMS(item));
        } else {
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.FEET, toNMS(item));
        }
        this.equipmentChanged = true;
        return this;
    }

    /**
     * Conversion helpers shared by every slot accessor, keeping the CraftItemStack calls in one
     * place.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Includes every EquipmentSlot value, empty or not, so the packet carries the full current
        // equipment rather than only the slots changed since the flag was raised.
        List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().getItemBySlot(slot);
            items.add(new Pair<>(slot, equipment));
        }
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    /**
     * Overrides the base pair so the flag raised by the slot setters can be read and cleared.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        this.equipmentChanged = value;
    }
}
