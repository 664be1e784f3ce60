/*
 * Gives equipment slot access to a wrapped entity that is either an armor stand or an insentient
 * mob, and picks the cast by runtime type on every call. Getters turn the stored items into Bukkit
 * copies. Setters convert Bukkit items to server copies, store them and raise equipmentChanged,
 * which replaces the base class's fixed false. prepareEquipmentPacket captures every slot into a
 * single packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Because the only two constructors take an EntityArmorStand or an EntityInsentient, the else
 * branch's cast to EntityInsentient holds for every instance.
 */
public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {
    protected boolean equipmentChanged;

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public ItemStack getItemInHand() {
        // The same instanceof check and slot lookup are repeated in each getter and setter below,
        // differing only in the slot constant.
        if(nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.a));
        else
            return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.b));
        else
            return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        if(nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.f));
        else
            return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        if(nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.e));
        else
            return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        if(nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.d));
        else
            return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        if(nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)nmsEntity).a(EnumItemSlot.c));
        else
            return toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.c));
    }

    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.a, toNMS(item));
        else
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.a, toNMS(item));
        // Raised even if the new item equals the old one, so any setter call leads to a resend.
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.b, toNMS(item));
        else
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.b, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.f, toNMS(item));
        else
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.f, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.e, toNMS(item));
        else
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.e, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.d, toNMS(item));
        else
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.d, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)nmsEntity).a(EnumItemSlot.c, toNMS(item));
        else
            ((EntityInsentient)nmsEntity).a(EnumItemSlot.c, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    /**
     * asBukkitCopy returns a copy, so editing the result does not change the entity until a setter
     * is called.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    /**
     * asNMSCopy likewise stores a copy, so later edits to the caller's item are not reflected.
     */
    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        // Walks every EnumItemSlot value, empty ones included, so the packet describes the
        // complete equipment state rather than only the slots that changed.
        for(EnumItemSlot slot : EnumItemSlot.values()) {
            net.minecraft.world.item.ItemStack equipment;
            equipment = getNmsEntity().a(slot);
            items.add(new Pair<>(slot, equipment));
        }
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    @Override
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        equipmentChanged = value;
    }
}
