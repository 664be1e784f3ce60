package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.outbound;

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
 * Version-specific helper for the glow override: sets the glow bit in the shared
 * flags of outbound metadata packets, including those inside bundles.
 */
public final class GlowMetadataRewriter {
    /** Index of the entity's shared flags in the data watcher. */
    private static final int FLAGS_INDEX = 0;

    /**
     * Static utility only; not meant to be instantiated.
     */
    private GlowMetadataRewriter() {}

    /** Whether the packet is of a type that may need rewriting. */
    public static boolean isCandidate(Object packet) {
        return packet instanceof PacketPlayOutEntityMetadata
                || packet instanceof PacketPlayOutSpawnEntity
                || packet instanceof ClientboundBundlePacket;
    }

    /** Rewrites the metadata (including within bundles) for the given targets; returns the argument untouched when inert. */
    public static Object rewrite(Object packet, Set<Integer> targets) {
        if (packet instanceof PacketPlayOutEntityMetadata) {
            return rewriteMetadata((PacketPlayOutEntityMetadata) packet, targets);
        }
        if (packet instanceof ClientboundBundlePacket) {
            return rewriteBundle((ClientboundBundlePacket) packet, targets);
        }
        return packet;
    }

    /** The glow flags packet that rides along with a spawn packet for the given target, or null. */
    public static PacketPlayOutEntityMetadata spawnFlags(Object packet, Set<Integer> targets) {
        if (!(packet instanceof PacketPlayOutSpawnEntity)) return null;
        int id = ((PacketPlayOutSpawnEntity) packet).b();
        // The value 64 is the glow bit alone; any other flag bits of the spawned entity are not
        // set by this packet.
        return targets.contains(id) ? flagsPacket(id, (byte) 64) : null;
    }

    /**
     * Sends the viewer a metadata packet carrying only the target's current
     * shared flags.
     */
    public static void sendFlags(Player viewer, Entity target) {
        net.minecraft.world.entity.Entity nms = ((CraftEntity) target).getHandle();
        // Reads the entity's current flags from its data watcher; if the list is null, flags stay
        // 0 and every shared flag is sent cleared.
        List<DataWatcher.c<?>> items = nms.aC().c();
        byte flags = 0;
        if (items != null) {
            for (DataWatcher.c<?> item : items) {
                if (item.a() == FLAGS_INDEX && item.c() instanceof Byte) flags = (Byte) item.c();
            }
        }
        ((CraftPlayer) viewer).getHandle().g.b(flagsPacket(nms.az(), flags));
    }

    private static PacketPlayOutEntityMetadata flagsPacket(int id, byte flags) {
        return new PacketPlayOutEntityMetadata(id, Collections.singletonList(
                new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, flags)));
    }

    private static PacketPlayOutEntityMetadata rewriteMetadata(PacketPlayOutEntityMetadata packet, Set<Integer> targets) {
        // Non-targets return the same instance, so callers can detect "unchanged" by identity.
        if (!targets.contains(packet.b())) return packet;
        List<DataWatcher.c<?>> items = packet.e();
        for (int i = 0; i < items.size(); i++) {
            DataWatcher.c<?> item = items.get(i);
            if (item.a() != FLAGS_INDEX || !(item.c() instanceof Byte)) continue;
            byte flags = (Byte) item.c();
            // If the glow bit is already set, the packet stays as it is.
            if (GlowOverrides.isGlowing(flags)) return packet;
            // A copy of the item list is edited, since the packet may be shared with other viewers
            // who must not see the glow.
            List<DataWatcher.c<?>> copy = new ArrayList<>(items);
            copy.set(i, new DataWatcher.c<>(FLAGS_INDEX, DataWatcherRegistry.a, GlowOverrides.withGlow(flags)));
            return new PacketPlayOutEntityMetadata(packet.b(), copy);
        }
        return packet;
    }

    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        // A spawn's flags packet is placed right after it in the same bundle, so the entity shows
        // up already glowing.
        List<Packet<?>> out = new ArrayList<>();
        boolean changed = false;
        for (Packet<?> inner : bundle.b()) {
            Packet<?> rewritten = inner instanceof PacketPlayOutEntityMetadata
                    ? rewriteMetadata((PacketPlayOutEntityMetadata) inner, targets) : inner;
            PacketPlayOutEntityMetadata extra = spawnFlags(inner, targets);
            out.add(rewritten);
            if (extra != null) out.add(extra);
            changed |= rewritten != inner || extra != null;
        }
        // The original bundle is kept when no inner packet changed.
        return changed ? new ClientboundBundlePacket(out) : bundle;
    }
}
