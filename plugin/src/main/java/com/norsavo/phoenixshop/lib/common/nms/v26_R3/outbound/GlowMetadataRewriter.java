/*
 * Builds the packets that add glow overrides to what one viewer sees, driven by a set of
 * overridden entity ids. Entity data packets have flags entry 0 replaced, bundles are rebuilt
 * sub-packet by sub-packet, and add-entity packets are left alone but answered with a separate
 * flags packet. sendFlags pushes an entity's current real flags to a viewer on demand. Only one
 * shared value is held, the constant flags index.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.outbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;

import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Forces the glowing bit into the entity flags (metadata entry 0) of outgoing packets for
 * entities that have a glow override for the receiving viewer.
 */
public final class GlowMetadataRewriter {

    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {
    }

    /**
     * A type filter that lets the caller skip the override lookup for every other packet;
     * add-entity packets count because they may call for a follow-up flags packet.
     */
    public static boolean isCandidate(Object packet) {
        return packet instanceof ClientboundSetEntityDataPacket
                || packet instanceof ClientboundAddEntityPacket
                || packet instanceof ClientboundBundlePacket;
    }

    /**
     * Add-entity packets come back unchanged here; spawnFlags handles them instead.
     */
    public static Object rewrite(Object packet, Set<Integer> overadEntities) {
        if (packet instanceof ClientboundSetEntityDataPacket metadata) {
            return rewriteMetadata(metadata, overadEntities);
        } else if (packet instanceof ClientboundBundlePacket bundle) {
            return rewriteBundle(bundle, overadEntities);
        }

        return packet;
    }

    /**
     * Gives null for any packet that is not an add-entity packet, or whose id is not overridden.
     * Otherwise it builds a packet holding only entry 0 with the value 64, without reading any
     * flags the entity already has.
     */
    public static ClientboundSetEntityDataPacket spawnFlags(Object packet, Set<Integer> overadEntities) {
        if (!(packet instanceof ClientboundAddEntityPacket addEntity)) {
            return null;
        }

        int id = addEntity.getId();
        return overadEntities.contains(id)
                ? flagsPacket(id, (byte) 64)
                : null;
    }

    /**
     * Reads entry 0 from the entity's non-default data and uses the last byte match, or 0 if there
     * is none, then sends it through the viewer's connection. If the viewer's channel has
     * InboundPacketHandler installed, this packet passes through its write, so glow is added there
     * again while the entity is still overridden. The casts need the CraftBukkit entity and player
     * classes.
     */
    public static void sendFlags(Player viewer, org.bukkit.entity.Entity entity) {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        List<SynchedEntityData.DataValue<?>> nonDefaultValues = nmsEntity.getEntityData().getNonDefaultValues();
        byte flags = 0;

        if (nonDefaultValues != null) {
            for (SynchedEntityData.DataValue<?> value : nonDefaultValues) {
                if (value.id() == FLAGS_INDEX && value.value() instanceof Byte) {
                    flags = (byte) value.value();
                }
            }
        }

        ((CraftPlayer) viewer).getHandle().connection.send(flagsPacket(nmsEntity.getId(), flags));
    }

    /**
     * A single-entry data packet changes only entry 0 on the client, and leaves the entity's other
     * data values as they were.
     */
    private static ClientboundSetEntityDataPacket flagsPacket(int entityId, byte flags) {
        return new ClientboundSetEntityDataPacket(entityId, Collections.singletonList(
                new SynchedEntityData.DataValue<>(FLAGS_INDEX, EntityDataSerializers.BYTE, flags)
        ));
    }

    /**
     * Returns the same instance when the id is not overridden, when there is no byte at entry 0,
     * or when the glow bit is already set. Only the first entry 0 it finds is looked at.
     */
    private static ClientboundSetEntityDataPacket rewriteMetadata(ClientboundSetEntityDataPacket packet,
                                                                  Set<Integer> overadEntities) {
        if (!overadEntities.contains(packet.id())) {
            return packet;
        }

        List<SynchedEntityData.DataValue<?>> values = packet.packedItems();
        for (int i = 0; i < values.size(); i++) {
            SynchedEntityData.DataValue<?> value = values.get(i);
            if (value.id() == FLAGS_INDEX && value.value() instanceof Byte) {
                byte flags = (byte) value.value();
                // Matched an update already carrying the glow bit by itself: no override needed.
                if (GlowOverrides.isGlowing(flags)) {
                    return packet;
                }

                // The value list is copied, so the original packet and its list are never changed.
                List<SynchedEntityData.DataValue<?>> updated = new ArrayList<>(values);
                updated.set(i, new SynchedEntityData.DataValue<>(
                        FLAGS_INDEX,
                        EntityDataSerializers.BYTE,
                        GlowOverrides.withGlow(flags)
                ));

                return new ClientboundSetEntityDataPacket(packet.id(), updated);
            }
        }

        return packet;
    }

    /**
     * Example: with id 7 overridden, [AddEntity 7, SetEntityData 7 with flags lacking glow]
     * becomes [AddEntity 7, flags(7, 64), SetEntityData 7 with glow added], keeping the order of
     * the other sub-packets.
     */
    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket packet, Set<Integer> overadEntities) {
        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
        boolean rewritten = false;

        for (Packet<? super ClientGamePacketListener> subPacket : packet.subPackets()) {
            Packet<? super ClientGamePacketListener> effectivePacket = subPacket;
            if (subPacket instanceof ClientboundSetEntityDataPacket metadata) {
                effectivePacket = rewriteMetadata(metadata, overadEntities);
            }

            // Run on every sub-packet; it gives null for anything that is not an add-entity
            // packet, so only spawns get a flags packet inserted right after them.
            ClientboundSetEntityDataPacket spawnFlagsPacket = spawnFlags(subPacket, overadEntities);
            packets.add(effectivePacket);
            if (spawnFlagsPacket != null) {
                packets.add(spawnFlagsPacket);
            }

            // Comparing by identity works because rewriteMetadata returns the same instance when
            // it changes nothing. An unchanged bundle is therefore returned as is and not rebuilt.
            rewritten |= effectivePacket != subPacket || spawnFlagsPacket != null;
        }

        // A new bundle is made only when some sub-packet was replaced or added.
        return rewritten ? new ClientboundBundlePacket(packets) : packet;
    }
}
