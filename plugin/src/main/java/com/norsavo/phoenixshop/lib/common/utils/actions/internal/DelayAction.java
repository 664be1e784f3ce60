package com.norsavo.phoenixshop.lib.common.utils.actions.internal;

import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;

/**
 * Pause between actions: ActionsFacade reads the seconds and schedules the rest, so executing it
 * does nothing.
 */
public class DelayAction extends Action {

    public DelayAction(String[] arguments) {
        super("DELAY", arguments);
    }

    /**
     * The first argument in seconds; 0 when it is missing or not a number.
     */
    public double getDelaySeconds() {
        try {
            return Double.parseDouble(getArgument(0, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void execute(ActionExecutor executor) {
    }

    @Override
    public String getArgumentsSyntax() {
        return "<seconds>";
    }
}
