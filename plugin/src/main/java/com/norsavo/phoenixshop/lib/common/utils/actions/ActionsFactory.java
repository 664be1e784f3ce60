/*
 * Keeps action types by name and parses text such as "[NAME] a; b" into Actions through them.
 * Every constructor registers DELAY, and builder() works on a copy so its registrations stay out
 * of this instance.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions;

import com.norsavo.phoenixshop.lib.common.utils.actions.internal.DelayAction;
import com.norsavo.phoenixshop.lib.common.utils.actions.internal.EmptyAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionsFactory implements Cloneable {
    private final Map<String, ActionType> registeredTypes = new HashMap<>();


    public ActionsFactory(Map<String, ActionType> registeredTypes) {
        // DELAY goes in before putAll, so a supplied map with its own DELAY entry replaces the
        // built-in one.
        registerAction("DELAY", DelayAction::new);
        this.registeredTypes.putAll(registeredTypes);
    }

    public ActionsFactory() {
        registerAction("DELAY", DelayAction::new);
    }

    /**
     * A same-named entry is replaced, and the returned type lets callers chain icon(...) or call
     * legacy().
     */
    public ActionType registerAction(String name, ActionTypeBuilder builder) {
        registeredTypes.put(name, new ActionType(name) {
            @Override
            public Action createAction(String[] arguments) {
                return builder.createAction(arguments);
            }
        });
        return registeredTypes.get(name);
    }

    public void unregisterAction(String name) {
        registeredTypes.remove(name);
    }

    /**
     * Example: "[Sound] X; 1; 0.5" has brackets at 0 and 6, and the "] " match at 6 skips one
     * space. The name becomes SOUND and the trimmed arguments are X, 1 and 0.5. Text lacking
     * either bracket yields an EmptyAction.
     */
    public Action unserialize(String format) {
        int firstBracket = format.indexOf('[');
        int secondBracket = format.indexOf(']');
        if (firstBracket == -1 || secondBracket == -1)
            return new EmptyAction();
        String rawArguments;
        if (secondBracket == format.indexOf("] "))
            rawArguments = format.substring(secondBracket + 2);
        else
            rawArguments = format.substring(secondBracket + 1);

        String rawAction = format.substring(firstBracket + 1, secondBracket)
                .replace(" ", "_").toUpperCase();
        // An empty argument part still splits into one empty string, so "[CLOSE]" gets a single ""
        // argument.
        String[] arguments = rawArguments.split(";");

        for (int i = 0; i < arguments.length; i++) // Remove space before and after the arguments
            arguments[i] = arguments[i].trim();
        // Names are upper-cased with spaces turned into underscores, so only keys in that form can
        // match. An unmatched name throws IllegalArgumentException.
        ActionType action = registeredTypes.get(rawAction.toUpperCase());
        if (action != null)
            return action.createAction(arguments);
        throw new IllegalArgumentException("ActionType not implemented: " + rawAction);
    }

    public String serialize(Action executor) {
        return "[" + executor.getName() + "] " + String.join(";", executor.getArguments());
    }

    public List<String> getRegisteredTypesName() {
        return Collections.unmodifiableList(new ArrayList<>(registeredTypes.keySet()));
    }

    public List<ActionType> getRegisteredTypes() {
        return Collections.unmodifiableList(new ArrayList<>(registeredTypes.values()));
    }

    public ActionType getTypeByNameOrNull(String name) {
        return registeredTypes.get(name);
    }

    public ActionsFactoryBuilder builder() {
        return new ActionsFactoryBuilder(clone());
    }

    @Override
    public ActionsFactory clone() {
        return new ActionsFactory(registeredTypes);
    }

    public interface ActionTypeBuilder  {
        Action createAction(String[] arguments);
    }

}
