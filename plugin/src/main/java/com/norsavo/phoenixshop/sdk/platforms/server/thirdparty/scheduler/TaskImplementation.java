package com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler;

/**
 * A task scheduled through a {@link ServerImplementation}.
 *
 * @param <T> what the task yields; {@link Void} for a plain runnable
 */
public interface TaskImplementation<T> {

    /**
     * Stops further runs of the task; a run already going on finishes.
     */
    void cancel();
}
