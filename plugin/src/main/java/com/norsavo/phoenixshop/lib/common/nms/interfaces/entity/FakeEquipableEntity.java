package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

import org.bukkit.inventory.ItemStack;

/**
 * Living entity that wears equipment. Setters raise the equipment flag; the equipment goes out in
 * its own packet.
 */
public interface FakeEquipableEntity extends FakeLivingEntity {
    ItemStack getItemInHand();

    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    FakeLivingEntity setItemInHand(ItemStack item);

    FakeLivingEntity setItemInOffHand(ItemStack item);

    FakeLivingEntity setHelmet(ItemStack item);

    FakeLivingEntity setChestplate(ItemStack item);

    FakeLivingEntity setLeggings(ItemStack item);

    FakeLivingEntity setBoots(ItemStack item);

    /**
     * Builds the packet that shows every equipment slot to a viewer.
     */
    FakePacket prepareEquipmentPacket();
}
