/*
 * Slime variant of the equipable fake entity whose size is read and written through the Bukkit
 * Slime view of the wrapped entity. A size change marks metadata as changed, so it goes out with
 * the next metadata update.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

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
        // Requires the Bukkit view to be a Slime; any other entity makes this cast throw
        // ClassCastException.
        Slime slime = (Slime) nmsEntity.getBukkitEntity();
        // Setting the current size is a no-op: size 2 to 2 leaves metadataChanged untouched, while
        // 2 to 3 applies the size and raises the flag.
        if(slime.getSize() != size) {
            slime.setSize(size);
            this.metadataChanged = true;
        }
        return (FakeSlimeEntity) this;
    }

    @Override
    public int getSize() {
        return ((Slime)nmsEntity.getBukkitEntity()).getSize();
    }

}
