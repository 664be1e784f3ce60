package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.managers.shop.Restock;
import com.norsavo.phoenixshop.menus.ChestShopDiscountMenuConfiguration;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.entity.Player;

/**
 * Discounting a player shop: how much off and for how long. A discount only
 * ever lowers the buy price -- sell prices stay put -- so there is nothing to
 * discount on a sell-only shop or one taking items as payment; that is said on
 * the screen.
 *
 * <p>The duration is entered as free text.
 */
public class PlayerShopDiscountLayout extends ChestShopMenuLayout<ChestShopDiscountMenuConfiguration> {
    public static final String MENU = "chest-shops/discount";

    /** Highest discount percentage an owner can set. */
    public static final int MAX_PERCENT = 90;

    private final PlayerShopsManager shops;
    private final PlayerShop model;

    public PlayerShopDiscountLayout(PhoenixShop plugin, PlayerShopsManager shops, PlayerShop model, ContainerLayout parent) {
        super(plugin, plugin.getShopMenus().global(MENU, ChestShopDiscountMenuConfiguration::new), parent);
        this.shops = shops;
        this.model = model;
    }

    /**
     * A readable line describing the shop's discount state.
     */
    public static String status(PlayerShop shop) {
        // Item payment is checked first, so an item-paying shop reports that reason rather than
        // sell-only.
        if (shop.paysInItems())
            return Translations.t("editor.player-shop.discount.status.items")[0];
        if (!shop.canDiscount())
            return Translations.t("editor.player-shop.discount.status.sell-only")[0];
        // The remaining time is measured against the current clock, so it shrinks each time the
        // status is rebuilt.
        return shop.hasDiscount()
                ? Translations.t("editor.player-shop.discount.status.running",
                        "%percent%", shop.getDiscount(), "%time%",
                        Translations.duration(shop.getDiscountUntil() - System.currentTimeMillis()))[0]
                : Translations.t("editor.player-shop.discount.status.idle")[0];
    }

    @Override
    public void onPrepare(ContainerView inventory) {
        ContainerItemsConfiguration.ItemConfiguration percentDisplay = config.getPercent();
        ContainerItemsConfiguration.ItemConfiguration lengthDisplay = config.getLength();
        addFillers(inventory);
        addBack(inventory, config.getBack());

        // Percentage edits are clamped to 1..MAX_PERCENT. Changing the percentage while a discount
        // is running changes the price immediately.
        if (shown(percentDisplay))
            addComponent(inventory, new EditableNumber<>(percentDisplay.getSlot(),
                    data(percentDisplay, "%max%", MAX_PERCENT),
                    label("discount"), model.getDiscount())
                    .addModifier(ObjectModifiers.CLAMP(1, MAX_PERCENT))
                    .setOnValueChange(value -> {
                        model.setDiscount(value.intValue());
                        save(inventory.getViewer());
                    }));

        // Only text that parses to a positive duration is accepted. It is trimmed before storing,
        // so the parse used when a discount starts sees the same text.
        if (shown(lengthDisplay))
            addComponent(inventory, typed(new EditableString(lengthDisplay.getSlot(), data(lengthDisplay),
                    label("discount length"), model.getDiscountLength()), true)
                    .addValidator(value -> Restock.duration(value) > 0,
                            Translatable.key("editor.validation.not-a-duration"))
                    .setOnValueChange(value -> {
                        model.setDiscountLength(value.trim());
                        save(inventory.getViewer());
                    }));

        // One toggle whose item depends on whether a discount is running.
        boolean running = model.hasDiscount();
        // Which display item is used is decided at prepare time. The refresh after a toggle
        // rebuilds it so the item matches the new state.
        ContainerItemsConfiguration.ItemConfiguration toggleDisplay = running ? config.getRunning() : config.getStopped();
        if (!shown(toggleDisplay)) return;
        EditableBoolean toggle = new EditableBoolean(toggleDisplay.getSlot(),
                data(toggleDisplay, "%status%", status(model)),
                label("enabled"), running);
        // Explain why the toggle cannot start a discount.
        if (model.paysInItems()) toggle.addError(Translatable.key("editor.player-shop.discount.items-only"));
        else if (!model.canDiscount()) toggle.addError(Translatable.key("editor.player-shop.discount.sell-only"));
        addComponent(inventory, toggle
                .setOnValueChange(value -> {
                    // Off always works, even on a shop that could never be
                    // discounted, so a discount somehow set there can still be
                    // cleared from here.
                    if (value && model.canDiscount()) model.startDiscount(Restock.duration(model.getDiscountLength()));
                    else model.stopDiscount();
                    save(inventory.getViewer());
                    // The refresh is needed because the toggle item and the status text depend on
                    // whether a discount is running.
                    refresh(inventory);
                })
                .setFixedPosition(true));
    }

    /** Records the edit, marks the shop changed and refreshes its sign. */
    private void save(Player viewer) {
        // Every change runs all three steps so the editor record, the stored shop and the sign
        // text stay in step.
        shops.editedBy(viewer, model);
        shops.changed(model);
        shops.refreshSign(model);
    }
}
