// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.item.component.ResolvableProfile), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

/**
 * The server's profile component of heads and mannequins
 * (ResolvableProfile): a game profile, or none for the empty profile.
 */
public record ResolvableProfile(GameProfile profile) {
    public static final ResolvableProfile EMPTY = new ResolvableProfile(null);

    /**
     * The component holding the given, already complete profile.
     */
    public static ResolvableProfile a(GameProfile profile) {
        return new ResolvableProfile(profile);
    }
}
