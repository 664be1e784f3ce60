package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

/**
 * Slime whose size can be changed; the setter is fluent like the other fake entity setters.
 */
public interface FakeSlimeEntity extends FakeLivingEntity {
    FakeSlimeEntity setSize(int size);

    int getSize();
}
