/*
 * Fake interaction entity whose width, height and responsive flag are read from and written to the
 * Bukkit wrapper of the server Interaction. Getters return the live values. Each setter also
 * raises the inherited metadata flag, so senders checking hasMetadataChanged know to resend
 * metadata.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {

    public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction nmsEntity) {
        super(plugin, FakeEntityType.INTERACTION, nmsEntity);
    }

    /**
     * Narrows the stored entity; the constructor takes only an Interaction and fixes the type to
     * INTERACTION.
     */
    @Override
    public Interaction getNmsEntity() {
        return (Interaction) nmsEntity;
    }

    /**
     * Narrows the base getter's return type so the accessors below can call Interaction methods
     * without casting.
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
     * The width goes unchecked to the Bukkit entity; this method adds only the metadata flag on
     * top.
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

    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        getBukkitEntity().setResponsive(responsive);
        metadataChanged = true;
        return this;
    }
}
