/*
 * Wraps a mob for the slime fake-entity interface and reads and writes its size through the
 * entity's Bukkit view.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeSlimeEntity;

import net.minecraft.world.entity.Mob;

import org.bukkit.entity.Slime;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeSlimeEntityImpl extends FakeEquipableEntityImpl implements FakeSlimeEntity {

    public FakeSlimeEntityImpl(JavaPlugin plugin, FakeEntityType type, Mob nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public FakeSlimeEntity setSize(int size) {
        Slime slime = (Slime) nmsEntity.getBukkitEntity();
        // Only a real change sets metadataChanged, so repeating the same size does nothing.
        if (slime.getSize() != size) {
            slime.setSize(size);
            metadataChanged = true;
        }
        return this;
    }

    @Override
    public int getSize() {
        return ((Slime) nmsEntity.getBukkitEntity()).getSize();
    }
}
