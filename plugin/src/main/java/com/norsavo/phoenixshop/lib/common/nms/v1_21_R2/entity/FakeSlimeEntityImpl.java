/*
 * Adds a size property to the equipable fake entity. Size is read and written through the Bukkit
 * Slime view of the wrapped NMS entity, and a real change marks metadata as changed for the next
 * update.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeSlimeEntity;

import net.minecraft.world.entity.EntityInsentient;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeSlimeEntityImpl extends FakeEquipableEntityImpl implements FakeSlimeEntity {

    public FakeSlimeEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public FakeSlimeEntity setSize(int size) {
        // Throws ClassCastException if the wrapped entity's Bukkit view is not a Slime.
        org.bukkit.entity.Slime slime = (org.bukkit.entity.Slime) nmsEntity.getBukkitEntity();
        // Setting the size it already has leaves metadataChanged untouched. For example, calling
        // setSize(2) twice queues one update, not two.
        if (slime.getSize() != size) {
            slime.setSize(size);
            metadataChanged = true;
        }
        return this;
    }

    @Override
    public int getSize() {
        return ((org.bukkit.entity.Slime) this.nmsEntity.getBukkitEntity()).getSize();
    }
}
