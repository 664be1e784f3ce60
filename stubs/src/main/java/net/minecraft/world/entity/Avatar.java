// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.Avatar), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;
import net.minecraft.world.level.World;

/**
 * The server's player-shaped entity (Avatar): the skin parts shown
 * (synced, key {@code t}) and the main arm ({@code a(EnumMainHand)}, {@code at()}).
 */
public class Avatar extends EntityLiving {
    /** Skin parts shown, a bit mask. */
    public static final DataWatcherObject<Byte> t = new DataWatcherObject<>(16, DataWatcherRegistry.a);

    private EnumMainHand mainArm = EnumMainHand.b;

    protected Avatar(EntityTypes<?> type, World level) {
        super(type, level);
        aD().define(t, (byte) 0);
    }

    public void a(EnumMainHand mainArm) {
        this.mainArm = mainArm;
    }

    public EnumMainHand at() {
        return mainArm;
    }
}
