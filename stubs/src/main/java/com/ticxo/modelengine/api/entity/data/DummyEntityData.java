// Stand-in for ModelEngine's DummyEntityData (com.ticxo.modelengine.api.entity.data.DummyEntityData).
package com.ticxo.modelengine.api.entity.data;

import lombok.Getter;

public class DummyEntityData implements IEntityData {
    @Getter
    private final TrackedViewers tracked = new TrackedViewers();
}
