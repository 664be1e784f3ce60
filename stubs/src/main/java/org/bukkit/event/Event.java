// Stand-in for the Bukkit API (org.bukkit.event.Event): the base of every event the plugin manager calls.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;
    private String name;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
