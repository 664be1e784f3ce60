// Stand-in for ModelEngine's BaseEntityInteractEvent (com.ticxo.modelengine.api.events): a player
// clicked a model.
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.entity.BaseEntity;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

@Getter
public class BaseEntityInteractEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum Action {
        ATTACK, INTERACT, INTERACT_ON
    }

    private final Player player;
    private final BaseEntity<?> baseEntity;
    private final Action action;
    private final EquipmentSlot slot;

    public BaseEntityInteractEvent(Player player, BaseEntity<?> baseEntity, Action action, EquipmentSlot slot) {
        this.player = player;
        this.baseEntity = baseEntity;
        this.action = action;
        this.slot = slot;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
