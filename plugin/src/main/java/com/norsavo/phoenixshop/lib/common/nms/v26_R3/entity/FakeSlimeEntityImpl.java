/*
 * Fake entity backed by a mob whose size is read and written through its Bukkit Slime view. A
 * change in size marks the metadata for resending.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeSlimeEntity;

import net.minecraft.world.entity.Mob;

import org.bukkit.entity.Slime;
import org.bukkit.plugin.java.JavaPlugin;

public class FakeSlimeEntityImpl extends FakeEquipableEntityImpl implements FakeSlimeEntity {
    public FakeSlimeEntityImpl(JavaPlugin plugin, FakeEntityType fakeEntityType, Mob nmsEntity) {
        super(plugin, fakeEntityType, nmsEntity);
    }

    @Override
    public FakeSlimeEntity setSize(int size) {
        // Casting the wrapped mob's Bukkit view to Slime fails with ClassCastException for any
        // other kind of mob.
        Slime slime = (Slime) this.nmsEntity.getBukkitEntity();

        // Setting the same size again leaves metadataChanged untouched, so no resend is caused.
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
