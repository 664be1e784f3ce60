/*
 * Handle returned by Scheduler; cancel is its only operation.
 */
package com.norsavo.phoenixshop.sdk.api.scheduler;

public interface Task {
    void cancel();
}
