/*
 * Fake player entity that adds packets for adding it to, and removing it from, player info.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;

public interface FakePlayerEntity extends FakeEntity {

    FakePacket preparePlayerInfoAddPacket();

    FakePacket preparePlayerInfoRemovePacket();
}
