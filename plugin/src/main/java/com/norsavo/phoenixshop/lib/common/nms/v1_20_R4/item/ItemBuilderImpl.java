/*
 * Wraps one mutable Bukkit ItemStack and edits it through chained calls, with build returning the
 * stack. Most meta edits read the meta, change it and write it back with setItemMeta, because
 * getItemMeta hands out a copy. NBT setters instead copy the stack to its server-side form, change
 * the tag and store a new Bukkit copy in the item field. After such a call, build returns a
 * different object from the one passed in or returned earlier.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.item;

import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.nbt.NBTTagCompound;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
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

public class ItemBuilderImpl implements ItemBuilder {

    /**
     * Not final, because the NBT setters replace it with a new stack.
     */
    private ItemStack item;

    public ItemBuilderImpl(ItemStack item) {
        // The given stack is used directly, so edits change the caller's stack until an NBT setter
        // swaps in a copy.
        this.item = item;
    }

    public ItemBuilderImpl(Material material) {
        item = new ItemStack(material,1);
    }

    public ItemBuilderImpl(Material material, byte data) {
        // Uses the four-argument ItemStack constructor with amount 1, damage 0 and the given data
        // byte.
        item = new ItemStack(material,1,(short) 0,data);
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
        ItemMeta im = item.getItemMeta();
        if (im instanceof PotionMeta) {
            ((PotionMeta) im).setColor(color);
        }
        // The meta is written back for every item type, but only PotionMeta receives the color.
        item.setItemMeta(im);
        return this;
    }

    @Override
    public ItemBuilder addEnchant(Enchantment enchantment, int level) {
        // The unsafe variant skips level and item-type checks, so for example level 10 on any
        // material is accepted.
        item.addUnsafeEnchantment(enchantment,level);
        return this;
    }

    @Override
    public ItemBuilder removeEnchant(Enchantment enchantment) {
        item.removeEnchantment(enchantment);
        return this;
    }

    @Override
    public ItemBuilder setCustomModelData(int customModelData) {
        ItemMeta meta = item.getItemMeta();
        // Items without meta, such as AIR, are left unchanged here and in the other setters with
        // this check.
        if(meta != null) {
            meta.setCustomModelData(customModelData);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public int getCustomModelData() {
        ItemMeta meta = item.getItemMeta();
        if(meta != null && meta.hasCustomModelData()) {
            return meta.getCustomModelData();
        }
        // 0 is returned both when no model data is set and when 0 was stored, so the two cases
        // look the same.
        return 0;
    }

    @Override
    public ItemBuilder setDisplayName(String displayName) {
        ItemMeta meta = item.getItemMeta();
        if(meta != null) {
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public String getDisplayName() {
        ItemMeta meta = item.getItemMeta();
        if(meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        // With no custom name, this falls back to a name built by StringUtil.humanize from the
        // material.
        return StringUtil.humanize(item.getType());
    }

    @Override
    public ItemBuilder changeColorDisplayName(ChatColor chatColor) {
        ItemMeta im = item.getItemMeta();
        // Existing color codes are stripped before the new color is prefixed, so the name ends up
        // with this single color.
        im.setDisplayName(chatColor + ChatColor.stripColor(im.getDisplayName()));
        item.setItemMeta(im);
        return this;
    }

    @Override
    public ItemBuilder setLore(List<String> lore) {
        try {
            ItemMeta meta = item.getItemMeta();
            if(meta != null) {
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder setLore(String... lore) {
        try {
            ItemMeta meta = item.getItemMeta();
            if(meta != null) {
                meta.setLore(Arrays.asList(lore));
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(String line) {
        try {
            ItemMeta im = item.getItemMeta();
            if(im == null) return this;
            // The lore is copied into a new ArrayList so it can be edited before being written
            // back.
            List<String> lore = im.hasLore() ? new ArrayList<>(im.getLore()) : new ArrayList<>();
            if(!lore.contains(line)) return this;
            // remove(Object) drops only the first equal line, so removing "a" from ["a","b","a"]
            // leaves ["b","a"].
            lore.remove(line);
            im.setLore(lore);
            item.setItemMeta(im);
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder removeLastLoreLine() {
        try {
            ItemMeta im = item.getItemMeta();
            if(im != null && im.hasLore() && !im.getLore().isEmpty()) {
                List<String> lore = new ArrayList<>(im.getLore());
                lore.remove(lore.size() - 1);
                im.setLore(lore);
                item.setItemMeta(im);
            }
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder removeLoreLine(int index) {
        try {
            ItemMeta im = item.getItemMeta();
            if(im == null) return this;
            List<String> lore = im.hasLore() ? new ArrayList<>(im.getLore()) : new ArrayList<>();
            // An out-of-range index is ignored, so the item stays unchanged instead of the list
            // throwing.
            if(index < 0 || index >= lore.size()) return this;
            lore.remove(index);
            im.setLore(lore);
            item.setItemMeta(im);
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLines(String... lines) {
        for(String line : lines) {
            // Each line runs a full read and write of the meta, so lines are appended in argument
            // order.
            addLoreLine(line);
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if(meta != null) {
                List<String> lore = new ArrayList<>();
                if(meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }
                lore.add(line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(int index, String line) {
        try {
            ItemMeta meta = item.getItemMeta();
            if(meta != null) {
                List<String> lore = new ArrayList<>();
                if(meta.hasLore()) {
                    lore = new ArrayList<>(meta.getLore());
                }
                // The index must lie between 0 and the lore size; otherwise List.add throws
                // IndexOutOfBoundsException, which this catch does not cover.
                lore.add(index, line);
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder addLoreLine(String line, int pos) {
        try {
            ItemMeta im = item.getItemMeta();
            // This overwrites an existing line rather than inserting one: with lore ["a","b"] and
            // pos 1, the result is ["a", line]. It does nothing when there is no lore or pos is
            // out of range.
            if(im != null && im.hasLore()) {
                List<String> lore = new ArrayList<>(im.getLore());
                if(pos < 0 || pos >= lore.size()) return this;
                lore.set(pos, line);
                im.setLore(lore);
                item.setItemMeta(im);
            }
        } catch (IllegalArgumentException exception) {
            return this;
        }
        return this;
    }

    @Override
    public ItemBuilder setLeatherColor(Color color) {
        if(!(item.getItemMeta() instanceof LeatherArmorMeta)) return this;
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        meta.setColor(color);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setArmorTrim(String materialNamespace, String patternNamespace) {
        if(materialNamespace == null || patternNamespace == null) return this;
        ItemMeta itemMeta = item.getItemMeta();
        if(!(itemMeta instanceof ArmorMeta)) return this;
        // fromString accepts "ns:key" or a bare lowercase key; a bare key with invalid characters
        // such as "GOLD" gives null. That case falls through to minecraft:gold below.
        NamespacedKey materialKey = NamespacedKey.fromString(materialNamespace);
        if(materialKey == null && !materialNamespace.contains(":")) {
            materialKey = NamespacedKey.minecraft(materialNamespace.toLowerCase(Locale.ROOT));
        }
        NamespacedKey patternKey = NamespacedKey.fromString(patternNamespace);
        if(patternKey == null && !patternNamespace.contains(":")) {
            patternKey = NamespacedKey.minecraft(patternNamespace.toLowerCase(Locale.ROOT));
        }
        // A value that contains a colon but fails to parse gives no fallback key, so the method
        // ends here.
        if(materialKey == null || patternKey == null) return this;
        TrimMaterial trimMaterial = Registry.TRIM_MATERIAL.get(materialKey);
        TrimPattern trimPattern = Registry.TRIM_PATTERN.get(patternKey);
        // Keys missing from the trim registries are ignored, and the item keeps its current trim.
        if(trimMaterial == null || trimPattern == null) return this;
        ArmorMeta armorMeta = (ArmorMeta) itemMeta;
        armorMeta.setTrim(new ArmorTrim(trimMaterial, trimPattern));
        item.setItemMeta(armorMeta);
        return this;
    }

    @Override
    public String getArmorTrimMaterial() {
        ItemMeta meta = item.getItemMeta();
        if(!(meta instanceof ArmorMeta)) return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if(trim == null) return null;
        // Returns the full "namespace:key" string of the material; the pattern getter below does
        // the same for the pattern.
        return trim.getMaterial().getKey().toString();
    }

    @Override
    public String getArmorTrimPattern() {
        ItemMeta meta = item.getItemMeta();
        if(!(meta instanceof ArmorMeta)) return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if(trim == null) return null;
        return trim.getPattern().getKey().toString();
    }

    @Override
    public ItemBuilder clearArmorTrim() {
        ItemMeta meta = item.getItemMeta();
        if(!(meta instanceof ArmorMeta)) return this;
        ((ArmorMeta) meta).setTrim(null);
        // Setting the trim to null removes it; items without ArmorMeta are skipped.
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public NamespacedKey getArmorTrimPatternKey() {
        ItemMeta meta = item.getItemMeta();
        if(!(meta instanceof ArmorMeta)) return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if(trim == null) return null;
        // These key getters match the string getters but return the NamespacedKey itself, or null
        // when there is no trim.
        return trim.getPattern().getKey();
    }

    @Override
    public NamespacedKey getArmorTrimMaterialKey() {
        ItemMeta meta = item.getItemMeta();
        if(!(meta instanceof ArmorMeta)) return null;
        ArmorTrim trim = ((ArmorMeta) meta).getTrim();
        if(trim == null) return null;
        return trim.getMaterial().getKey();
    }

    @Override
    public boolean isArmorMeta() {
        return item.getItemMeta() instanceof ArmorMeta;
    }

    @Override
    public ItemBuilder setHeadOwner(String name) {
        if(!(item.getItemMeta() instanceof SkullMeta)) return this;
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(name);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setHeadOwner(OfflinePlayer offlinePlayer) {
        if(!(item.getItemMeta() instanceof SkullMeta)) return this;
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(offlinePlayer);
        item.setItemMeta(meta);
        return this;
    }

    @Override
    public ItemBuilder setInfinityDurability() {
        // Marks the item unbreakable through its meta, so it never wears out.
        ItemMeta meta = item.getItemMeta();
        if(meta != null) {
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
        return this;
    }

    @Override
    public ItemBuilder addItemFlag(ItemFlag itemFlag) {
        // AIR has no item meta, so it is skipped here before im would be used.
        if (item.getType() == Material.AIR) return this;
        ItemMeta im = item.getItemMeta();
        im.addItemFlags(itemFlag);
        item.setItemMeta(im);
        return this;
    }

    @Override
    public ItemBuilder addItemFlags(ItemFlag... flags) {
        if (item.getType() == Material.AIR) return this;
        ItemMeta im = item.getItemMeta();
        for (ItemFlag itemFlag : flags) {
            im.addItemFlags(itemFlag);
        }
        item.setItemMeta(im);
        return this;
    }

    @Override
    public List<String> getLore() {
        // The result is the lore of a meta copy, or a new empty list, so changing it does not
        // change the item.
        return item.getItemMeta() != null && item.getItemMeta().getLore() != null ? item.getItemMeta().getLore() : new ArrayList<>();
    }

    @Override
    public ItemBuilder addTag(String key) {
        // The key is stored as its own value, so getNbtTagString(key) then returns key.
        return setNbtTag(key,key);
    }

    @Override
    public ItemBuilder setNbtTag(String key, String value) {
        // The stack is converted to a server-side copy, its tag from v() is taken or created, the
        // value is written, and the tag is set back with c. The copy is then converted back, so
        // the item field points to a new stack.
        net.minecraft.world.item.ItemStack craftPotionItem = CraftItemStack.asNMSCopy(item);
        NBTTagCompound tag = craftPotionItem.v();
        if (tag == null) {
            tag = new NBTTagCompound();
        }
        tag.a(key, value);
        craftPotionItem.c(tag);

        this.item = CraftItemStack.asBukkitCopy(craftPotionItem);
        return this;
    }

    @Override
    public String getNbtTagString(String key) {
        try {
            net.minecraft.world.item.ItemStack craftPotionItem = CraftItemStack.asNMSCopy(item);
            NBTTagCompound tag = craftPotionItem.v();
            // null means the tag or key is missing or reading failed, whatever the stored type.
            if (tag == null || !tag.e(key)) return null;
            return tag.l(key);
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public ItemBuilder setNbtTag(String key, int value) {
        net.minecraft.world.item.ItemStack craftPotionItem = CraftItemStack.asNMSCopy(item);
        NBTTagCompound tag = craftPotionItem.v();
        if (tag == null) {
            tag = new NBTTagCompound();
        }
        tag.a(key, value);
        craftPotionItem.c(tag);

        this.item = CraftItemStack.asBukkitCopy(craftPotionItem);
        return this;
    }

    @Override
    public int getNbtTagInt(String key) {
        try {
            net.minecraft.world.item.ItemStack craftPotionItem = CraftItemStack.asNMSCopy(item);
            NBTTagCompound tag = craftPotionItem.v();
            // -1 marks a missing key or a read failure, so a stored -1 cannot be told apart from
            // those cases.
            if (tag == null || !tag.e(key)) return -1;
            return tag.h(key);
        } catch (Exception exception) {
            return -1;
        }
    }

    @Override
    public ItemBuilder setBookTitle(String title) {
        // Nothing changes unless the stack already carries meta, so a stack with no meta applied
        // yet is left as it is; the other book methods check the same way.
        if(!item.hasItemMeta() || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        if(meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setTitle(title);
            item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemBuilder setBookAuthor(String author) {
        if(!item.hasItemMeta() || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        if(meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            bookMeta.setAuthor(author);
            item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemBuilder addBookPage(BaseComponent[] component) {
        if(!item.hasItemMeta() || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        if(meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            // The components are flattened to legacy text, so only their text, colors and
            // formatting reach the page.
            bookMeta.addPage(TextComponent.toLegacyText(component));
            item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemBuilder setBookPages(BaseComponent[]... components) {
        if(!item.hasItemMeta() || item.getItemMeta() == null) {
            return this;
        }
        ItemMeta meta = item.getItemMeta();
        if(meta instanceof BookMeta) {
            BookMeta bookMeta = (BookMeta) meta;
            // Each component array becomes one page, and the whole set replaces any existing
            // pages.
            bookMeta.setPages(Arrays.stream(components).map(TextComponent::toLegacyText).toArray(String[]::new));
            item.setItemMeta(bookMeta);
        }
        return this;
    }

    @Override
    public ItemStack build() {
        // The internal stack is returned, not a copy, so later calls on this builder change it
        // too, except for NBT setters, which move to a new stack.
        return item;
    }
}
