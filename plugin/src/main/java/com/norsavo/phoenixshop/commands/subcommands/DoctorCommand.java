/*
 * Runs the health checks for the issuer. It sends a "running" notice at once. When the future from
 * Doctor.run completes, either normally or with an error, it builds one reply and schedules it on
 * the plugin scheduler, bound to the player when the issuer is one.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Doctor;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code doctor} — corre las comprobaciones y muestra el informe.
 */
@RequiredArgsConstructor
public class DoctorCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        sender.sendMessage(Translations.t("doctor.running"));

        Doctor.run(plugin).whenComplete((doctor, error) -> {
            // Se vuelve al hilo del servidor para contestar.
            Runnable reply = () -> {
                // With whenComplete, the error is non-null only when the future failed, and the
                // doctor value is then null, so the error has to be checked first.
                if (error != null) {
                    sender.sendMessage(Translations.t("doctor.failed", "%error%",
                            String.valueOf(error.getMessage())));
                    plugin.getLogger().error("The health check failed", error);
                    return;
                }
                sender.sendMessage(doctor.render().toArray(new String[0]));
            };
            // A player's reply is scheduled for that player, and any other sender's through the
            // global overload.
            if (sender instanceof Player jugador) {
                plugin.getScheduler().execute(jugador, reply);
            } else {
                plugin.getScheduler().execute(reply);
            }
        });
    }
}
