/*
 * Adds six equipment slots to a living fake entity whose wrapped server entity is either an armor
 * stand or an insentient mob, the two types the constructors accept. Every slot getter and setter
 * checks for EntityArmorStand and otherwise casts to EntityInsentient. Items are converted between
 * Bukkit and server stacks through CraftItemStack. The setters raise equipmentChanged, which
 * replaces the base class's always-false flag. prepareEquipmentPacket builds one packet listing
 * every slot's current item.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {
    /**
     * Raised by every slot setter and cleared only through setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    /**
     * The two constructors decide which branch the slot accessors take: an armor stand uses the
     * EntityArmorStand cast, and whatever reaches the second constructor uses the EntityInsentient
     * cast.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    /**
     * The getter and setter for each slot must use the same slot constant; changing only one makes
     * them read and write different slots.
     */
    @Override
    public ItemStack getItemInHand() {
        // The constructors take the two types separately, so each type is reached through its own
        // cast.
        if (nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.a));
        }
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if (nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.b));
        }
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        if (nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.f));
        }
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        if (nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.e));
        }
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        if (nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.d));
        }
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        if (nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.c));
        }
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.c));
    }

    /**
     * Returns this for chaining. The item is converted before it is stored, and the flag is raised
     * even if the slot already held an equal item.
     */
    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.a, toNMS(item));
        } else {
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.a, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.b, toNMS(item));
        } else {
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.b, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.f, toNMS(item));
        } else {
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.f, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.e, toNMS(item));
        } else {
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.e, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.d, toNMS(item));
        } else {
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.d, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.c, toNMS(item));
        } else {
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.c, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    /**
     * The conversion helpers keep every accessor symmetrical: server stacks become Bukkit stacks
     * on the way out, and Bukkit stacks become server stacks on the way in.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    /**
     * Sends the full equipment state rather than only the changes: one slot and item pair for each
     * EnumItemSlot constant, in declaration order, with no slot skipped.
     */
    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for (EnumItemSlot slot : EnumItemSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().a(slot);
            items.add(new Pair<>(slot, equipment));
        }
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    /**
     * Overrides the base class, whose version always returns false and ignores the setter.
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
