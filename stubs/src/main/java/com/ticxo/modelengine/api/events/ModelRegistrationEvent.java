// Stand-in for ModelEngine's ModelRegistrationEvent (com.ticxo.modelengine.api.events): a phase of
// model generation is done.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.generator.ModelGenerator;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ModelRegistrationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    @Getter
    private final ModelGenerator.Phase phase;

    public ModelRegistrationEvent(ModelGenerator.Phase phase) {
        this.phase = phase;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
