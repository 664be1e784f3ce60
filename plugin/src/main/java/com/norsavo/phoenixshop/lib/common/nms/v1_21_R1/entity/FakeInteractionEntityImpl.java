/*
 * Wraps a server-side Interaction entity as a fake interaction entity. Getters read width, height
 * and responsiveness through the entity's Bukkit view. Setters write through that view, set the
 * inherited metadataChanged flag and return this so calls can be chained.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeInteractionEntity;

import net.minecraft.world.entity.Interaction;

import org.bukkit.plugin.java.JavaPlugin;

public class FakeInteractionEntityImpl extends FakeEntityImpl implements FakeInteractionEntity {
  public FakeInteractionEntityImpl(JavaPlugin plugin, Interaction interaction) {
    // The INTERACTION type tag and the entity go to the superclass, which holds the entity as
    // nmsEntity.
    super(plugin, FakeEntityType.INTERACTION, interaction);
  }

  @Override
  public Interaction getNmsEntity() {
    return (Interaction) nmsEntity;
  }

  @Override
  public org.bukkit.entity.Interaction getBukkitEntity() {
    // The Bukkit view of the same server entity, so values set here show up in both.
    return (org.bukkit.entity.Interaction) nmsEntity.getBukkitEntity();
  }

  @Override
  public float getInteractionWidth() {
    return getBukkitEntity().getInteractionWidth();
  }

  @Override
  public FakeInteractionEntity setInteractionWidth(float width) {
    getBukkitEntity().setInteractionWidth(width);
    // Marks metadata as changed. The height and responsive setters do the same after each write.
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
  public FakeInteractionEntity setResponsive(boolean value) {
    getBukkitEntity().setResponsive(value);
    this.metadataChanged = true;
    return this;
  }
}
