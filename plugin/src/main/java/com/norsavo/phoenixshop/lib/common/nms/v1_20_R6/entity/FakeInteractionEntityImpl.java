/*
 * Wraps a server-side interaction entity, exposing its hitbox width and height and its responsive
 * flag through the library's FakeInteractionEntity interface. Each getter reads the entity's
 * Bukkit view. Each setter writes through that view, sets metadataChanged and returns this, so
 * calls can be chained, for example setInteractionWidth(1.0f).setInteractionHeight(2.0f).
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity;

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
        // The cast holds because the only constructor accepts an Interaction.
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
        getBukkitEntity().setInteractionWidth(width);
        // Marks the metadata as changed after the write, as every setter in this class does.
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
        // Reads the flag straight from the Bukkit view, so it reflects the last value set through
        // setResponsive.
        return getBukkitEntity().isResponsive();
    }

    @Override
    public FakeInteractionEntity setResponsive(boolean responsive) {
        getBukkitEntity().setResponsive(responsive);
        // Without this flag the new responsive value would be stored on the entity but not marked
        // as changed.
        metadataChanged = true;
        return this;
    }

}
