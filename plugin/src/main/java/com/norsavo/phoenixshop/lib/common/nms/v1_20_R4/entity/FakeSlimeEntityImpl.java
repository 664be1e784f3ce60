/*
 * Adds slime sizing to the equipable fake entity by casting the entity's Bukkit view to Slime, so
 * the NMS entity must actually be a slime.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeSlimeEntity;

import net.minecraft.world.entity.EntityInsentient;

import org.bukkit.entity.Slime;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeSlimeEntityImpl extends FakeEquipableEntityImpl implements FakeSlimeEntity {
    public FakeSlimeEntityImpl(JavaPlugin plugin, FakeEntityType type, EntityInsentient nmsEntity) {
        super(plugin, type, nmsEntity);
    }

    @Override
    public FakeSlimeEntity setSize(int size) {
        Slime slime = (Slime) nmsEntity.getBukkitEntity();
        // Only a real size change raises metadataChanged; setting the current size again queues no
        // update.
        if(slime.getSize() != size) {
            slime.setSize(size);
            this.metadataChanged = true;
        }
        return this;
    }

    @Override
    public int getSize() {
        // Throws ClassCastException if the wrapped entity is not a Slime.
        Slime slime = (Slime) nmsEntity.getBukkitEntity();
        return slime.getSize();
    }
}
