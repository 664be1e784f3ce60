// Stand-in for the server's item factory (CraftBukkit's CraftItemFactory): which meta kind each material gets, and meta equality.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftItemFactory implements ItemFactory {

    /** A fresh meta of the kind the material takes. */
    public static CraftMetaItem newMeta(Material material) {
        String name = material.name();
        if (name.endsWith("_HEAD") && !name.contains("_WALL_") || name.endsWith("_SKULL") && !name.contains("_WALL_")) {
            return new CraftMetas.Skull(material);
        }
        if (name.endsWith("POTION") || material == Material.TIPPED_ARROW) {
            return new CraftMetas.Potion(material);
        }
        if (material == Material.WRITTEN_BOOK || material == Material.WRITABLE_BOOK) {
            return new CraftMetas.Book(material);
        }
        if (name.endsWith("_BANNER") && !name.contains("_WALL_")) {
            return new CraftMetas.Banner(material);
        }
        if (name.endsWith("SHULKER_BOX") || material == Material.CHEST || material == Material.TRAPPED_CHEST
                || material == Material.BARREL || material == Material.HOPPER || material == Material.DISPENSER
                || material == Material.DROPPER || material == Material.SPAWNER || name.endsWith("_SIGN") && !name.contains("_WALL_")) {
            return new CraftMetas.BlockState(material);
        }
        if (name.endsWith("BUNDLE")) {
            return new CraftMetas.Bundle(material);
        }
        if (material == Material.ENCHANTED_BOOK) {
            return new CraftMetas.EnchantmentStorage(material);
        }
        if (material == Material.FIREWORK_ROCKET) {
            return new CraftMetas.Firework(material);
        }
        if (material == Material.FIREWORK_STAR) {
            return new CraftMetas.Charge(material);
        }
        if (material == Material.KNOWLEDGE_BOOK) {
            return new CraftMetas.KnowledgeBook(material);
        }
        if (name.startsWith("LEATHER_") && (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS") || name.endsWith("HORSE_ARMOR"))) {
            return new CraftMetas.LeatherArmor(material);
        }
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) {
            return new CraftMetas.Armor(material);
        }
        if (material == Material.FILLED_MAP) {
            return new CraftMetas.MapItem(material);
        }
        if (material == Material.GOAT_HORN) {
            return new CraftMetas.MusicInstrumentItem(material);
        }
        if (material == Material.SUSPICIOUS_STEW) {
            return new CraftMetas.SuspiciousStew(material);
        }
        if (name.endsWith("_SPAWN_EGG")) {
            return new CraftMetas.SpawnEgg(material);
        }
        return new CraftMetaItem(material);
    }

    /** A fresh meta of the serialized meta type (as written by CraftMetaItem.serialize). */
    static CraftMetaItem newMetaOfType(String metaType) {
        for (Material probe : new Material[] {Material.PLAYER_HEAD, Material.POTION, Material.WRITTEN_BOOK, Material.WHITE_BANNER,
                Material.SHULKER_BOX, Material.BUNDLE, Material.ENCHANTED_BOOK, Material.FIREWORK_ROCKET, Material.FIREWORK_STAR,
                Material.KNOWLEDGE_BOOK, Material.LEATHER_HELMET, Material.IRON_HELMET, Material.FILLED_MAP, Material.GOAT_HORN,
                Material.SUSPICIOUS_STEW, Material.PIG_SPAWN_EGG}) {
            CraftMetaItem meta = newMeta(probe);
            if (meta.metaType().equals(metaType.toUpperCase(Locale.ROOT))) {
                meta.material = null;
                return meta;
            }
        }
        return new CraftMetaItem(null);
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        return material == null || material.isAir() ? null : newMeta(material);
    }

    /** A plain meta fits every item; a kind-specific one only the materials of its kind. */
    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        if (meta == null) {
            return true;
        }
        if (material == null || material.isAir()) {
            return false;
        }
        return meta.getClass() == CraftMetaItem.class || newMeta(material).getClass() == meta.getClass();
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == meta2) {
            return true;
        }
        if (meta1 == null) {
            return ((CraftMetaItem) meta2).isEmpty();
        }
        if (meta2 == null) {
            return ((CraftMetaItem) meta1).isEmpty();
        }
        return meta1.equals(meta2);
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        return meta == null ? null : ((CraftMetaItem) meta).copyFor(material);
    }

    /** An item from "stone", "minecraft:stone" or "stone[...]" (the components are not read). */
    @Override
    public ItemStack createItemStack(String input) {
        String name = input.trim();
        int cut = name.indexOf('[');
        if (cut < 0) {
            cut = name.indexOf('{');
        }
        Material material = Material.matchMaterial(cut < 0 ? name : name.substring(0, cut));
        if (material == null) {
            throw new IllegalArgumentException("Could not parse ItemStack: " + input);
        }
        return new ItemStack(material);
    }
}
