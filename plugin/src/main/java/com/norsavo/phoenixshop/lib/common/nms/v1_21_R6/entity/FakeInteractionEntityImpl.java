/*
 * Wraps a server-internal Interaction entity as a fake interaction entity, reading and writing its
 * width, height and responsiveness through the Bukkit view of the same entity. Each setter also
 * raises the inherited metadataChanged flag and returns this, so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {
    /**
     * The type is always INTERACTION, so callers pass only the plugin and the entity.
     */
    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    @Override
    public Interaction getNmsEntity() {
        // The cast relies on the constructor accepting only an Interaction.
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

    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        // The write goes through the Bukkit view, and the flag then records that entity metadata
        // has changed.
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
        // Same pattern as the width setter.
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
        // Same pattern: write through Bukkit, then raise the flag.
        getBukkitEntity().setResponsive(responsive);
        metadataChanged = true;
        return this;
    }
}
