/*
 * Maps upper-cased action type names to builder factories. A stored null marks an instant type, so
 * containsKey separates "registered without a builder" from "not registered". Every lookup
 * upper-cases its name, which makes names case-insensitive. getBuildableTypes crosses these
 * entries with the ActionsFactory's types to decide what the picker shows.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder;

import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class ActionBuilderRegistry {

    private final ActionsFactory factory;
    private final Map<String, ActionBuilderFactory> builders;

    public ActionBuilderRegistry(ActionsFactory factory) {
        this.factory = factory;
        this.builders = new HashMap<>();
    }

    public ActionBuilderRegistry register(String typeName, ActionBuilderFactory builder) {
        // Registering the same name again replaces the earlier factory.
        builders.put(typeName.toUpperCase(), builder);
        return this;
    }

    // A registered type without a builder is created instantly, without arguments.
    public ActionBuilderRegistry registerInstant(String typeName) {
        builders.put(typeName.toUpperCase(), null);
        return this;
    }

    public void unregister(String typeName) {
        builders.remove(typeName.toUpperCase());
    }

    public boolean isRegistered(String typeName) {
        return builders.containsKey(typeName.toUpperCase());
    }

    public boolean isInstant(String typeName) {
        // containsKey is needed because get returns null both for missing names and for instant
        // types.
        return isRegistered(typeName) && builders.get(typeName.toUpperCase()) == null;
    }

    public ActionBuilderFactory getBuilderOrNull(String typeName) {
        // Returns null both for unknown and for instant types, so callers check isInstant first.
        return builders.get(typeName.toUpperCase());
    }

    public List<ActionType> getBuildableTypes() {
        List<ActionType> list = new ArrayList<>();
        for (ActionType type : factory.getRegisteredTypes()) {
            // Legacy types stay hidden even when registered.
            if (type.isLegacy() || !isRegistered(type.getName())) {
                continue;
            }
            list.add(type);
        }
        // Sorted by name, so the picker shows the types in alphabetical order.
        list.sort(Comparator.comparing(ActionType::getName));
        return list;
    }
}
