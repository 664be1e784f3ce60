/*
 * Caches the future returned by the subclass's initialize on the first get, and later calls share
 * it until dispose clears it or setInstance swaps in a completed one. Every access locks on the
 * object, so concurrent first calls run initialize only once. A future that later fails stays
 * cached until dispose.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.Validate;

public abstract class AsyncLazyObject<T> {

    private CompletableFuture<T> instance;

    protected abstract CompletableFuture<T> initialize() throws Exception;

    /**
     * Blocks until the shared future finishes; a failed future throws ExecutionException here.
     */
    public T getNow() throws Exception {
        return get().get();
    }

    public CompletableFuture<T> get() throws Exception {
        synchronized (this) {
            if (instance == null) {
                this.instance = initialize();
                Validate.isTrue(instance != null, "Initialization is returning null");
            }
            return instance;
        }
    }

    public boolean isInitialized() {
        synchronized (this) {
            return instance != null;
        }
    }

    public void dispose() {
        synchronized (this) {
            this.instance = null;
        }
    }

    public void setInstance(T object) {
        synchronized (this) {
            this.instance = CompletableFuture.completedFuture(object);
        }
    }
}
