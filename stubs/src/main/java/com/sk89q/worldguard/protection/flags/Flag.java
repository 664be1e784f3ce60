// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.flags.Flag): a named region setting with a default.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value where no region sets the flag; null when there is none. */
    public T getDefault() {
        return null;
    }
}
