/*
 * Exposes the manager, command, label and issuer of a command invocation. getPlugin gives no
 * separate plugin source: it reads the plugin from getManager, so a null manager makes it throw.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts;

import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.Command;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.CommandManager;

public interface InvocationContext {
    CommandManager getManager();

    Command getCommand();
    String getLabel();

    Actor getIssuer();

    default Plugin getPlugin() {
        return getManager().getPlugin();
    }
}
