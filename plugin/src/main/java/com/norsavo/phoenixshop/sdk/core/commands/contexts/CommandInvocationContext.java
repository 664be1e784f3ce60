/*
 * Carries the manager, command, label, issuer and argument list of one command call as a mutable
 * holder; Lombok generates a getter and setter for every field.
 */
package com.norsavo.phoenixshop.sdk.core.commands.contexts;

import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.PluginCommand;
import com.norsavo.phoenixshop.sdk.core.commands.PluginCommandManager;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommandInvocationContext implements InvocationContext {

    private PluginCommandManager manager;
    private PluginCommand command;
    private String label;
    private Actor issuer;
    private List<String> args;

    public CommandInvocationContext(PluginCommandManager manager, PluginCommand command, String label, Actor issuer, List<String> args) {
        this.manager = manager;
        this.command = command;
        this.label = label;
        this.issuer = issuer;
        // The list is kept as the same reference the caller passed, so later changes to it show
        // through getArgs.
        this.args = args;
    }

}
