/*
 * Forces glow onto entity flags in outbound packets whose entity id is in a viewer's target set,
 * and can also send a one-off flags update. rewrite patches metadata packets, alone or inside a
 * bundle, by replacing the slot-0 Byte entry in a copied list. spawnFlags builds a separate flags
 * packet to follow a targeted spawn, and rewriteBundle inserts it right after the spawn in the
 * bundle. Callers check isCandidate, call spawnFlags and rewrite on the same message, and write
 * the rewritten packet before any extra flags packet. Unchanged input comes back as the same
 * instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.outbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherRegistry;

import org.bukkit.craftbukkit.v1_21_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Forces the glowing flag onto entity-metadata packets for targeted
 * entities. A changed packet is rebuilt as a new instance, so the original
 * is left untouched.
 */
public final class GlowMetadataRewriter {

    /**
     * Entity-data id used by both scan loops and by flagsPacket; an entry counts as the flags only
     * when it has this id and a Byte value.
     */
    private static final int FLAGS_INDEX = 0; // FLAGS is entity-data slot 0

    private GlowMetadataRewriter() {
    }

    /** Packet types that can carry (or introduce) entity flags worth rewriting. */
    public static boolean isCandidate(Object message) {
        // Spawn packets are candidates even though rewrite passes them through unchanged, because
        // their glow comes from the separate packet built by spawnFlags.
        return message instanceof PacketPlayOutEntityMetadata
                || message instanceof PacketPlayOutSpawnEntity
                || message instanceof ClientboundBundlePacket;
    }

    /**
     * Returns a rewritten copy of {@code message} with glow forced onto
     * tracked targets, or the original instance when nothing changes.
     */
    public static Object rewrite(Object message, Set<Integer> targets) {
        if (message instanceof PacketPlayOutEntityMetadata) {
            return rewriteMetadata((PacketPlayOutEntityMetadata) message, targets);
        }
        if (message instanceof ClientboundBundlePacket) {
            return rewriteBundle((ClientboundBundlePacket) message, targets);
        }
        // Spawn packets and every other type fall through here as the same instance.
        return message;
    }

    /**
     * Builds a glowing flags packet to follow a {@code PacketPlayOutSpawnEntity}
     * of a targeted entity, or returns null.
     */
    public static PacketPlayOutEntityMetadata spawnFlags(Object message, Set<Integer> targets) {
        if (!(message instanceof PacketPlayOutSpawnEntity)) {
            return null;
        }
        // b() on the spawn packet is matched against targets; e.g. targets {7} and a spawn of
        // entity 7 give a packet with flags 0x40, while any other id gives null.
        int id = ((PacketPlayOutSpawnEntity) message).b();
        return targets.contains(id) ? flagsPacket(id, (byte) 0x40) : null;
    }

    /** Sends the current entity flags of {@code target} to {@code viewer}. */
    public static void sendFlags(Player viewer, Entity target) {
        net.minecraft.world.entity.Entity handle = ((CraftEntity) target).getHandle();
        List<?> items = handle.ar().c();
        // Scans every entry from handle.ar().c(); if several have id 0 with a Byte, the last one
        // wins, and a null list or no match leaves flags at 0.
        byte flags = 0;
        if (items != null) {
            for (Object item : items) {
                DataWatcher.c<?> entry = (DataWatcher.c<?>) item;
                if (entry.a() == FLAGS_INDEX && entry.c() instanceof Byte) {
                    flags = (Byte) entry.c();
                }
            }
        }
        ((CraftPlayer) viewer).getHandle().c.b(flagsPacket(handle.an(), flags));
    }

    /**
     * Wraps the value as a one-entry list with id FLAGS_INDEX and serializer
     * DataWatcherRegistry.a; the cast widens the entry to the wildcard type the constructor takes.
     */
    @SuppressWarnings("unchecked")
    private static PacketPlayOutEntityMetadata flagsPacket(int entityId, byte flags) {
        return new PacketPlayOutEntityMetadata(entityId, Collections.singletonList(
                (DataWatcher.c<?>) new DataWatcher.c<Byte>(FLAGS_INDEX, DataWatcherRegistry.a, flags)
        ));
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targets) {
        // Three cases return the original packet: an untargeted entity, a flags byte that already
        // glows, and a packet with no slot-0 Byte entry.
        if (!targets.contains(packet.b())) {
            return packet;
        }
        List<DataWatcher.c<?>> items = packet.e();
        for (int i = 0; i < items.size(); i++) {
            DataWatcher.c<?> entry = items.get(i);
            if (entry.a() == FLAGS_INDEX && entry.c() instanceof Byte) {
                byte flags = (Byte) entry.c();
                if (GlowOverrides.isGlowing(flags)) {
                    return packet;
                }
                // The list from packet.e() is copied rather than edited, so the original packet
                // stays intact; only index i is swapped for GlowOverrides.withGlow(flags), and the
                // other entries keep their order.
                List<DataWatcher.c<?>> patched = new ArrayList<>(items);
                patched.set(i, new DataWatcher.c<Byte>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));
                return new PacketPlayOutEntityMetadata(packet.b(), patched);
            }
        }
        return packet;
    }

    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        // Each sub-packet goes into the new list, followed by any flags packet from spawnFlags;
        // e.g. [spawn 7, metadata 9] with targets {7} becomes [spawn 7, flags 7, metadata 9].
        List<Packet<?>> rewritten = new ArrayList<>();
        boolean changed = false;
        for (Packet<?> sub : bundle.b()) {
            Packet<?> r = sub instanceof PacketPlayOutEntityMetadata
                    ? rewriteMetadata((PacketPlayOutEntityMetadata) sub, targets)
                    : sub;
            PacketPlayOutEntityMetadata metadata = spawnFlags(sub, targets);
            rewritten.add(r);
            if (metadata != null) {
                rewritten.add(metadata);
            }
            // Identity comparison works because rewriteMetadata returns the same object whenever
            // it changes nothing.
            changed |= r != sub || metadata != null;
        }
        // With no change the original bundle is returned, so rewrite's same-instance rule holds
        // for bundles as well.
        return changed ? new ClientboundBundlePacket(rewritten) : bundle;
    }
}
