/*
 * Editor screen for chest-shop settings: a toggle that turns player shops on or off, and one
 * navigation button for each top-level chest-shop category. Changing the toggle stores the value,
 * queues an asynchronous save through the settings worker and refreshes the shops. Each category
 * button opens a ChestShopCategoryLayout that has this screen as its parent.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.Material;

public class ChestShopSettingsLayout extends EditorFacade.EditorLayout {

    private static final String SCREEN = "chest-shop-settings";

    /**
     * Column of the first category button; each top-level category takes the next column on row 2,
     * for example three categories land on columns 3, 4 and 5.
     */
    private static final int FIRST_COLUMN = 3;

    public ChestShopSettingsLayout(final PhoenixShop shop, final ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.chest-shop-settings"), parent);
    }

    @Override
    public void onPrepare(final ContainerView view) {
        final ChestShopSettings settings = shop.getChestShopSettings();
        // Read once per prepare, so the lime or gray dye icon shows the value at the time the
        // screen was built.
        final boolean enabled = settings.isPlayerShopsEnabled();

        addComponent(view, new EditableBoolean(
                SlotCompound.from(2, rows()),
                createData(
                        enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                        title(SCREEN, "status"),
                        description(SCREEN, "status")),
                label("status"),
                enabled)
                .setOnValueChange(value -> {
                    // The value is set before the save is queued, so the save writes the new
                    // state; the refresh then applies it to existing shops.
                    settings.setPlayerShopsEnabled(value);
                    shop.getChestShopSettingsWorker().queueSave();
                    ChestShopCategoryLayout.refreshShops(shop);
                })
                .setFixedPosition(true));

        // Top-level categories fill the row left to right, in declaration order.
        int column = FIRST_COLUMN;
        for (final ChestShopCategoryLayout.Category category : ChestShopCategoryLayout.Category.values()) {
            if (!category.isTopLevel()) continue;
            // A new category layout is built on every prepare, with this screen as its parent to
            // navigate back to.
            final ChestShopCategoryLayout target = new ChestShopCategoryLayout(shop, category, this);
            addComponent(view, new NavigableComponent(
                    SlotCompound.from(column++, 2),
                    createData(
                            category.getIcon(),
                            key(SCREEN, "categories." + category.key(), "title"),
                            key(SCREEN, "categories." + category.key(), "description")),
                    target));
        }
    }

}
