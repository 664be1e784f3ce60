// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.flags.BooleanFlag): a flag holding a Boolean value.
package com.sk89q.worldguard.protection.flags;

public class BooleanFlag extends Flag<Boolean> {
    public BooleanFlag(String name) {
        super(name);
    }
}
