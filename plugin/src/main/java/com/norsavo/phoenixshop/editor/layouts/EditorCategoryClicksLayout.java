/*
 * Gives one option button per listed click type to set a category's action override for that
 * click. Each button cycles through DEFAULT followed by every ItemClick name. Picking DEFAULT
 * removes the category's entry, so the shop-wide mapping applies, and the DEFAULT label names the
 * action that mapping gives. Every change is recorded and the category is saved at once.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.menus.ItemClick;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The click actions a category overrides, one button per click type. DEFAULT removes the override
 * and falls back to the shop's mapping; changes are saved on the category immediately.
 */
public class EditorCategoryClicksLayout extends EditorFacade.EditorLayout {

    /**
     * Option value meaning no override; it is never stored in the category's click mappings.
     */
    private static final String DEFAULT = "DEFAULT";
    /**
     * Paired with SLOTS by index, so both arrays must have the same length; there are seven of
     * each.
     */
    private static final String[] CLICKS = {
            "LEFT", "RIGHT", "SHIFT_LEFT", "SHIFT_RIGHT", "DROP", "CONTROL_DROP", "SWAP_OFFHAND"
    };
    /**
     * Each pair is the (x, y) slot for the click at the same index in CLICKS, for example
     * SHIFT_LEFT at (6,2).
     */
    private static final int[][] SLOTS = {{3, 2}, {4, 2}, {6, 2}, {7, 2}, {4, 3}, {5, 3}, {6, 3}};

    private final Shop model;
    private final Category category;

    public EditorCategoryClicksLayout(PhoenixShop shop, Shop model, Category category, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.category-clicks", "%category%", category.getIdentifier()), parent);
        this.model = model;
        this.category = category;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // DEFAULT comes first, followed by the ItemClick names in declaration order.
        List<String> options = new ArrayList<>();
        options.add(DEFAULT);
        for (ItemClick click : ItemClick.values()) {
            options.add(click.name());
        }
        for (int index = 0; index < CLICKS.length; index++) {
            addComponent(view, option(view, CLICKS[index], SLOTS[index], options));
        }
    }

    private EditableListSingleOption<String> option(ContainerView view, String click, int[] slot, List<String> options) {
        // For example, SHIFT_LEFT becomes "shift-left", which is used for the title key and the
        // "click-shift-left" edit name.
        String key = click.toLowerCase(Locale.ROOT).replace('_', '-');
        // Stored values are upper-cased before lookup, and a value that is not among the options
        // opens on DEFAULT.
        String current = category.getClickMappings().getOrDefault(click, DEFAULT).toUpperCase(Locale.ROOT);
        // The shop-level action for this click, or NONE when there is none; it is shown only in
        // the DEFAULT label.
        ItemClick fallback = ItemClick.mappings(shop).getOrDefault(click, ItemClick.NONE);
        return new EditableListSingleOption<String>(SlotCompound.from(slot[0], slot[1]),
                createData(XMaterial.STONE_BUTTON, Translatable.key("click-mappings.clicks." + key), description("category-clicks", "click")),
                options, options.contains(current) ? current : DEFAULT)
                .setItemFormatter(value -> DEFAULT.equals(value)
                        ? Translatable.key("labels.default-click", "%action%", StringUtil.humanize(fallback.name()))
                        : Translatable.literal(StringUtil.humanize(value)))
                .setOnOptionChange(value -> {
                    if (DEFAULT.equals(value)) {
                        // Removing the key, not storing "DEFAULT", is what lets the shop mapping
                        // apply again.
                        category.getClickMappings().remove(click);
                    } else {
                        category.getClickMappings().put(click, value);
                    }
                    // The edit is recorded before the save, under "click-" plus the hyphenated
                    // key.
                    edited(view, model.getIdentifier(), category.getIdentifier(), null, "click-" + key, value);
                    shop.getShopsManager().save(category);
                });
    }
}
