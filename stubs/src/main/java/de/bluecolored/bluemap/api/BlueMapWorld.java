// Stand-in for a BlueMap world (de.bluecolored.bluemap.api.BlueMapWorld): the maps rendered of it.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

public class BlueMapWorld {
    private final List<BlueMapMap> maps;

    public BlueMapWorld(List<BlueMapMap> maps) {
        this.maps = maps;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}
