/*
 * Lets an editor change a category's icon, display name and lore, each through its own control in
 * the row at y=2. Every control's change callback follows the same order: update the field on the
 * category, record the edit through changed, then persist the category through save. No apply step
 * exists, so every accepted change is written at once.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit.EditableIcon;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.RichItem;
import com.norsavo.phoenixshop.lib.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

import org.bukkit.inventory.ItemStack;

/**
 * A category's appearance: its icon, display name and lore. Each control persists the change
 * immediately.
 */
public class EditorCategoryDisplayLayout extends EditorFacade.EditorLayout {

    /**
     * The category being edited; the three callbacks change it in place before saving.
     */
    private final Category category;

    public EditorCategoryDisplayLayout(PhoenixShop shop, Category category, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.display", "%category%", category.getIdentifier()), parent);
        this.category = category;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The icon control at (3,2) starts from the category's current icon parsed into an item
        // stack.
        addComponent(view, new EditableIcon(SlotCompound.from(3, 2),
                createData(XMaterial.AIR, title("category-display", "icon"), description("category-display", "icon")),
                category.getIcon().parseItem())
                .setOnValueChange(value -> {
                    category.setIcon(iconOf(value));
                    // The recorded value is the material name, or null when the icon was cleared,
                    // so a log entry such as "icon: DIAMOND" needs no item serialization.
                    changed(view, "icon", value == null ? null : value.getType().name());
                    save();
                }));
        // The validator trims before checking, so "   " counts as empty and is refused, and the
        // change callback never sees it.
        addComponent(view, new EditableString(SlotCompound.from(5, 2),
                createData(XMaterial.PAPER, title("category-display", "display-name"), description("category-display", "display-name")),
                label("display name"), category.getDisplayName())
                .addValidator(value -> !value.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .setOnValueChange(value -> {
                    category.setDisplayName(value);
                    changed(view, "display-name", value);
                    save();
                }));
        // The control receives a copy of the lore, so in-progress edits stay out of the category
        // until the callback stores them.
        addComponent(view, new EditableStringList(SlotCompound.from(7, 2),
                createData(XMaterial.GLOBE_BANNER_PATTERN.or(XMaterial.PAPER), title("category-display", "lore"), description("category-display", "lore")),
                label("line"), new ArrayList<>(category.getLore()))
                .setFormatter(value -> value.isEmpty()
                        ? Translatable.key("labels.icon-lore")
                        : Translatable.literal(value.toArray(new String[0])))
                .setOnValueChange(value -> {
                    // Copied again so the category keeps no reference to the component's own list.
                    category.setLore(new ArrayList<>(value));
                    // Joined into one string for the edit record, for example ["a", "b"] becomes
                    // "a | b".
                    changed(view, "lore", String.join(" | ", value));
                    save();
                }));
    }

    private RichItem iconOf(ItemStack item) {
        return RichItem.of(item);
    }

    private void changed(ContainerView view, String change, Object value) {
        // Only the category identifier is passed; the shop slot and the fourth slot are left null.
        edited(view, null, category.getIdentifier(), null, change, value);
    }

    private void save() {
        // Persists the whole category through the shops manager, not only the field that changed.
        shop.getShopsManager().save(category);
    }
}
