/*
 * Wraps a server-side Interaction entity as a fake entity of type INTERACTION, reading and writing
 * its width, height and responsiveness through the Bukkit view of that same entity. Each setter
 * raises the inherited metadataChanged flag and returns this so that calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {

    /**
     * Only an Interaction is accepted here, which is what the casts in getNmsEntity and
     * getBukkitEntity rely on.
     */
    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction entity) {
        super(plugin, FakeEntityType.INTERACTION, entity);
    }

    @Override
    public Interaction getNmsEntity() {
        return (Interaction) this.nmsEntity;
    }

    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        // The Bukkit view is obtained from the wrapped entity on each call rather than stored, so
        // the getters and setters act on that entity's current values.
        return (org.bukkit.entity.Interaction) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public float getInteractionWidth() {
        return this.getBukkitEntity().getInteractionWidth();
    }

    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        this.getBukkitEntity().setInteractionWidth(width);
        // The change is only flagged here, not sent; the other two setters follow the same
        // pattern.
        this.metadataChanged = true;
        return this;
    }

    @Override
    public float getInteractionHeight() {
        return this.getBukkitEntity().getInteractionHeight();
    }

    @Override
    public FakeInteractionEntity setInteractionHeight(float height) {
        this.getBukkitEntity().setInteractionHeight(height);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResponsive() {
        return this.getBukkitEntity().isResponsive();
    }

    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        this.getBukkitEntity().setResponsive(responsive);
        this.metadataChanged = true;
        return this;
    }
}
