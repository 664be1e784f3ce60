/*
 * Adds a resting flag, with fluent setter and getter, to a fake entity.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

public interface FakeBatEntity extends FakeEntity {
    FakeBatEntity setResting(boolean resting);
    boolean isResting();
}
