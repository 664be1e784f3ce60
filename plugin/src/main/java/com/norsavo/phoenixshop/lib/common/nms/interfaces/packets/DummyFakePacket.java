/*
 * No-op packet whose sendPacket ignores the player and sends nothing.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.packets;

import org.bukkit.entity.Player;

public class DummyFakePacket implements FakePacket {
    @Override
    public void sendPacket(Player player) {}
}
