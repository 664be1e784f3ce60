/*
 * Wraps a living fake entity that can wear items. Its handle is either an armor stand or an
 * insentient mob, so every getter and setter checks which one it is and casts before reading or
 * writing a slot. Items are converted between Bukkit and server stacks through CraftItemStack.
 * Each setter raises equipmentChanged. prepareEquipmentPacket builds a snapshot of every slot, and
 * whoever syncs the entity clears the flag through setEquipmentChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {

    /**
     * Set to true by each setter and only reset through setEquipmentChanged. hasEquipmentChanged
     * reads it in place of the base class's constant false.
     */
    protected boolean equipmentChanged;
    
    /**
     * The only two constructors take an armor stand or an insentient mob. This is why the else
     * branches below can cast to EntityInsentient without a check.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand nmsEntity){
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity){
        super(plugin, type, nmsEntity);
    }

    @Override
    public ItemStack getItemInHand() {
        // The armor stand is tested first. Any other handle must be the mob type accepted by the
        // second constructor.
        if(nmsEntity instanceof EntityArmorStand) return toBukkit(((EntityArmorStand)nmsEntity).c(EnumItemSlot.a));
        return toBukkit(((EntityInsentient)nmsEntity).c(EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(nmsEntity instanceof EntityArmorStand) return toBukkit(((EntityArmorStand)nmsEntity).c(EnumItemSlot.b));
        return toBukkit(((EntityInsentient)nmsEntity).c(EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        if(nmsEntity instanceof EntityArmorStand) return toBukkit(((EntityArmorStand)nmsEntity).c(EnumItemSlot.f));
        return toBukkit(((EntityInsentient)nmsEntity).c(EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        if(nmsEntity instanceof EntityArmorStand) return toBukkit(((EntityArmorStand)nmsEntity).c(EnumItemSlot.e));
        return toBukkit(((EntityInsentient)nmsEntity).c(EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        if(nmsEntity instanceof EntityArmorStand) return toBukkit(((EntityArmorStand)nmsEntity).c(EnumItemSlot.d));
        return toBukkit(((EntityInsentient)nmsEntity).c(EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        if(nmsEntity instanceof EntityArmorStand) return toBukkit(((EntityArmorStand)nmsEntity).c(EnumItemSlot.c));
        return toBukkit(((EntityInsentient)nmsEntity).c(EnumItemSlot.c));
    }

    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        // The write happens on the server entity only. Viewers see the change once
        // equipmentChanged is picked up and an equipment packet is sent.
        if(nmsEntity instanceof EntityArmorStand) ((EntityArmorStand)nmsEntity).a(EnumItemSlot.a, toNMS(item));
        else ((EntityInsentient)nmsEntity).a(EnumItemSlot.a, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) ((EntityArmorStand)nmsEntity).a(EnumItemSlot.b, toNMS(item));
        else ((EntityInsentient)nmsEntity).a(EnumItemSlot.b, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) ((EntityArmorStand)nmsEntity).a(EnumItemSlot.f, toNMS(item));
        else ((EntityInsentient)nmsEntity).a(EnumItemSlot.f, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) ((EntityArmorStand)nmsEntity).a(EnumItemSlot.e, toNMS(item));
        else ((EntityInsentient)nmsEntity).a(EnumItemSlot.e, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) ((EntityArmorStand)nmsEntity).a(EnumItemSlot.d, toNMS(item));
        else ((EntityInsentient)nmsEntity).a(EnumItemSlot.d, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if(nmsEntity instanceof EntityArmorStand) ((EntityArmorStand)nmsEntity).a(EnumItemSlot.c, toNMS(item));
        else ((EntityInsentient)nmsEntity).a(EnumItemSlot.c, toNMS(item));
        equipmentChanged = true;
        return this;
    }

    /**
     * asBukkitCopy returns a copy, so changing the returned stack does not change what the entity
     * wears; call a setter instead.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack){
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack){
        return CraftItemStack.asNMSCopy(itemstack);
    }

    /**
     * Every slot value is included, empty ones too, so a viewer's full equipment is replaced and
     * not just the slot that changed. Calling it does not clear equipmentChanged.
     */
    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for(EnumItemSlot slot : EnumItemSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().c(slot);
            items.add(new Pair<>(slot, equipment));
        }
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    @Override
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    /**
     * Also used by callers to reset the flag to false after sending the equipment packet.
     */
    @Override
    public void setEquipmentChanged(boolean value) {
        equipmentChanged = value;
    }
}
