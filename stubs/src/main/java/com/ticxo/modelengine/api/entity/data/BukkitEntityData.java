// Stand-in for ModelEngine's BukkitEntityData (com.ticxo.modelengine.api.entity.data.BukkitEntityData):
// the data of a model put on a server entity.
package com.ticxo.modelengine.api.entity.data;

import lombok.Getter;

public class BukkitEntityData implements IEntityData {
    @Getter
    private final TrackedViewers tracked = new TrackedViewers();
}
