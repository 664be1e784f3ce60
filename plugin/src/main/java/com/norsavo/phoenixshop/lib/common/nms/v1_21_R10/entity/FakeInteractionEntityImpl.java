/*
 * Wraps a real NMS Interaction entity as a fake interaction entity, exposing its hitbox width,
 * height and responsive flag through the Bukkit view. Getters read that view directly. Each setter
 * writes through it, raises the inherited metadataChanged flag and returns this, so calls can be
 * chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {
    /**
     * The entity type is fixed to INTERACTION here, so callers supply only the plugin and the NMS
     * entity.
     */
    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    @Override
    public Interaction getNmsEntity() {
        // The cast holds because the constructor accepts only an Interaction.
        return (Interaction) nmsEntity;
    }

    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        return (org.bukkit.entity.Interaction) nmsEntity.getBukkitEntity();
    }

    // Bukkit mappings
    @Override
    public float getInteractionWidth() {
        return getBukkitEntity().getInteractionWidth();
    }

    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        // Width and height are stored on the entity itself, so a later read returns exactly the
        // value written.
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

    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        // As with the size setters, the flag is raised even if the new value equals the old one,
        // since the code does not compare them.
        getBukkitEntity().setResponsive(responsive);
        metadataChanged = true;
        return this;
    }
}
