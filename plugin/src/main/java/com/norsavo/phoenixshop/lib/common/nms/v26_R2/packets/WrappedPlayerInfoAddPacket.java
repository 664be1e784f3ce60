/*
 * Builds an ADD_PLAYER player info packet for a single server player without running the packet's
 * constructor. An instance is allocated through Unsafe, and its private actions and entries fields
 * are filled by reflection. The reflective handles are resolved once in the static initializer. A
 * missing field there raises ExceptionInInitializerError, so the class cannot be used.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.packets;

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
     * Read from the private theUnsafe field and used only to allocate the packet without a
     * constructor.
     */
    private static final Unsafe UNSAFE;
    private static final Field ACTIONS_FIELD;
    private static final Field ENTRIES_FIELD;

    @Getter
    private final Packet<?> packet;

    static {
        try {
            final Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            UNSAFE = (Unsafe) unsafeField.get(null);
            ACTIONS_FIELD = ClientboundPlayerInfoUpdatePacket.class.getDeclaredField("actions");
            ACTIONS_FIELD.setAccessible(true);
            ENTRIES_FIELD = ClientboundPlayerInfoUpdatePacket.class.getDeclaredField("entries");
            ENTRIES_FIELD.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public WrappedPlayerInfoAddPacket(ServerPlayer player) {
        final GameProfile profile = player.getGameProfile();
        // Only the profile id and the profile itself come from the player. Every other field is a
        // fixed value, including GameType.SURVIVAL and null for the two nullable positions.
        final ClientboundPlayerInfoUpdatePacket.Entry entry = new ClientboundPlayerInfoUpdatePacket.Entry(
                profile.id(),
                profile,
                false,
                0,
                GameType.SURVIVAL,
                null,
                true,
                0,
                null
        );

        try {
            // allocateInstance skips the constructor, so fields other than the two set below keep
            // their JVM defaults, such as null.
            final ClientboundPlayerInfoUpdatePacket instance = (ClientboundPlayerInfoUpdatePacket) UNSAFE.allocateInstance(ClientboundPlayerInfoUpdatePacket.class);
            // The action set holds only ADD_PLAYER, wrapped in a new EnumSet.
            ACTIONS_FIELD.set(instance, EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER));
            ENTRIES_FIELD.set(instance, Collections.singletonList(entry));
            this.packet = instance;
        } catch (ReflectiveOperationException e) {
            // A reflective failure during construction is rethrown unchecked, with the original
            // cause attached.
            throw new IllegalStateException("Failed to build player info add packet", e);
        }
    }

}
