package com.norsavo.phoenixshop.lib.common.nms.v26_R2.outbound;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.glow.GlowOverrides;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;

import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Reescribe los flags de glow dentro de un paquete {@code ClientboundSetEntityDataPacket}
 * para que un viewer vea una entidad brillando aunque no esté glowing.
 *
 * <p>Si el paquete no contiene el byte de flags no se modifica; para un spawn,
 * {@link #spawnFlags} sintetiza el paquete de flags que se envía junto al spawn.
 *
 * {@code @see } {@link GlowOverrides}
 */
public final class GlowMetadataRewriter {

    /**
     * Metadata index of the entity's shared flags byte.
     */
    private static final int FLAGS_INDEX = 0;

    private GlowMetadataRewriter() {
    }

    public static boolean isCandidate(Object packet) {
        // Only these three types can carry metadata or a spawn for a target; everything else skips
        // the lookup.
        return packet instanceof ClientboundSetEntityDataPacket
                || packet instanceof ClientboundAddEntityPacket
                || packet instanceof ClientboundBundlePacket;
    }

    /** Reescribe el byte de flags del paquete (puro o por sub-paquete) para los {@code targets} dados. */
    public static Object rewrite(Object packet, Set<Integer> targets) {
        if (packet instanceof ClientboundSetEntityDataPacket dataPacket) {
            return rewriteMetadata(dataPacket, targets);
        }
        if (packet instanceof ClientboundBundlePacket bundle) {
            return rewriteBundle(bundle, targets);
        }
        return packet; // el spawn puro se completa con spawnFlags
    }

    /**
     * Devuelve el paquete de flags glowing a enviar <b>después</b> del spawn, o {@code null} si no
     * hay nada que enviar. Solo aplica a un {@code ClientboundAddEntityPacket}.
     */
    public static ClientboundSetEntityDataPacket spawnFlags(Object packet, Set<Integer> targets) {
        // For example, a spawn of entity 42 with 42 in targets yields a one-entry flags packet for
        // 42; any other packet or id gives null.
        if (!(packet instanceof ClientboundAddEntityPacket add)) return null;
        int entityId = add.getId();
        // 1 << 6 is 64, the only bit set, so the synthesized packet clears every other flag the
        // entity may have.
        return targets.contains(entityId) ? flagsPacket(entityId, (byte) (1 << 6)) : null;
    }

    /** Envía directamente los flags reales de {@code target}. */
    public static void sendFlags(Player viewer, Entity target) {
        net.minecraft.world.entity.Entity handle = ((CraftEntity) target).getHandle();
        SynchedEntityData data = handle.getEntityData();
        // Only non-default values are read; if the flags byte is absent or the list is null, 0 is
        // sent.
        List<SynchedEntityData.DataValue<?>> values = data.getNonDefaultValues();
        byte flags = 0;
        if (values != null) {
            for (var v : values) {
                if (v.id() == FLAGS_INDEX && v.value() instanceof Byte b) flags = b;
            }
        }
        ((CraftPlayer) viewer).getHandle().connection.send(flagsPacket(handle.getId(), flags));
    }

    private static ClientboundSetEntityDataPacket flagsPacket(int entityId, byte flags) {
        return new ClientboundSetEntityDataPacket(
                entityId,
                Collections.singletonList(new SynchedEntityData.DataValue<>(FLAGS_INDEX, EntityDataSerializers.BYTE, flags)));
    }

    private static ClientboundSetEntityDataPacket rewriteMetadata(ClientboundSetEntityDataPacket packet, Set<Integer> targets) {
        // Entities not in targets are returned as the same instance, which the bundle uses to
        // detect change.
        if (!targets.contains(packet.id())) return packet;

        List<SynchedEntityData.DataValue<?>> values = packet.packedItems();
        for (int i = 0; i < values.size(); i++) {
            SynchedEntityData.DataValue<?> v = values.get(i);
            if (v.id() == FLAGS_INDEX && v.value() instanceof Byte flags) {
                // Already glowing: the same instance is returned, so no copy is made.
                if (GlowOverrides.isGlowing(flags)) return packet;
                // The packet's list is copied rather than edited in place, so the original packet
                // stays as the server built it.
                List<SynchedEntityData.DataValue<?>> copy = new ArrayList<>(values);
                copy.set(i, new SynchedEntityData.DataValue<>(
                        FLAGS_INDEX, EntityDataSerializers.BYTE, GlowOverrides.withGlow(flags)));
                return new ClientboundSetEntityDataPacket(packet.id(), copy);
            }
        }
        // Sin byte de flags: se deja intacto.
        return packet;
    }

    private static ClientboundBundlePacket rewriteBundle(ClientboundBundlePacket bundle, Set<Integer> targets) {
        List<Packet<? super ClientGamePacketListener>> subPackets = new ArrayList<>();
        boolean changed = false;
        for (Packet<? super ClientGamePacketListener> sub : bundle.subPackets()) {
            // Spawns pass through unchanged here; only their extra flags packet is added.
            Packet<? super ClientGamePacketListener> next = sub instanceof ClientboundSetEntityDataPacket data ? rewriteMetadata(data, targets) : sub;
            ClientboundSetEntityDataPacket extra = spawnFlags(sub, targets);
            subPackets.add(next);
            if (extra != null) subPackets.add(extra); // los flags van justo después de su spawn
            changed |= (next != sub) || (extra != null);
        }
        // The original bundle is returned when nothing changed, so callers can compare by
        // identity.
        return changed ? new ClientboundBundlePacket(subPackets) : bundle;
    }
}
