package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableStringList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

import org.bukkit.Material;

/**
 * Editor for a single {@link PurchaseItem} entry on a shop item.
 * <p>
 * Every edit writes straight into the model and saves the item's category ({@link #changed}).
 * Used both for the regular purchase items and, with {@code selling = true}, for the item's sell item.
 */
public class EditorPurchaseItemLayout extends EditorFacade.EditorLayout {
    private final Shop model;
    private final ShopItem item;
    private final PurchaseItem purchase;
    private final boolean selling;

    public EditorPurchaseItemLayout(PhoenixShop shop, Shop model, ShopItem item,
                                    PurchaseItem purchase, ContainerLayout parent) {
        // Regular purchase entries use the non-selling title, which shows the entry's 1-based
        // position in the item's purchase list.
        this(shop, model, item, purchase, false, parent);
    }

    public EditorPurchaseItemLayout(PhoenixShop shop, Shop model, ShopItem item,
                                    PurchaseItem purchase, boolean selling,
                                    ContainerLayout parent) {
        // The title is fixed at construction: the entry index comes from indexOf at that moment,
        // so an entry not in the list yields index 0.
        super(shop,
                selling
                        ? Translatable.key("editor.titles.item-sell", "%item%", item.getIdentifier())
                        : Translatable.key("editor.titles.item-purchase-entry",
                                "%item%", item.getIdentifier(),
                                "%index%", item.getPurchaseItems().indexOf(purchase) + 1),
                parent);
        this.model = model;
        this.item = item;
        this.purchase = purchase;
        this.selling = selling;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Shared item-display component -> display name on paper, lore on a banner.
        addComponent(view, new EditableString(SlotCompound.from(2, 2),
                createData(XMaterial.PAPER, title("item-display", "name"), description("item-display", "name")),
                label("display name"), purchase.getDisplayName())
                .setFormatter(value -> value.isEmpty() ? Translatable.key("labels.default") : Translatable.literal(value))
                .setOnValueChange(value -> {
                    // The model is updated before changed() so the invalidated cached item is
                    // rebuilt from the new name.
                    purchase.setDisplayName(value);
                    changed(view, "display-name", value);
                }));
        addComponent(view, new EditableStringList(SlotCompound.from(3, 2),
                createData(XMaterial.GLOBE_BANNER_PATTERN.or(XMaterial.PAPER),
                        title("item-display", "lore"), description("item-display", "lore")),
                label("line"), new ArrayList<>(purchase.getLore()))
                .setFormatter(value -> value.isEmpty()
                        ? Translatable.key("labels.default")
                        : Translatable.literal(value.toArray(new String[0])))
                .setOnValueChange(value -> {
                    // The lore is copied into a fresh list so the component's list and the model's
                    // list stay separate.
                    purchase.setLore(new ArrayList<>(value));
                    changed(view, "lore", String.join(" | ", value));
                }));
        addComponent(view, new EditableNumber<>(SlotCompound.from(7, 2),
                createData(XMaterial.GOLD_NUGGET, title("item-purchase-entry", "amount"), description("item-purchase-entry", "amount")),
                label("amount"), purchase.getAmount())
                .addModifier(ObjectModifiers.CLAMP(1, 64))
                .setOnValueChange(value -> {
                    // The clamp keeps the amount within 1..64 before it reaches the model.
                    purchase.setAmount(value);
                    changed(view, "amount", value);
                    // The reopen runs after saving so the item slot's description shows the new
                    // %amount%.
                    reopen(view); // the slot's lore shows the new amount
                }));
        // The entry's item: RIGHT-click hands the viewer a copy; a newly placed item replaces it
        // while the entry's amount stays intact.
        addComponent(view, new ItemSlotField(SlotCompound.from(5, 2),
                createData(XMaterial.AIR, title("item-purchase-entry", "item"),
                        description("item-purchase-entry", "item", "%amount%", purchase.getAmount())),
                purchase.build())
                .setClickAction(ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")),
                        (editable, context) ->
                                context.getViewer().getInventory().addItem(purchase.build()))
                .setOnValueChange(value -> {
                    // Empty or air placements are ignored, so clearing the slot never wipes the
                    // entry's item.
                    if (value == null || value.getType() == Material.AIR) return;
                    // The amount is read before replaceItem because the replacement item carries
                    // its own stack size.
                    int amount = purchase.getAmount();
                    // The placed stack is cloned so later changes to the slot's stack do not reach
                    // the model.
                    purchase.replaceItem(value.clone()); // rebuild, keep the entry's amount
                    // The saved amount is restored, so placing a 5-stack onto a 32-amount entry
                    // still leaves 32.
                    purchase.setAmount(amount);
                    changed(view, "item", value.getType().name());
                    reopen(view);
                }));
        // Drill into this entry's properties.
        addComponent(view, new NavigableComponent(SlotCompound.from(8, 2),
                createData(XMaterial.COMPARATOR, title("item-display", "properties"),
                        description("item-display", "properties")),
                new EditorItemPropertiesLayout(shop, model, item, purchase, this)));
        // Removes the entry; a removed purchase item goes back to the viewer's inventory.
        addComponent(view, createComponent(SlotCompound.from(7, 4),
                createData(XMaterial.BARRIER, title("item-purchase-entry", "remove"), description("item-purchase-entry", "remove")),
                Lists.newArrayList(ClickAction.REMOVE(ClickAction.ClickType.LEFT, label("item"))),
                ctx -> {
                    // A sell item is simply cleared and not given back to the viewer.
                    if (selling) {
                        item.setSellItem(null);
                        changed(view, "removed", purchase.getMaterial());
                    } else if (item.getPurchaseItems().remove(purchase)) {
                        changed(view, "removed", purchase.getMaterial());
                        // Hand the entry back rather than deleting it.
                        ctx.getViewer().getInventory().addItem(purchase.build());
                    }
                    // The parent opens in every case, including when nothing was removed.
                    getParent().open(ctx.getViewer());
                }));
    }

    /** Re-opens this page on the sync scheduler so its slots pick up the changed item. */
    private void reopen(ContainerView view) {
        // The open is scheduled on the viewer's sync task rather than run inside the click
        // handler.
        shop.getScheduler().runSync(view.getViewer(), () -> open(view.getViewer()));
    }

    /** Records an edit of the changed {@code field} and saves the item's category. */
    private void changed(ContainerView view, String field, Object value) {
        // The category may be null when the item is in none; both edited and save receive that
        // null.
        Category category = model.getCategoryOf(item);
        purchase.invalidate(); // rebuild the cached item on the next build
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(),
                item.getIdentifier(), (selling ? "sell-item-" : "purchase-item-") + field, value);
        shop.getShopsManager().save(category);
    }
}
