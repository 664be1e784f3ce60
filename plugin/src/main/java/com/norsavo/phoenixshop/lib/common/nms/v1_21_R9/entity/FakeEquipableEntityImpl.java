/*
 * Adds equipment slots to a fake living entity whose wrapped object is either an armor stand or an
 * insentient mob; these are the only two types the constructors accept. Each getter and setter
 * checks for EntityArmorStand and otherwise casts to EntityInsentient, converting between Bukkit
 * and server item stacks through CraftItemStack. Setters raise equipmentChanged, and
 * prepareEquipmentPacket builds one packet covering every slot.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {
    /**
     * Raised by every slot setter and read or reset through hasEquipmentChanged and
     * setEquipmentChanged. These replace the base versions, which always report false.
     */
    protected boolean equipmentChanged;

    /**
     * Two overloads instead of one shared parameter type, so the else branches below can cast to
     * EntityInsentient without failing.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    /**
     * Slot getters return a Bukkit copy, so changing the returned stack does not change the
     * entity. To change equipment, use the matching setter.
     */
    public ItemStack getItemInHand()
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.a));

        return toBukkit(((EntityInsentient)this.nmsEntity).a(EnumItemSlot.a));
    }

    public ItemStack getItemInOffHand()
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.b));

        return toBukkit(((EntityInsentient)this.nmsEntity).a(EnumItemSlot.b));
    }

    public ItemStack getHelmet()
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.f));

        return toBukkit(((EntityInsentient)this.nmsEntity).a(EnumItemSlot.f));
    }

    public ItemStack getChestplate()
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.e));

        return toBukkit(((EntityInsentient)this.nmsEntity).a(EnumItemSlot.e));
    }

    public ItemStack getLeggings()
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.d));

        return toBukkit(((EntityInsentient)this.nmsEntity).a(EnumItemSlot.d));
    }

    public ItemStack getBoots()
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            return toBukkit(((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.c));

        return toBukkit(((EntityInsentient)this.nmsEntity).a(EnumItemSlot.c));
    }

    /**
     * Slot setters store a server copy of the item and raise equipmentChanged. They return
     * FakeLivingEntityImpl, so a chain continues with living-entity methods unless the result is
     * cast.
     */
    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item)
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.a, toNMS(item));
        else
            ((EntityInsentient)this.nmsEntity).a(EnumItemSlot.a, toNMS(item));

        this.equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item)
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.b, toNMS(item));
        else
            ((EntityInsentient)this.nmsEntity).a(EnumItemSlot.b, toNMS(item));

        this.equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item)
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.f, toNMS(item));
        else
            ((EntityInsentient)this.nmsEntity).a(EnumItemSlot.f, toNMS(item));

        this.equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item)
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.e, toNMS(item));
        else
            ((EntityInsentient)this.nmsEntity).a(EnumItemSlot.e, toNMS(item));

        this.equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item)
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.d, toNMS(item));
        else
            ((EntityInsentient)this.nmsEntity).a(EnumItemSlot.d, toNMS(item));

        this.equipmentChanged = true;

        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item)
    {
        if (this.nmsEntity instanceof EntityArmorStand)
            ((EntityArmorStand)this.nmsEntity).a(EnumItemSlot.c, toNMS(item));
        else
            ((EntityInsentient)this.nmsEntity).a(EnumItemSlot.c, toNMS(item));

        this.equipmentChanged = true;

        return this;
    }

    /**
     * Conversion helpers shared by every slot accessor. Both go through CraftItemStack copy
     * methods, so the entity never shares a stack object with the caller.
     */
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack)
    {
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack)
    {
        return CraftItemStack.asNMSCopy(itemstack);
    }

    /**
     * Reads every EnumItemSlot, including empty ones, so the packet lists all slots rather than
     * only those that changed. It does not reset equipmentChanged; that is left to the caller
     * through setEquipmentChanged.
     */
    @Override
    public FakePacket prepareEquipmentPacket() {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        for(EnumItemSlot slot : EnumItemSlot.values())
        {
            net.minecraft.world.item.ItemStack equipment = this.getNmsEntity().a(slot);
            // Each entry pairs the slot with the server item stack as read, without converting it
            // to Bukkit.
            items.add(new Pair(slot, equipment));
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
