/*
 * Wraps a server player entity and provides the player-info add and remove packets for it. The add
 * packet is built from the whole player entity, while the remove packet needs only its UUID.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakeEntityType;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.FakePlayerEntity;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.packets.FakePacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedPlayerInfoAddPacket;
import com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets.WrappedPlayerInfoRemovePacket;

import net.minecraft.server.level.ServerPlayer;

import org.bukkit.plugin.java.JavaPlugin;

public class FakePlayerEntityImpl extends FakeEntityImpl implements FakePlayerEntity {

    public FakePlayerEntityImpl(JavaPlugin plugin, ServerPlayer nmsEntity) {
        super(plugin, FakeEntityType.PLAYER, nmsEntity);
    }

    @Override
    public ServerPlayer getNmsEntity() {
        return (ServerPlayer) this.nmsEntity;
    }

    @Override
    public FakePacket preparePlayerInfoAddPacket() {
        return new WrappedPlayerInfoAddPacket(getNmsEntity());
    }

    @Override
    public FakePacket preparePlayerInfoRemovePacket() {
        // Only the UUID is captured, so building the remove packet does not depend on the entity's
        // other state.
        return new WrappedPlayerInfoRemovePacket(getNmsEntity().getUUID());
    }
}
