/*
 * A command made up of a name, description, aliases and nodes.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands;

import java.util.List;

public interface Command {
    String getName();
    String getDescription();
    List<String> getAliases();
    List<? extends Node> getNodes();
}
