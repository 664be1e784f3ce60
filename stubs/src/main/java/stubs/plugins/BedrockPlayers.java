// Part of the plug-in stand-ins (no library of its own): which players play on Bedrock Edition and
// the form each has open, shared by the Floodgate and Geyser stand-ins.
package stubs.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.geysermc.cumulus.form.Form;

/**
 * Bedrock players join under their name with the prefix "." (as Floodgate names them). The client
 * reports no input mode here, so it is UNKNOWN.
 */
public final class BedrockPlayers {
    public static final String PREFIX = ".";
    private static final Map<UUID, Form> OPEN_FORMS = new ConcurrentHashMap<>();

    private BedrockPlayers() {
    }

    public static boolean isBedrock(UUID player) {
        OfflinePlayer known = Bukkit.getOfflinePlayer(player);
        return known.getName() != null && known.getName().startsWith(PREFIX);
    }

    /** Shows the form to an online Bedrock player, in place of any form open; false otherwise. */
    public static boolean send(UUID player, Form form) {
        if (Bukkit.getPlayer(player) == null || !isBedrock(player)) return false;
        OPEN_FORMS.put(player, form);
        return true;
    }

    /** The form the player has open (it stays open), or null. */
    public static Form openForm(UUID player) {
        return OPEN_FORMS.get(player);
    }

    /** The form the player has open, taken off the screen (the client answers or closes it). */
    public static Form takeOpenForm(UUID player) {
        return OPEN_FORMS.remove(player);
    }
}
