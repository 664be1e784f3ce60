/*
 * Combines FlagHandler's flag lookups with the command, node, issuer and full argument list being
 * resolved. hasNextArg and popNextArg form a pair for reading arguments one at a time.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts;

import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.Command;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.CommandManager;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.Node;

import java.util.List;

public interface ResolveContext extends FlagHandler{

    CommandManager getManager();

    Command getCommand();
    Node getNode();

    Actor getIssuer();

    List<String> getArguments();

    String popNextArg();
    boolean hasNextArg();

}
