// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.flags.StateFlag): an allow/deny flag.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
    private final boolean allowByDefault;

    public StateFlag(String name, boolean allowByDefault) {
        super(name);
        this.allowByDefault = allowByDefault;
    }

    @Override
    public State getDefault() {
        return allowByDefault ? State.ALLOW : null;
    }

    public enum State {
        ALLOW,
        DENY
    }
}
