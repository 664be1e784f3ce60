/*
 * Builds a six-row editor screen that lists a shop item's purchase items in pages. Left-clicking
 * an entry opens its editor and right-clicking gives the viewer a built copy. To add an entry, the
 * player picks up a stack in their own inventory; the layout's onClick then puts the list into
 * selected mode, which paints the list slots as green panes. Clicking the list while still holding
 * that stack on the cursor appends a clone, saves the category and empties the cursor. The list
 * instance, and with it the selected flag, is kept as view metadata under LIST, so the layout's
 * and the list's click handlers share it.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemStackUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class EditorItemPurchaseLayout extends EditorFacade.EditorLayout {
    /**
     * Metadata key under which each view keeps its single PurchaseList.
     */
    private static final String LIST = "purchase-items-list";

    private final Shop model;
    private final ShopItem item;

    public EditorItemPurchaseLayout(PhoenixShop shop, Shop model, ShopItem item, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.item-purchase", "%item%", item.getIdentifier()), parent);
        this.model = model;
        this.item = item;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Clicks in the player's own inventory are not cancelled, so the player can pick up the
        // stack they want to add.
        view.setCancelOnOtherInventoryClick(false);
        // computeMetadataIfAbsent means onPrepare and onClick see the same list for a view.
        this.addComponent(view, view.computeMetadataIfAbsent(LIST, PurchaseList::new));
        this.addComponent(view, this.createComponent(SlotCompound.from(3, 6), createData(XMaterial.BOOK,
                title("item-purchase", "info"), this.description("item-purchase", "info"))));
    }

    @Override
    public void onClick(ClickViewContext context) {
        // Picking up an item in the player's own inventory puts the list into "drop here" mode
        if (context.getClickedInventory() != null && context.getClickedInventory()
                .equals(context.getViewer().getOpenInventory().getBottomInventory())) {
            // Clicking a non-air stack enters selected mode, and clicking an empty slot leaves it.
            PurchaseList list = context.getContainerView().computeMetadataIfAbsent(LIST, PurchaseList::new);
            list.selected = context.getCurrentItem() != null && context.getCurrentItem().getType() != Material.AIR;
            // The redraw is handed to the scheduler for this viewer rather than done inside the
            // click handler.
            this.shop.getScheduler().runSync(context.getViewer(), () -> context.getContainerView().updateView());
        }
        // Still runs the normal click handling after the mode is updated.
        super.onClick(context);
    }

    /**
     * Records only the stack's material name as the change value. A null category is passed
     * through to both edited and save.
     */
    private void store(ContainerView view, String change, ItemStack stack) {
        Category category = this.model.getCategoryOf(this.item);
        this.edited(view, this.model.getIdentifier(), category == null ? null : category.getIdentifier(),
                this.item.getIdentifier(), change, stack.getType().name());
        this.shop.getShopsManager().save(category);
    }

    private class PurchaseList extends SimplePaginatedList<PurchaseItem> {
        private boolean selected;

        /**
         * The supplier copies the item's current purchase list on each call, so entries added
         * later appear on the next render.
         */
        PurchaseList() {
            super(SlotCompound.fromGrid(10, 3, 7), new PagingData(
                    PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    ignored -> new ArrayList<>(item.getPurchaseItems()));
            this.setOnItemRender((context, index, virtual, purchase) -> {
                ItemStack stack = purchase.build();
                virtual.withItem(EditorFacade.hideTooltips(stack, true))
                        .withAmount(stack.getAmount())
                        .withLore(LoreBuilder.builder(EditorItemPurchaseLayout.this)
                                .description(ItemStackUtil.extractRawLore(stack))
                                .attribute(label("amount"), Translatable.key("editor.items.value.amount",
                                        "%amount%", stack.getAmount()))
                                .actions(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("item")),
                                        ClickAction.RECEIVE(ClickAction.ClickType.RIGHT, label("item")))
                                .build());
            });
            // Right-click adds a freshly built stack to the viewer's inventory. Left-click opens
            // the per-entry editor with this layout as its parent.
            this.setOnItemClick((context, index, purchase) -> {
                if (context.isRightClick()) {
                    context.getViewer().getInventory().addItem(purchase.build());
                } else if (context.isLeftClick()) {
                    new EditorPurchaseItemLayout(shop, model, item, purchase, EditorItemPurchaseLayout.this)
                            .open(context.getViewer());
                }
            });
            this.setAddItemSlot(VirtualItem.from(XMaterial.LIME_STAINED_GLASS_PANE.get())
                    .withDisplayName(Translations.t("editor.item-purchase.add.title")[0])
                    .withLore(Translations.t("editor.item-purchase.add.description")));
        }

        @Override
        public void onRender(RenderViewContext context) {
            // In selected mode every list slot becomes a green pane with a blank name, marking
            // where to drop the stack.
            if (!this.selected) {
                super.onRender(context);
                return;
            }
            this.getSlot().forEach(slot -> VirtualItem.from(XMaterial.GREEN_STAINED_GLASS_PANE.get())
                    .withSlot(slot).withDisplayName("§a").render(context));
        }

        @Override
        public void onClick(ClickViewContext context) {
            // Cancelled first, so the click never moves items into or out of the container itself.
            context.setCancelled(true);
            super.onClick(context);
            ItemStack cursor = context.getCursor();
            // An empty cursor leaves selected mode without adding anything.
            if (cursor == null || cursor.getType() == Material.AIR) {
                this.selected = false;
                return;
            }
            if (!this.selected) {
                return;
            }
            // A clone is stored, and store runs before the cursor is cleared because it reads the
            // cursor's type. The player's stack is then consumed.
            item.getPurchaseItems().add(PurchaseItem.from(cursor.clone()));
            store(context.getContainerView(), "purchase-item-added", cursor);
            context.setCursor(new ItemStack(Material.AIR));
            this.selected = false;
            context.getContainerView().updateView();
        }
    }
}
