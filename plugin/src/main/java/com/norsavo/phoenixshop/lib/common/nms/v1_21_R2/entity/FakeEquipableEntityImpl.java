/*
 * Adds six equipment slots to a fake living entity whose underlying object is either an armor
 * stand or an insentient mob. Each getter and setter checks which of the two it holds, casts to it
 * and reads or writes the slot, converting between Bukkit and server item stacks through
 * CraftItemStack. Setters raise equipmentChanged, hasEquipmentChanged reports it and
 * setEquipmentChanged clears it. prepareEquipmentPacket builds one packet holding every slot, so a
 * single send brings a viewer fully up to date.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_21_R2.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {

    /**
     * Replaces the base class's always-false stub. It is raised by each setter here and lowered
     * only through setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    /**
     * There are two constructors because the slot methods below branch on exactly these two types.
     * Any other underlying entity would fall into the insentient cast and fail.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public ItemStack getItemInHand() {
        // Armor stands and mobs take separate branches because each is cast to its own type before
        // a(slot) is called.
        if(nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.a));
        }
        return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.b));
        }
        return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        if(nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.f));
        }
        return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        if(nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.e));
        }
        return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        if(nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.d));
        }
        return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        if(nmsEntity instanceof EntityArmorStand) {
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.c));
        }
        return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.c));
    }

    /**
     * Returns this for chaining. Each slot setter converts the Bukkit item with toNMS before
     * storing it, then marks equipment dirty.
     */
    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.a, toNMS(item));
        } else {
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.a, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.b, toNMS(item));
        } else {
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.b, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.f, toNMS(item));
        } else {
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.f, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.e, toNMS(item));
        } else {
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.e, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.d, toNMS(item));
        } else {
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.d, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) {
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.c, toNMS(item));
        } else {
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.c, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    /**
     * Both conversions go through CraftItemStack, which maps between the Bukkit ItemStack and the
     * server ItemStack.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Every EnumItemSlot is included, even empty ones, so the packet also clears slots the
        // viewer may still show as filled.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for(EnumItemSlot slot : EnumItemSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().a(slot);
            items.add(new Pair<>(slot, equipment));
        }

        // This does not lower equipmentChanged. The caller has to call setEquipmentChanged(false)
        // after sending.
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    @Override
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    /**
     * Lets the sync code clear the flag once the equipment packet has gone out.
     */
    @Override
    public void setEquipmentChanged(boolean value) {
        equipmentChanged = value;
    }
}
