/*
 * Fake interaction entity whose width, height and responsive flag live on the Bukkit Interaction
 * wrapper of the NMS entity, not on NMS fields directly. Each getter reads its value back from
 * that wrapper. Each setter raises metadataChanged, so the base class's change tracking reports
 * it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {

    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    /**
     * Narrows the return type; the constructor only takes an Interaction, so the cast holds.
     */
    @Override
    public Interaction getNmsEntity() {
        return (Interaction) nmsEntity;
    }

    /**
     * Narrowed to Bukkit's Interaction so that the accessors below can reach its width, height and
     * responsive properties.
     */
    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        return (org.bukkit.entity.Interaction) this.nmsEntity.getBukkitEntity();
    }

    @Override
    public float getInteractionWidth() {
        return getBukkitEntity().getInteractionWidth();
    }

    @Override
    public FakeInteractionEntity setInteractionWidth(float width) {
        this.getBukkitEntity().setInteractionWidth(width);
        this.metadataChanged = true;
        return this;
    }

    @Override
    public float getInteractionHeight() {
        return getBukkitEntity().getInteractionHeight();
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

    /**
     * Stored on the wrapper like width and height, and likewise raises metadataChanged.
     */
    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        this.getBukkitEntity().setResponsive(responsive);
        this.metadataChanged = true;
        return this;
    }

}
