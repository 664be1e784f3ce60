package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * A thing the player can do to a slot, bound to clicks through the
 * {@code click-mappings} configuration.
 *
 * <p>
 * {@link #NONE} is the default for every click. {@link #PREVIEW} is carried
 * out by a {@link Handler} set from outside, and without one it is not
 * available.
 */
public enum ItemClick {
    /**
     * Each constant is declared as (buying, instant); the second flag is true only for BUY_ONE,
     * SELL_ONE, BUY_STACK and SELL_ALL.
     */
    BUY(true, false),

    SELL(false, false),

    BUY_ONE(true, true),

    SELL_ONE(false, true),

    BUY_STACK(true, true),

    SELL_ALL(false, true),

    /**
     * Carried out by a {@link Handler} set through
     * {@link #setHandler(ItemClick, Handler)}; not available when there is none.
     */
    PREVIEW(true, false),

    /**
     * Do nothing. This is what an unbound click resolves to.
     */
    NONE(false, false);

    /**
     * Whether the action is on the buying side.
     */
    @Getter
    private final boolean buying;

    /**
     * Whether the action is carried out at once on the click, as set by the second constructor
     * argument.
     */
    @Getter
    private final boolean instant;

    ItemClick(boolean buying, boolean instant) {
        this.buying = buying;
        this.instant = instant;
    }

    /**
     * True for an action that is carried out by an outside handler.
     *
     * @return true for {@link #PREVIEW}
     */
    public boolean isExternal() {
        return this == PREVIEW;
    }

    /**
     * The handler set for this action.
     *
     * @return the handler, or null when there is none
     */
    public Handler handler() {
        return HANDLERS.get(this);
    }

    /**
     * An {@link #isExternal() external} action is only available when a
     * handler has been set for it.
     *
     * @return true for internal actions, and for external ones that have a
     * handler
     */
    public boolean isAvailable() {
        // Internal actions never need a handler, so only PREVIEW can turn out unavailable.
        return !isExternal() || handler() != null;
    }

    /**
     * Sets the handler of an action. Pass null to remove it.
     *
     * @param action  the action
     * @param handler its handler, or null
     */
    public static void setHandler(ItemClick action, Handler handler) {
        // Removing on null keeps the map free of null values, so handler() returning null always
        // means none was set.
        if (handler == null) {
            HANDLERS.remove(action);
        } else {
            HANDLERS.put(action, handler);
        }
    }

    /**
     * The last parsed plugin-wide bindings, reused while the configured
     * section is the same object.
     */
    private static volatile Cache cached;

    /**
     * The handlers set for external actions.
     */
    private static final Map<ItemClick, Handler> HANDLERS =
            Collections.synchronizedMap(new EnumMap<>(ItemClick.class));

    /**
     * The action the click is bound to.
     *
     * @param plugin the plugin to read {@code click-mappings} from
     * @param click  the click as Bukkit reports it
     * @return the bound action, or {@link #NONE} when nothing is bound
     */
    public static ItemClick of(PhoenixShop plugin, ClickType click) {
        // Lookup is by the enum constant's name, which matches the upper-cased keys the parser
        // stores.
        return mappings(plugin).getOrDefault(click.name(), NONE);
    }

    /**
     * The action the click is bound to within one category, with the
     * category's own bindings taking precedence over the plugin-wide ones.
     *
     * @param plugin   the plugin to read {@code click-mappings} from
     * @param category the category being clicked, <b>null</b> for none
     * @param click    the click as Bukkit reports it
     * @return the bound action, or {@link #NONE} when nothing is bound
     */
    public static ItemClick of(PhoenixShop plugin, Category category, ClickType click) {
        return mappings(plugin, category).getOrDefault(click.name(), NONE);
    }

    /**
     * The plugin-wide bindings overlaid with what one category declares.
     *
     * <p>
     * A category without bindings of its own returns the plugin-wide table
     * unchanged; a new map is only built when there is something to add.
     *
     * @param plugin   the plugin to read {@code click-mappings} from
     * @param category the category being clicked, <b>null</b> for none
     * @return the bindings, click names upper-cased, never null
     */
    public static Map<String, ItemClick> mappings(PhoenixShop plugin, Category category) {
        // Categories without bindings of their own share the cached unmodifiable plugin-wide map
        // instead of copying it.
        Map<String, String> own = category == null ? null : category.getClickMappings();
        if (own == null || own.isEmpty()) {
            return mappings(plugin);
        }
        // The copy is mutable and per call; the category's entries overwrite plugin-wide ones with
        // the same click name.
        Map<String, ItemClick> merged = new LinkedHashMap<>(mappings(plugin));
        merged.putAll(parse(plugin, own));
        return merged;
    }

    /**
     * The parsed {@code click-mappings} section.
     *
     * @param plugin the plugin to read it from
     * @return the bindings, click names upper-cased
     */
    public static Map<String, ItemClick> mappings(PhoenixShop plugin) {
        Map<String, String> configured = plugin.getConfiguration().getClickMappings();
        // Reads the volatile field once, so the check and the return use the same cache even if
        // another thread replaces it.
        Cache cache = cached;
        // Identity comparison: a reloaded configuration hands out a new map, which forces a
        // reparse; editing the same map in place would not.
        if (cache != null && cache.source == configured) {
            return cache.parsed;
        }

        // Wrapped unmodifiable because the same instance is shared by every caller until the
        // section changes.
        Map<String, ItemClick> parsed = Collections.unmodifiableMap(parse(plugin, configured));
        cached = new Cache(configured, parsed);
        return parsed;
    }

    /**
     * Parses a {@code click-mappings} section, warning about and skipping
     * entries that name no action.
     *
     * @param plugin     the plugin to log warnings to
     * @param configured the {@code click-mappings} section as written
     * @return the bindings, click names upper-cased
     */
    private static Map<String, ItemClick> parse(PhoenixShop plugin, Map<String, String> configured) {
        Map<String, ItemClick> mappings = new LinkedHashMap<>();
        // A missing section yields an empty table, so every click resolves to NONE.
        if (configured == null) {
            return mappings;
        }

        for (Map.Entry<String, String> entry : configured.entrySet()) {
            try {
                // Keys and values are trimmed and upper-cased with Locale.ROOT, so " left " and
                // "buy" bind LEFT to BUY regardless of the server's locale.
                mappings.put(entry.getKey().trim().toUpperCase(Locale.ROOT), valueOf(entry.getValue().trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException | NullPointerException exception) {
                // A null key or value, or an unknown action name, drops only that entry; the rest
                // of the section still applies.
                plugin.getLogger().warn("click-mappings: \"" + entry.getValue() + "\" is not an action. Use BUY, SELL, BUY_ONE, SELL_ONE, BUY_STACK, SELL_ALL, PREVIEW or NONE.");
            }
        }

        return mappings;
    }

    /**
     * The parsed plugin-wide bindings and the section they were read from.
     */
    private static final class Cache {
        /**
         * The section exactly as read from the configuration, compared by
         * identity.
         */
        private final Map<String, String> source;

        /**
         * The parsed bindings, click names upper-cased.
         */
        private final Map<String, ItemClick> parsed;

        /**
         * @param source the section the bindings were parsed from
         * @param parsed the bindings
         */
        public Cache(Map<String, String> source, Map<String, ItemClick> parsed) {
            this.source = source;
            this.parsed = parsed;
        }
    }

    /**
     * Carries out an external action.
     */
    @FunctionalInterface
    public interface Handler {
        /**
         * Carries out the action.
         *
         * @param player    the player who clicked
         * @param shop      the shop the menu was opened from
         * @param item      the shop slot that was clicked
         * @param container the container behind the menu
         */
        void handle(Player player, Shop shop, ShopItem item, ContainerLayout container);
    }
}
