/*
 * Adds slime size control to the equipable fake entity by reading and writing size through the
 * Bukkit Slime view of the wrapped entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity;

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
        // The cast assumes the Bukkit view is a Slime and throws ClassCastException otherwise; an
        // unchanged size is skipped, so repeated calls don't raise the metadata flag.
        Slime slime = (Slime) this.nmsEntity.getBukkitEntity();
        if(slime.getSize() != size) {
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
