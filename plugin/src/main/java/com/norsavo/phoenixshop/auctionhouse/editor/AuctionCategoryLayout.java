/*
 * Edits one auction category, found by id in the config's category map on each call to category().
 * onPrepare adds nothing when the id no longer resolves. The controls cover the enabled toggle,
 * the name, an icon name checked against Materials, a multi-choice of ItemCategory types, line
 * lists for items, name fragments and data keys, and a delete button behind a confirmation. Most
 * edits change the category object in place and then call save(). The status and icon controls
 * also refresh the view, because their icons come from values read during prepare.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionCategory;
import com.norsavo.phoenixshop.auctionhouse.model.ItemCategory;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListMultiOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** One auction category: which items it groups, and how it's matched against a listing. */
public class AuctionCategoryLayout extends AuctionEditorScreen {

    /**
     * Key of the category in the config map, also put into the screen title as %category%.
     */
    private final String id;

    public AuctionCategoryLayout(PhoenixShop shop, String id, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-category", "%category%", id), parent);
        this.id = id;
    }

    private AuctionCategory category() {
        // Looks the category up fresh each time; gives null when the id is not in the map.
        return config().getCategories().get(id);
    }

    @Override
    public void onPrepare(ContainerView view) {
        var category = category();
        if (category == null) return;
        // The status toggle and the delete button use this value as their row, which places them
        // on the last row.
        int rows = rows();

        addComponent(view, new EditableBoolean(SlotCompound.from(2, rows),
                createData(category.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                        title("auction-house", "category-status"),
                        description("auction-house", "category-status")),
                label("status"), category.isEnabled())
                .setOnValueChange(value -> { category.setEnabled(value); save(); refresh(view); })
                .setFixedPosition(true));

        addComponent(view, new EditableString(SlotCompound.from(2, 2),
                data(Material.NAME_TAG, "category-name"), label("name"), category.getName())
                .setOnValueChange(value -> { category.setName(value); save(); }));

        addComponent(view, new EditableString(SlotCompound.from(2, 3),
                createData(AuctionCategoriesLayout.iconOf(category), title("auction-house", "category-icon"),
                        description("auction-house", "category-icon")),
                label("material"), category.getIcon())
                .addValidator(value -> value != null && Materials.match(value.trim()).isPresent(),
                        Translatable.key("editor.validation.not-a-material"))
                .setOnValueChange(value -> {
                    // Stored trimmed and upper-cased with Locale.ROOT, so " diamond " becomes
                    // "DIAMOND" whatever the server locale.
                    category.setIcon(value.trim().toUpperCase(Locale.ROOT));
                    save(); refresh(view);
                }));

        // The item types this category matches, as pickable options.
        List<ItemCategory> chosen = new ArrayList<>();
        // Keeps each resolvable type once: a repeated name is added a single time, and a name
        // ItemCategory.named cannot resolve is left out. After any option change the stored list
        // is rewritten from the selected options only, so those dropped names are not kept.
        for (String type : category.getTypes()) {
            ItemCategory known = ItemCategory.named(type);
            if (known != null && !chosen.contains(known)) chosen.add(known);
        }
        addComponent(view, new EditableListMultiOption<>(SlotCompound.from(5, 2),
                data(Material.BOOKSHELF, "category-types"),
                Lists.newArrayList(ItemCategory.values()), chosen)
                .setItemFormatter(item -> Translatable.literal(StringUtil.humanize(item.name())))
                .setOnOptionChange(value -> {
                    // Types are stored as enum constant names.
                    List<String> names = new ArrayList<>();
                    for (ItemCategory item : value) names.add(item.name());
                    category.setTypes(names);
                    save();
                }));

        addComponent(view, lines(SlotCompound.from(5, 3), Material.CHEST, "category-items",
                category.getItems(), category::setItems));
        addComponent(view, lines(SlotCompound.from(7, 2), Material.OAK_SIGN, "category-name-contains",
                category.getNameContains(), category::setNameContains));
        addComponent(view, lines(SlotCompound.from(7, 3), Material.TRIPWIRE_HOOK, "category-data-keys",
                category.getDataKeys(), category::setDataKeys));

        // Delete opens a ConfirmLayout. Confirming removes the id, saves and reopens the parent
        // list. Cancelling reopens this screen.
        addComponent(view, createComponent(SlotCompound.from(8, rows), data(Material.BARRIER, "category-delete"),
                Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("category"))),
                context -> new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"),
                        new ItemStack(AuctionCategoriesLayout.iconOf(category)), Translatable.literal(id),
                        Translatable.key("editor.confirm.delete-auction-category"),
                        () -> { config().getCategories().remove(id); save(); getParent().open(context.getViewer()); },
                        () -> open(context.getViewer()))
                        .open(context.getViewer()))
                .setFixedPosition(true));
    }
}
