package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.outbound;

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

import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Rewrites outgoing spawn/metadata packets so that targeted entities are
 * shown to a viewer with the Glow bit (0x40) set in their shared flags byte
 * (metadata index 0).
 */
public final class GlowMetadataRewriter {

    /** Metadata index of the shared entity flags byte. */
    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {}

    /**
     * Cheap type gate, no reflection: true if this packet may carry entity
     * flags. Non-candidates skip rewriting.
     */
    public static boolean isCandidate(Object packet) {
        // A bundle passes the gate regardless of its contents; rewriteBundle returns the same
        // instance when nothing in it matches.
        return packet instanceof PacketPlayOutEntityMetadata
                || packet instanceof PacketPlayOutSpawnEntity
                || packet instanceof ClientboundBundlePacket;
    }

    /**
     * Returns a copy of {@code packet} with the Glow bit ORed into the flags when it is
     * a metadata packet (or a bundle containing one) for an id in {@code targets};
     * otherwise returns the original instance unchanged.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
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
     * Standalone metadata packet carrying only the Glow flag (0x40) for a spawn
     * packet's entity, or null when the packet isn't a spawn or the entity isn't
     * targeted. Meant to be sent after the spawn packet.
     */
    public static PacketPlayOutEntityMetadata spawnFlags(Object packet, Set<Integer> targets) {
        if (!(packet instanceof PacketPlayOutSpawnEntity)) {
            return null;
        }
        // The spawned entity's id, checked against the viewer's targets.
        int id = ((PacketPlayOutSpawnEntity) packet).b();
        // The packet carries only the Glow bit, for example 0x40, so any other shared flags the
        // entity has are not included here.
        return targets.contains(id) ? flagsPacket(id, (byte) 0x40) : null;
    }

    /**
     * Re-sends the target's real flags (read live off the NMS entity's
     * DataWatcher) to {@code viewer}, clearing any Glow override. Sends 0 when
     * no flags value is found.
     */
    public static void sendFlags(Player viewer, Entity target) {
        net.minecraft.world.entity.Entity nms = ((CraftEntity) target).getHandle();
        // Reads the entity's current data values; if several entries use index 0, the last Byte
        // entry wins.
        List<DataWatcher.c<?>> values = nms.aC().c();
        byte flags = 0;
        if (values != null) {
            for (DataWatcher.c<?> value : values) {
                if (value.a() == FLAGS_INDEX && value.c() instanceof Byte) {
                    flags = (Byte) value.c();
                }
            }
        }
        ((CraftPlayer) viewer).getHandle().g.b(flagsPacket(nms.az(), flags));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static PacketPlayOutEntityMetadata flagsPacket(int id, byte flags) {
        return new PacketPlayOutEntityMetadata(
                id,
                Collections.singletonList(
                        new DataWatcher.c(FLAGS_INDEX, DataWatcherRegistry.a, flags)
                )
        );
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targets) {
        // Entities that are not targeted keep the same packet instance; callers rely on identity
        // to detect that nothing changed.
        if (!targets.contains(packet.b())) {
            return packet;
        }
        List<DataWatcher.c<?>> values = packet.e();
        for (int i = 0; i < values.size(); i++) {
            DataWatcher.c<?> value = values.get(i);
            if (value.a() == FLAGS_INDEX && value.c() instanceof Byte) {
                byte flags = (Byte) value.c();
                // Already glowing, so the packet is returned as-is and no copy is made.
                if (GlowOverrides.isGlowing(flags)) {
                    return packet;
                }
                // Copied rather than edited in place, because the packet's list may be shared or
                // immutable.
                List<DataWatcher.c<?>> mutable = new ArrayList<>(values);
                // The flag bits are ORed, so for example flags 0x01 become 0x41 and every other
                // bit is kept.
                mutable.set(i, new DataWatcher.c(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));
                return new PacketPlayOutEntityMetadata(packet.b(), (List) mutable);
            }
        }
        return packet; // flags entry absent in this diff — leave untouched
    }

    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        List<Packet<?>> out = new ArrayList<>();
        boolean changed = false;
        for (Packet<?> p : bundle.b()) {
            Packet<?> rewritten = p instanceof PacketPlayOutEntityMetadata
                    ? rewriteMetadata((PacketPlayOutEntityMetadata) p, targets)
                    : p;
            // A spawn inside a bundle gets its flags packet placed directly after it within the
            // same bundle, preserving spawn-then-metadata order.
            PacketPlayOutEntityMetadata extra = spawnFlags(p, targets);
            out.add(rewritten); // rewritten packet first
            if (extra != null) {
                out.add(extra); // metadata packet second
            }
            changed |= rewritten != p || extra != null;
        }
        // A new bundle is built only when some entry changed or one was added; otherwise the
        // original instance is returned.
        return changed ? new ClientboundBundlePacket(out) : bundle;
    }
}
