package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.outbound;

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

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Rewrites outgoing packets so glow overrides are kept: entity-metadata pushes
 * get the glow bit forced for registered targets, and spawn packets of targets
 * get a glow flag packet right behind them, also inside a {@link ClientboundBundlePacket}.
 */
public final class GlowMetadataRewriter {

    /** Index of the entity base flags byte in the entity metadata. */
    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {
    }

    /** Fast check whether a packet could need any rewriting at all. */
    public static boolean isCandidate(final Object packet) {
        return packet instanceof PacketPlayOutEntityMetadata
                || packet instanceof PacketPlayOutSpawnEntity
                || packet instanceof ClientboundBundlePacket;
    }

    /**
     * Rewrites one outgoing packet. Metadata packets come back as a (new)
     * metadata packet with the glow bit forced; bundles come back as a (new)
     * bundle with the glow flag appended after every target spawn. Anything
     * that needs no change is returned untouched.
     */
    public static Object rewrite(final Object packet, final Set<Integer> targets) {
        // Only metadata packets and bundles are rewritten here. Spawn packets pass through
        // unchanged, and their extra flag packet comes from spawnFlags, which the caller sends
        // separately.
        if (packet instanceof PacketPlayOutEntityMetadata metadata) {
            return rewriteMetadata(metadata, targets);
        }
        if (packet instanceof ClientboundBundlePacket bundle) {
            return rewriteBundle(bundle, targets);
        }
        return packet;
    }

    /** The glow flag packet to send right behind a spawn packet, or null. */
    public static PacketPlayOutEntityMetadata spawnFlags(final Object packet, final Set<Integer> targets) {
        if (!(packet instanceof PacketPlayOutSpawnEntity spawn)) return null;
        // Only spawns of entity ids in targets get a flag packet. Any other spawn yields null, so
        // the caller sends nothing extra.
        final int entityId = spawn.b();
        // The flag packet carries the fixed byte 0x40 alone and does not merge in any other flags
        // the entity may have.
        return targets.contains(entityId) ? flagsPacket(entityId, (byte) 0x40) : null;
    }

    /**
     * Sends the entity's current base flags to one viewer.
     */
    public static void sendFlags(final Player viewer, final Entity target) {
        final net.minecraft.world.entity.Entity handle = ((CraftEntity) target).getHandle();
        byte flags = 0;
        // Scans all watcher values and keeps the last byte found at FLAGS_INDEX. If none is found,
        // or the list is null, the flags sent stay 0.
        List<DataWatcher.c<?>> values = handle.au().c();
        if (values != null) {
            for (DataWatcher.c<?> item : values) {
                if (item.a() == FLAGS_INDEX && item.c() instanceof Byte flagsByte) {
                    flags = flagsByte;
                }
            }
        }
        ((CraftPlayer) viewer).getHandle().f.b(flagsPacket(handle.ar(), flags));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(final int entityId, byte flags) {
        return new PacketPlayOutEntityMetadata(
                entityId, Collections.singletonList(new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, flags))
        );
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(final PacketPlayOutEntityMetadata metadata, final Set<Integer> targets) {
        // Packets for entities outside targets are returned as the same instance. This lets
        // rewriteBundle detect "no change" by reference.
        if (!targets.contains(metadata.b())) return metadata;

        final List<DataWatcher.c<?>> packetItems = metadata.e();
        for (int i = 0; i < packetItems.size(); i++) {
            final DataWatcher.c<?> item = packetItems.get(i);
            // Only a byte at index 0 is treated as the flags. Items with another index or value
            // type are left as they are.
            if (item.a() != FLAGS_INDEX) continue;
            if (!(item.c() instanceof Byte)) continue;

            final byte flags = (byte) item.c();
            // If the glow bit is already set, the original packet is kept, so no copy is made.
            if (GlowOverrides.isGlowing(flags)) return metadata;

            // The original item list is copied rather than edited in place, because the original
            // packet object may be shared. Only the first matching flags item is replaced.
            final List<DataWatcher.c<?>> items = new ArrayList<>(packetItems);
            items.set(i, new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));
            return new PacketPlayOutEntityMetadata(
                    metadata.b(), items
            );
        }
        // If a target's packet has no flags item, it is returned as is, and nothing adds the glow
        // bit.
        return metadata;
    }

    private static ClientboundBundlePacket rewriteBundle(final ClientboundBundlePacket bundle, final Set<Integer> targets) {
        final List<Packet<?>> rewritten = new ArrayList<>();
        boolean changed = false;
        // Output order is kept: each sub-packet keeps its position, and a target's flag packet
        // comes right after its spawn.
        for (final Packet<?> sub : bundle.b()) {
            final Packet<?> next = sub instanceof PacketPlayOutEntityMetadata metadata
                    ? rewriteMetadata(metadata, targets) : sub;
            final PacketPlayOutEntityMetadata extra = spawnFlags(sub, targets);

            rewritten.add(next);
            if (extra != null) rewritten.add(extra);

            // A new bundle is built only if some sub-packet was replaced or a flag packet was
            // added. Otherwise the original bundle instance is returned.
            changed |= next != sub || extra != null;
        }
        return changed ? new ClientboundBundlePacket(rewritten) : bundle;
    }
}
