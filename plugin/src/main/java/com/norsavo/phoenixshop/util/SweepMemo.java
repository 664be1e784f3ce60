package com.norsavo.phoenixshop.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * A bounded memory of keys already seen, with LRU eviction. A limit of 0 or a null key clears it
 * and reports every key as new.
 */
public final class SweepMemo {

    /** Upper bound for the configured limit; larger limits are clamped to it. */
    public static final int MAX_LIMIT = 65536;

    private final IntSupplier limit;
    private final Map<String, Boolean> seen = new LinkedHashMap<>(256, 0.75f, true);

    public SweepMemo(IntSupplier limit) {
        this.limit = limit;
    }

    /** @return true only the first time this key is offered (and remembers it afterwards). */
    public boolean firstTime(String key) {
        int cap = Math.max(0, Math.min(MAX_LIMIT, limit.getAsInt()));
        synchronized (seen) {
            // Clearing on a disabled limit releases memory at once, while a null key cannot be
            // remembered and so always counts as new.
            if (cap == 0 || key == null) {
                seen.clear();
                return true;
            }
            // put in access order also marks an existing key as most recently used, so a repeat
            // keeps it from eviction.
            if (seen.put(key, Boolean.TRUE) != null) {
                return false;
            }
            while (seen.size() > cap) {
                String eldest = seen.keySet().iterator().next();
                seen.remove(eldest);
            }
            return true;
        }
    }

    /** Forgets one key so it counts as new again. */
    public void forget(String key) {
        synchronized (seen) {
            seen.remove(key);
        }
    }

    public void clear() {
        synchronized (seen) {
            seen.clear();
        }
    }

    public int size() {
        synchronized (seen) {
            return seen.size();
        }
    }
}
