// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.flags.IntegerFlag): a flag holding a Integer value.
package com.sk89q.worldguard.protection.flags;

public class IntegerFlag extends Flag<Integer> {
    public IntegerFlag(String name) {
        super(name);
    }
}
