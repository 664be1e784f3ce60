package com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Delegate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * A click in a container view: the viewer, the view, and the click event, whose members (the
 * click type, slots, items, cancelling) are called on this context directly.
 */
@Getter
@RequiredArgsConstructor
public class ClickViewContext {
   private final Player viewer;
   private final ContainerView containerView;
   @Delegate
   private final InventoryClickEvent event;
}
