/*
 * Wraps a server Interaction entity, exposing its hitbox width, height and responsive flag through
 * the entity's Bukkit view. Each setter writes the value, sets the inherited metadataChanged flag
 * and returns this, so calls can be chained, unlike the void setters of the display classes.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Represents an NMS InteractionEntity.
 */
public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {

    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    @Override
    public Interaction getNmsEntity() {
        // The cast holds because the constructor only accepts an Interaction.
        return ((Interaction) this.nmsEntity);
    }

    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        return (org.bukkit.entity.Interaction) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public float getInteractionWidth() {
        return this.getBukkitEntity().getInteractionWidth();
    }

    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        // The width is passed to Bukkit unchecked; no range validation happens here.
        this.getBukkitEntity().setInteractionWidth(width);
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
        // As with the size setters, there is no equality check, so setting the current value still
        // raises the flag.
        this.getBukkitEntity().setResponsive(responsive);
        this.metadataChanged = true;
        return this;
    }

}
