/*
 * Fake slime entity whose size is read and written through the Bukkit Slime view of the wrapped
 * NMS entity, with a cast on each call.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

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
        // Only a real change raises metadataChanged, so setting the current size again sends no
        // update. The cast throws ClassCastException if the Bukkit view is not a Slime.
        Slime slime = (Slime) nmsEntity.getBukkitEntity();
        if (slime.getSize() != size) {
            slime.setSize(size);
            this.metadataChanged = true;
        }
        return this;
    }

    @Override
    public int getSize() {
        return ((Slime) this.nmsEntity.getBukkitEntity()).getSize();
    }
}
