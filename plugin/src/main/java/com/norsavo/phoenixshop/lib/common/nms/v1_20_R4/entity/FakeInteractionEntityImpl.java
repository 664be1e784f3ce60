/*
 * Wraps a server-side Interaction entity as a fake entity, with every size and responsiveness
 * property read and written through the Bukkit view of that same underlying entity. Each setter
 * also raises the inherited metadataChanged flag and returns this so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {
    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        // Tags the base with INTERACTION so the entity's declared type matches the concrete class.
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    @Override
    public Interaction getNmsEntity() {
        // The cast holds because the constructor only accepts an Interaction.
        return ((Interaction)super.getNmsEntity());
    }

    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        return ((org.bukkit.entity.Interaction) this.nmsEntity.getBukkitEntity());
    }

    @Override
    public float getInteractionWidth() {
        return getBukkitEntity().getInteractionWidth();
    }

    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        getBukkitEntity().setInteractionWidth(width);
        // Getters leave the flag alone; only a write marks metadata as changed.
        this.metadataChanged = true;
        return this;
    }

    @Override
    public float getInteractionHeight() {
        return getBukkitEntity().getInteractionHeight();
    }

    @Override
    public FakeInteractionEntity setInteractionHeight(float height) {
        getBukkitEntity().setInteractionHeight(height);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResponsive() {
        return getBukkitEntity().isResponsive();
    }

    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        getBukkitEntity().setResponsive(responsive);
        this.metadataChanged = true;
        return this;
    }
}
