// Stand-in for MythicMobs' MythicDropLoadEvent (io.lumine.mythic.bukkit.events.MythicDropLoadEvent):
// asks plug-ins for the drop a drop line of an unknown type stands for.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.drops.IItemDrop;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MythicDropLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    /** The line being loaded. */
    public record Container(String getLine) {
    }

    @Getter
    private final Container container;
    @Getter
    private final MythicLineConfig config;
    @Getter
    private IItemDrop drop;

    public MythicDropLoadEvent(String line, MythicLineConfig config) {
        this.container = new Container(line);
        this.config = config;
    }

    /** Claims the line with this drop. */
    public void register(IItemDrop drop) {
        this.drop = drop;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
