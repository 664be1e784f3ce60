/*
 * Fake interaction entity whose width, height and responsiveness are read and written through its
 * Bukkit wrapper. Each setter raises metadataChanged, so the change is picked up as a metadata
 * update, while the getters only read back.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {
    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    /**
     * Both overrides narrow the return type by cast; the constructor takes only an Interaction, so
     * the casts hold for entities built through it.
     */
    @Override
    public Interaction getNmsEntity() {
        return (Interaction) super.getNmsEntity();
    }

    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        return (org.bukkit.entity.Interaction) super.getBukkitEntity();
    }

    /**
     * Values come from the Bukkit wrapper of the same entity, so they match what the setters below
     * wrote.
     */
    @Override
    public float getInteractionWidth() {
        return getBukkitEntity().getInteractionWidth();
    }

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

    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        getBukkitEntity().setResponsive(responsive);
        metadataChanged = true;
        return this;
    }

}
