/*
 * Action that closes the player's open inventory and then calls updateInventory. It takes no
 * arguments; with its empty array, serialize gives "[CLOSE_INVENTORY] " and the syntax string is
 * empty.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions.common;

import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;

public class CloseInventoryAction extends Action {

    public CloseInventoryAction() {
        super("CLOSE_INVENTORY", new String[0]);
    }

    @Override
    public void execute(ActionExecutor executor) throws ActionExecutionException {
        executor.getPlayer().closeInventory();
        executor.getPlayer().updateInventory();
    }

    @Override
    public String getArgumentsSyntax() {
        return "";
    }
}
