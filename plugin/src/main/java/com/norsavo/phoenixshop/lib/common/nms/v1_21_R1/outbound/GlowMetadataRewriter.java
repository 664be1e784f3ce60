/*
 * Rewrites outbound entity packets so entities in a per-viewer id set are shown glowing. rewrite
 * patches the Byte entry at FLAGS_INDEX of matching metadata packets, including those inside a
 * bundle, while spawnFlags builds a separate flags packet with 0x40 for a matching spawn, which
 * the caller writes after the spawn. sendFlags instead pushes an entity's current flags byte
 * straight to one viewer's connection. Packets needing no change come back as the same instance,
 * which rewriteBundle uses to detect changes.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.outbound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

public final class GlowMetadataRewriter {

    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {
    }

    /**
     * True for the three packet types the rewriter can act on; callers use it to skip the target
     * lookup for all other traffic.
     */
    public static boolean isCandidate(Object packet) {
        return packet instanceof PacketPlayOutEntityMetadata
                || packet instanceof PacketPlayOutSpawnEntity
                || packet instanceof ClientboundBundlePacket;
    }

    public static Object rewrite(Object packet, Set<Integer> targeted) {
        if (packet instanceof PacketPlayOutEntityMetadata) return rewriteMetadata((PacketPlayOutEntityMetadata) packet, targeted);
        if (packet instanceof ClientboundBundlePacket) return rewriteBundle((ClientboundBundlePacket) packet, targeted);
        return packet;
    }

    /**
     * A spawn of a targeted id yields a metadata packet carrying 0x40 alone as the flags byte;
     * non-spawn packets and untargeted ids give null.
     */
    public static PacketPlayOutEntityMetadata spawnFlags(Object packet, Set<Integer> targeted) {
        if (!(packet instanceof PacketPlayOutSpawnEntity)) return null;
        int entityId = ((PacketPlayOutSpawnEntity) packet).b();
        return targeted.contains(entityId) ? flagsPacket(entityId, (byte) 0x40) : null;
    }

    /** Sends {@code target}'s current entity flags to {@code viewer}. */
    public static void sendFlags(org.bukkit.entity.Player viewer, org.bukkit.entity.Entity target) {
        net.minecraft.world.entity.Entity entity = ((org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity) target).getHandle();
        java.util.List<net.minecraft.network.syncher.DataWatcher.c<?>> values = entity.ar().c();
        byte flags = 0;
        // If several index-0 Byte entries appear, the last one wins; with none, or a null list, 0
        // is sent.
        if (values != null) for (net.minecraft.network.syncher.DataWatcher.c<?> c : values) if (c.a() == 0 && c.c() instanceof Byte) flags = (Byte) c.c();
        ((org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer) viewer).getHandle().c
                .b((net.minecraft.network.protocol.Packet<?>) flagsPacket(entity.an(), flags));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(int entityId, byte flags) {
        // Builds a one-entry list holding a Byte at FLAGS_INDEX with serializer
        // DataWatcherRegistry.a.
        return new PacketPlayOutEntityMetadata(entityId, Collections.singletonList(
                new net.minecraft.network.syncher.DataWatcher.c<Byte>(FLAGS_INDEX, net.minecraft.network.syncher.DataWatcherRegistry.a, flags)));
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targeted) {
        // The packet is returned unchanged unless the id from b() is in the targeted set.
        if (!targeted.contains(packet.b())) return packet;
        List<net.minecraft.network.syncher.DataWatcher.c<?>> values = packet.e();
        for (int i = 0; i < values.size(); i++) {
            net.minecraft.network.syncher.DataWatcher.c<?> entry = values.get(i);
            if (entry.a() != FLAGS_INDEX || !(entry.c() instanceof Byte)) continue;
            byte flags = (Byte) entry.c();
            if (com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides.isGlowing(flags)) return packet; // already glowing — no-op
            // The list is copied before the entry is replaced, so the original packet's list is
            // left untouched; only the first index-0 Byte entry is patched.
            List<net.minecraft.network.syncher.DataWatcher.c<?>> patched = new ArrayList<>(values);
            patched.set(i, new net.minecraft.network.syncher.DataWatcher.c<Byte>(
                    FLAGS_INDEX, net.minecraft.network.syncher.DataWatcherRegistry.a, com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides.withGlow(flags)));
            return new PacketPlayOutEntityMetadata(packet.b(), patched);
        }
        return packet; // no flags entry present — nothing to change
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targeted) {
        List<net.minecraft.network.protocol.Packet<?>> packets = new ArrayList<>();
        boolean changed = false;
        // Inner packets keep their order and a targeted spawn gets its flags packet inserted right
        // after it, e.g. [spawn 7, metadata 9] with 7 targeted becomes [spawn 7, flags 7, metadata
        // 9].
        for (net.minecraft.network.protocol.Packet<?> inner : bundle.b()) {
            net.minecraft.network.protocol.Packet<?> rewritten = inner instanceof PacketPlayOutEntityMetadata
                    ? rewriteMetadata((PacketPlayOutEntityMetadata) inner, targeted) : inner;
            PacketPlayOutEntityMetadata flags = spawnFlags(inner, targeted);
            packets.add(rewritten);
            if (flags != null) packets.add(flags);
            if (rewritten != inner || flags != null) changed = true;
        }
        // The original bundle is returned when nothing changed, relying on rewriteMetadata
        // returning the same instance for unchanged packets.
        return changed ? new ClientboundBundlePacket((List) packets) : bundle;
    }
}
