/*
 * Base class for one configured step run for a player. Subclasses implement execute, and serialize
 * rebuilds the text form that the factory parses: name SOUND with arguments {"X","1"} gives
 * "[SOUND] X;1".
 */
package com.norsavo.phoenixshop.lib.common.utils.actions;

import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionArgumentException;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public abstract class Action {
    protected final String name;
    private final String[] arguments;

    public abstract void execute(ActionExecutor executor) throws ActionExecutionException;

    public String serialize() {
        return "[" + name + "] " + String.join(";", arguments);
    }

    public abstract String getArgumentsSyntax();

    /**
     * An out-of-range index throws ActionExecutionArgumentException, which ActionsFacade turns
     * into a syntax message for the player. The overload below returns a default instead.
     */
    public String getArgument(int index) throws ActionExecutionArgumentException {
        if (index < 0 || index >= arguments.length) {
            throw new ActionExecutionArgumentException();
        }
        return arguments[index];
    }
    public String getArgument(int index, String defaultValue) {
        if (index < 0 || index >= arguments.length) {
            return defaultValue;
        }
        return arguments[index];
    }
}
