/*
 * Adds glow to chosen entities' outbound packets for one viewer, without touching the entity's own
 * state. Callers test isCandidate first, then pass metadata packets or bundles to rewrite and
 * spawn packets to spawnFlags, each keyed by a set of entity ids. Inside a bundle, every inner
 * packet goes through both steps in turn. sendFlags pushes an entity's current flags straight to a
 * viewer, outside the packet path.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.outbound;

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

import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class GlowMetadataRewriter {
    private static final int FLAGS_INDEX = 0;
    private GlowMetadataRewriter() {}

    /**
     * A quick type test, so the caller can skip the target lookup for other packets; spawn packets
     * count because spawnFlags may add a packet after them.
     */
    public static boolean isCandidate(Object packet) {
        return packet instanceof PacketPlayOutEntityMetadata
                || packet instanceof PacketPlayOutSpawnEntity
                || packet instanceof ClientboundBundlePacket;
    }

    /**
     * Returns the same instance when nothing changes, so callers detect a rewrite by identity;
     * spawn packets pass through here unchanged.
     */
    public static Object rewrite(Object packet, Set<Integer> targets) {
        if (packet instanceof PacketPlayOutEntityMetadata) {
            return rewriteMetadata((PacketPlayOutEntityMetadata) packet, targets);
        }
        if (packet instanceof ClientboundBundlePacket) {
            return rewriteBundle((ClientboundBundlePacket) packet, targets);
        }
        return packet;
    }

    /**
     * Returns null unless this is a spawn packet whose b() value is in targets. The extra packet
     * carries the constant 64 as its whole flags byte, not the entity's current flags: with
     * targets {5}, id 5 gives a flags packet for 5 and id 6 gives null.
     */
    public static PacketPlayOutEntityMetadata spawnFlags(Object packet, Set<Integer> targets) {
        if (!(packet instanceof PacketPlayOutSpawnEntity)) return null;
        int id = ((PacketPlayOutSpawnEntity) packet).b();
        return targets.contains(id) ? flagsPacket(id, (byte) 64) : null;
    }

    /**
     * If the list is null or no item at FLAGS_INDEX holds a Byte, 0 is sent. When several items
     * match, the last one wins.
     */
    public static void sendFlags(Player viewer, Entity target) {
        net.minecraft.world.entity.Entity nms = ((CraftEntity) target).getHandle();
        List<DataWatcher.c<?>> items = nms.au().c();
        byte flags = 0;
        if (items != null) {
            for (DataWatcher.c<?> item : items) {
                if (item.a() == FLAGS_INDEX && item.c() instanceof Byte) {
                    flags = (Byte) item.c();
                }
            }
        }
        ((CraftPlayer) viewer).getHandle().g.b(flagsPacket(nms.ar(), flags));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(int id, byte flags) {
        return new PacketPlayOutEntityMetadata(id,
                Collections.singletonList(new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, flags)));
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targets) {
        // A non-target keeps the exact instance; for example, targets {5} and a packet for 7.
        if (!targets.contains(packet.b())) return packet;
        List<DataWatcher.c<?>> items = packet.e();
        for (int i = 0; i < items.size(); i++) {
            DataWatcher.c<?> item = items.get(i);
            // Only the first Byte item at FLAGS_INDEX is used; a packet without one comes back
            // unchanged.
            if (item.a() != FLAGS_INDEX || !(item.c() instanceof Byte)) continue;
            byte flags = (Byte) item.c();
            if (GlowOverrides.isGlowing(flags)) return packet;
            // Copying the list leaves the original packet's items untouched.
            List<DataWatcher.c<?>> copy = new ArrayList<>(items);
            copy.set(i, new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));
            return new PacketPlayOutEntityMetadata(packet.b(), copy);
        }
        return packet;
    }

    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        List<Packet<?>> out = new ArrayList<>();
        boolean changed = false;
        // Order is kept, with a spawn's extra flags packet placed right after it: [spawn 5,
        // metadata 5] with targets {5} becomes [spawn 5, flags 5, rewritten metadata 5].
        for (Packet<?> inner : bundle.b()) {
            Packet<?> rewritten = inner instanceof PacketPlayOutEntityMetadata
                    ? rewriteMetadata((PacketPlayOutEntityMetadata) inner, targets) : inner;
            PacketPlayOutEntityMetadata extra = spawnFlags(inner, targets);
            out.add(rewritten);
            if (extra != null) out.add(extra);
            // This identity test works only because rewriteMetadata returns its argument when it
            // does nothing.
            changed |= rewritten != inner || extra != null;
        }
        return changed ? new ClientboundBundlePacket(out) : bundle;
    }
}
