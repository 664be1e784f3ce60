/*
 * Decides whether a named item should be refused from a player shop because its display name
 * matches a guarded name while the item itself resolves to no plugin item key. refusal first
 * checks the configured protected names, then an index that maps reduced item names to the plugin
 * that owns them. The index is built lazily by known() from the namespaced item hooks and from the
 * units of existing player shops. It is reused for ten minutes, or rebuilt early after
 * invalidate() or warm().
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.util.Text;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Lookalikes {

	/**
	 * Ten minutes; known() returns the cached map while it is younger than this.
	 */
	private static final long REFRESH_MILLIS = 600000L;
	private static final long WARM_DELAY_TICKS = 100L;

	private static final String[] NAMESPACES = {
			"phoenixcrates", "nexo", "itemsadder", "mmoitem", "mythicitem",
			"executableitem", "executableblock", "craftengine", "slimefun"
	};

	private final PhoenixShop plugin;
	private Map<String, String> known = Collections.emptyMap();
	/**
	 * Zero forces the next known() call to rebuild, since now minus zero exceeds the refresh
	 * window.
	 */
	private long builtAt;

	public Lookalikes(PhoenixShop plugin) {
		this.plugin = plugin;
	}

	public void invalidate() {
		builtAt = 0L;
	}

	/**
	 * Rebuilds the index of known plugin item names a moment after it is called.
	 */
	public void warm() {
		// invalidate runs first inside the task so that known() rebuilds instead of returning the
		// cached map.
		plugin.getScheduler().runSync(() -> { invalidate(); known(); }, WARM_DELAY_TICKS);
	}

	/**
	 * Why this item cannot be kept, or null if nothing stands in the way.
	 *
	 * @param trading whether the refusal is worded for a trade
	 */
	public String[] refusal(ItemStack item, boolean trading) {
		if (item == null || item.getType() == Material.AIR) return null;
		// An item that already resolves to a plugin key is the real thing, so it is never a
		// lookalike.
		if (ItemMatch.keyOf(item) != null) return null;

		ItemMeta meta = item.getItemMeta();
		if (meta == null || !meta.hasDisplayName()) return null;
		String display = ChatColor.stripColor(meta.getDisplayName());
		String name = words(display);
		// A name that reduces to nothing cannot be compared against anything.
		if (name.isEmpty()) return null;

		// Protected names are checked before the plugin index, so a configured name takes
		// precedence; when trading, both cases use the same trade message.
		for (String protectedName : plugin.getChestShopSettings().getPlayerShopProtectedNames()) {
			if (matches(protectedName, display))
				return Translations.t(trading ? "player-shops.lookalike.trade" : "player-shops.lookalike.protected",
						"%item%", display);
		}

		// This local shadows the plugin field for the rest of the method; it holds the owning
		// plugin's name.
		String plugin = known().get(name);
		if (plugin == null) return null;
		return Translations.t(trading ? "player-shops.lookalike.trade" : "player-shops.lookalike.plugin",
				"%item%", display, "%plugin%", plugin);
	}

	private Map<String, String> known() {
		long now = System.currentTimeMillis();
		if (now - builtAt < REFRESH_MILLIS) return known;

		Map<String, String> names = new HashMap<>();

		for (String namespace : NAMESPACES) {
			NamespacedItemHook hook = plugin.getHookRegistry().getNamespacedHook(namespace);
			if (hook == null) continue;
			learn(names, namespace, hook);
		}

		for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
			ItemStack unit = shop.unit();
			ItemKey key = ItemMatch.keyOf(unit);
			if (key == null) continue;
			String id = key.getId();
			int colon = id.indexOf(':');
			// For example, "nexo:ruby_sword" gives namespace "nexo" and remembers "ruby_sword"; an
			// id without a colon, or with one at index 0, is used whole for both.
			String namespace = colon > 0 ? id.substring(0, colon) : id;
			String plugin = PlayerShopTransactions.pluginName(namespace);
			remember(names, words(ChatColor.stripColor(Text.itemName(unit))), plugin);
			remember(names, words(colon > 0 ? id.substring(colon + 1) : id), plugin);
		}

		// The field and timestamp change only after a complete build, so an exception partway
		// through leaves the old map and makes the next call retry.
		known = names;
		builtAt = now;
		return names;
	}

	private void learn(Map<String, String> names, String namespace, NamespacedItemHook hook) {
		String plugin = PlayerShopTransactions.pluginName(namespace);
		Collection<String> ids;
		// If listing fails, a warning is logged and only this namespace is skipped.
		try { ids = hook.getIds(); }
		catch (RuntimeException | LinkageError ex) {
			this.plugin.getLogger().warn("Could not list the " + plugin + " items for the fake item check: " + ex);
			return;
		}
		for (String id : ids) {
			remember(names, words(id), plugin);
			// A failure on one id is ignored so the rest still load; the id's own name was already
			// remembered above.
			try {
				ItemStack item = hook.getItemFromId(id);
				if (item == null || item.getType() == Material.AIR) continue;
				remember(names, words(ChatColor.stripColor(Text.itemName(item))), plugin);
			} catch (RuntimeException | LinkageError ignored) {
			}
		}
	}

	private static void remember(Map<String, String> names, String name, String plugin) {
		// The first plugin to claim a name keeps it, so hooks in NAMESPACES order win over shop
		// units.
		if (!name.isEmpty()) names.putIfAbsent(name, plugin);
	}

	/**
	 * True when the item name is one of the guarded ones. Without a star the reduced word forms
	 * are compared; with stars, each star stands for any text.
	 */
	private static boolean matches(String pattern, String display) {
		if (pattern == null || pattern.trim().isEmpty()) return false;
		pattern = pattern.trim();
		if (!pattern.contains("*")) return words(pattern).equals(words(display));

		List<String> bits = new ArrayList<>();
		// The -1 limit keeps empty trailing pieces, so "ruby*" yields "ruby" and "" and still ends
		// in ".*"; quoting makes each piece literal.
		for (String bit : flatten(pattern).split("\\*", -1)) bits.add(java.util.regex.Pattern.quote(bit.trim()));
		String name = flatten(display).replaceAll("", " ").trim();
		// matches() requires the whole name to fit the pattern, not just a part of it.
		return java.util.regex.Pattern.compile(String.join(".*", bits)).matcher(name).matches();
	}

	/**
	 * A flattened name split into its parts, sorted and joined by spaces.
	 */
	static String words(String text) {
		String[] letters = flatten(text).split("");
		List<String> words = new ArrayList<>();
		for (String letter : letters) if (!letter.isEmpty()) words.add(letter);
		// Sorting makes the result ignore the order of the pieces.
		Collections.sort(words);
		return String.join(" ", words);
	}

	private static String flatten(String text) {
		// Null becomes empty text, and colour codes are stripped before the NFD decomposition.
		String plain = MARKS.matcher(Normalizer.normalize(ChatColor.stripColor(text == null ? "" : text), Normalizer.Form.NFD)).replaceAll("");
		StringBuilder out = new StringBuilder(plain.length());
		// Locale.ROOT keeps lower-casing independent of the server's default locale; characters
		// found in SMALL_CAPS are replaced by the letter at the same index in LETTERS.
		for (char c : plain.toLowerCase(Locale.ROOT).toCharArray()) {
			int small = SMALL_CAPS.indexOf(c);
			out.append(small >= 0 ? LETTERS.charAt(small) : c);
		}
		return out.toString();
	}

	private static final String SMALL_CAPS = "";
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
	private static final java.util.regex.Pattern MARKS = java.util.regex.Pattern.compile("");
}
