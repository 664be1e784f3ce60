/*
 * Holds one shop category as bound from configuration: its title, icon, lore, currency settings,
 * sale, visibility flags, per-event action lists, messages and an ordered list of ShopItem
 * entries. The methods work on the loaded values. move reorders the item list and getItem searches
 * it. isTopLevel and isInMainMenu combine enabled, hidden and parent into a visibility test. clone
 * and copy build separate instances.
 */
package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.economy.CurrencyConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.LoadFirst;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.RichItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Material;

/**
 * The generated all-args constructor takes the fields in declaration order, and clone passes its
 * arguments in that same order, so adding, removing or reordering a field means updating clone to
 * match.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@CompactConfig
public class Category extends Configuration implements com.norsavo.phoenixshop.api.shop.Category {
    private String identifier = "category";

    @ConfigField(path = "title", always = true)
    private String displayName = "&aCategory";

    @ConfigField(always = true)
    private RichItem icon = new RichItem(new ComplexMaterial(Material.CHEST));

    @ConfigField
    private List<String> lore = new ArrayList<>();

    /**
     * Unannotated: the config path currency is bound to currencyConfig below, and clone carries
     * this string over unchanged.
     */
    private String currency = "";

    @ConfigField(path = "currency", always = true)
    private CurrencyConfig currencyConfig = new CurrencyConfig();

    @ConfigField(path = "currency-format")
    private String currencyFormat = "";

    @LoadFirst
    @ConfigField(always = true)
    private boolean enabled = true;

    @ConfigField
    private Requirements conditions = new Requirements();

    @ConfigField
    private CategorySale sale = new CategorySale();

    @ConfigField
    private boolean buying = true;

    @ConfigField
    private boolean selling = true;

    @ConfigField(path = "open-command")
    private String openCommand = "";

    @ConfigField
    private boolean hidden = false;

    /**
     * A blank or whitespace-only value means no parent, which isTopLevel treats as top-level.
     */
    @ConfigField
    private String parent = "";

    @ConfigField(path = "actions.open", always = true)
    private List<String> openActions = new ArrayList<>();

    @ConfigField(path = "actions.close", always = true)
    private List<String> closeActions = new ArrayList<>();

    @ConfigField(path = "actions.buy", always = true)
    private List<String> buyActions = new ArrayList<>();

    @ConfigField(path = "actions.sell", always = true)
    private List<String> sellActions = new ArrayList<>();

    @ConfigField(path = "actions.deny", always = true)
    private List<String> denyActions = new ArrayList<>();

    @ConfigField(path = "actions.click", always = true)
    private List<String> clickActions = new ArrayList<>();

    @ConfigField(path = "actions.next-page", always = true)
    private List<String> nextPageActions = new ArrayList<>();

    @ConfigField(path = "actions.previous-page", always = true)
    private List<String> previousPageActions = new ArrayList<>();

    /**
     * List order is the order that move rearranges, and getItem returns the first match in it.
     */
    @ConfigField(always = true)
    private List<ShopItem> items = new ArrayList<>();

    @ConfigField(always = true)
    private int order = 0;

    @ConfigField(path = "click-mappings", always = true)
    private Map<String, String> clickMappings = new LinkedHashMap<>();

    @ConfigField(path = "messages.buy")
    private String buyMessage = "";

    @ConfigField(path = "messages.sell")
    private String sellMessage = "";

    @ConfigField(path = "messages.cannot-afford")
    private String cannotAffordMessage = "";

    /**
     * Shifts an item by offset places, with a negative offset moving it toward the front; the
     * target is checked against the size before removal, so it can land at most at the end. With
     * [a, b, c], move(c, -1) gives from 2 and to 1, and the list becomes [a, c, b]; move(a, -1)
     * gives to -1 and returns false without change. An absent item gives from -1, and with
     * duplicates only the first occurrence moves.
     */
    public boolean move(ShopItem item, int offset) {
        int from = items.indexOf(item);
        int to = from + offset;

        if (from < 0 || to < 0 || to >= items.size()) {
            return false;
        }

        items.remove(from);
        items.add(to, item);
        return true;
    }

    /**
     * Uses the category's own lore first, then the icon's lore, then a fresh empty list; the first
     * two branches return the stored lists themselves, so editing the result edits them.
     */
    public List<String> getDisplayLore() {
        if (lore != null && !lore.isEmpty()) {
            return lore;
        }

        List<String> own = icon.getLore();
        return own == null ? new ArrayList<>() : own;
    }

    /**
     * Null, empty and whitespace-only parents all count, so "  " trims to empty and returns true.
     */
    public boolean isTopLevel() {
        return parent == null || parent.trim().isEmpty();
    }

    public boolean isInMainMenu() {
        return enabled && !hidden && isTopLevel();
    }

    /**
     * Compares identifiers without regard to case, so "Sword" finds "sword"; returns null when
     * nothing matches.
     */
    public ShopItem getItem(String id) {
        for (ShopItem item : items) {
            if (item.getIdentifier().equalsIgnoreCase(id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * A deep copy under another identifier: unlike {@link #clone()}, the items are copied too, so
     * the copy shares nothing with this category.
     */
    public Category copy(String identifier) {
        // clone already supplies fresh lists, icon, currency settings, conditions and sale, so
        // only the identifier and the item list are replaced afterwards.
        Category copy = (Category) clone();
        copy.identifier = identifier;
        copy.items = new ArrayList<>(items.size());
        for (ShopItem item : items) {
            copy.items.add((ShopItem) item.clone());
        }
        return copy;
    }

    @Override
    public Configuration clone() {
        // The item list is new but holds the same ShopItem objects, so editing an item through the
        // clone also changes it in the original.
        return new Category(
                identifier,
                displayName,
                icon.clone(),
                new ArrayList<>(lore),
                currency,
                currencyConfig.copy(),
                currencyFormat,
                enabled,
                conditions.clone(),
                sale.copy(),
                buying,
                selling,
                openCommand,
                hidden,
                parent,
                new ArrayList<>(openActions),
                new ArrayList<>(closeActions),
                new ArrayList<>(buyActions),
                new ArrayList<>(sellActions),
                new ArrayList<>(denyActions),
                new ArrayList<>(clickActions),
                new ArrayList<>(nextPageActions),
                new ArrayList<>(previousPageActions),
                new ArrayList<>(items),
                order,
                new LinkedHashMap<>(clickMappings),
                buyMessage,
                sellMessage,
                cannotAffordMessage
        );
    }
}
