/*
 * Defines the chestshop root command, passing its label and aliases to the server command base and
 * setting its help description.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommand;

import java.util.List;

/**
 * The player chest shop command.
 */
public class ChestShopCommand extends ServerCommand {

    public ChestShopCommand(String label, List<String> aliases) {
        super(label, aliases.toArray(new String[0]));
        setDescription("Player chest shops");
    }
}
