/*
 * Fake slime whose size is read and written through the Bukkit Slime view of the wrapped NMS
 * entity; setSize raises metadataChanged only when the size actually differs.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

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
        // The cast throws ClassCastException if the Bukkit view is not a Slime.
        Slime slime = (Slime) this.nmsEntity.getBukkitEntity();
        // Setting the same size again leaves metadataChanged untouched, so it causes no resend.
        if(slime.getSize() != size) {
            slime.setSize(size);
            this.metadataChanged = true;
        }

        return this;
    }

    @Override
    public int getSize() {
        Slime slime = (Slime) this.nmsEntity.getBukkitEntity();

        return slime.getSize();
    }
}
