/*
 * Holds a volatile on/off switch that, while set, makes guarded commands answer with the locked
 * message instead of running, and reminds admins who join of the reason. guard wraps a command
 * body so that each call goes through refuses first. onJoin schedules a delayed reminder whose
 * text comes from the problem supplier. The switch is read again inside the scheduled task, so
 * turning it off before the delay ends drops the reminder.
 */
package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Switch that locks the guarded commands while limited mode is active. */
public final class LimitedMode implements Listener {

    // Ticks to wait after join before reminding admins.
    private static final long REMINDER_DELAY = 60L;

    private final PhoenixShop plugin;

    @Getter
    @Setter
    private volatile boolean active;

    /**
     * Read each time a reminder is built, so a supplier set later still takes effect; until one is
     * set the reason is a question mark.
     */
    @Setter private Supplier<String> problem = () -> "?";

    public LimitedMode(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    public String describeProblem() {
        return problem.get();
    }

    /** Sends the locked message and returns true when limited mode is active. */
    public boolean refuses(CommandSender sender) {
        if (!active) {
            return false;
        }
        sender.sendMessage(Translations.t("limited-mode.locked"));
        return true;
    }

    /** Decorator for the command tree: drops the body when locked. */
    public Executable<NodeInvocationContext> guard(Executable<NodeInvocationContext> action) {
        return context -> {
            // The issuer's raw object is cast to CommandSender; refuses both decides and sends the
            // locked message, so the body runs only while the mode is off.
            if (!refuses((CommandSender) context.getIssuer().raw())) {
                action.execute(context);
            }
        };
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Non-admins, and any join while inactive, get nothing scheduled.
        if (!active || !Permissions.ADMIN.has(player)) {
            return;
        }
        plugin.getScheduler().runSync(
                player,
                () -> {
                    // Checked again after the delay, because the player may have left or limited
                    // mode may have been cleared within the REMINDER_DELAY ticks since joining.
                    if (player.isOnline() && active) {
                        player.sendMessage(Translations.t(
                                "limited-mode.admin-reminder",
                                "%reason%",
                                describeProblem()));
                    }
                },
                REMINDER_DELAY);
    }
}
