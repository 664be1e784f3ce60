/*
 * Action that sets the player's game mode from its first argument.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions.common;

import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;

import org.bukkit.GameMode;

public class GamemodeAction extends Action {

    public GamemodeAction(String[] arguments) {
        super("GAMEMODE", arguments);
    }

    @Override
    public void execute(ActionExecutor executor) throws ActionExecutionException {
        // Upper-casing lets "creative" match GameMode.CREATIVE. A name with no constant makes
        // valueOf throw IllegalArgumentException, and a missing argument throws
        // ActionExecutionArgumentException.
        executor.getPlayer().setGameMode(GameMode.valueOf(getArgument(0).toUpperCase()));
    }

    @Override
    public String getArgumentsSyntax() {
        return "<gamemode>";
    }
}
