/*
 * Adds six equipment slots to a living fake entity whose wrapped server entity is either an
 * EntityArmorStand or an EntityInsentient. Every getter and setter first checks for an armor stand
 * and otherwise casts to EntityInsentient. Items are converted between Bukkit and server item
 * stacks through CraftItemStack. Each setter marks equipmentChanged, which here overrides the base
 * class's always-false flag. prepareEquipmentPacket then builds one packet that covers every slot.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {

    /**
     * Set to true by each slot setter and reset only through setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    // Armorstand constructor
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand nmsEntity) {
        // The only two constructors take these two types, and nmsEntity is set only through them.
        // That is why the getters and setters can cast any entity that is not an armor stand to
        // EntityInsentient.
        super(plugin, type, nmsEntity);
    }

    // NPC constructor
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }


    @Override
    public ItemStack getItemInHand() {
        // The branch calls a(slot) on the concrete type, so each getter works the same way for
        // armor stands and for other equipable entities.
        if (nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.a));
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if (nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.b));
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        if (nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.f));
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        if (nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.e));
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        if (nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.d));
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        if (nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.c));
        return toBukkit(((EntityInsentient) nmsEntity).a(EnumItemSlot.c));
    }

    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        // The Bukkit item is converted to a server stack before it is stored, and the flag is set
        // on either branch; the method returns this for chaining.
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

    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        // Turns a server item stack into a Bukkit one with CraftItemStack.asBukkitCopy.
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        // Turns a Bukkit item stack into a server one with CraftItemStack.asNMSCopy.
        return CraftItemStack.asNMSCopy(itemstack);
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        // Every EnumItemSlot value is paired with its current item, including empty slots, so the
        // packet states the whole equipment set.
        for(EnumItemSlot slot : EnumItemSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = this.getNmsEntity().a(slot);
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
        this.equipmentChanged = value;
    }
}
