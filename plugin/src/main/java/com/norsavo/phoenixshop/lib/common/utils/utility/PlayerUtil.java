package com.norsavo.phoenixshop.lib.common.utils.utility;

import com.norsavo.phoenixshop.sdk.compat.Sounds;
import com.norsavo.phoenixshop.sdk.utilities.Colors;

import java.util.Collection;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Utility class for player-related operations.
 * Provides methods to send messages, play sounds, send clickable links, and check permissions.
 */
public class PlayerUtil {

    private PlayerUtil() {
        // Prevent external instantiation
    }

    /**
     * Sends a clickable link to a player.
     *
     * @param player The player to receive the link.
     * @param text The text of the link.
     * @param url The URL to be opened by the link.
     */
    public static void sendClickableLink(Player player, String text, String url) {
        // The inventory is closed first so the player sees the clickable message in chat.
        player.closeInventory();

        BaseComponent[] messageLines = TextComponent.fromLegacyText(Colors.replaceColorCodes(text));
        for (BaseComponent component : messageLines) {
            // Legacy colour parsing splits the text into several components. Each one needs the
            // click event, or only part of the text would open the link.
            component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        }

        player.spigot().sendMessage(messageLines);
    }

    /**
     * Plays a sound at a specific location for a collection of players.
     *
     * @param location The location where the sound will be played.
     * @param players The players who will hear the sound.
     * @param sound The sound to play, as a String.
     * @param volume The volume of the sound.
     * @param pitch The pitch of the sound.
     */
    public static void playSound(Location location, Collection<? extends Player> players, String sound, float volume, float pitch) {
        // String sound names go through Sounds so that names can be resolved per server version,
        // unlike the Sound enum overloads.
        players.forEach(p -> Sounds.play(p, location, sound, volume, pitch));
    }

    /**
     * Plays a sound at a specific location for a collection of players.
     *
     * @param location The location where the sound will be played.
     * @param players The players who will hear the sound.
     * @param sound The sound to play.
     * @param volume The volume of the sound.
     * @param pitch The pitch of the sound.
     */
    public static void playSound(Location location, Collection<? extends Player> players, Sound sound, float volume, float pitch) {
        players.forEach(p -> p.playSound(location, sound, volume, pitch));
    }

    /**
     * Plays a sound directly at the location of each player in a collection.
     *
     * @param players The players who will hear the sound.
     * @param sound The sound to play.
     * @param volume The volume of the sound.
     * @param pitch The pitch of the sound.
     */
    public static void playSound(Collection<? extends Player> players, Sound sound, float volume, float pitch) {
        // Each player hears the sound at their own location rather than at a shared point.
        players.forEach(p -> p.playSound(p.getLocation(), sound, volume, pitch));
    }

    /**
     * Plays a sound directly at the location of each player in a collection.
     *
     * @param players The players who will hear the sound.
     * @param sound The sound to play, as a String.
     * @param volume The volume of the sound.
     * @param pitch The pitch of the sound.
     */
    public static void playSound(Collection<? extends Player> players, String sound, float volume, float pitch) {
        players.forEach(p -> Sounds.play(p, sound, volume, pitch));
    }

    /**
     * Sends a message to all players in a collection.
     *
     * @param players The players who will receive the message.
     * @param message The message to send.
     */
    public static void sendMessage(Collection<? extends Player> players, String... message) {
        players.forEach(p -> p.sendMessage(message));
    }

    /**
     * Checks if a player has any of the provided permissions.
     *
     * @param player The player to check permissions for.
     * @param permissions Array of permissions to check.
     * @return True if the player has any of the permissions, otherwise false.
     */
    public static boolean haveSomePermission(final Player player, final String... permissions) {
        // An empty permission list always yields false.
        for (String perm : permissions) {
            if (player.hasPermission(perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a player has any of the permissions in the provided collection.
     *
     * @param player The player to check permissions for.
     * @param permissions Collection of permissions to check.
     * @return True if the player has any of the permissions, otherwise false.
     */
    public static boolean haveSomePermission(final Player player, final Collection<String> permissions) {
        return haveSomePermission(player, permissions.toArray(new String[0]));
    }
}
