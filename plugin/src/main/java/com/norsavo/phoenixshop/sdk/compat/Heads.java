package com.norsavo.phoenixshop.sdk.compat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * Player heads on the Bukkit profile API: a player's own head, or a head wearing a skin given
 * as a texture value (base64), a skin URL or a texture hash.
 */
public final class Heads {

    private static final String TEXTURE_URL = "http://textures.minecraft.net/texture/";

    /** A Minecraft player name. */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /** A texture hash, the last part of a skin URL. */
    private static final Pattern TEXTURE_HASH = Pattern.compile("[0-9a-fA-F]+");

    private Heads() {
    }

    /**
     * Reads the skin URL out of a texture value, the base64 JSON that a profile carries.
     *
     * @return the URL, or {@code null} when the value is not such JSON or holds no skin
     */
    public static String skinUrl(String value) {
        try {
            String json = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
            JsonObject skin = JsonParser.parseString(json).getAsJsonObject()
                    .getAsJsonObject("textures").getAsJsonObject("SKIN");
            return skin.get("url").getAsString();
        } catch (RuntimeException notATexture) {
            return null;
        }
    }

    /**
     * A player head wearing a skin, given as a texture value, a skin URL or a texture hash.
     *
     * @return the head; a plain one when the texture names no skin
     */
    public static ItemStack ofTexture(String texture) {
        String trimmed = texture.trim();
        String url = trimmed.startsWith("http") ? trimmed
                : TEXTURE_HASH.matcher(trimmed).matches() ? TEXTURE_URL + trimmed
                : skinUrl(trimmed);
        if (url == null) {
            return new ItemStack(Material.PLAYER_HEAD);
        }
        // The profile id is derived from the skin, so one skin always gives the same profile.
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)));
        try {
            profile.getTextures().setSkin(new URL(url));
        } catch (MalformedURLException badUrl) {
            return new ItemStack(Material.PLAYER_HEAD);
        }
        return head(profile);
    }

    /**
     * The head of an online player.
     */
    public static ItemStack of(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwningPlayer(player);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * The head of the player with this name, or, when the text is not a player name, a head
     * wearing it as a texture ({@link #ofTexture(String)}).
     */
    public static ItemStack detect(String ownerOrTexture) {
        String trimmed = ownerOrTexture.trim();
        // A name's skin is filled in by the server, which looks the profile up.
        return PLAYER_NAME.matcher(trimmed).matches()
                ? head(Bukkit.createPlayerProfile(null, trimmed))
                : ofTexture(trimmed);
    }

    private static ItemStack head(PlayerProfile profile) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwnerProfile(profile);
        head.setItemMeta(meta);
        return head;
    }
}
