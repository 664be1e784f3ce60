/*
 * Wraps a server player object as a fake player and supplies the player-info add and remove
 * packets for it. Both are built on demand from the current server player, so each call returns a
 * new packet object.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakePlayerEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedPlayerInfoAddPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets.WrappedPlayerInfoRemovePacket;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.plugin.java.JavaPlugin;

public class FakePlayerEntityImpl extends FakeEntityImpl implements FakePlayerEntity {

    public FakePlayerEntityImpl(JavaPlugin plugin, ServerPlayer nmsEntity) {
        super(plugin, FakeEntityType.PLAYER, nmsEntity);
    }

    @Override
    public ServerPlayer getNmsEntity() {
        return (ServerPlayer) nmsEntity;
    }

    @Override
    public FakePacket preparePlayerInfoAddPacket() {
        // The add packet is given the whole server player, while removal below needs only its
        // UUID.
        return new WrappedPlayerInfoAddPacket(this.getNmsEntity());
    }

    @Override
    public FakePacket preparePlayerInfoRemovePacket() {
        return new WrappedPlayerInfoRemovePacket(this.getNmsEntity().getUUID());
    }
}
