/*
 * Abstract LifecycleObject base holding an enabled flag, a name and a description. Callers can
 * only read enabled, which starts false; it changes only through the Unsafe object returned by
 * unsafe().
 */
package com.norsavo.phoenixshop.sdk.api.plugin.extensions;

import com.norsavo.phoenixshop.sdk.api.internal.LifecycleObject;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

public abstract class Extension implements LifecycleObject {
    /**
     * One Unsafe is created per extension, and unsafe() returns that same object on every call.
     */
    private final Unsafe unsafe = new Unsafe();

    @Getter
    private boolean enabled;
    @Getter
    @Setter
    private String name = "Extension-" + UUID.randomUUID();
    @Getter
    @Setter
    private String description = "Empty description";

    public Unsafe unsafe() {
        return unsafe;
    }

    public class Unsafe {
        public void setEnabled(boolean enabled) {
            Extension.this.enabled = enabled;
        }
    }
}
