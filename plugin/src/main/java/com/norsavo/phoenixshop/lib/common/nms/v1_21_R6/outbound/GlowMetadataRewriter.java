/*
 * Applies per-viewer glow to outgoing entity packets without altering the packets it is given. For
 * a metadata packet whose id is in the target set, it swaps the byte at FLAGS_INDEX for
 * GlowOverrides.withGlow of it in a copied list. For a spawn packet, spawnFlags builds a separate
 * flags-only packet, and a bundle is rebuilt by applying both rules to each inner packet.
 * sendFlags pushes an entity's current, unforced flags straight to one viewer. Packets needing no
 * change come back as the same instance, which rewriteBundle relies on when comparing by
 * reference.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.outbound;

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

    /**
     * Index of the entity flags byte among data entries; both reading and writing match on it.
     */
    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {}

    /**
     * Spawn packets count as candidates even though rewrite returns them unchanged, because their
     * glow is delivered through spawnFlags instead.
     */
    public static boolean isCandidate(Object msg) {
        return msg instanceof PacketPlayOutEntityMetadata
                || msg instanceof PacketPlayOutSpawnEntity
                || msg instanceof ClientboundBundlePacket;
    }

    public static Object rewrite(Object msg, Set<Integer> targets) {
        if (msg instanceof PacketPlayOutEntityMetadata packet) return rewriteMetadata(packet, targets);
        if (msg instanceof ClientboundBundlePacket bundle) return rewriteBundle(bundle, targets);
        return msg;
    }

    /**
     * Returns null for any non-spawn message or an id outside targets, so callers send the result
     * only when it is non-null.
     */
    public static PacketPlayOutEntityMetadata spawnFlags(Object msg, Set<Integer> targets) {
        if (!(msg instanceof PacketPlayOutSpawnEntity spawn)) return null;
        int id = spawn.b();
        // 0x40 is the glowing bit of the entity flags
        return targets.contains(id) ? flagsPacket(id, (byte) 0x40) : null;
    }

    /**
     * Reads the entity's current flags byte, defaulting to 0 when the entry list is null or holds
     * no byte at FLAGS_INDEX; if several entries match, the last wins. Unlike spawnFlags, it sends
     * the actual value, not a fixed glow bit.
     */
    public static void sendFlags(Player viewer, Entity target) {
        net.minecraft.world.entity.Entity entity = ((CraftEntity) target).getHandle();
        List<DataWatcher.c<?>> entries = entity.au().c();
        byte flags = 0;
        if (entries != null) {
            for (DataWatcher.c<?> e : entries) {
                if (e.a() == FLAGS_INDEX && e.c() instanceof Byte b) flags = b;
            }
        }
        ((CraftPlayer) viewer).getHandle().g.b(flagsPacket(entity.ar(), flags));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(int entityId, byte flags) {
        return new PacketPlayOutEntityMetadata(entityId,
                Collections.singletonList(new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, flags)));
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targets) {
        // Returns the same instance, untouched, when the id is not targeted, when the flags byte
        // already glows, or when no byte entry sits at FLAGS_INDEX.
        if (!targets.contains(packet.b())) return packet;
        List<DataWatcher.c<?>> items = packet.e();
        for (int i = 0; i < items.size(); i++) {
            DataWatcher.c<?> e = items.get(i);
            if (e.a() != FLAGS_INDEX || !(e.c() instanceof Byte b)) continue;
            if (GlowOverrides.isGlowing(b)) return packet;
            // The list is copied so the original packet's entry list is left as it was.
            List<DataWatcher.c<?>> copy = new ArrayList<>(items);
            copy.set(i, new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(b)));
            return new PacketPlayOutEntityMetadata(packet.b(), copy);
        }
        return packet;
    }

    /**
     * Example: with targets {7}, a bundle [spawn 7, metadata 7 with non-glowing flags] becomes
     * [spawn 7, flags-only 7, metadata 7 with glow], each flags packet placed right after its
     * spawn; if no inner packet changes, the original bundle is returned.
     */
    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        List<Packet<?>> rebuilt = new ArrayList<>();
        boolean changed = false;
        for (Object p : bundle.b()) {
            Packet<?> packet = (Packet<?>) p;
            Packet<?> rewritten = packet instanceof PacketPlayOutEntityMetadata md
                    ? rewriteMetadata(md, targets) : packet;
            PacketPlayOutEntityMetadata flags = spawnFlags(packet, targets);
            rebuilt.add(rewritten);
            if (flags != null) rebuilt.add(flags);
            // Reference comparison works because rewriteMetadata returns the same instance
            // whenever it makes no change.
            changed |= rewritten != packet || flags != null;
        }
        return changed ? new ClientboundBundlePacket(rebuilt) : bundle;
    }
}
