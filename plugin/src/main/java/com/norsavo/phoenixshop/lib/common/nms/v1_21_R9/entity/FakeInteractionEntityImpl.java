/*
 * Wraps a server-internal Interaction entity as a fake entity of type INTERACTION, reading and
 * writing its width, height and responsiveness through the Bukkit view of the same entity. Each
 * setter writes through that view, sets the inherited metadataChanged flag and returns this, so
 * calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {
    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    @Override
    public Interaction getNmsEntity() {
        // The cast relies on the constructor having been given an Interaction.
        return (Interaction) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        // Assumes the Bukkit view of an Interaction is a Bukkit Interaction.
        return (org.bukkit.entity.Interaction) nmsEntity.getBukkitEntity();
    }

    @Override
    public float getInteractionWidth() {
        return getBukkitEntity().getInteractionWidth();
    }

    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        getBukkitEntity().setInteractionWidth(width);
        // Getters leave the flag unchanged; only setters mark the metadata as changed.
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
