package com.norsavo.phoenixshop.sdk.platforms.server.components;

import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.platforms.server.thirdparty.scheduler.TaskImplementation;

import lombok.AllArgsConstructor;

/**
 * A task handed out by {@link ServerScheduler}.
 */
@AllArgsConstructor
public class ServerTask implements Task {

    /**
     * Null when the scheduler refused the task (an entity already gone), so there is nothing
     * to cancel.
     */
    private final TaskImplementation<?> implementation;

    @Override
    public void cancel() {
        if (implementation != null) {
            implementation.cancel();
        }
    }
}
