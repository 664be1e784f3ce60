/*
 * Action that sends its first argument, after per-player placeholder replacement, as an action-bar
 * message to the player it runs for.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions.common;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;

import org.bukkit.entity.Player;

public class ActionBarAction extends Action {
    private final ActionPlaceholders placeholders;

    public ActionBarAction(String[] arguments, ActionPlaceholders placeholders) {
        super("ACTION_BAR", arguments);
        this.placeholders = placeholders;
    }

    @Override
    public void execute(ActionExecutor executor) throws ActionExecutionException {
        // "[ACTION_BAR]" parses to one empty argument and sends empty text. An action holding an
        // empty array makes getArgument(0) throw ActionExecutionArgumentException instead.
        Utilities.getNMSFactory().sendActionBarPacket(Lists.newArrayList(new Player[]{executor.getPlayer()}),
                placeholders.apply(getArgument(0), executor.getPlayer()));
    }

    @Override
    public String getArgumentsSyntax() {
        return "<message>";
    }
}
