/*
 * Adds equipment slots to a living fake entity whose wrapped entity is an ArmorStand or a Mob, the
 * two types the constructors accept. Each getter and setter branches on that runtime type before
 * calling the slot method, copying stacks between Bukkit and NMS form on the way. Setters raise
 * equipmentChanged, which replaces FakeEntityImpl's always-false answer, and
 * prepareEquipmentPacket snapshots every slot into one equipment packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {

    /**
     * Raised by each slot setter and lowered only through setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, ArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, Mob nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public ItemStack getItemInHand() {
        // An ArmorStand is not a Mob, so each slot method checks for ArmorStand first. Any other
        // type would fail the Mob cast with ClassCastException, which the constructors rule out.
        if(nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.MAINHAND));
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.MAINHAND));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.OFFHAND));
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.OFFHAND));
    }

    @Override
    public ItemStack getHelmet() {
        if(nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.HEAD));
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.HEAD));
    }

    @Override
    public ItemStack getChestplate() {
        if(nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.CHEST));
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.CHEST));
    }

    @Override
    public ItemStack getLeggings() {
        if(nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.LEGS));
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.LEGS));
    }

    @Override
    public ItemStack getBoots() {
        if(nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) nmsEntity).getItemBySlot(EquipmentSlot.FEET));
        return toBukkit(((Mob) nmsEntity).getItemBySlot(EquipmentSlot.FEET));
    }

    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        // The item is copied into NMS form before it is stored, so later edits to the caller's
        // Bukkit stack do not reach the entity. The flag is raised even when the slot already held
        // an equal item.
        if(nmsEntity instanceof ArmorStand)
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.MAINHAND, toNMS(item));
        else
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.MAINHAND, toNMS(item));

        equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if(nmsEntity instanceof ArmorStand)
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.OFFHAND, toNMS(item));
        else
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.OFFHAND, toNMS(item));

        equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if(nmsEntity instanceof ArmorStand)
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.HEAD, toNMS(item));
        else
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.HEAD, toNMS(item));

        equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if(nmsEntity instanceof ArmorStand)
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.CHEST, toNMS(item));
        else
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.CHEST, toNMS(item));

        equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if(nmsEntity instanceof ArmorStand)
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.LEGS, toNMS(item));
        else
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.LEGS, toNMS(item));

        equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if(nmsEntity instanceof ArmorStand)
            ((ArmorStand) nmsEntity).setItemSlot(EquipmentSlot.FEET, toNMS(item));
        else
            ((Mob) nmsEntity).setItemSlot(EquipmentSlot.FEET, toNMS(item));

        equipmentChanged = true;

        return this;
    }

    /**
     * asBukkitCopy returns a copy, so editing a stack returned by a getter does not change the
     * entity's equipment; changes must go through the matching setter.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    /**
     * Gets the entity equipment packet.
     * @return A ready-to-send packet.
     */
    @Override
    public FakePacket prepareEquipmentPacket() {
        // Every EquipmentSlot value is included, empty ones too, so the packet describes the whole
        // loadout rather than only the slots changed. Building it does not touch equipmentChanged.
        List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().getItemBySlot(slot);
            items.add(new Pair<>(slot, equipment));
        }

        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    /**
     * Checks if the entity has equipment changes.
     * @return True if the entity has equipment changes, false otherwise.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }

    /**
     * Sets the equipment changed status.
     * It's used to determine if the entity has equipment changes.
     * @param changed True if the entity has equipment changes, false otherwise.
     */
    @Override
    public void setEquipmentChanged(boolean changed) {
        this.equipmentChanged = changed;
    }
}
