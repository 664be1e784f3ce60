// Stand-in for Mojang DataFixerUpper, which the server bundles (com.mojang.datafixers.util.Pair).
package com.mojang.datafixers.util;

/**
 * Two values held together.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
