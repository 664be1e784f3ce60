/*
 * Turns a shop item into the image shown on its Bedrock form button, or null for none. of() checks
 * the settings switch first. It then tries a player head skin through head(), then looks up the
 * material's enum name in a table that paths() loads once from the bundled bedrock/icons.json.
 * Last it fills in the configured fallback URL. The table is a static map shared by every caller,
 * guarded by a synchronized load-once flag.
 */
package com.norsavo.phoenixshop.menus;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.geysermc.cumulus.util.FormImage;

/**
 * Resolves item icons for the Bedrock forms.
 * <p>Material icons come from a bundled path table or a configurable fallback URL, and player
 * head skins from a configurable URL.
 */
public final class BedrockIcons {

    /**
     * Maps a material enum name to a bundled image path; filled at most once by paths() and only
     * read afterwards.
     */
    private static final Map<String, String> PATHS = new HashMap<>();
    /**
     * Set before the table is read, so a missing or unreadable resource is not retried on later
     * calls.
     */
    private static boolean loaded;

    private BedrockIcons() {
    }

    /**
     * The image for an item form button, or null when nothing should be drawn.
     *
     * @param custom Whether the item is a custom one; apart from player heads such items get no image.
     */
    public static FormImage of(PhoenixShop plugin, ItemStack item, boolean custom) {
        SettingsConfiguration settings = plugin.getConfiguration();
        if (!settings.isBedrockIcons() || item == null) {
            return null;
        }
        // A head with no resolvable skin falls through: a custom head then gets null, any other
        // head gets the PLAYER_HEAD table or fallback icon.
        if (item.getType() == Material.PLAYER_HEAD) {
            FormImage head = head(settings, item);
            if (head != null) {
                return head;
            }
        }
        if (custom) {
            return null;
        }
        String path = paths(plugin).get(item.getType().name());
        if (path != null) {
            return FormImage.of(FormImage.Type.PATH, path);
        }
        String fallback = settings.getBedrockIconFallbackUrl();
        if (fallback == null || fallback.isEmpty()) {
            return null;
        }
        // The material name is lowercased for the URL, so DIAMOND_SWORD fills %material% as
        // diamond_sword.
        return FormImage.of(FormImage.Type.URL, fallback.replace("%material%", item.getType().name().toLowerCase(Locale.ROOT)));
    }

    private static FormImage head(SettingsConfiguration settings, ItemStack item) {
        String template = settings.getBedrockHeadUrl();
        if (template == null || template.isEmpty() || !(item.getItemMeta() instanceof SkullMeta)) {
            return null;
        }
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        String texture = null;
        // The texture id is the last segment of the skin URL's path, so a path of /texture/abc
        // gives abc; without a skin URL the profile's name is used instead.
        try {
            PlayerProfile profile = meta.getOwnerProfile();
            URL skin = profile == null ? null : profile.getTextures().getSkin();
            if (skin != null) {
                String path = skin.getPath();
                texture = path.substring(path.lastIndexOf('/') + 1);
            } else if (profile != null && profile.getName() != null) {
                texture = profile.getName();
            }
        } catch (NoSuchMethodError old) {
            texture = meta.getOwningPlayer() == null ? null : meta.getOwningPlayer().getName();
        }
        if (texture == null || texture.isEmpty()) {
            return null;
        }
        return FormImage.of(FormImage.Type.URL, template.replace("%texture%", texture));
    }

    private static synchronized Map<String, String> paths(PhoenixShop plugin) {
        if (loaded) {
            return PATHS;
        }
        loaded = true;
        // Entries put before a parse failure stay in the map, and an empty map sends every
        // material to the fallback URL.
        try (InputStream in = plugin.getOriginal().getResource("bedrock/icons.json")) {
            if (in == null) {
                plugin.getLogger().warn("The Bedrock icon table is missing from the jar; form buttons have no icons.");
                return PATHS;
            }
            JsonObject json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : json.keySet()) {
                PATHS.put(key, json.get(key).getAsString());
            }
        } catch (Exception exception) {
            plugin.getLogger().error("Could not read the Bedrock icon table", exception);
        }
        return PATHS;
    }
}
