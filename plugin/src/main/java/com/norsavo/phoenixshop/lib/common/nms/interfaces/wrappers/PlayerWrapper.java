package com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.ParticleData;

import org.apache.commons.lang.NotImplementedException;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface PlayerWrapper extends EntityWrapper {
    @Override
    NMSFactory getNMSFactory();

    @Override
    Player getBukkit();

    boolean consumeTotemOfUndying();

    int getTotemCooldownTicks();

    void setCooldown(Material material, int ticks);

    ItemStack getItemInMainHand();

    boolean setItemInMainHand(ItemStack itemStack);

    ItemStack getItemInOffHand();

    boolean setItemInOffHand(ItemStack itemStack);

    void setArrowsInBody(int amount);

    void stopSound(Sound sound);

    int getPing();

    double getBaseAttributeValue(Attribute attribute);

    void openBook(ItemStack itemStack);

    /**
     * Unless an implementation overrides this default, every call throws NotImplementedException.
     * Callers must know the running implementation supports particles before using it.
     */
    default boolean spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, ParticleData particleData) {
        throw new NotImplementedException();
    }

    /**
     * Names the attributes accepted by getBaseAttributeValue; max health is the only constant
     * defined.
     */
    enum Attribute {
        GENERIC_MAX_HEALTH,
    }
}
