/*
 * Queues console messages and prints them in insertion order on flush, then empties the queue.
 * flushedCount counts every message passed to log, including those suppressed while silent, until
 * reset sets it back to zero. All queue access locks on the messages list.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;

public class BasicLogger {

    private final List<String> messages = new ArrayList<>();
    @Getter
    @Setter
    private boolean silent;
    private int flushedCount;

    /**
     * Add a message to the queue
     */
    public void push(String message) throws Exception {
        synchronized (messages) {
            messages.add(message);
        }
    }

    public void pushAndFlush(String message) throws Exception {
        // The flush prints every queued message, not just this one.
        push(message);
        flush();
    }

    public void pop() {
        synchronized (messages) {
            // Drops the most recently pushed message; on an empty queue ArrayList throws
            // IndexOutOfBoundsException.
            messages.remove(messages.size() - 1);
        }
    }

    /**
     * Flush all queued messages to the console
     */
    public void flush() {
        synchronized (messages) {
            messages.forEach(this::log);
            messages.clear();
        }
    }

    public void log(String message) {
        flushedCount++;
        if (!silent) {
            Bukkit.getConsoleSender().sendMessage(message);
        }
    }

    /**
     * The number of queued messages
     */
    public int countQueue() {
        synchronized (messages) {
            return messages.size();
        }
    }

    public int countFlushed() {
        synchronized (messages) {
            return flushedCount;
        }
    }

    public void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }

    public void reset() {
        synchronized (messages) {
            // The lock is reentrant, so calling clear while already holding it does not block.
            clear();
            flushedCount = 0;
        }
    }
}
