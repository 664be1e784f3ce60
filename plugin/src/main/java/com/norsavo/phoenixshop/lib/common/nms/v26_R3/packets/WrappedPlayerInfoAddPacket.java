/*
 * Builds a player-info packet that adds one player profile to clients, by filling a packet object
 * created without a constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.packets;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import sun.misc.Unsafe;

public class WrappedPlayerInfoAddPacket extends WrappedPacket {
    /**
     * Used only to allocate the packet without running a constructor.
     */
    private static final Unsafe UNSAFE;
    /**
     * Handles to the packet's private actions and entries fields, made writable once in the static
     * block.
     */
    private static final Field ACTIONS_FIELD;
    private static final Field ENTRIES_FIELD;

    static {
        // Any failed lookup becomes an ExceptionInInitializerError, leaving the class unusable.
        try {
            Field theUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafeField.setAccessible(true);
            UNSAFE = (Unsafe) theUnsafeField.get(null);
            ACTIONS_FIELD = ClientboundPlayerInfoUpdatePacket.class.getDeclaredField("actions");
            ACTIONS_FIELD.setAccessible(true);
            ENTRIES_FIELD = ClientboundPlayerInfoUpdatePacket.class.getDeclaredField("entries");
            ENTRIES_FIELD.setAccessible(true);
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    @Getter
    private final Packet<?> packet;

    public WrappedPlayerInfoAddPacket(ServerPlayer serverPlayer) {
        GameProfile gameProfile = serverPlayer.getGameProfile();
        // The entry reuses the profile's own id and profile and fills the remaining slots with the
        // fixed false, 0, SURVIVAL, null, true, 0 and null values.
        ClientboundPlayerInfoUpdatePacket.Entry entry = new ClientboundPlayerInfoUpdatePacket.Entry(
                gameProfile.id(),
                gameProfile,
                false,
                0,
                GameType.SURVIVAL,
                null,
                true,
                0,
                null
        );

        try {
            // Allocated without a constructor so only the ADD_PLAYER action and this entry are set
            ClientboundPlayerInfoUpdatePacket updatePacket = (ClientboundPlayerInfoUpdatePacket) UNSAFE.allocateInstance(ClientboundPlayerInfoUpdatePacket.class);
            // Only ADD_PLAYER is set, so clients apply just that action to the entry.
            ACTIONS_FIELD.set(updatePacket, EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER));
            // The entry is wrapped in a single-element list.
            ENTRIES_FIELD.set(updatePacket, Collections.singletonList(entry));
            this.packet = updatePacket;
        } catch (ReflectiveOperationException exception) {
            // Reflection failures while building are rethrown as IllegalStateException.
            throw new IllegalStateException("Failed to build player info add packet", exception);
        }
    }
}
