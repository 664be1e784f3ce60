/*
 * Edits how one shop item looks: the item stack itself, its display name, its lore lines and its
 * amount, with a link to a properties screen. Each callback changes the ShopItem, reports the
 * change through changed, and saves the category that holds the item. After the stack or the
 * amount changes, the screen is reopened through the scheduler so controls built from the item's
 * current state are created again. Name and lore edits do not reopen it.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.util.ArrayList;

import org.bukkit.Material;

/** Item visual information and properties. */
public class EditorItemDisplayLayout extends EditorFacade.EditorLayout {
    private final Shop model;
    private final ShopItem item;

    public EditorItemDisplayLayout(PhoenixShop shop, Shop model, ShopItem item, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.item-display", "%item%", item.getIdentifier()), parent);
        this.model = model;
        this.item = item;
    }

    @Override protected int rows() { return 4; }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new ItemSlotField(SlotCompound.from(5, 2),
                createData(Material.AIR, title("item-display", "item"), description("item-display", "item", "%amount%", item.getAmount())),
                item.build()).setOnValueChange(value -> {
            // The new stack replaces the item first, then seedPurchaseItems runs with it. The
            // viewer gets a message only when that call returns true. A null value is recorded as
            // a null type name.
            item.replaceItem(value);
            if (item.seedPurchaseItems(value))
                view.getViewer().sendMessage(Translations.t("editor.item.added-to-purchase")[0]);
            changed(view, "item", value == null ? null : value.getType().name());
            save();
            shop.getScheduler().runSync(view.getViewer(), () -> open(view.getViewer()));
        }));

        // An empty name is shown as the default label rather than as blank text.
        addComponent(view, new EditableString(SlotCompound.from(2, 2),
                createData(Material.PAPER, title("item-display", "name"), description("item-display", "name")),
                label("display name"), item.getDisplayName())
                .setFormatter(value -> value.isEmpty() ? Translatable.key("labels.default") : Translatable.literal(value))
                .setOnValueChange(value -> { item.setDisplayName(value); changed(view, "display-name", value); save(); }));

        // The icon falls back to PAPER when Materials.orElse cannot provide GLOBE_BANNER_PATTERN.
        // The lore is copied on the way in and on the way out, so the component and the item never
        // hold the same list.
        addComponent(view, new EditableStringList(SlotCompound.from(3, 2),
                createData(Materials.orElse("GLOBE_BANNER_PATTERN", Material.PAPER), title("item-display", "lore"),
                        description("item-display", "lore")), label("line"), new ArrayList<>(item.getLore()))
                .setFormatter(value -> value.isEmpty() ? Translatable.key("labels.default") : Translatable.literal(value.toArray(new String[0])))
                .setOnValueChange(value -> {
                    item.setLore(new ArrayList<>(value));
                    item.invalidate();
                    // The lore is recorded as one string with its lines joined by " | ", so ["a",
                    // "b"] becomes "a | b".
                    changed(view, "lore", String.join(" | ", value));
                    save();
                }));

        // Edits are clamped to 1..64. The starting value is the item's stored amount as is.
        addComponent(view, new EditableNumber<>(SlotCompound.from(7, 2),
                createData(Material.GOLD_NUGGET, title("item-display", "amount"), description("item-display", "amount")),
                label("amount"), item.getAmount()).addModifier(ObjectModifiers.CLAMP(1, 64))
                .setOnValueChange(value -> {
                    item.setAmount(value);
                    changed(view, "amount", value);
                    save();
                    shop.getScheduler().runSync(view.getViewer(), () -> open(view.getViewer()));
                }));

        // A new properties layout with this screen as its parent is built on every prepare.
        addComponent(view, new NavigableComponent(SlotCompound.from(8, 2),
                createData(Material.COMPARATOR, title("item-display", "properties"), description("item-display", "properties")),
                new EditorItemPropertiesLayout(shop, model, item, this)));
    }

    /**
     * The category is looked up at the moment of each change. An item with no category is reported
     * with a null category identifier.
     */
    private void changed(ContainerView view, String change, Object value) {
        Category category = model.getCategoryOf(item);
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(),
                item.getIdentifier(), change, value);
    }

    /**
     * The category that holds the item is looked up again when saving, instead of being kept from
     * the earlier lookup.
     */
    private void save() { shop.getShopsManager().save(model.getCategoryOf(item)); }
}
