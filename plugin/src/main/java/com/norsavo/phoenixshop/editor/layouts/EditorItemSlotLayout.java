/*
 * Shows a slot picker for pinning one shop item to a slot on a given page of its category.
 * onPrepare takes the category's pagination slots and marks the slots held by other items pinned
 * to the same page. It then draws the first 45 slots as filler, the item's own pinned slot, taken
 * slots or free slots. Clicking a free slot stores the slot and page; clicking the item's own slot
 * unpins it. Both then report the edit, save the category and reopen a fresh layout for the same
 * page, just as the page buttons reopen it for an adjacent page.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class EditorItemSlotLayout extends EditorFacade.EditorLayout {

    /**
     * Slots 0 to 44, the first five rows of the six-row view. The page buttons are placed
     * separately, at row rows().
     */
    private static final int PICKABLE_SLOTS = 45;

    private final Shop model;
    private final ShopItem item;
    private final int page;

    public EditorItemSlotLayout(PhoenixShop shop, Shop model, ShopItem item, int page, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.item-slot",
                "%item%", item.getIdentifier(), "%page%", page), parent);
        this.model = model;
        this.item = item;
        this.page = page;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        Category category = model.getCategoryOf(item);

        // An item outside any category has no pagination to pick from, so nothing is drawn.
        if (category == null) {
            return;
        }

        int[] slots = itemSlots(shop, model, category);
        // Keyed by slot. putIfAbsent keeps the first pinned item found when two share a slot on
        // this page, and the edited item is skipped so its own slot is never shown as taken.
        Map<Integer, ShopItem> taken = new HashMap<>();

        for (ShopItem other : category.getItems()) {
            if (other != item && other.isPinned() && other.getPage() == page) {
                taken.putIfAbsent(other.getSlot(), other);
            }
        }

        for (int slot = 0; slot < PICKABLE_SLOTS; slot++) {
            // Slots that the category's pagination does not use cannot hold items and are drawn as
            // gray filler.
            if (Arrays.binarySearch(slots, slot) < 0) {
                addFiller(view, new SlotCompound(slot), Material.GRAY_STAINED_GLASS_PANE);
                continue;
            }

            addSlot(view, slot, taken.get(slot));
        }

        if (page > 1) {
            addComponent(view, pageButton(2, "previous-page", page - 1));
        }

        // lastPage always reports one page past the last used page, so the next button stays
        // available for pinning onto an empty page.
        if (page < lastPage(category, slots.length)) {
            addComponent(view, pageButton(8, "next-page", page + 1));
        }
    }

    static int[] itemSlots(PhoenixShop shop, Shop model, Category category) {
        // Sorted so the slots can be binary searched
        int[] slots = shop.getShopMenus()
                .category(model, category).getPagination().getSlots().asArray().clone();
        // Sorting a clone leaves the array returned by asArray in its original order.
        Arrays.sort(slots);
        return slots;
    }

    private void addSlot(ContainerView view, int slot, ShopItem other) {
        // position[0] is used as the column and position[1] as the row in the free slot's
        // description.
        int[] position = InventoryUtil.getXYPosition(slot);
        SlotCompound at = new SlotCompound(slot);

        // The glowing own-slot icon appears only when the item is pinned to this exact page.
        // Clicking it unpins the item and reopens the picker, so the slot then shows as free.
        if (item.isPinned() && item.getSlot() == slot && item.getPage() == page) {
            addComponent(view, createComponent(at, createData(
                            glowing(item.build()), title("item-slot", "pinned"),
                            description("item-slot", "pinned")),
                    Lists.newArrayList(ClickAction.CLEAR(ClickAction.ClickType.LEFT, label("slot"))),
                    context -> {
                        item.unpin();
                        changed(view, "slot", null);
                        reopen(context.getViewer(), page);
                    }));
            return;
        }

        if (other != null) {
            // Slot held by another pinned item: shown, not selectable
            addComponent(view, createComponent(at, createData(
                            other.build(), Translatable.key("editor.item-slot.taken.title",
                                    "%item%", Text.strip(Text.itemName(other.build()))),
                            description("item-slot", "taken")),
                    Lists.newArrayList(), context -> {
                    }));
            return;
        }

        addComponent(view, createComponent(at, createData(
                        Material.LIME_STAINED_GLASS_PANE, title("item-slot", "free"),
                        description("item-slot", "free", "%row%", position[1], "%column%", position[0])),
                Lists.newArrayList(ClickAction.SELECT(ClickAction.ClickType.LEFT, label("slot"))),
                context -> {
                    // Both slot and page are set, so the pin lands on the page being viewed. The
                    // change is reported as page:slot, for example 2:13.
                    item.setSlot(slot);
                    item.setPage(page);
                    changed(view, "slot", page + ":" + slot);
                    reopen(context.getViewer(), page);
                }));
    }

    /**
     * Page buttons only reopen the picker on the target page; they store and save nothing.
     */
    private ClickableComponent<?> pageButton(int x, String button, int target) {
        return createComponent(SlotCompound.from(x, rows()), createData(
                        Material.ARROW, title("item-slot", button),
                        description("item-slot", button, "%page%", target)),
                Lists.newArrayList(ClickAction.CHOOSE(ClickAction.ClickType.LEFT, label("page"))),
                context -> reopen(context.getViewer(), target));
    }

    private int lastPage(Category category, int perPage) {
        // Takes the ceiling of items divided by slots per page, with a minimum of 1, raises it to
        // the highest page any item is pinned to, and adds one spare page. For 20 items, 18 slots
        // and an item pinned to page 3: (20+17)/18 = 2, raised to 3, returns 4. A pagination with
        // no slots counts as one page.
        int last = perPage <= 0 ? 1 : Math.max(1, (category.getItems().size() + perPage - 1) / perPage);

        for (ShopItem other : category.getItems()) {
            if (other.isPinned()) {
                last = Math.max(last, other.getPage());
            }
        }

        return last + 1;
    }

    private void reopen(Player viewer, int target) {
        // Builds a new layout with the same parent instead of redrawing this one, so the page
        // contents and taken slots are computed afresh.
        new EditorItemSlotLayout(shop, model, item, target, getParent()).open(viewer);
    }

    private void changed(ContainerView view, String change, Object value) {
        // Unlike the properties editor, this performs no invalidation, and saving is skipped when
        // the item has no category.
        Category category = model.getCategoryOf(item);
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(),
                item.getIdentifier(), change, value);

        if (category != null) {
            shop.getShopsManager().save(category);
        }
    }
}
