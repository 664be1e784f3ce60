/*
 * Builds the trading sub-menu of one category: a multi-option choice of the buy and sell sides,
 * plus entry points to the sale screen and the actions screen. Each change to the sides rewrites
 * both flags, records the edit and saves the category.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListMultiOption;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The trading menu of one category: the buy and the sell side it trades on, its sale
 * ({@link EditorScreen#CATEGORY_SALE}) and the actions it fires on open and close ({@link EditorScreen#ACTIONS}).
 */
public class EditorCategoryTradingLayout extends EditorFacade.EditorLayout {

    /**
     * These strings serve both as option values and as label keys through label(side).
     */
    private static final String BUYING = "buying";
    private static final String SELLING = "selling";

    private final Shop model;
    private final Category category;

    public EditorCategoryTradingLayout(PhoenixShop shop, Shop model, Category category, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.category-trading", "%category%", category.getIdentifier()), parent);
        this.model = model;
        this.category = category;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The initial selection comes from the two flags; for example, a category that only buys
        // starts as ["buying"].
        List<String> trading = new ArrayList<>();
        if (category.isBuying()) trading.add(BUYING);
        if (category.isSelling()) trading.add(SELLING);
        addComponent(view, new EditableListMultiOption<>(
                SlotCompound.from(3, 2),
                createData(XMaterial.EMERALD, title("category", "trading"), description("category", "trading")),
                Arrays.asList(BUYING, SELLING),
                trading
        )
                .setItemFormatter(side -> label(side))
                .setOnOptionChange(value -> {
                    // Both flags are derived from the full selection on every change, so
                    // unchecking a side turns it off, and an empty selection turns off both buying
                    // and selling.
                    category.setBuying(value.contains(BUYING));
                    category.setSelling(value.contains(SELLING));
                    edited(view, model.getIdentifier(), category.getIdentifier(), null, "trading", value);
                    shop.getShopsManager().save(category);
                })
        );

        // The running sale on this category.
        addScreen(view, SlotCompound.from(5, 2), EditorScreen.CATEGORY_SALE,
                shop.getEditorScreens().create(EditorScreen.CATEGORY_SALE, shop, model, category, this),
                () -> shop.getShopFacade().saleDetails(category.getSale(), category.getIdentifier()));

        // The detail tracks the running sale, so re-render while it runs.
        refreshEverySecond(view, () -> category.getSale().isStarted());

        // The category's open and close actions.
        addScreen(view, SlotCompound.from(7, 2), EditorScreen.ACTIONS,
                shop.getEditorScreens().create(EditorScreen.ACTIONS, shop, model, category, this),
                "%amount%", category.getOpenActions().size() + category.getCloseActions().size());
    }

}
