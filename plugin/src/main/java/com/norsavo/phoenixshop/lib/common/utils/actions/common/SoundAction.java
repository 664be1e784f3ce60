/*
 * Action that plays a sound to the player, matching the name in argument 0 and reading volume and
 * pitch from arguments 1 and 2.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions.common;

import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;
import com.norsavo.phoenixshop.sdk.compat.Sounds;

import java.util.Optional;

public class SoundAction extends Action {

    public SoundAction(String[] arguments) {
        super("SOUND", arguments);
    }

    @Override
    public void execute(ActionExecutor executor) throws ActionExecutionException {
        Optional<String> sound = Sounds.match(getArgument(0));
        // An unmatched sound name ends the action silently, before volume and pitch are read.
        if (!sound.isPresent()) return;
        // A missing number throws ActionExecutionArgumentException, and a non-numeric one throws
        // NumberFormatException.
        Sounds.play(executor.getPlayer(), sound.get(), Float.valueOf(getArgument(1)), Float.valueOf(getArgument(2)));
    }

    @Override
    public String getArgumentsSyntax() {
        return "<sound>; <volume>; <pitch>";
    }
}
