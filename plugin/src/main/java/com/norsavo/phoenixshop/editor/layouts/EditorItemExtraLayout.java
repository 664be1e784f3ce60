/*
 * Edits per-item extras: the free and sell-damaged toggles, the minimum damage percent, and three
 * transaction messages. Each control reads from the ShopItem, and on change writes back through
 * its setter, records the change and saves the item's category. The message fields share one
 * builder, addMessage, which receives the item's setter as a callback.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.function.Consumer;

import org.bukkit.Material;

/** Toggles, damaged-item settings and transaction messages for one item. */
public class EditorItemExtraLayout extends EditorFacade.EditorLayout {
    private final Shop model;
    private final ShopItem item;

    public EditorItemExtraLayout(PhoenixShop shop, Shop model, ShopItem item, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.item-extra", "%item%", item.getIdentifier()), parent);
        this.model = model;
        this.item = item;
    }

    @Override protected int rows() { return 5; }

    @Override
    public void onPrepare(ContainerView view) {
        // Row 2 holds the toggles and the percent field at x 4 to 6. Row 3 holds the message
        // fields at the same x positions.
        addComponent(view, new EditableBoolean(SlotCompound.from(4, 2),
                createData(Material.CAKE, title("item", "free"), description("item", "free")),
                label("free"), item.isFree()).setOnValueChange(value -> {
            item.setFree(value); changed(view, "free", value); save();
        }));
        addComponent(view, new EditableBoolean(SlotCompound.from(5, 2),
                createData(Material.ANVIL, title("item", "sell-damaged"), description("item", "sell-damaged")),
                label("enabled"), item.isSellDamaged()).setOnValueChange(value -> {
            item.setSellDamaged(value); changed(view, "sell-damaged", value); save();
        }));
        // Edits are clamped to 0..100. The starting value is the stored percent as is.
        addComponent(view, new EditableNumber<>(SlotCompound.from(6, 2),
                createData(Material.DAMAGED_ANVIL, title("item", "damaged-minimum"), description("item", "damaged-minimum")),
                label("percent"), item.getDamagedMinPercent()).addModifier(ObjectModifiers.CLAMP(0, 100))
                .setOnValueChange(value -> {
                    item.setDamagedMinPercent(value); changed(view, "damaged-min-percent", value); save();
                }));
        // The same key names the title, the description and the recorded change, so "buy-message"
        // is used in all three places.
        addMessage(view, 4, Material.PAPER, "buy-message", item.getBuyMessage(), item::setBuyMessage);
        addMessage(view, 5, Material.MAP, "sell-message", item.getSellMessage(), item::setSellMessage);
        addMessage(view, 6, Material.BOOK, "cannot-afford-message", item.getCannotAffordMessage(),
                item::setCannotAffordMessage);
    }

    /**
     * A null message shows as an empty field. The saved value is trimmed, so "  hi " is stored as
     * "hi", and text that is only spaces is stored as "".
     */
    private void addMessage(ContainerView view, int x, Material icon, String key, String value,
                            Consumer<String> setter) {
        addComponent(view, new EditableString(SlotCompound.from(x, 3), createData(icon,
                title("item", key), description("item", key)), label("message"), value == null ? "" : value)
                .setOnValueChange(changed -> {
                    setter.accept(changed.trim()); changed(view, key, changed.trim()); save();
                }));
    }

    /**
     * The category is looked up on every change and every save, never cached in a field.
     */
    private Category categoryOf() { return model.getCategoryOf(item); }

    private void changed(ContainerView view, String change, Object value) {
        Category category = categoryOf();
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(),
                item.getIdentifier(), change, value);
    }

    private void save() { shop.getShopsManager().save(categoryOf()); }
}
