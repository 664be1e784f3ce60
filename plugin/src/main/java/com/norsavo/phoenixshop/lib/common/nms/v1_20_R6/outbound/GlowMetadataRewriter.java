package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.outbound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

/**
 * Rewrites outgoing entity packets so that targeted entities are shown glowing. The glow bit lives in the
 * entity flags at metadata index 0. Metadata packets, also inside a {@link ClientboundBundlePacket}, get the
 * glow bit added for targeted entities, and spawns of targeted entities are followed by an extra flags packet.
 * Other packets are passed through.
 */
public final class GlowMetadataRewriter {

    /**
     * Entity flags are sent as a Byte at metadata index 0; every rewrite checks both the index and
     * the Byte type.
     */
    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {
    }

    /** Whether {@code packet} is a metadata, spawn or bundle packet that may need rewriting. */
    public static boolean isCandidate(Object packet) {
        return packet instanceof PacketPlayOutEntityMetadata
                || packet instanceof PacketPlayOutSpawnEntity
                || packet instanceof ClientboundBundlePacket;
    }

    /** Adds the glow bit to the index-0 flags of targeted entities in {@code packet}; or returns it unchanged. */
    public static Object rewrite(Object packet, Set<Integer> targeted) {
        // A spawn packet is returned as is here; its glow comes only from spawnFlags, which the
        // caller must call separately.
        if (packet instanceof PacketPlayOutEntityMetadata) return rewriteMetadata((PacketPlayOutEntityMetadata) packet, targeted);
        if (packet instanceof ClientboundBundlePacket) return rewriteBundle((ClientboundBundlePacket) packet, targeted);
        return packet;
    }

    /**
     * If {@code packet} is a spawn of a targeted entity, returns a metadata packet setting the glow flag
     * ({@code 0x40}). Returns {@code null} otherwise. The caller sends the returned packet <em>after</em> the spawn.
     */
    public static PacketPlayOutEntityMetadata spawnFlags(Object packet, Set<Integer> targeted) {
        if (!(packet instanceof PacketPlayOutSpawnEntity)) return null;
        int entityId = ((PacketPlayOutSpawnEntity) packet).b();
        // A fixed 0x40 replaces the entity's other flag bits at spawn time, leaving only the glow
        // bit set in the extra packet.
        return targeted.contains(entityId) ? flagsPacket(entityId, (byte) 0x40) : null;
    }

    /** Sends {@code target}'s current entity flags to {@code viewer}. */
    public static void sendFlags(org.bukkit.entity.Player viewer, org.bukkit.entity.Entity target) {
        net.minecraft.world.entity.Entity entity = ((org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity) target).getHandle();
        java.util.List<net.minecraft.network.syncher.DataWatcher.c<?>> values = entity.ap().c();
        byte flags = 0;
        // If several index-0 Byte entries are present, the last one wins. With no entries, or a
        // null list, flags stay 0, so a packet clearing all flag bits is sent.
        if (values != null) for (net.minecraft.network.syncher.DataWatcher.c<?> c : values) if (c.a() == 0 && c.c() instanceof Byte) flags = (Byte) c.c();
        ((org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer) viewer).getHandle().c
                .b((net.minecraft.network.protocol.Packet<?>) flagsPacket(entity.al(), flags));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(int entityId, byte flags) {
        return new PacketPlayOutEntityMetadata(entityId, Collections.singletonList(
                new net.minecraft.network.syncher.DataWatcher.c<Byte>(FLAGS_INDEX, net.minecraft.network.syncher.DataWatcherRegistry.a, flags)));
    }

    /**
     * Only the index-0 Byte entry is patched, on a copy of the value list. The incoming packet's
     * list is never modified, because the packet may also be sent to other viewers.
     */
    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targeted) {
        if (!targeted.contains(packet.b())) return packet;
        List<net.minecraft.network.syncher.DataWatcher.c<?>> values = packet.e();
        for (int i = 0; i < values.size(); i++) {
            net.minecraft.network.syncher.DataWatcher.c<?> entry = values.get(i);
            if (entry.a() != FLAGS_INDEX || !(entry.c() instanceof Byte)) continue;
            byte flags = (Byte) entry.c();
            // A flags byte that already glows is left alone and the original packet is returned,
            // so no new object is made.
            if (com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides.isGlowing(flags)) return packet; // already glowing — no-op
            List<net.minecraft.network.syncher.DataWatcher.c<?>> patched = new ArrayList<>(values);
            patched.set(i, new net.minecraft.network.syncher.DataWatcher.c<Byte>(
                    FLAGS_INDEX, net.minecraft.network.syncher.DataWatcherRegistry.a, com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides.withGlow(flags)));
            // A new packet is built from the patched copy, which leaves the original packet's
            // entry list as it was.
            return new PacketPlayOutEntityMetadata(packet.b(), patched);
        }
        return packet; // no flags entry present — nothing to change
    }

    /**
     * Bundle inner packets are rebuilt as a plain list of packets, so the raw cast is needed to
     * hand that list to the bundle constructor.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targeted) {
        List<net.minecraft.network.protocol.Packet<?>> packets = new ArrayList<>();
        boolean changed = false;
        for (net.minecraft.network.protocol.Packet<?> inner : bundle.b()) {
            net.minecraft.network.protocol.Packet<?> rewritten = inner instanceof PacketPlayOutEntityMetadata
                    ? rewriteMetadata((PacketPlayOutEntityMetadata) inner, targeted) : inner;
            PacketPlayOutEntityMetadata flags = spawnFlags(inner, targeted);
            packets.add(rewritten);
            // The extra flags packet goes right after its spawn inside the same bundle, so the
            // client already knows the entity when the glow flag arrives.
            if (flags != null) packets.add(flags);
            // The input bundle is returned unchanged when no inner packet was rewritten and no
            // spawn gained a flags packet, so an untouched bundle keeps its identity.
            if (rewritten != inner || flags != null) changed = true;
        }
        return changed ? new ClientboundBundlePacket((List) packets) : bundle;
    }
}
