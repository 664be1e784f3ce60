package com.norsavo.phoenixshop.lib.common.utils.actions.internal;

import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;

/**
 * Stands for text without a "[type]", which has nothing to run.
 */
public class EmptyAction extends Action {

    public EmptyAction() {
        super("EMPTY", new String[0]);
    }

    @Override
    public void execute(ActionExecutor executor) {
    }

    @Override
    public String getArgumentsSyntax() {
        return "";
    }
}
