// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.flags.DoubleFlag): a flag holding a Double value.
package com.sk89q.worldguard.protection.flags;

public class DoubleFlag extends Flag<Double> {
    public DoubleFlag(String name) {
        super(name);
    }
}
