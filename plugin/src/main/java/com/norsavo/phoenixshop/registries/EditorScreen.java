/*
 * Enumerates the editor screens, each pairing the icon material shown for it with a key that is
 * unique among the constants. Several screens share an icon, such as the three CLOCK rotation
 * screens. The key names the screen's translation entries under editor.screens.<key>, which the
 * title and description getters read.
 */
package com.norsavo.phoenixshop.registries;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Material;

@Getter
@RequiredArgsConstructor
public enum EditorScreen {
    HISTORY(Material.WRITABLE_BOOK, "history"),
    AUDIT(Material.SPYGLASS, "audit"),
    PRICES(Material.GOLD_INGOT, "prices"),
    STOCK(Material.BARREL, "stock"),
    REQUIREMENTS(Material.TRIPWIRE_HOOK, "requirements"),
    CONDITIONS(Material.OAK_FENCE, "conditions"),
    CATEGORY_CONDITIONS(Material.OAK_FENCE, "category-conditions"),
    CATEGORY_SALE(Material.GOLD_INGOT, "category-sale"),
    SHOP_SALE(Material.GOLD_INGOT, "shop-sale"),
    SIGNS(Material.OAK_SIGN, "signs"),
    PLAYER_SHOPS(Material.ENDER_CHEST, "player-shops"),
    ACTIONS(Material.REPEATER, "actions"),
    SHOP_ACTIONS(Material.REPEATER, "shop-actions"),
    PROMOTIONS(Material.EMERALD, "promotions"),
    AUTOSELL(Material.HOPPER, "autosell"),
    BOOSTERS(Material.EXPERIENCE_BOTTLE, "boosters"),
    ROTATIONS(Material.CLOCK, "rotations"),
    SHOP_ROTATIONS(Material.CLOCK, "shop-rotations"),
    CATEGORY_ROTATION(Material.CLOCK, "category-rotation"),
    ADD_ITEMS(Material.CHEST, "add-items"),
    PLAYER_SHOP_STAFF(Material.PLAYER_HEAD, "player-shop-staff"),
    PLAYER_SHOP_HISTORY(Material.WRITABLE_BOOK, "player-shop-history"),
    PLAYER_ORDERS(Material.PAPER, "player-orders"),
    DISCORD(Material.BELL, "discord");

    private final Material icon;
    private final String key;

    /**
     * For ROTATIONS this resolves editor.screens.rotations.title, and titles carry no arguments.
     */
    public Translatable getTitle() {
        return Translatable.key("editor.screens." + key + ".title");
    }

    /**
     * Arguments go unchanged to Translatable.key so the description text can receive values for
     * its placeholders; the key is built like the title's, with .description appended.
     */
    public Translatable getDescription(Object... arguments) {
        return Translatable.key("editor.screens." + key + ".description", arguments);
    }
}
