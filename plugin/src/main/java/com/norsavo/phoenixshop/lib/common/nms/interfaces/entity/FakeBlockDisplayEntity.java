/*
 * Display entity showing a block, set from a block-data string or a Bukkit Material.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

public interface FakeBlockDisplayEntity extends FakeDisplayEntity {
    String getBlockData();
    FakeBlockDisplayEntity setBlockData(String blockData);
    FakeBlockDisplayEntity setBlock(org.bukkit.Material material);
}
