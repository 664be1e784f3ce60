/*
 * Builds an editor screen with four editable components in row 2, at columns 2, 4, 6 and 8, bound
 * to a category's icon, display name, lore and icon glow. Each component's change callback writes
 * the new value into the Category, reports the change through changed, then saves the category
 * through the shops manager. Glow lives on the category's icon object, so a replacement icon has
 * to carry the old glow across (see iconOf).
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit.EditableIcon;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.RichItem;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The editor screen for a category's own face: name, icon, lore and glow.
 */
public class EditorCategoryDisplayLayout extends EditorFacade.EditorLayout {
    /**
     * The category being edited; every callback changes this same instance, and save writes it
     * out.
     */
    private final Category category;

    public EditorCategoryDisplayLayout(PhoenixShop shop, Category category, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.display", "%category%", category.getIdentifier()), parent);
        this.category = category;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new EditableIcon(SlotCompound.from(2, 2),
                createData(Material.AIR, title("category-display", "icon"), description("category-display", "icon")),
                category.getIcon().parseItem()
        ).setOnValueChange(value -> {
            // The glow is copied onto the new item before it replaces the stored icon, so swapping
            // icons keeps the glow set by the toggle below.
            category.setIcon(iconOf(value));
            // A null value, such as a cleared slot, is reported as null rather than as a material
            // name.
            changed(view, "icon", value == null ? null : value.getType().name());
            save();
        }));

        // The validator rejects blank names: "   " trims to "" and fails, so the callback never
        // receives one.
        addComponent(view, new EditableString(SlotCompound.from(4, 2),
                createData(Material.PAPER, title("category-display", "display-name"),
                        description("category-display", "display-name")),
                label("display name"), category.getDisplayName()
        ).addValidator(input -> !input.trim().isEmpty(), Translatable.key("editor.validation.not-empty"))
                .setOnValueChange(value -> {
                    category.setDisplayName(value);
                    changed(view, "display-name", value);
                    save();
                }));

        // The component starts from a copy of the lore, so its edits do not reach the category
        // until the callback stores them.
        addComponent(view, new EditableStringList(SlotCompound.from(6, 2),
                createData(Materials.orElse("GLOBE_BANNER_PATTERN", Material.PAPER), title("category-display", "lore"),
                        description("category-display", "lore")),
                label("line"), new ArrayList<>(category.getLore())
        ).setFormatter(value -> value.isEmpty()
                ? Translatable.key("labels.icon-lore")
                : Translatable.literal(value.toArray(new String[0])))
                .setOnValueChange(value -> {
                    // A fresh copy is stored so the category's list stays separate from the
                    // component's list.
                    category.setLore(new ArrayList<>(value));
                    // Lines are joined for the change report, so ["A", "B"] is logged as "A | B".
                    changed(view, "lore", String.join(" | ", value));
                    save();
                }));

        // When EditorItemPropertiesLayout.GLINT_OVERRIDE_SUPPORTED is false, the toggle is still
        // added but is marked with the unsupported-version error.
        addComponent(view, new EditableBoolean(SlotCompound.from(8, 2),
                createData(Material.GLOWSTONE_DUST, title("category-display", "glow"),
                        description("category-display", "glow")),
                label("enabled"), category.getIcon().isGlow()
        ).setOnValueChange(value -> {
            category.getIcon().setGlow(value);
            changed(view, "glow", value);
            save();
        }).addError(!EditorItemPropertiesLayout.GLINT_OVERRIDE_SUPPORTED,
                Translatable.key("editor.item-properties.errors.unsupported-version")));
    }

    /**
     * The icon the editor hands over, with glowing carried over from the stored one.
     */
    private RichItem iconOf(ItemStack item) {
        // The glow is read from the icon that is about to be replaced, so it must run before
        // setIcon.
        RichItem icon = RichItem.of(item);
        icon.setGlow(category.getIcon().isGlow());

        return icon;
    }

    private void changed(ContainerView view, String change, Object value) {
        // Category edits pass null for the shop and item positions and give only the category
        // identifier.
        edited(view, null, category.getIdentifier(), null, change, value);
    }

    private void save() {
        shop.getShopsManager().save(category);
    }
}
