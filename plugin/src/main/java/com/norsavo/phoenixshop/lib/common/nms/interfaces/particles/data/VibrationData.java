package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * A vibration travelling from a start to a block or to an entity (one of the two is null) in the
 * given number of ticks.
 */
@Getter
public class VibrationData extends ParticleData {
    private final Location start;
    private final Location blockDestination;
    private final Entity entityDestination;
    private final int ticks;

    public VibrationData(Particle effect, Location start, Location blockDestination, Entity entityDestination, int ticks) {
        super(effect);
        this.start = start;
        this.blockDestination = blockDestination;
        this.entityDestination = entityDestination;
        this.ticks = ticks;
    }
}
