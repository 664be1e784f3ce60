package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.outbound;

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

import org.bukkit.craftbukkit.v1_21_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftPlayer;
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
        // Metadata packets and bundles are replaced only when a change is needed. Everything else,
        // including spawns, is returned as the same instance.
        if (packet instanceof PacketPlayOutEntityMetadata) {
            return rewriteMetadata((PacketPlayOutEntityMetadata) packet, targets);
        }
        if (packet instanceof ClientboundBundlePacket) {
            return rewriteBundle((ClientboundBundlePacket) packet, targets);
        }
        return packet;
    }

    /** The glow flag packet to send right behind a spawn packet, or null. */
    public static PacketPlayOutEntityMetadata spawnFlags(final Object packet, final Set<Integer> targets) {
        if (!(packet instanceof PacketPlayOutSpawnEntity)) return null;
        // A flag packet is only produced for entity ids present in targets. The caller sends it
        // after the spawn has been written.
        final int entityId = ((PacketPlayOutSpawnEntity) packet).b();
        // The fixed byte 0x40 is sent on its own, without any other base flags the entity may
        // have.
        return targets.contains(entityId) ? flagsPacket(entityId, (byte) 0x40) : null;
    }

    /**
     * Sends the entity's current base flags to one viewer.
     */
    public static void sendFlags(final Player viewer, final Entity target) {
        final net.minecraft.world.entity.Entity handle = ((CraftEntity) target).getHandle();
        byte flags = 0;
        // If there is no flags byte, or the value list is null, flags stays 0. When several match,
        // the last one wins.
        List<DataWatcher.c<?>> values = handle.ar().c();
        if (values != null) {
            for (DataWatcher.c<?> item : values) {
                if (item.a() == FLAGS_INDEX && item.c() instanceof Byte) {
                    flags = (byte) item.c();
                }
            }
        }
        ((CraftPlayer) viewer).getHandle().f.b(new PacketPlayOutEntityMetadata(handle.ao(), Collections.singletonList(new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, flags))));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(final int entityId, byte flags) {
        return new PacketPlayOutEntityMetadata(entityId, Collections.singletonList(new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, flags)));
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(final PacketPlayOutEntityMetadata metadata, final Set<Integer> targets) {
        // Returning the same instance for non-targets lets rewriteBundle and callers detect
        // "unchanged" by reference.
        if (!targets.contains(metadata.b())) return metadata;

        final List<DataWatcher.c<?>> packetItems = metadata.e();
        for (int i = 0; i < packetItems.size(); i++) {
            DataWatcher.c<?> item = packetItems.get(i);
            if (item.a() != FLAGS_INDEX) continue;
            // Only a byte value at index 0 counts as the flags. Any other value type at that index
            // is skipped.
            if (!(item.c() instanceof Byte)) continue;

            byte flags = (byte) item.c();
            // If the glow bit is already set, the original packet is kept and no list copy is
            // made.
            if (GlowOverrides.isGlowing(flags)) return metadata;

            // The copy leaves the original packet's list untouched. Only the first flags item is
            // replaced, and then the method returns.
            final List<DataWatcher.c<?>> items = new ArrayList<>(packetItems);
            items.set(i, new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));
            return new PacketPlayOutEntityMetadata(metadata.b(), items);
        }
        // If there is no flags item, the packet is returned unchanged, so the glow bit is not
        // added.
        return metadata;
    }

    private static ClientboundBundlePacket rewriteBundle(final ClientboundBundlePacket bundle, final Set<Integer> targets) {
        final List<Packet<?>> rewritten = new ArrayList<>();
        boolean changed = false;
        // Positions are kept: each sub-packet stays where it was, and a target's flag packet is
        // inserted directly after its spawn.
        for (final Packet<?> sub : bundle.b()) {
            final Packet<?> next = sub instanceof PacketPlayOutEntityMetadata ? rewriteMetadata((PacketPlayOutEntityMetadata) sub, targets) : sub;
            final PacketPlayOutEntityMetadata extra = spawnFlags(sub, targets);

            rewritten.add(next);
            if (extra != null) rewritten.add(extra);

            changed |= next != sub || extra != null;
        }
        // The original bundle is reused when no sub-packet changed and nothing was inserted.
        return changed ? new ClientboundBundlePacket(rewritten) : bundle;
    }
}
