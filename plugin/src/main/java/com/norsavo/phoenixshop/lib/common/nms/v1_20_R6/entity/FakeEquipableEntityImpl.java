/*
 * Adds six equipment slots to a living fake entity whose wrapped object is either an armor stand
 * or an EntityInsentient, the only two types its constructors accept. Each getter and setter picks
 * its cast by runtime type and converts between Bukkit and server item stacks through
 * CraftItemStack. The setters also raise equipmentChanged. prepareEquipmentPacket reads every slot
 * of the wrapped entity into one equipment packet, and the flag is left for callers to clear
 * through setEquipmentChanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEquipableEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.packets.WrappedSpawnEntityEquipmentPacket;

import java.util.List;

import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeEquipableEntityImpl extends FakeLivingEntityImpl implements FakeEquipableEntity {
    
    /**
     * Backs hasEquipmentChanged, which in FakeEntityImpl always answers false; raised by every
     * slot setter.
     */
    protected boolean equipmentChanged;
    
    /**
     * Together the two constructors guarantee that nmsEntity is one of the two types the slot
     * methods cast to.
     */
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, net.minecraft.world.entity.decoration.EntityArmorStand nmsEntity) {
        super(plugin, type, nmsEntity);
    }
    
    public FakeEquipableEntityImpl(JavaPlugin plugin, FakeEntityType type, net.minecraft.world.entity.EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }
    
    // -- Getters -
    @Override
    public ItemStack getItemInHand() {
        // The armor stand is tested first, and anything else is cast to EntityInsentient, which
        // the constructors make the only other case. The same two-way test is repeated in every
        // slot method below.
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return toBukkit(((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.a));
        }
        return toBukkit(((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.a));
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return toBukkit(((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.b));
        }
        return toBukkit(((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.b));
    }

    @Override
    public ItemStack getHelmet() {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return toBukkit(((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.f));
        }
        return toBukkit(((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.f));
    }

    @Override
    public ItemStack getChestplate() {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return toBukkit(((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.e));
        }
        return toBukkit(((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.e));
    }

    @Override
    public ItemStack getLeggings() {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return toBukkit(((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.d));
        }
        return toBukkit(((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.d));
    }

    @Override
    public ItemStack getBoots() {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            return toBukkit(((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.c));
        }
        return toBukkit(((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.c));
    }
    
    // -- Setters --
    @Override
    public FakeLivingEntityImpl setItemInHand(ItemStack item) {
        // The item is converted before it is stored, and the flag is raised after the store
        // whichever branch ran. Each setter uses the same slot constant as its matching getter, so
        // getItemInHand returns what setItemInHand stored, as a Bukkit stack.
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            ((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.a, toNMS(item));
        }
        else {
            ((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.a, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setItemInOffHand(ItemStack item) {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            ((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.b, toNMS(item));
        }
        else {
            ((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.b, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setHelmet(ItemStack item) {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            ((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.f, toNMS(item));
        }
        else {
            ((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.f, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setChestplate(ItemStack item) {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            ((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.e, toNMS(item));
        }
        else {
            ((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.e, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setLeggings(ItemStack item) {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            ((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.d, toNMS(item));
        }
        else {
            ((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.d, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }

    @Override
    public FakeLivingEntityImpl setBoots(ItemStack item) {
        if(nmsEntity instanceof net.minecraft.world.entity.decoration.EntityArmorStand) {
            ((net.minecraft.world.entity.decoration.EntityArmorStand)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.c, toNMS(item));
        }
        else {
            ((net.minecraft.world.entity.EntityInsentient)nmsEntity).a(net.minecraft.world.entity.EnumItemSlot.c, toNMS(item));
        }
        equipmentChanged = true;
        return this;
    }
    
    // -- Stacks conversion --
    private ItemStack toBukkit(net.minecraft.world.item.ItemStack itemstack) {
        // Every getter returns its result through here, so callers receive a Bukkit stack built
        // from the server stack rather than the server object itself.
        return CraftItemStack.asBukkitCopy(itemstack);
    }
    
    private net.minecraft.world.item.ItemStack toNMS(ItemStack itemstack) {
        // Every setter converts through here before handing the item to the wrapped entity.
        return CraftItemStack.asNMSCopy(itemstack);
    }
    
    // -- Packet creation --
    @Override
    public FakePacket prepareEquipmentPacket() {      
        // Builds one slot/item pair for each EnumItemSlot value, in declaration order, whether or
        // not a setter here writes that slot.
        List<com.mojang.datafixers.util.Pair<net.minecraft.world.entity.EnumItemSlot, net.minecraft.world.item.ItemStack>> items = Lists.newArrayList();
        
        for(net.minecraft.world.entity.EnumItemSlot slot : net.minecraft.world.entity.EnumItemSlot.values()) {
            // Read through getNmsEntity() with no type branch. Each pair is added unconditionally,
            // so slots are listed even when nothing was set in them.
            net.minecraft.world.item.ItemStack equipment = getNmsEntity().a(slot);
            items.add(new com.mojang.datafixers.util.Pair<>(slot, equipment));
        }
        
        // Building the packet does not clear equipmentChanged.
        return new WrappedSpawnEntityEquipmentPacket(this, items);
    }
    
    @Override
    public boolean hasEquipmentChanged() {
        return equipmentChanged;
    }
    
    @Override
    public void setEquipmentChanged(boolean value) {
        // The only way the flag goes back to false.
        this.equipmentChanged = value;
    }
}
