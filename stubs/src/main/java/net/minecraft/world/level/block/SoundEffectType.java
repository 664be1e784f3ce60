// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.level.block.SoundEffectType), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEffect;

/**
 * The server's block sound group (Spigot name SoundEffectType;
 * Mojang SoundType), with its mapped accessors: volume {@code a()}, pitch {@code b()}, and the
 * break {@code c()}, step {@code d()}, place {@code e()}, hit {@code f()} and fall {@code g()}
 * sounds.
 */
public final class SoundEffectType {
    /**
     * The group a block gets when it names none, which is every block of the stand-in.
     */
    public static final SoundEffectType STONE = new SoundEffectType("stone", 1.0F, 1.0F);

    private final String group;
    private final float volume;
    private final float pitch;

    private SoundEffectType(String group, float volume, float pitch) {
        this.group = group;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float a() {
        return volume;
    }

    public float b() {
        return pitch;
    }

    public SoundEffect c() {
        return sound("break");
    }

    public SoundEffect d() {
        return sound("step");
    }

    public SoundEffect e() {
        return sound("place");
    }

    public SoundEffect f() {
        return sound("hit");
    }

    public SoundEffect g() {
        return sound("fall");
    }

    private SoundEffect sound(String action) {
        return new SoundEffect("block." + group + "." + action);
    }
}
