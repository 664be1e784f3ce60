// Stand-in for the Bukkit API (org.bukkit.Vibration): vibration particle data.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class Vibration {

    private final Location origin;
    private final Destination destination;
    private final int arrivalTime;

    public Vibration(Destination destination, int arrivalTime) {
        this(null, destination, arrivalTime);
    }

    public Vibration(Location origin, Destination destination, int arrivalTime) {
        this.origin = origin;
        this.destination = destination;
        this.arrivalTime = arrivalTime;
    }

    public Location getOrigin() {
        return origin;
    }

    public Destination getDestination() {
        return destination;
    }

    public int getArrivalTime() {
        return arrivalTime;
    }

    public interface Destination {

        class EntityDestination implements Destination {
            private final Entity entity;

            public EntityDestination(Entity entity) {
                this.entity = entity;
            }

            public Entity getEntity() {
                return entity;
            }
        }

        class BlockDestination implements Destination {
            private final Location block;

            public BlockDestination(Location block) {
                this.block = block;
            }

            public BlockDestination(Block block) {
                this(block.getLocation());
            }

            public Location getLocation() {
                return block;
            }
        }
    }
}
