/*
 * Functional hook that builds the argument-editing menu for one action type, given the picker
 * menu.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder;

import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;

@FunctionalInterface
public interface ActionBuilderFactory {
    ActionTypeBuilderLayout<?> create(ActionBuilderLayout builder, ActionType type);
}
