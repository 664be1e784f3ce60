package com.norsavo.phoenixshop.sdk.api.exceptions;

/**
 * An exception that is thrown when an argument is missing during a CommandAction's execution.
 *
 */
public class ActionExecutionArgumentException extends ActionExecutionException {
    /**
     * Creates a new instance with a predefined message indicating missing arguments.
     */
    public ActionExecutionArgumentException() {
        // The message is a plain string, not a translation key, so callers that show it to players
        // see this text as it stands.
        super("Argument missing");
    }
}
