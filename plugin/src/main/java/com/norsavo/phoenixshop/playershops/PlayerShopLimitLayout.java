/*
 * Builds an editor menu for one player shop's buy limit, time window and sell limit, using the
 * global "chest-shops/limits" menu configuration. onPrepare adds fillers and a back button, then
 * one editable component for each of the three items the configuration shows. Each accepted edit
 * writes straight into the shop's PlayerShopLimits object and then calls save. save reports the
 * viewer as editor, prunes usage records against the possibly changed window, and tells the
 * manager the shop changed.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.managers.shop.Restock;
import com.norsavo.phoenixshop.menus.ChestShopLimitMenuConfiguration;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.entity.Player;

public class PlayerShopLimitLayout extends ChestShopMenuLayout<ChestShopLimitMenuConfiguration> {

    public static final String MENU = "chest-shops/limits";

    /**
     * Upper bound handed to the clamp modifier of both number editors; the lower bound 0 stays
     * reachable, and PlayerShopLimits treats a cap of 0 as no cap for that side.
     */
    private static final int MAX_LIMIT = 1_000_000;

    private final PlayerShopsManager shops;

    private final PlayerShop model;

    public PlayerShopLimitLayout(
            PhoenixShop shop,
            PlayerShopsManager shops,
            PlayerShop model,
            ContainerLayout parent
    ) {
        // The menu configuration is looked up globally under MENU, with
        // ChestShopLimitMenuConfiguration::new passed as the factory.
        super(shop, shop.getShopMenus().global(MENU, ChestShopLimitMenuConfiguration::new), parent);
        this.shops = shops;
        this.model = model;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The editors close over this PlayerShopLimits instance, so each callback changes the
        // shop's own limits object rather than a copy.
        PlayerShopLimits limits = model.getLimits();

        ContainerItemsConfiguration.ItemConfiguration buy = config.getBuyLimit();
        ContainerItemsConfiguration.ItemConfiguration window = config.getWindow();
        ContainerItemsConfiguration.ItemConfiguration sell = config.getSellLimit();

        addFillers(view);
        addBack(view, config.getBack());

        if (shown(buy)) {
            addComponent(
                    view,
                    new EditableNumber<>(buy.getSlot(), data(buy), label("buy limit"), limits.getBuy())
                            .addModifier(ObjectModifiers.CLAMP(0, MAX_LIMIT))
                            .setOnValueChange(value -> {
                                limits.setBuy(value);
                                save(view.getViewer());
                            })
            );
        }

        if (shown(window)) {
            // The validator accepts a string only when Restock.duration gives a value above zero,
            // so an unparsable window should not reach the callback below.
            addComponent(
                    view,
                    typed(new EditableString(window.getSlot(), data(window), label("time window"), limits.getWindow()), true)
                            .addValidator(
                                    value -> Restock.duration(value) > 0,
                                    Translatable.key("editor.validation.not-a-duration")
                            )
                            .setOnValueChange(value -> {
                                // The stored window is trimmed, while validation ran on the
                                // untrimmed value.
                                limits.setWindow(value.trim());
                                save(view.getViewer());
                            })
            );
        }

        if (shown(sell)) {
            addComponent(
                    view,
                    new EditableNumber<>(sell.getSlot(), data(sell), label("sell limit"), limits.getSell())
                            .addModifier(ObjectModifiers.CLAMP(0, MAX_LIMIT))
                            .setOnValueChange(value -> {
                                limits.setSell(value);
                                save(view.getViewer());
                            })
            );
        }
    }

    private void save(Player viewer) {
        shops.editedBy(viewer, model);
        // Pruning here matters when the window shrinks: with a record started 5 hours ago, going
        // from "1d" to "1h" makes start plus window already past, so that record is dropped right
        // away.
        model.getLimits().prune(System.currentTimeMillis());
        shops.changed(model);
    }

}
