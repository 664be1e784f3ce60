/*
 * Fake interaction entity that reads and writes width, height and responsiveness through the
 * Bukkit Interaction view of its NMS Interaction. Each setter raises metadataChanged so the new
 * values go out with the next metadata packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {
    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    /**
     * Narrows the return type; the cast holds because the only constructor accepts an Interaction.
     */
    @Override
    public Interaction getNmsEntity() {
        return (Interaction) nmsEntity;
    }

    /**
     * Narrows the inherited Bukkit view to org.bukkit.entity.Interaction so the accessors below
     * can use its interaction methods.
     */
    @Override
    public org.bukkit.entity.Interaction getBukkitEntity() {
        return (org.bukkit.entity.Interaction) nmsEntity.getBukkitEntity();
    }

    @Override
    public float getInteractionWidth() {
        return getBukkitEntity().getInteractionWidth();
    }

    /**
     * The width is stored through the Bukkit view rather than the NMS entity, and the metadata
     * flag is raised so the next metadata packet includes it.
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

    /**
     * Works like setInteractionWidth: the height is set through the Bukkit view and
     * metadataChanged is raised.
     */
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
     * The responsive flag is set through the Bukkit view, and metadataChanged is raised so the
     * next metadata packet carries it.
     */
    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        getBukkitEntity().setResponsive(responsive);
        metadataChanged = true;
        return this;
    }
}
