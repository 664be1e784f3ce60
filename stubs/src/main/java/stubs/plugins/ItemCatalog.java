// Part of the plug-in stand-ins (no library of its own): the items an item plug-in stand-in offers,
// read from a YAML file in its data folder and tagged with the plug-in's key so they are known again.
package stubs.plugins;

import com.google.gson.JsonParser;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;

/**
 * Entries look like {@code ruby_sword: {material: DIAMOND_SWORD, amount: 1, name: "&cRuby",
 * lore: [...]}}; an entry with {@code texture} (a skin value in base 64) is a player head.
 */
public final class ItemCatalog {
    private final NamespacedKey tag;
    private final Map<String, ItemStack> items = new LinkedHashMap<>();
    private final Map<String, ConfigurationSection> entries = new LinkedHashMap<>();

    /** Reads {@code file} from the plug-in's data folder; a missing file is an empty catalog. */
    public ItemCatalog(Plugin plugin, String file, String tag) {
        this.tag = new NamespacedKey(plugin, tag);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), file));
        for (String id : yaml.getKeys(false)) {
            ConfigurationSection entry = yaml.getConfigurationSection(id);
            if (entry == null) continue;
            try {
                items.put(id, build(id, entry));
                entries.put(id, entry);
            } catch (RuntimeException invalid) {
                plugin.getLogger().warning("Skipping item '" + id + "' of " + file + ": " + invalid.getMessage());
            }
        }
    }

    private ItemStack build(String id, ConfigurationSection entry) {
        String texture = entry.getString("texture");
        Material material = texture != null ? Material.PLAYER_HEAD
                : Material.valueOf(entry.getString("material", "STONE").toUpperCase());
        ItemStack item = new ItemStack(material, entry.getInt("amount", 1));
        ItemMeta meta = item.getItemMeta();
        if (entry.isString("name"))
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', entry.getString("name")));
        if (entry.isList("lore"))
            meta.setLore(entry.getStringList("lore").stream()
                    .map(line -> ChatColor.translateAlternateColorCodes('&', line)).toList());
        if (texture != null && meta instanceof SkullMeta skull)
            skull.setOwnerProfile(profile(texture));
        meta.getPersistentDataContainer().set(tag, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }

    /** A profile whose skin is the URL inside a base-64 skin value. */
    static PlayerProfile profile(String texture) {
        String json = new String(Base64.getDecoder().decode(texture), StandardCharsets.UTF_8);
        String url = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures")
                .getAsJsonObject("SKIN").get("url").getAsString();
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)));
        try {
            profile.getTextures().setSkin(new URL(url));
        } catch (java.net.MalformedURLException invalid) {
            throw new IllegalArgumentException("bad skin url " + url, invalid);
        }
        return profile;
    }

    /** A new stack of the item, or null when no item has this id. */
    public ItemStack create(String id) {
        ItemStack item = id == null ? null : items.get(id);
        return item == null ? null : item.clone();
    }

    /** The id this catalog tagged the item with, or null for any other item. */
    public String idOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        String id = item.getItemMeta().getPersistentDataContainer().get(tag, PersistentDataType.STRING);
        return id != null && items.containsKey(id) ? id : null;
    }

    public Set<String> ids() {
        return Collections.unmodifiableSet(items.keySet());
    }

    /** The entry as written, for what a plug-in keeps beside the item (type, block, texture...). */
    public ConfigurationSection entry(String id) {
        return entries.get(id);
    }
}
