/*
 * Wraps a server-side interaction entity and exposes its width, height and responsive setting
 * through the Bukkit view. Nothing is stored in the wrapper itself; each getter reads the entity.
 * Each setter writes the value, raises the inherited metadataChanged flag and returns this, so
 * calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Extends FakeEntityImpl directly rather than the display base, since an interaction entity has
 * none of the display settings.
 */
public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {

    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    @Override
    public Interaction getNmsEntity() {
        // The cast holds because the constructor only accepts an Interaction.
        return (Interaction) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        return (org.bukkit.entity.Interaction) nmsEntity.getBukkitEntity();
    }

    @Override
    public float getInteractionWidth() {
        return getBukkitEntity().getInteractionWidth();
    }

    /**
     * Width and height are passed to Bukkit as given; this wrapper applies no range check of its
     * own.
     */
    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        getBukkitEntity().setInteractionWidth(width);
        metadataChanged = true;
        return this;
    }

    @Override
    public float getInteractionHeight() {
        return getBukkitEntity().getInteractionHeight();
    }

    @Override
    public FakeInteractionEntity setInteractionHeight(float height) {
        getBukkitEntity().setInteractionHeight(height);
        metadataChanged = true;
        return this;
    }

    @Override
    public boolean isResponsive() {
        return getBukkitEntity().isResponsive();
    }

    /**
     * Only the entity's responsive setting is stored here; any reaction to it is not handled in
     * this class.
     */
    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        getBukkitEntity().setResponsive(responsive);
        metadataChanged = true;
        return this;
    }

}
