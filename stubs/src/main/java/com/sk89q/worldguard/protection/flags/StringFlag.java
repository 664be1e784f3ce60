// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.flags.StringFlag): a text flag with a default.
package com.sk89q.worldguard.protection.flags;

public class StringFlag extends Flag<String> {
    private final String defaultValue;

    public StringFlag(String name, String defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefault() {
        return defaultValue;
    }
}
