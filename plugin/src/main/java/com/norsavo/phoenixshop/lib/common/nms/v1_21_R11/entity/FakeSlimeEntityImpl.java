/*
 * Fake slime-type entity whose size is read and written through the Bukkit Slime view of the
 * wrapped entity; metadata is flagged only when the size really changes.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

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
        // The cast throws ClassCastException if the wrapped entity's Bukkit view is not a Slime.
        Slime slime = ((Slime) nmsEntity.getBukkitEntity());
        // Setting the current size again leaves metadataChanged untouched, so no needless metadata
        // update is flagged.
        if (slime.getSize() != size) {
            slime.setSize(size);
            metadataChanged = true;
        }
        return this;
    }

    @Override
    public int getSize() {
        Slime slime = ((Slime) nmsEntity.getBukkitEntity());
        return slime.getSize();
    }
}
