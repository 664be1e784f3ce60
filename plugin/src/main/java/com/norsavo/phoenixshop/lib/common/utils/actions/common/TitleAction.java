/*
 * Action that shows a title and subtitle to the player, both passed through the placeholder
 * callback, with fade-in, stay and fade-out values taken from arguments 2 to 4.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions.common;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.actions.Action;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionExecutor;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;

import org.bukkit.entity.Player;

public class TitleAction extends Action {
    private final ActionPlaceholders placeholders;

    public TitleAction(String[] arguments, ActionPlaceholders placeholders) {
        super("TITLE", arguments);
        this.placeholders = placeholders;
    }

    @Override
    public void execute(ActionExecutor executor) throws ActionExecutionException {
        int fadeIn, stay, fadeOut;
        // One unparsable timing resets all three: "Hi; Sub; 10; x; 10" runs with 1, 3 and 1. Only
        // NumberFormatException is caught, so a line with fewer than five arguments fails with
        // ActionExecutionArgumentException instead of using the defaults.
        try {
             fadeIn = Integer.parseInt(getArgument(2));
            stay = Integer.parseInt(getArgument(3));
            fadeOut = Integer.parseInt(getArgument(4));
        } catch (NumberFormatException ignored) {
            fadeIn = 1; stay = 3; fadeOut = 1;
        }
        Utilities.getNMSFactory().sendTitlePacket(Lists.newArrayList(new Player[]{executor.getPlayer()}),
                placeholders.apply(getArgument(0), executor.getPlayer()),
                placeholders.apply(getArgument(1), executor.getPlayer())
                , fadeIn, stay, fadeOut);
    }

    @Override
    public String getArgumentsSyntax() {
        return "<title>; <subtitle>; <fadein>; <stay>; <fadeout>";
    }
}
