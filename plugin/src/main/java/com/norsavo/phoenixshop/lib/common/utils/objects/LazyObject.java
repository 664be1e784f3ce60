/*
 * Builds the value with initialize on the first get and reuses it until dispose or
 * setInstance(null) clears it; unlike AsyncLazyObject, these methods take no lock.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import org.apache.commons.lang.Validate;

public abstract class LazyObject<T> {

    private T instance;

    protected abstract T initialize() throws Exception;

    public T get() throws Exception {
        if (instance == null) {
            this.instance = initialize();
            // A null result throws IllegalArgumentException and leaves the field null, so the next
            // get tries again.
            Validate.isTrue(instance != null, "Initialization is returning null");
        }
        return instance;
    }

    public boolean isInitialized() {
        return instance != null;
    }

    public void dispose() {
        this.instance = null;
    }

    public void setInstance(T object) {
        this.instance = object;
    }
}
