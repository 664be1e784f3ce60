/*
 * Living fake entity whose frog variant can be set fluently and read back.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums.FrogVariant;

public interface FakeFrogEntity extends FakeLivingEntity {
    FakeFrogEntity setVariant(FrogVariant variant);
    FrogVariant getVariant();
}
