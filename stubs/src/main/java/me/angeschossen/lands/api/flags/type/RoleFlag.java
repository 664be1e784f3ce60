// Stand-in for a Lands role flag (me.angeschossen.lands.api.flags.type.RoleFlag).
package me.angeschossen.lands.api.flags.type;

public class RoleFlag {
    RoleFlag() {
    }
}
