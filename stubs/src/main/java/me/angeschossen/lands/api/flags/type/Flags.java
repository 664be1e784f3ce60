// Stand-in for the Lands flag constants (me.angeschossen.lands.api.flags.type.Flags).
package me.angeschossen.lands.api.flags.type;

public final class Flags {
    public static final RoleFlag BLOCK_PLACE = new RoleFlag();

    private Flags() {
    }
}
