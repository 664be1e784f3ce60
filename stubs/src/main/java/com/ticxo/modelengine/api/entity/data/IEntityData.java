// Stand-in for ModelEngine's IEntityData (com.ticxo.modelengine.api.entity.data.IEntityData).
package com.ticxo.modelengine.api.entity.data;

/** What is tracked of a base entity: who sees it. */
public interface IEntityData {
    TrackedViewers getTracked();
}
