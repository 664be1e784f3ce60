/*
 * Adds equipment slots to fake armor stands and mobs, the only two NMS types the constructors
 * accept. Each getter and setter checks whether the wrapped entity is an ArmorStand and otherwise
 * casts it to Mob. Item stacks are converted between Bukkit and NMS through CraftItemStack.
 * Setters raise equipmentChanged, which hasEquipmentChanged exposes in place of the base class's
 * constant false. prepareEquipmentPacket snapshots every slot into one packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {
    /**
     * Raised by every slot setter and lowered only through setEquipmentChanged.
     */
    protected boolean equipmentChanged;

    /**
     * Two constructors, rather than one Entity parameter, limit the wrapped entity to ArmorStand
     * or Mob. The instanceof branches below rely on this when they cast everything else to Mob.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, ArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, Mob nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public ItemStack getItemInHand() {
        // Every accessor uses the same dispatch, ArmorStand first and otherwise Mob; both types
        // take the same EquipmentSlot keys.
        if (this.nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) this.nmsEntity).getItemBySlot(EquipmentSlot.MAINHAND));
        return toBukkit(((Mob) this.nmsEntity).getItemBySlot(EquipmentSlot.MAINHAND));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if (this.nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) this.nmsEntity).getItemBySlot(EquipmentSlot.OFFHAND));
        return toBukkit(((Mob) this.nmsEntity).getItemBySlot(EquipmentSlot.OFFHAND));
    }

    @Override
    public ItemStack getHelmet() {
        if (this.nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) this.nmsEntity).getItemBySlot(EquipmentSlot.HEAD));
        return toBukkit(((Mob) this.nmsEntity).getItemBySlot(EquipmentSlot.HEAD));
    }

    @Override
    public ItemStack getChestplate() {
        if (this.nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) this.nmsEntity).getItemBySlot(EquipmentSlot.CHEST));
        return toBukkit(((Mob) this.nmsEntity).getItemBySlot(EquipmentSlot.CHEST));
    }

    @Override
    public ItemStack getLeggings() {
        if (this.nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) this.nmsEntity).getItemBySlot(EquipmentSlot.LEGS));
        return toBukkit(((Mob) this.nmsEntity).getItemBySlot(EquipmentSlot.LEGS));
    }

    @Override
    public ItemStack getBoots() {
        if (this.nmsEntity instanceof ArmorStand)
            return toBukkit(((ArmorStand) this.nmsEntity).getItemBySlot(EquipmentSlot.FEET));
        return toBukkit(((Mob) this.nmsEntity).getItemBySlot(EquipmentSlot.FEET));
    }

    /**
     * Slot setters return FakeLivingEntityImpl for chaining. They raise equipmentChanged even when
     * the new item equals the current one, since no comparison is made.
     */
    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        if (this.nmsEntity instanceof ArmorStand)
            ((ArmorStand) this.nmsEntity).setItemSlot(EquipmentSlot.MAINHAND, toNMS(item));
        else
            ((Mob) this.nmsEntity).setItemSlot(EquipmentSlot.MAINHAND, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if (this.nmsEntity instanceof ArmorStand)
            ((ArmorStand) this.nmsEntity).setItemSlot(EquipmentSlot.OFFHAND, toNMS(item));
        else
            ((Mob) this.nmsEntity).setItemSlot(EquipmentSlot.OFFHAND, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if (this.nmsEntity instanceof ArmorStand)
            ((ArmorStand) this.nmsEntity).setItemSlot(EquipmentSlot.HEAD, toNMS(item));
        else
            ((Mob) this.nmsEntity).setItemSlot(EquipmentSlot.HEAD, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if (this.nmsEntity instanceof ArmorStand)
            ((ArmorStand) this.nmsEntity).setItemSlot(EquipmentSlot.CHEST, toNMS(item));
        else
            ((Mob) this.nmsEntity).setItemSlot(EquipmentSlot.CHEST, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if (this.nmsEntity instanceof ArmorStand)
            ((ArmorStand) this.nmsEntity).setItemSlot(EquipmentSlot.LEGS, toNMS(item));
        else
            ((Mob) this.nmsEntity).setItemSlot(EquipmentSlot.LEGS, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if (this.nmsEntity instanceof ArmorStand)
            ((ArmorStand) this.nmsEntity).setItemSlot(EquipmentSlot.FEET, toNMS(item));
        else
            ((Mob) this.nmsEntity).setItemSlot(EquipmentSlot.FEET, toNMS(item));
        this.equipmentChanged = true;
        return this;
    }

    /**
     * Conversion helpers shared by all slot accessors, delegating to CraftItemStack in each
     * direction.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    /**
     * Builds a pair for every value of EquipmentSlot, empty slots included, so the packet carries
     * the full equipment and not only the slot that changed. It does not lower equipmentChanged.
     */
    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().getItemBySlot(slot);
            items.add(new Pair<EquipmentSlot, net.minecraft.world.item.ItemStack>(slot, equipment));
        }
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }

    /**
     * Replaces the base class's constant false, so equipment changes become visible to callers.
     */
    @Override
    public boolean hasEquipmentChanged() {
        return this.equipmentChanged;
    }

    @Override
    public void setEquipmentChanged(boolean value) {
        this.equipmentChanged = value;
    }
}
