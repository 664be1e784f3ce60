/*
 * Fluent builder that edits one wrapped ItemStack in place; each setter returns the builder, and
 * build hands back that same stack. Bukkit's getItemMeta returns a copy, so every meta change
 * follows the same steps: fetch the meta, change it, then write it back with setItemMeta, without
 * which the change is lost. Setters tied to one kind of meta (potion, leather, armor, skull, book)
 * check the meta type and quietly do nothing on other items. Custom tags are stored as strings or
 * ints in the item's persistent data container, keyed either by an explicit "namespace:key" or by
 * the plugin's own namespace.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.item;

import com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.NMSFactoryImpl;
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
  private ItemStack item;

  public ItemBuilderImpl(ItemStack item) {
    // The given stack is wrapped without a copy, so builder changes also show up in the caller's
    // stack.
    this.item = item;
  }

  public ItemBuilderImpl(Material material) {
    item = new ItemStack(material, 1);
  }

  public ItemBuilderImpl(Material material, byte data) {
    // The byte goes in as the legacy data value, with the durability argument fixed at 0.
    item = new ItemStack(material, 1, (short) 0, data);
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
    final ItemMeta meta = item.getItemMeta();
    if (meta instanceof PotionMeta) {
      ((PotionMeta) meta).setColor(color);
    }

    // The meta is written back even when it is not a PotionMeta; only the color step is skipped.
    item.setItemMeta(meta);
    return this;
  }

  @Override
  public ItemBuilder addEnchant(Enchantment enchantment, int level) {
    // The unsafe variant skips level limits and item-type checks, so a level above the
    // enchantment's maximum or an enchantment that does not fit the item is still applied.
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
    final ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setCustomModelData(customModelData);
      item.setItemMeta(meta);
    }

    return this;
  }

  @Override
  public int getCustomModelData() {
    final ItemMeta meta = item.getItemMeta();
    if (meta != null && meta.hasCustomModelData()) return meta.getCustomModelData();
    // 0 means either no custom model data or an explicit 0; the two cannot be told apart here.
    return 0;
  }

  @Override
  public ItemBuilder setItemModel(String itemModel) {
    final ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      // Passing null clears the model. A string that NamespacedKey.fromString cannot parse also
      // yields null and so clears it too.
      meta.setItemModel(itemModel == null ? null : NamespacedKey.fromString(itemModel));
      item.setItemMeta(meta);
    }

    return this;
  }

  @Override
  public String getItemModel() {
    final ItemMeta meta = item.getItemMeta();
    if (meta != null && meta.getItemModel() != null) {
      return meta.getItemModel().toString();
    }

    return null;
  }

  @Override
  public boolean isItemModelSupported() {
    // This implementation always supports item models.
    return true;
  }

  @Override
  public ItemBuilder setDisplayName(String name) {
    final ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(name);
      item.setItemMeta(meta);
    }

    return this;
  }

  @Override
  public String getDisplayName() {
    final ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      // The custom display name takes priority, then the item name, and only then a name built
      // from the material type.
      if (meta.hasDisplayName()) return meta.getDisplayName();
      if (meta.hasItemName()) return meta.getItemName();
    }

    return StringUtil.humanize(item.getType());
  }

  @Override
  public ItemBuilder changeColorDisplayName(ChatColor color) {
    final ItemMeta meta = item.getItemMeta();
    // Existing color codes are stripped first so the new color replaces the old one instead of
    // stacking on it. The meta is not checked for null here.
    meta.setDisplayName(color + ChatColor.stripColor(meta.getDisplayName()));
    item.setItemMeta(meta);
    return this;
  }


  @Override
  public ItemBuilder setLore(List<String> lore) {
    // A lore Bukkit rejects with IllegalArgumentException is ignored, and the item keeps its
    // previous lore.
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta != null) {
        meta.setLore(lore);
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }
    return this;
  }

  @Override
  public ItemBuilder setLore(String... lore) {
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta != null) {
        meta.setLore(Arrays.asList(lore));
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }
    return this;
  }

  @Override
  public ItemBuilder removeLoreLine(String line) {
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta == null || !meta.hasLore()) return this;
      // Copying the lore lets the list be changed freely.
      final List<String> lore = new ArrayList<>(meta.getLore());
      if (lore.contains(line)) {
        // List.remove(Object) removes only the first line equal to the argument; later duplicates
        // stay.
        lore.remove(line);
        meta.setLore(lore);
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }

    return this;
  }

  @Override
  public ItemBuilder removeLastLoreLine() {
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta != null && meta.hasLore()) {
        final List<String> lore = new ArrayList<>(meta.getLore());
        lore.remove(lore.size() - 1);
        meta.setLore(lore);
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }

    return this;
  }

  @Override
  public ItemBuilder removeLoreLine(int index) {
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta == null || !meta.hasLore()) return this;
      final List<String> lore = new ArrayList<>(meta.getLore());
      // An index outside 0 to size-1 is ignored rather than throwing.
      if (!(index < 0 || index >= lore.size())) {
        lore.remove(index);
        meta.setLore(lore);
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }

    return this;
  }

  @Override
  public ItemBuilder addLoreLines(String... lines) {
    for (String s : lines) {
      // Each line goes through addLoreLine separately, so the meta is fetched and written back
      // once per line.
      this.addLoreLine(s);
    }

    return this;
  }

  @Override
  public ItemBuilder addLoreLine(String line) {
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta != null) {
        List<String> lore = new ArrayList<>();
        if (meta.hasLore()) {
          lore = new ArrayList<>(meta.getLore());
        }
        lore.add(line);

        meta.setLore(lore);
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }

    return this;
  }

  @Override
  public ItemBuilder addLoreLine(int index, String line) {
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta != null) {
        List<String> lore = new ArrayList<>();
        if (meta.hasLore()) {
          lore = new ArrayList<>(meta.getLore());
        }
        // The index may range from 0 to the current size; with two lines, index 2 appends. An
        // index outside that range throws IndexOutOfBoundsException, which the
        // IllegalArgumentException catch does not handle.
        lore.add(index, line);

        meta.setLore(lore);
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }

    return this;
  }

  @Override
  public ItemBuilder addLoreLine(String line, int pos) {
    try {
      final ItemMeta meta = item.getItemMeta();
      if (meta != null && meta.hasLore()) {
        final List<String> lore = new ArrayList<>(meta.getLore());

        // Replaces an existing line rather than inserting one; a pos outside the lore is ignored.
        if (pos < 0 || pos >= lore.size()) return this;
        lore.set(pos, line);
        meta.setLore(lore);
        item.setItemMeta(meta);
      }
    } catch (IllegalArgumentException ignored) {
    }

    return this;
  }

  @Override
  public ItemBuilder setLeatherColor(Color color) {
    // Items that are not leather armor are returned unchanged.
    if (!(item.getItemMeta() instanceof LeatherArmorMeta)) return this;

    final LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
    meta.setColor(color);
    item.setItemMeta(meta);

    return this;
  }

  @Override
  public ItemBuilder setArmorTrim(String materialNamespace, String patternNamespace) {
    if (materialNamespace == null || patternNamespace == null) return this;

    final ItemMeta itemMeta = item.getItemMeta();
    if (!(itemMeta instanceof ArmorMeta)) return this;

    // fromString accepts "minecraft:gold" and "gold" alike, but returns null for input such as
    // "GOLD", whose uppercase letters are not allowed in a key. That case falls through to the
    // lowercase retry below and becomes minecraft:gold.
    NamespacedKey materialKey = NamespacedKey.fromString(materialNamespace);
    if (materialKey == null && !materialNamespace.contains(":")) {
      materialKey = NamespacedKey.minecraft(materialNamespace.toLowerCase(Locale.ROOT));
    }

    NamespacedKey patternKey = NamespacedKey.fromString(patternNamespace);
    if (patternKey == null && !patternNamespace.contains(":")) {
      patternKey = NamespacedKey.minecraft(patternNamespace.toLowerCase(Locale.ROOT));
    }

    // A value that contains a colon but does not parse gets no retry, so it stays null and the
    // trim is left unchanged.
    if (materialKey == null || patternKey == null) return this;

    // Registry lookups return null for unknown keys, and the check below then leaves the item
    // untouched.
    TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
    TrimPattern trimPattern = Registry.TRIM_PATTERN.get(patternKey);

    if (trimMaterial == null || trimPattern == null) return this;

    ArmorMeta armorMeta = (ArmorMeta) itemMeta;
    armorMeta.setTrim(new ArmorTrim(trimMaterial, trimPattern));
    item.setItemMeta(armorMeta);

    return this;
  }

  @Override
  public String getArmorTrimMaterial() {
    final ItemMeta meta = item.getItemMeta();
    if (!(meta instanceof ArmorMeta)) return null;

    ArmorTrim trim = ((ArmorMeta) meta).getTrim();

    // Returns the full "namespace:key" form; the Key variants below return the NamespacedKey
    // itself.
    return trim == null ? null : trim.getMaterial().getKey().toString();
  }

  @Override
  public String getArmorTrimPattern() {
    final ItemMeta meta = item.getItemMeta();
    if (!(meta instanceof ArmorMeta)) return null;

    ArmorTrim trim = ((ArmorMeta) meta).getTrim();

    return trim == null ? null : trim.getPattern().getKey().toString();
  }

  @Override
  public ItemBuilder clearArmorTrim() {
    final ItemMeta meta = item.getItemMeta();
    if (!(meta instanceof ArmorMeta)) return this;

    ((ArmorMeta) meta).setTrim(null);
    item.setItemMeta(meta);

    return this;
  }

  @Override
  public NamespacedKey getArmorTrimPatternKey() {
    final ItemMeta meta = item.getItemMeta();
    if (!(meta instanceof ArmorMeta)) return null;

    ArmorTrim trim = ((ArmorMeta) meta).getTrim();

    return trim == null ? null : trim.getPattern().getKey();
  }

  @Override
  public NamespacedKey getArmorTrimMaterialKey() {
    final ItemMeta meta = item.getItemMeta();
    if (!(meta instanceof ArmorMeta)) return null;

    ArmorTrim trim = ((ArmorMeta) meta).getTrim();

    return trim == null ? null : trim.getMaterial().getKey();
  }

  @Override
  public boolean isArmorMeta() {
    return item.getItemMeta() instanceof ArmorMeta;
  }

  @Override
  public ItemBuilder setHeadOwner(String owner) {
    if (!(item.getItemMeta() instanceof SkullMeta)) return this;
    final SkullMeta meta = (SkullMeta) item.getItemMeta();

    // This sets the owner by player name; the OfflinePlayer overload below sets the owner from a
    // player object.
    meta.setOwner(owner);
    item.setItemMeta(meta);
    return this;
  }

  @Override
  public ItemBuilder setHeadOwner(OfflinePlayer owner) {
    if (!(item.getItemMeta() instanceof SkullMeta)) return this;

    final SkullMeta meta = (SkullMeta) item.getItemMeta();
    meta.setOwningPlayer(owner);
    item.setItemMeta(meta);

    return this;
  }

  @Override
  public ItemBuilder setInfinityDurability() {
    // Marks the item unbreakable through its meta, so it never wears out.
    final ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setUnbreakable(true);
      item.setItemMeta(meta);
    }
    return this;
  }

  @Override
  public ItemBuilder addItemFlag(ItemFlag flag) {
    // Air has no item meta, so the flag methods return early instead of working on a null meta.
    if (item.getType() == Material.AIR) return this;
    final ItemMeta im = item.getItemMeta();
    im.addItemFlags(flag);
    item.setItemMeta(im);
    return this;
  }

  @Override
  public ItemBuilder addItemFlags(ItemFlag... flags) {
    if (item.getType() == Material.AIR) return this;
    final ItemMeta im = item.getItemMeta();
    for (ItemFlag flag : flags) {
      im.addItemFlags(flag);
    }

    item.setItemMeta(im);
    return this;
  }

  @Override
  public List<String> getLore() {
    // Returns the meta's lore when present; otherwise a new, empty, modifiable list.
    return item.getItemMeta() != null && item.getItemMeta().getLore() != null ?
        item.getItemMeta().getLore() : new ArrayList<>();
  }

  @Override
  public ItemBuilder addTag(String tag) {
    // The tag name is stored as its own string value, so it works as a presence marker read
    // through getNbtTagString.
    return this.setNbtTag(tag, tag);
  }

  @Override
  public ItemBuilder setNbtTag(String tag, String value) {
    if (item.getType() == Material.AIR || item.getItemMeta() == null) {
      return this;
    }

    final ItemMeta meta = item.getItemMeta();

    NamespacedKey key;
    // "shop:price" splits into namespace "shop" and key "price". With a limit of 2, any later
    // colons stay in the key, and a tag with no colon, such as "price", goes under the plugin's
    // namespace. NamespacedKey rejects invalid characters with an exception, which is not caught
    // in this method.
    if (tag.contains(":")) {
      final String[] parts = tag.split(":", 2);
      key = new NamespacedKey(parts[0], parts[1]);
    } else {
      key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
    }
    meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
    item.setItemMeta(meta);
    return this;
  }

  @Override
  public String getNbtTagString(String tag) {
    if (item.getType() == Material.AIR || item.getItemMeta() == null) {
      return null;
    }
    try {
      final ItemMeta meta = item.getItemMeta();
      NamespacedKey key;
      if (tag.contains(":")) {
        final String[] parts = tag.split(":", 2);
        key = new NamespacedKey(parts[0], parts[1]);
      } else {
        key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
      }
      // Returns null when the key is absent or holds a non-string value, and also on any
      // exception, after printing it.
      return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  @Override
  public ItemBuilder setNbtTag(String tag, int value) {
    if (item.getType() == Material.AIR || item.getItemMeta() == null) {
      return this;
    }
    try {
      final ItemMeta meta = item.getItemMeta();
      NamespacedKey key;
      if (tag.contains(":")) {
        final String[] parts = tag.split(":", 2);
        key = new NamespacedKey(parts[0], parts[1]);
      } else {
        key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
      }
      meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, value);
      item.setItemMeta(meta);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return this;
  }

  @Override
  public int getNbtTagInt(String tag) {
    if (item.getType() == Material.AIR || item.getItemMeta() == null) {
      // -1 stands for air, missing meta, an absent key or a failure, so a stored value of -1 looks
      // the same as no value.
      return -1;
    }
    try {
      final ItemMeta meta = item.getItemMeta();
      NamespacedKey key;
      if (tag.contains(":")) {
        final String[] parts = tag.split(":", 2);
        key = new NamespacedKey(parts[0], parts[1]);
      } else {
        key = new NamespacedKey(NMSFactoryImpl.PLUGIN_INSTANCE.getOriginal(), tag);
      }
      final Integer value = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
      return value == null ? -1 : value;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return -1;
  }

  @Override
  public ItemBuilder setBookTitle(String title) {
    if (item.getType() == Material.AIR || item.getItemMeta() == null) {
      return this;
    }

    final ItemMeta meta = item.getItemMeta();
    if (meta instanceof BookMeta) {
      final BookMeta bookMeta = (BookMeta) meta;
      bookMeta.setTitle(title);
      item.setItemMeta(bookMeta);
    }

    return this;
  }

  @Override
  public ItemBuilder setBookAuthor(String author) {
    if (item.getType() == Material.AIR || item.getItemMeta() == null) {
      return this;
    }

    final ItemMeta meta = item.getItemMeta();
    if (meta instanceof BookMeta) {
      final BookMeta bookMeta = (BookMeta) meta;
      bookMeta.setAuthor(author);
      item.setItemMeta(bookMeta);
    }

    return this;
  }

  @Override
  public ItemBuilder addBookPage(BaseComponent[] content) {
    if (item.getType() == Material.AIR || item.getItemMeta() == null) {
      return this;
    }

    final ItemMeta meta = item.getItemMeta();
    if (meta instanceof BookMeta) {
      final BookMeta bookMeta = (BookMeta) meta;
      // The component array is appended as one new page after any existing pages.
      bookMeta.spigot().addPage(content);
      item.setItemMeta(bookMeta);
    }

    return this;
  }

  @Override
  public ItemStack build() {
    // The same live stack is returned, so further calls on this builder still change it.
    return item;
  }

}
