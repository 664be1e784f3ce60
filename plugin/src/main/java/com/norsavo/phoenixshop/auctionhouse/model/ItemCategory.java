/*
 * Sorts items into broad categories: named turns user text into a category, and matches tests a
 * stack against one category by material type, fixed name lists or enchantments.
 */
package com.norsavo.phoenixshop.auctionhouse.model;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Broad item categories, matched by material and enchantments.
 */
public enum ItemCategory {

	BLOCKS, COMBAT, TOOLS, FOOD, POTIONS, ENCHANTED_BOOKS, ENCHANTED;

	private static final String[] TOOL_SUFFIXES = {"_PICKAXE", "_AXE", "_SHOVEL", "_HOE"};
	private static final String[] TOOL_NAMES = {"SHEARS", "FISHING_ROD", "FLINT_AND_STEEL", "BRUSH",
			"SPYGLASS", "CARROT_ON_A_STICK", "WARPED_FUNGUS_ON_A_STICK"};
	private static final String[] COMBAT_SUFFIXES = {"_SWORD", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};
	private static final String[] COMBAT_NAMES = {"BOW", "CROSSBOW", "TRIDENT", "MACE", "SHIELD",
			"ARROW", "SPECTRAL_ARROW", "TOTEM_OF_UNDYING", "ELYTRA"};
	private static final String[] POTION_NAMES = {"POTION", "SPLASH_POTION", "LINGERING_POTION",
			"TIPPED_ARROW", "OMINOUS_BOTTLE"};

	/**
	 * Returns null for null or unknown input; text is trimmed, upper-cased and dashes or spaces
	 * become underscores, so "enchanted books" gives ENCHANTED_BOOKS.
	 */
	public static ItemCategory named(String name) {
		if (name == null) {
			return null;
		}
		try {
			return valueOf(name.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Each category is tested alone and they overlap, so an enchanted diamond sword matches both
	 * COMBAT and ENCHANTED.
	 */
	public boolean matches(ItemStack item) {
		Material type = item.getType();
		String name = type.name();
		switch (this) {
			case BLOCKS:
				return type.isBlock();
			case COMBAT:
				// Suffixes cover every material tier, e.g. NETHERITE_SWORD ends with _SWORD.
				return ends(name, COMBAT_SUFFIXES) || in(name, COMBAT_NAMES);
			case TOOLS:
				return ends(name, TOOL_SUFFIXES) || in(name, TOOL_NAMES);
			case FOOD:
				return type.isEdible();
			case POTIONS:
				return in(name, POTION_NAMES);
			case ENCHANTED_BOOKS:
				return type == Material.ENCHANTED_BOOK;
			// ENCHANTED and the default branch share the enchantment test.
			case ENCHANTED:
			default:
				return !item.getEnchantments().isEmpty();
		}
	}

	/**
	 * Exact, case-sensitive comparison against upper-case material names.
	 */
	private static boolean in(String name, String[] names) {
		for (String candidate : names) {
			if (candidate.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True on the first suffix the name ends with.
	 */
	private static boolean ends(String name, String[] suffixes) {
		for (String suffix : suffixes) {
			if (name.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
}
