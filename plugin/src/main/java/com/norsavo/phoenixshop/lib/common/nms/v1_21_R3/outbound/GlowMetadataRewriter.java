/*
 * Makes chosen entities glow for one viewer by changing outgoing packets. A metadata packet for a
 * targeted entity gets its flags byte rewritten with the glow bit. A spawn packet for a targeted
 * entity gets a separate flags packet to follow it. A bundle is rebuilt with both changes applied
 * to its inner packets. All methods are static and take the viewer's target id set from the
 * caller, so the class keeps no state, and packets needing no change come back as the same object.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.outbound;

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

public final class GlowMetadataRewriter {

    /**
     * Metadata index of the entity flags byte; used both to find that entry in packets and to
     * build new entries.
     */
    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {}

    /**
     * Type gate that lets the handler skip the override lookup for every other packet.
     */
    public static boolean isCandidate(Object msg) {
        return msg instanceof PacketPlayOutEntityMetadata
                || msg instanceof PacketPlayOutSpawnEntity
                || msg instanceof ClientboundBundlePacket;
    }

    /**
     * Spawn packets and any other type come back unchanged here; the extra flags for a spawn come
     * from spawnFlags.
     */
    public static Object rewrite(Object msg, Set<Integer> targets) {
        if (msg instanceof PacketPlayOutEntityMetadata) {
            return rewriteMetadata((PacketPlayOutEntityMetadata) msg, targets);
        }
        if (msg instanceof ClientboundBundlePacket) {
            return rewriteBundle((ClientboundBundlePacket) msg, targets);
        }
        return msg;
    }

    /**
     * builds a flags packet with the glow bit for a targeted spawn packet; returns null for anything that is not
     * a targeted spawn
     */
    public static PacketPlayOutEntityMetadata spawnFlags(Object msg, Set<Integer> targets) {
        if (!(msg instanceof PacketPlayOutSpawnEntity)) {
            return null;
        }
        int id = ((PacketPlayOutSpawnEntity) msg).b();
        return targets.contains(id) ? flagsPacket(id, (byte) 0x40) : null;
    }

    /**
     * resends an entity's current flags to the viewer
     */
    public static void sendFlags(Player viewer, Entity entity) {
        // The last Byte entry at FLAGS_INDEX wins. If the list is null or holds no such entry,
        // flags stays 0 and a packet with no flag bits set is sent.
        net.minecraft.world.entity.Entity nms = ((CraftEntity) entity).getHandle();
        List<DataWatcher.c<?>> all = nms.au().c();
        byte flags = 0;
        if (all != null) {
            for (DataWatcher.c<?> value : all) {
                if (value.a() == FLAGS_INDEX && value.c() instanceof Byte) {
                    flags = (byte) value.c();
                }
            }
        }
        ((CraftPlayer) viewer).getHandle().f.b(flagsPacket(nms.ar(), flags));
    }

    /**
     * Holds only the flags entry, so no other metadata of the entity is resent.
     */
    private static PacketPlayOutEntityMetadata flagsPacket(int id, byte flags) {
        return new PacketPlayOutEntityMetadata(id, Collections.singletonList(
                new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, flags)));
    }

    /**
     * Returns the same packet unless its id is targeted and it holds a Byte flags entry without
     * glow. With targets {5}, a packet for entity 7 comes back untouched, while one for entity 5
     * whose flags lack glow comes back as a new packet.
     */
    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targets) {
        if (!targets.contains(packet.b())) {
            return packet;
        }
        List<DataWatcher.c<?>> values = packet.e();
        for (int i = 0; i < values.size(); i++) {
            DataWatcher.c<?> value = values.get(i);
            if (value.a() == FLAGS_INDEX && value.c() instanceof Byte) {
                byte flags = (byte) value.c();
                if (GlowOverrides.isGlowing(flags)) {
                    // already glowing, nothing to change
                    return packet;
                }
                // The list is copied rather than edited, so the incoming packet's list is never
                // modified and only the one flags entry differs.
                List<DataWatcher.c<?>> copy = new ArrayList<>(values);
                copy.set(i, new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));
                return new PacketPlayOutEntityMetadata(packet.b(), copy);
            }
        }
        return packet;
    }

    /**
     * rewrites the metadata packets inside a bundle and adds glow flags after targeted spawns; returns the
     * original bundle when nothing changed
     */
    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        List<Packet<?>> packets = new ArrayList<>();
        boolean changed = false;
        // For the bundle [spawn 5, metadata 5] with targets {5}, the result is [spawn 5, flags 5,
        // rewritten metadata 5], so each flags packet lands right after its spawn.
        for (Packet<?> inner : bundle.b()) {
            Packet<?> resent = inner instanceof PacketPlayOutEntityMetadata
                    ? rewriteMetadata((PacketPlayOutEntityMetadata) inner, targets) : inner;
            PacketPlayOutEntityMetadata flags = spawnFlags(inner, targets);
            packets.add(resent);
            if (flags != null) {
                packets.add(flags);
            }
            // rewriteMetadata returns the same instance when nothing changes, so a reference check
            // is enough to detect a rewrite.
            changed |= resent != inner || flags != null;
        }
        // With no change, the original bundle object is returned instead of a rebuilt copy.
        return changed ? new ClientboundBundlePacket(packets) : bundle;
    }
}
