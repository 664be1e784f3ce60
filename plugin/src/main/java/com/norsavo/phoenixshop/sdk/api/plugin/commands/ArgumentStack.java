package com.norsavo.phoenixshop.sdk.api.plugin.commands;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.Getter;

/**
 * Ordered container for command arguments, consumed from the front. Tracks the
 * arguments that have been popped so far.
 */
@Getter
public class ArgumentStack {

    /**
     * Copied from the given list, so later changes to that list do not affect this stack.
     */
    private final LinkedList<String> arguments;
    /**
     * Records each popped argument in order until clearPopAudit is called.
     */
    private final LinkedList<String> popAudit;

    public ArgumentStack(List<String> args) {
        this.arguments = new LinkedList<>(args);
        this.popAudit = new LinkedList<>();
    }

    /**
     * Removes and returns the next argument, recording it in the pop audit.
     *
     * @return next argument
     */
    public String pop() {
        // An empty stack throws instead of returning null, so callers should check hasNext first.
        if (arguments.isEmpty()) {
            throw new NoSuchElementException("No more arguments to pop.");
        }
        // Each popped argument is also added to the audit, so the audit always keeps pop order.
        String popped = arguments.pollFirst();
        popAudit.add(popped);
        return popped;
    }

    /**
     * Returns the next argument without removing it from the container.
     * @return next argument
     */
    public String peek() {
        if (arguments.isEmpty()) {
            throw new NoSuchElementException("No arguments available to peek.");
        }
        return arguments.getFirst();
    }

    /**
     * Checks if this container has more arguments to pop.
     * @return {@code true} if there are arguments left to pop, {@code false} otherwise.
     */
    public boolean hasNext() {
        return !arguments.isEmpty();
    }

    /**
     * Gets a copy of the arguments popped so far.
     * @return the popped arguments, in order
     */
    public List<String> getPopAudit() {
        // The caller receives a copy, so changing it leaves the audit unchanged.
        return new LinkedList<>(popAudit);
    }

    /**
     * Clears the popAudit.
     */
    public void clearPopAudit() {
        popAudit.clear();
    }
}
