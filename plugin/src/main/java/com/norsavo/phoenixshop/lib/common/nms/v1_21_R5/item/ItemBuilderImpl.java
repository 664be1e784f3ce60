/*
 * Wraps one mutable Bukkit ItemStack in a chained builder that edits its type, amount,
 * enchantments, lore, names, model, armor trim, skull owner, flags, book content and string or int
 * values in the persistent data container. Most meta edits follow one order: fetch the ItemMeta,
 * which Bukkit hands out as a copy, change it, then write it back with setItemMeta, because a
 * change left on the copy alone is lost. Many methods first check for AIR, null meta or the right
 * meta subtype and otherwise return unchanged.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.NMSFactoryImpl;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataType;

public class ItemBuilderImpl implements ItemBuilder {
    /**
     * The stack being edited; it is never copied here, so an ItemStack passed to the first
     * constructor sees every change.
     */
    private ItemStack item;

    public ItemBuilderImpl(ItemStack item) {
        this.item = item;
    }

    public ItemBuilderImpl(Material material) {
        this.item = new ItemStack(material, 1);
    }

    /**
     * Builds a single item with damage 0 and the given legacy data byte.
     */
    public ItemBuilderImpl(Material material, byte data) {
        this.item = new ItemStack(material, 1, (short) 0, data);
    }

    @Override
    public ItemBuilder setType(Material material) {
        item.setType(material);
        return this;
    }

    @Override
    public ItemBuilder setAmount(int amount) {
        item.setAmount(amount);
        return this;
    }

    @Override
    public ItemBuilder setPotionColor(Color color) {
        ItemMeta meta = item.getItemMeta();

        if (meta instanceof PotionMeta) {
            ((PotionMeta) meta).setColor(color);
        }

        // Written back even when the meta is not a PotionMeta, in which case the item keeps its
        // old meta values.
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder addEnchant(Enchantment enchantment, int level) {
        // The unsafe variant skips Bukkit's checks on level range and item type, so a level such
        // as 10 on any item is accepted.
        item.addUnsafeEnchantment(enchantment, level);
        return this;
    }

    @Override
    public ItemBuilder removeEnchant(Enchantment enchantment) {
        item.removeEnchantment(enchantment);
        return this;
    }

    @Override
    public ItemBuilder setCustomModelData(int customModelData) {
        // Without meta nothing changes; this null guard recurs in most meta setters below.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setCustomModelData(customModelData);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public int getCustomModelData() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasCustomModelData()) {
            return meta.getCustomModelData();
        }
        // 0 stands both for no custom model data and for a stored value of 0.
        return 0;
    }

    @Override
    public ItemBuilder setItemModel(String itemModel) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // NamespacedKey.fromString returns null for a string it cannot parse, so such a string
            // clears the model just as null does.
            meta.setItemModel(itemModel == null ? null : NamespacedKey.fromString(itemModel));
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getItemModel() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.getItemModel() != null) {
            return meta.getItemModel().toString();
        }
        return null;
    }

    @Override
    public boolean isItemModelSupported() {
        // Item models are always reported as supported, since setItemModel is available in this
        // implementation.
        return true;
    }

    @Override
    public ItemBuilder setDisplayName(String name) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getDisplayName() {
        // Falls back in order: custom display name, then item name, then the material's humanized
        // name, so an item with no meta text still gets a readable name.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                return meta.getDisplayName();
            }

            if (meta.hasItemName()) {
                return meta.getItemName();
            }
        }

        return StringUtil.humanize(item.getType());
    }

    @Override
    public ItemBuilder changeColorDisplayName(ChatColor color) {
        ItemMeta meta = item.getItemMeta();
        // Strips existing color codes before prefixing the new one, so a green name becomes the
        // same text in red for ChatColor.RED; this method has no null-meta guard.
        meta.setDisplayName(color + ChatColor.stripColor(meta.getDisplayName()));
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setLore(List<String> lore) {
        // An IllegalArgumentException from the meta calls is swallowed and the item is left
        // unchanged; the same pattern guards the other lore methods.
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}
        return this;
    }

    @Override
    public ItemBuilder setLore(String... lore) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setLore(Arrays.asList(lore));
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return this;

            // Without existing lore an empty list is used, so nothing is removed.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            if (!lore.contains(line)) return this;

            // List.remove(Object) drops only the first equal line: lore [a, b, a] with line a
            // becomes [b, a].
            lore.remove(line);
            meta.setLore(lore);
            item.setItemMeta(meta);
            return this;
        } catch (IllegalArgumentException ignored) {
            return this;
        }
    }

    @Override
    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                List<String> lore = new ArrayList<>(meta.getLore()); // Copy to avoid mutability issues
                // Only reached with non-empty lore, so the last line always exists.
                lore.remove(lore.size() - 1);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(int index) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return this;

            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            // Out-of-range indexes return without change: for three lines, 0 to 2 are removed
            // while 3 or -1 is ignored.
            if (index < 0 || index >= lore.size()) return this;

            lore.remove(index);
            meta.setLore(lore);
            item.setItemMeta(meta);
            return this;
        } catch (IllegalArgumentException ignored) {
            return this;
        }
    }

    @Override
    public ItemBuilder addLoreLines(String... lines) {
        // Each line goes through addLoreLine, so the meta is read and written back once per line
        // and lines end up in argument order.
        for (var line : lines) {
            this.addLoreLine(line);
        }

        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line) {
        try {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // Starts from a copy of the current lore, or an empty list, so the new line
                    // always lands at the end.
                    List<String> lore = new ArrayList<>();
                    if (meta.hasLore())
                        lore = new ArrayList<>(meta.getLore());
                    lore.add(line);
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
        } catch (IllegalArgumentException ignored) {}
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(int index, String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                List<String> lore = new ArrayList<>();
                if (meta.hasLore())
                    lore = new ArrayList<>(meta.getLore());
                // The index must lie between 0 and the current lore size inclusive; an index equal
                // to the size appends the line.
                lore.add(index, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line, int pos) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) {
                // Replaces the line at pos rather than inserting; nothing changes unless the
                // existing lore has pos inside it.
                List<String> lore = new ArrayList<>(meta.getLore());
                if (pos < 0 || pos >= lore.size()) return this;
                lore.set(pos, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException ignored) {}
        return this;
    }

    @Override
    public ItemBuilder setLeatherColor(Color color) {
        // Leather items only; any other meta, or none, leaves the item as it is.
        if (!(item.getItemMeta() instanceof LeatherArmorMeta))
            return this;

        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        meta.setColor(color);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setArmorTrim(String materialNamespace, String patternNamespace) {
        // 1) Parâmetros nulos
        if (materialNamespace == null || patternNamespace == null) {
            return this;
        }

        // 2) ItemMeta deve existir e suportar ArmorMeta
        ItemMeta itemMeta = item.getItemMeta();
        if (!(itemMeta instanceof ArmorMeta)) {
            return this;
        }

        // 3) Converte textos em NamespacedKey
        NamespacedKey materialKey = NamespacedKey.fromString(materialNamespace);
        // Keys fromString cannot parse fall back to the minecraft namespace in lower case, but
        // only without a colon: Gold becomes minecraft:gold, while a prefixed value that fails to
        // parse ends the method without change.
        if (materialKey == null && !materialNamespace.contains(":")) {
            materialKey = NamespacedKey.minecraft(materialNamespace.toLowerCase(Locale.ROOT));
        }
        NamespacedKey patternKey = NamespacedKey.fromString(patternNamespace);
        if (patternKey == null && !patternNamespace.contains(":")) {
            patternKey = NamespacedKey.minecraft(patternNamespace.toLowerCase(Locale.ROOT));
        }
        if (materialKey == null || patternKey == null) {
            return this;
        }

        // 4) Busca no registro e aplica, com verificação
        TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
        TrimPattern  trimPattern  = Registry.TRIM_PATTERN.get(patternKey);
        if (trimMaterial == null || trimPattern == null) {
            return this;
        }

        ArmorMeta armorMeta = (ArmorMeta) itemMeta;
        armorMeta.setTrim(new ArmorTrim(trimMaterial, trimPattern));
        item.setItemMeta(armorMeta);
        return this;
    }

    /**
     * Obtém o material da trim da armor (ou null se não houver).
     */
    @Override
    public String getArmorTrimMaterial() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        // Alguns itens não possuem trim definida
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if (trim == null) {
            return null;
        }

        // Returned as the full namespaced key string, which setArmorTrim can parse again.
        return trim.getMaterial().getKey().toString();
    }

    /**
     * Obtém o padrão da trim da armor (ou null se não houver).
     */
    @Override
    public String getArmorTrimPattern() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if (trim == null) {
            return null;
        }

        return trim.getPattern().getKey().toString();
    }

    /**
     * Remove qualquer trim aplicada à armor.
     */
    @Override
    public ItemBuilder clearArmorTrim() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return this;
        }

        ((ArmorMeta) meta).setTrim(null);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        // Alguns itens não possuem trim definida
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if (trim == null) {
            return null;
        }

        return trim.getPattern().getKey();
    }

    @Override
    public NamespacedKey getArmorTrimMaterialKey() {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof ArmorMeta)) {
            return null;
        }

        // Alguns itens não possuem trim definida
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if (trim == null) {
            return null;
        }

        return trim.getMaterial().getKey();
    }

    @Override
    public boolean isArmorMeta() {
        // Also false for AIR, where getItemMeta gives null.
        return item.getItemMeta() instanceof ArmorMeta;
    }

    @Override
    public ItemBuilder setHeadOwner(String owner) {
        if (!(item.getItemMeta() instanceof SkullMeta))
            return this;

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        // Sets the owner by name through SkullMeta.setOwner; the OfflinePlayer overload below uses
        // setOwningPlayer instead.
        meta.setOwner(owner);
        item.setItemMeta(meta);
        return this;
    }


    @Override
    public ItemBuilder setHeadOwner(OfflinePlayer owner) {
        if (!(item.getItemMeta() instanceof SkullMeta))
            return this;

        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(owner);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setInfinityDurability() {
        // Marks the item unbreakable through its meta, so it never wears out.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public ItemBuilder addItemFlag(ItemFlag flag) {
        // AIR has no meta, so this check keeps addItemFlags from being called on a null meta.
        if (item.getType() == Material.AIR)
            return this;

        ItemMeta im = item.getItemMeta();
        im.addItemFlags(flag);
        item.setItemMeta(im);
        return this;
    }

    @Override
    public ItemBuilder addItemFlags(ItemFlag... flags) {
        if (item.getType() == Material.AIR)
            return this;

        // All flags go onto one meta copy that is written back once, unlike addLoreLines, which
        // writes once per line.
        ItemMeta im = item.getItemMeta();
        for (var flag : flags) {
            im.addItemFlags(flag);
        }
        item.setItemMeta(im);
        return this;
    }

    @Override
    public List<String> getLore() {
        // Returns lore from a fresh meta copy, or a new empty list when there is none; edits to
        // the returned list reach the item only through setLore.
        return item.getItemMeta() != null && item.getItemMeta().getLore() != null
                ? item.getItemMeta().getLore()
                : new ArrayList<>();
    }

    @Override
    public ItemBuilder addTag(String tag) {
        // The tag name is stored as its own value, so a later getNbtTagString(tag) returns the tag
        // itself.
        return this.setNbtTag(tag, tag);
    }

    @Override
    public ItemBuilder setNbtTag(String tag, String value) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();

        NamespacedKey key;
        // A colon splits the tag once into namespace and key, so shop:price gives namespace shop
        // and key price; a tag without a colon is namespaced under the plugin instance from
        // NMSFactoryImpl.
        if (tag.contains(":")) {
            String[] parts = tag.split(":", 2);
            key = new NamespacedKey(parts[0], parts[1]);
        } else {
            key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
        }
        // Stored as STRING, so getNbtTagInt on the same key returns -1 rather than a number.
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public String getNbtTagString(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return null;

        try {
            ItemMeta meta = item.getItemMeta();

            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            // Null when the key is absent; an exception, such as one from a key NamespacedKey
            // rejects, is printed and also gives null.
            return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public ItemBuilder setNbtTag(String tag, int value) {
        // Unlike the string setter, key errors here are caught and printed and the builder returns
        // with the item unchanged.
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;

        try {
            ItemMeta meta = item.getItemMeta();

            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }

            // Kept under INTEGER, the type getNbtTagInt reads back.
            meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, value);
            item.setItemMeta(meta);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    @Override
    public int getNbtTagInt(String tag) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return -1;

        try {
            ItemMeta meta = item.getItemMeta();
            // Like the setter, a namespaced tag is split on its first colon.
            NamespacedKey key;
            if (tag.contains(":")) {
                String[] parts = tag.split(":", 2);
                key = new NamespacedKey(parts[0], parts[1]);
            } else {
                key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
            }
            var value = meta.getPersistentDataContainer().get(
                    key,
                    PersistentDataType.INTEGER
            );

            // -1 stands alike for a missing key here and for AIR, missing meta or a failed read
            // above.
            return value == null ? -1 : value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public ItemBuilder setBookTitle(String title) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;
        ItemMeta meta = item.getItemMeta();
        // Pattern matching binds the cast meta; other meta types are left alone.
        if (meta instanceof BookMeta bookMeta) {
            bookMeta.setTitle(title);
            item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemBuilder setBookAuthor(String author) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof BookMeta bookMeta) {
            bookMeta.setAuthor(author);
            item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemBuilder addBookPage(BaseComponent[] content) {
        if (item.getType() == Material.AIR || item.getItemMeta() == null)
            return this;
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof BookMeta)) {
            return this;
        }
        // Pages go through the meta's spigot view so they keep BaseComponent formatting; the same
        // meta object is then written back.
        var spigotX = ((BookMeta) meta).spigot();
        spigotX.addPage(content);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemStack build() {
        // Returns the wrapped stack itself, not a copy, so later builder calls still change the
        // returned item.
        return item;
    }
}
