// Stand-in for ModelEngine's BaseEntity (com.ticxo.modelengine.api.entity.BaseEntity): what a model
// is put on; {@code T} is the object behind it.
package com.ticxo.modelengine.api.entity;

import com.ticxo.modelengine.api.entity.data.IEntityData;

import java.util.UUID;

import lombok.Setter;

public abstract class BaseEntity<T> {
    private final UUID uuid = UUID.randomUUID();
    @Setter
    private int renderRadius = 64;

    public UUID getUUID() {
        return uuid;
    }

    public abstract IEntityData getData();
}
