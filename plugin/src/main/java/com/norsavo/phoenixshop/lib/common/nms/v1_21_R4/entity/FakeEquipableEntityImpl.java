/*
 * Adds six equipment slots to a living fake entity backed by either an EntityArmorStand or an
 * EntityInsentient. Each getter and setter branches on the wrapped entity's runtime type and
 * converts between Bukkit and NMS item stacks through CraftItemStack. Every setter raises
 * equipmentChanged, which callers can read through hasEquipmentChanged before sending
 * prepareEquipmentPacket, then clear with setEquipmentChanged(false).
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {
    /**
     * Raised by every slot setter and cleared only through setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    /**
     * The two constructors limit the wrapped entity to EntityArmorStand or EntityInsentient, which
     * is what lets every accessor below cast to one or the other.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand armorStand) {
        super(plugin, type, armorStand);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient livingEntity) {
        super(plugin, type, livingEntity);
    }
    @Override
    public ItemStack getItemInHand() {
        // The armor stand check comes first, and anything else is cast to EntityInsentient. Each
        // getter reads the same slot constant that its matching setter writes.
        if(this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.a));

        return toBukkit(((EntityInsentient) this.nmsEntity).a(EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.b));

        return toBukkit(((EntityInsentient) this.nmsEntity).a(EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        if(this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.f));

        return toBukkit(((EntityInsentient) this.nmsEntity).a(EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        if(this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.e));

        return toBukkit(((EntityInsentient) this.nmsEntity).a(EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        if(this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.d));

        return toBukkit(((EntityInsentient) this.nmsEntity).a(EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        if(this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand) nmsEntity).a(EnumItemSlot.c));

        return toBukkit(((EntityInsentient) this.nmsEntity).a(EnumItemSlot.c));
    }

    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        if(this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.a, toNMS(item));
        else
            ((EntityInsentient) this.nmsEntity).a(EnumItemSlot.a, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if(this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.b, toNMS(item));
        else
            ((EntityInsentient) this.nmsEntity).a(EnumItemSlot.b, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if(this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.f, toNMS(item));
        else
            ((EntityInsentient) this.nmsEntity).a(EnumItemSlot.f, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if(this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.e, toNMS(item));
        else
            ((EntityInsentient) this.nmsEntity).a(EnumItemSlot.e, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if(this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.d, toNMS(item));
        else
            ((EntityInsentient) this.nmsEntity).a(EnumItemSlot.d, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if(this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand) nmsEntity).a(EnumItemSlot.c, toNMS(item));
        else
            ((EntityInsentient) this.nmsEntity).a(EnumItemSlot.c, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    /**
     * These helpers are the only conversion points between Bukkit and NMS stacks, shared by all
     * six getters and all six setters.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }
    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for(EnumItemSlot slot : EnumItemSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = this.getNmsEntity().a(slot);
            items.add(new Pair<>(slot, equipment));
        }

        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    @Override
    public boolean hasEquipmentChanged() {
        return this.equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        this.equipmentChanged = value;
    }
}
