/*
 * Builds a vanilla add-entity packet once, at construction, from the fake entity's server-side
 * entity; because the field is final, later moves or turns of that entity need a fresh wrapper to
 * be seen in a new spawn packet.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

import com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.FakeEntityImpl;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;

public class WrappedSpawnEntityPacket extends WrappedPacket {
    @Getter
    private final Packet<?> packet;

    public WrappedSpawnEntityPacket(FakeEntityImpl entity) {
        Entity nms = entity.getNmsEntity();
        // Arguments follow the packet's constructor order: id, UUID, x/y/z, pitch, yaw, type,
        // data, velocity, head yaw.
        this.packet = new ClientboundAddEntityPacket(
                nms.getId(), nms.getUUID(),
                nms.getX(), nms.getY(), nms.getZ(),
                nms.getXRot(), nms.getYRot(),
                nms.getType(), data(nms),
                nms.getDeltaMovement(),
                nms.getYHeadRot()
        );
    }

    /**
     * Only falling blocks get a nonzero value, the registry id of the block state they carry; any
     * other entity yields 0.
     */
    private static int data(Entity nms) {
        return nms instanceof FallingBlockEntity ? Block.getId(((FallingBlockEntity) nms).getBlockState()) : 0;
    }
}
