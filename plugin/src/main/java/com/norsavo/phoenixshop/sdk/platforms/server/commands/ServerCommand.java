/*
 * Bukkit-side command that keeps a link to the Bukkit Command it is bound to and adapts Bukkit's
 * execute and tab-complete calls to the shared command logic. Both entry points wrap the sender in
 * a CommandActor and build a CommandInvocationContext from the manager, label and argument array
 * before delegating to the parent class. The binding is set by register and cleared by unregister,
 * and the manager calls these around its own list updates.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.commands;

import com.norsavo.phoenixshop.sdk.api.exceptions.CommandContextException;
import com.norsavo.phoenixshop.sdk.api.exceptions.ParameterParsingException;
import com.norsavo.phoenixshop.sdk.api.exceptions.ParameterValidationException;
import com.norsavo.phoenixshop.sdk.api.internal.Actor;
import com.norsavo.phoenixshop.sdk.api.utilities.Validate;
import com.norsavo.phoenixshop.sdk.core.commands.CommandTranslationKeys;
import com.norsavo.phoenixshop.sdk.core.commands.PluginCommand;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.CommandInvocationContext;
import com.norsavo.phoenixshop.sdk.platforms.server.components.actor.CommandActor;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

@Getter
public class ServerCommand extends PluginCommand {

    /**
     * Null while unbound; set once by register and cleared by unregister.
     */
    private Command registeredCommand;

    public ServerCommand(String name) {
        super(name);
    }

    public ServerCommand(String name, String... aliases) {
        super(name, aliases);
    }

    public void register(Command bukkitCommand) {
        Validate.isTrue(registeredCommand == null, "Command is already registered");
        registeredCommand = bukkitCommand;
    }

    public void unregister(ServerCommandManager manager) {
        // Passes when the command is unbound or is still listed by the manager, which is why the
        // manager calls this before removing it from its list.
        Validate.isTrue(registeredCommand == null || manager.getRegisteredCommands().contains(this), "Command is not registered in this manager");

        registeredCommand = null;
    }

    public boolean execute(ServerCommandManager manager, CommandSender commandSender, String label, String[] args) {
        Actor issuer = new CommandActor(commandSender);
        CommandInvocationContext context = new CommandInvocationContext(manager, this, label, issuer, Arrays.asList(args));

        try {
            // Parsing and validation errors are wrapped with CommandTranslationKeys.error before
            // translation, while other context errors are translated as they are. Either way the
            // message goes to the sender instead of the exception reaching Bukkit.
            super.execute(context);
        } catch (ParameterParsingException ex) {
            commandSender.sendMessage(manager.getTranslationsProvider().translate(CommandTranslationKeys.error(ex.getTranslation())));
        } catch (ParameterValidationException ex) {
            commandSender.sendMessage(manager.getTranslationsProvider().translate(CommandTranslationKeys.error(ex.getTranslation())));
        } catch (CommandContextException ex) {
            commandSender.sendMessage(manager.getTranslationsProvider().translate(ex.getTranslation()));
        }

        // Returns true on every path, including the handled errors.
        return true;
    }

    public List<String> tabComplete(ServerCommandManager manager, CommandSender commandSender, String label, String[] args) {
        Actor issuer = new CommandActor(commandSender);
        CommandInvocationContext context = new CommandInvocationContext(manager, this, label, issuer, Arrays.asList(args));

        return super.tabComplete(context);
    }
}
