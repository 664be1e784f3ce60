/*
 * Forces the glowing flag on, for a set of entity ids, in outbound packets meant for one viewer.
 * isCandidate picks out metadata, spawn and bundle packets. rewrite copies a metadata packet with
 * glow added to its flags entry, or rebuilds a bundle entry by entry. spawnFlags builds a
 * follow-up flags packet for a spawned target. sendFlags sends an entity's current flags byte to a
 * viewer. Input packets are not modified: a change always yields a new packet, and an unchanged
 * one comes back as the same instance.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.outbound;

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

import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class GlowMetadataRewriter {
    /**
     * Metadata index of the entity flags byte; entries must match this index and also hold a Byte.
     */
    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {}

    public static boolean isCandidate(Object msg) {
        return msg instanceof PacketPlayOutEntityMetadata
                || msg instanceof PacketPlayOutSpawnEntity
                || msg instanceof ClientboundBundlePacket;
    }

    public static Object rewrite(Object msg, Set<Integer> targets) {
        if (msg instanceof PacketPlayOutEntityMetadata) {
            return rewriteMetadata((PacketPlayOutEntityMetadata) msg, targets);
        } else if (msg instanceof ClientboundBundlePacket) {
            return rewriteBundle((ClientboundBundlePacket) msg, targets);
        }
        return msg;
    }

    public static PacketPlayOutEntityMetadata spawnFlags(Object msg, Set<Integer> targets) {
        if (!(msg instanceof PacketPlayOutSpawnEntity)) return null;
        // Example: with 17 in targets, a spawn for id 17 yields a packet for id 17 whose flags are
        // 64, so every other flag bit goes out cleared; any other id yields null.
        int id = ((PacketPlayOutSpawnEntity) msg).a();
        // 0x40 is the glowing bit of the entity flags byte
        return targets.contains(id) ? flagsPacket(id, (byte) 64) : null;
    }

    public static void sendFlags(Player viewer, Entity entity) {
        net.minecraft.world.entity.Entity nms = ((CraftEntity) entity).getHandle();
        List<DataWatcher.b<?>> items = nms.an().c();

        // Stays 0 when the list is null or has no Byte at index 0; if several entries match, the
        // last one wins.
        byte flags = 0;

        if (items != null) {
            for (DataWatcher.b<?> it : items) {
                if (it.a() == FLAGS_INDEX && it.c() instanceof Byte) {
                    flags = (Byte) it.c();
                }
            }
        }

        ((CraftPlayer) viewer).getHandle().c.b((Packet<?>) flagsPacket(nms.aj(), flags));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(int id, byte flags) {
        return new PacketPlayOutEntityMetadata(id, Collections.singletonList(new DataWatcher.b<>(FLAGS_INDEX, DataWatcherRegistry.a, flags)));
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata p, Set<Integer> targets) {
        // Ids outside the target set return the same instance.
        if (!targets.contains(p.a())) return p;

        List<DataWatcher.b<?>> items = p.d();

        for (int i = 0; i < items.size(); i++) {
            DataWatcher.b<?> it = items.get(i);

            if (it.a() != FLAGS_INDEX || !(it.c() instanceof Byte)) continue;

            byte flags = (Byte) it.c();

            // Already glowing, so no copy is needed.
            if (GlowOverrides.isGlowing(flags)) return p;

            // The list is copied and the entry replaced rather than edited, leaving the caller's
            // packet intact.
            List<DataWatcher.b<?>> copy = new ArrayList<>(items);

            copy.set(i, new DataWatcher.b<>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));

            return new PacketPlayOutEntityMetadata(p.a(), copy);
        }
        // A packet without a flags entry passes through without gaining glow.
        return p;
    }

    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        List<net.minecraft.network.protocol.Packet<?>> out = new ArrayList<>();

        boolean changed = false;
        // Example with 17 targeted: [spawn 17, metadata 17 flags 0] becomes [spawn 17, flags-64
        // packet, metadata 17 with flags passed through GlowOverrides.withGlow], so each companion
        // sits directly after its spawn.
        for (net.minecraft.network.protocol.Packet<?> sub : bundle.a()) {
            net.minecraft.network.protocol.Packet<?> next = sub instanceof PacketPlayOutEntityMetadata
                    ? (net.minecraft.network.protocol.Packet<?>) rewriteMetadata((PacketPlayOutEntityMetadata) sub, targets) : sub;
            PacketPlayOutEntityMetadata companion = spawnFlags(sub, targets);
            out.add(next);

            if (companion != null) out.add(companion);

            changed |= next != sub || companion != null;
        }
        // Hands back the original bundle when no entry changed, avoiding a new allocation.
        return changed ? new ClientboundBundlePacket(out) : bundle;
    }
}
