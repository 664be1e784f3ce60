/*
 * Adds equipment slots to a living fake entity whose wrapped object is either an armor stand or an
 * insentient entity. Each getter and setter branches on the wrapped type, casts it, and reads or
 * writes one EnumItemSlot constant. Items are converted between Bukkit and server stacks with
 * CraftItemStack copies. Setters raise equipmentChanged, which callers read through
 * hasEquipmentChanged before sending prepareEquipmentPacket, and can then clear with
 * setEquipmentChanged(false).
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {

    /**
     * Replaces the base class's always-false equipment flag. Every slot setter raises it, and only
     * setEquipmentChanged lowers it.
     */
    protected boolean equipmentChanged;

    /**
     * The two constructors decide which of the two types the wrapped entity has. Every accessor
     * relies on this, since anything that is not an EntityArmorStand is cast to EntityInsentient.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    /**
     * Reads slot a. Each other getter follows the same pattern with its own constant, and the
     * matching setter writes that same constant: off hand b, helmet f, chestplate e, leggings d,
     * boots c.
     */
    @Override
    public ItemStack getItemInHand() {
        return nmsEntity instanceof EntityArmorStand ? toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.a)) :
                toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        return nmsEntity instanceof EntityArmorStand ? toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.b)) :
                toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        return nmsEntity instanceof EntityArmorStand ? toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.f)) :
                toBukkit(((EntityInsentient)nmsEntity).a(EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        return nmsEntity instanceof EntityArmorStand ? toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.e)) :
                toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        return nmsEntity instanceof EntityArmorStand ? toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.d)) :
                toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        return nmsEntity instanceof EntityArmorStand ? toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.c)) :
                toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.c));
    }

    /**
     * The item goes through asNMSCopy, so later edits to the caller's ItemStack do not reach the
     * entity. Returns this, typed as FakeLivingEntityImpl, for chaining.
     */
    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.a, toNMS(item));
        else
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.a, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.b, toNMS(item));
        else
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.b, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.f, toNMS(item));
        else
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.f, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.e, toNMS(item));
        else
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.e, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.d, toNMS(item));
        else
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.d, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if (nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.c, toNMS(item));
        else
            ((EntityInsentient) nmsEntity).a(EnumItemSlot.c, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    /**
     * asBukkitCopy returns a copy, so editing the returned stack leaves the entity's equipment
     * unchanged. Changes must go through the setters.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        // Pairs every EnumItemSlot constant with its current contents, not only the slots whose
        // setters were called, so one packet carries the full equipment state.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for (EnumItemSlot slot : EnumItemSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().a(slot);
            items.add(new Pair<>(slot, equipment));
        }
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    @Override
    public boolean hasEquipmentChanged() {
        return this.equipmentChanged;
    }

    /**
     * Lets the sender clear the flag once equipment has been sent; the base class version ignores
     * the value.
     */
    @Override
    public void setEquipmentChanged(boolean value) {
        this.equipmentChanged = value;
    }
}
