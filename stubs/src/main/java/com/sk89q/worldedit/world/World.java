// Stand-in for the WorldEdit API (com.sk89q.worldedit.world.World): a world, known by its name.
package com.sk89q.worldedit.world;

public final class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof World && ((World) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
