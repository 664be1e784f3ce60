/*
 * Lets a player drop items into the configured drop slots, shows their running worth on a confirm
 * button, and sells or returns them when the menu closes. `onPrepare` turns off automatic click
 * cancelling, so `onClick` decides which moves go through. `onRender` snapshots the drop slots,
 * redraws and puts the items back. `onClose` empties the slots and either sells through
 * `SellFacade` or gives the items back. The `confirmed` set links the confirm button to the close.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The sell menu layout.
 */
public class SellMenu extends ShopLayout<SellMenuConfiguration> {

    /**
     * The shops that drop-slot items are checked against by `canSell` and sold to on close;
     * `model` is only the shop this menu is drawn for.
     */
    private final List<Shop> shops;

    /**
     * Players who pressed confirm. Closing without confirming gives the drop
     * slots back, unless selling on close is turned on.
     */
    private final Set<UUID> confirmed = ConcurrentHashMap.newKeySet();

    public SellMenu(PhoenixShop shop, Shop model, List<Shop> shops) {
        super(shop, model, shop.getShopMenus().sellMenu(model), null);
        this.shops = shops;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Both are off so items can move freely; `onClick` cancels the moves it rejects one by
        // one.
        view.setCancelOnContainerClick(false);
        view.setCancelOnOtherInventoryClick(false);
    }

    @Override
    protected boolean openForm(Player viewer) {
        // Short-circuits, so `BedrockForms.sell` is only tried when the Bedrock sell form setting
        // is on; a false result falls back to the container menu.
        return shop.getConfiguration().isBedrockSellForm()
                && BedrockForms.sell(this, viewer);
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // Token and value pairs: the display name with colour codes applied, and the same name
        // with them stripped.
        return new Object[]{
                "%shop_colored%", Text.color(model.getDisplayName()),
                "%shop%", Text.strip(model.getDisplayName())};
    }

    public boolean isDropSlot(int slot) {
        return config().getDropSlots().contains(slot);
    }

    @Override
    public void onRender(RenderViewContext context) {
        Inventory inventory = context.getContainerView().getInventory();

        // `slots` and `kept` stay index-aligned, so `kept.get(i)` is put back into `slots.get(i)`
        // after the redraw.
        List<Integer> slots = new ArrayList<>();
        List<ItemStack> kept = new ArrayList<>();
        if (inventory != null) {
            for (int slot : config().getDropSlots()) {
                // A configured slot past the end of the inventory counts as empty.
                ItemStack item = slot < inventory.getSize() ? inventory.getItem(slot) : null;
                if (item == null || item.getType() == Material.AIR) continue;

                slots.add(slot);
                // Cloned so the snapshot keeps the item as it was when the redraw began.
                kept.add(item.clone());
            }
        }

        super.onRender(context);

        // The worth is previewed from the snapshot; when it comes back as an empty string, the
        // button shows the `sell.worth-nothing` translation instead.
        String worth = this.shop.getSellFacade().worth(this.shop.getSellFacade().preview(context.getViewer(), kept));
        render(context, config().getConfirm(), null, null, ctx -> {
            // Marks the viewer before closing, so the `onClose` that the close triggers sells
            // instead of returning the items.
            confirmed.add(ctx.getViewer().getUniqueId());
            ctx.getViewer().closeInventory();
        }, "%total%", worth.isEmpty() ? Translations.t("sell.worth-nothing")[0] : worth,
                "%close_hint%",
                this.shop.getConfiguration().isSellOnClose() ? Translations.t("sell.close-hint")[0] : "");
        for (int index = 0; index < slots.size(); index++) {
            context.setSlot(slots.get(index), kept.get(index));
        }
    }

    /**
     * Redraws the menu a tick later, once the click has been applied.
     */
    public void refreshLater(Player viewer, Inventory top) {
        // Runs one tick later, and only when the viewer still has this same top inventory open
        // under a `ContainerView` holder; a menu that was closed or replaced in the meantime is
        // left alone.
        this.shop.getScheduler().runSync(viewer, () -> {
            if (viewer.getOpenInventory().getTopInventory() == top
                    && top.getHolder() instanceof ContainerView) {
                ((ContainerView) top.getHolder()).updateView();
            }
        }, 1L);
    }

    @Override
    public void onClick(ClickViewContext context) {
        // Scheduled for every click, including those cancelled below, so the worth also refreshes
        // after refused moves.
        refreshLater(context.getViewer(), context.getInventory());

        InventoryAction action = context.getAction();
        int slot = context.getRawSlot();
        Inventory top = context.getInventory();

        // COLLECT_TO_CURSOR could pull items back out of the drop slots.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            context.setCancelled(true);
            return;
        }

        // Slots outside the menu belong to the player's own inventory; shift
        // clicks moving an item in need the same approval drops do.
        if (slot >= top.getSize()) {
            // Plain clicks in the player's own inventory pass through untouched and never reach
            // `super.onClick`.
            if (action != InventoryAction.MOVE_TO_OTHER_INVENTORY) return;

            // The vanilla shift-move is cancelled and redone by `moveIn`, so the item can only
            // land in drop slots; whatever does not fit becomes the clicked slot's item again, or
            // null when all of it moved.
            context.setCancelled(true);
            if (!accepts(context.getViewer(), context.getCurrentItem())) {
                refuse(context.getViewer());
                return;
            }
            context.setCurrentItem(moveIn(top, context.getCurrentItem()));
            context.getViewer().updateInventory();
            return;
        }

        // Anything except the drop slots and buttons never takes an item.
        if (!isDropSlot(slot) && context.getContainerView().getConsumers()[slot] == null) {
            context.setCancelled(true);
            return;
        }

        // Whatever the move, a drop slot must not end up holding an item the
        // shop would refuse.
        if (isDropSlot(slot) && !accepts(context.getViewer(), incoming(context))) {
            context.setCancelled(true);
            refuse(context.getViewer());
            context.getViewer().updateInventory();
            return;
        }

        // Reached only by allowed drop-slot moves and by slots that have a consumer, such as the
        // confirm button.
        super.onClick(context);
    }

    @Override
    public void onClose(CloseViewContext context) {
        super.onClose(context);

        Player viewer = context.getViewer();
        Inventory top = context.getInventory();
        List<ItemStack> items = new ArrayList<>();
        // Each drop slot is cleared as it is collected, so the items leave the menu before they
        // are sold or handed back.
        for (int slot : config().getDropSlots()) {
            if (slot >= top.getSize()) continue;

            ItemStack item = top.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;

            items.add(item);
            top.setItem(slot, null);
        }

        // `remove` both reads and clears the flag, so the next opening starts unconfirmed.
        boolean confirmed = this.confirmed.remove(viewer.getUniqueId());
        // When the plugin is disabled, items are always given back. Otherwise they are given back
        // only when the player neither confirmed nor has sell-on-close turned on; for example, a
        // player who closes without confirming while sell-on-close is off gets them back.
        if (!this.shop.isEnabled() || (!confirmed && !this.shop.getConfiguration().isSellOnClose())) {
            this.shop.getSellFacade().giveBack(viewer, items);
            return;
        }

        this.shop.getSellFacade().sellItems(viewer, this.shops, items);
    }

    /**
     * Whether what a player is about to put in can be sold to any of this
     * menu's shops, decided before the item settles there.
     */
    public boolean accepts(Player viewer, ItemStack stack) {
        return this.shop.getSellFacade().canSell(viewer, this.shops, stack);
    }

    public void refuse(Player viewer) {
        this.shop.getSellFacade().deny(viewer);
    }

    private ItemStack incoming(ClickViewContext context) {
        // The placing actions and `SWAP_WITH_CURSOR` bring in the cursor stack. Hotbar swaps bring
        // in the off-hand item for `SWAP_OFFHAND`, and otherwise the item in the numbered hotbar
        // slot. A negative button number, or any other action, brings in nothing.
        switch (context.getAction()) {
            case PLACE_ALL:
            case PLACE_ONE:
            case PLACE_SOME:
            case SWAP_WITH_CURSOR:
                return context.getCursor();

            case HOTBAR_SWAP:
            case HOTBAR_MOVE_AND_READD:
                if (context.getClick() == ClickType.SWAP_OFFHAND) {
                    return context.getViewer().getInventory().getItemInOffHand();
                }

                return context.getHotbarButton() < 0
                        ? null
                        : context.getViewer().getInventory().getItem(context.getHotbarButton());

            default:
                return null;
        }
    }

    /**
     * Works on a clone and returns the remainder, or null when all of it moved. The first pass
     * tops up similar stacks and the second fills empty slots. For example, moving 40 dirt onto a
     * drop slot holding 50 of a 64-stack: the room is 14, so 14 move and 26 are left, then the
     * first empty slot takes the 26 and the method returns null.
     */
    private ItemStack moveIn(Inventory top, ItemStack moving) {
        if (moving == null || moving.getType() == Material.AIR) return moving;

        ItemStack left = moving.clone();
        for (int slot : config().getDropSlots()) {
            // Uses `break`, not `continue`, so a configured slot past the inventory's end stops
            // the pass, and the slots listed after it are not tried.
            if (left.getAmount() <= 0 || slot >= top.getSize()) break;

            ItemStack present = top.getItem(slot);
            if (present == null || !present.isSimilar(left)) continue;

            int room = present.getMaxStackSize() - present.getAmount();
            int moved = Math.min(room, left.getAmount());
            if (moved <= 0) continue;

            present.setAmount(present.getAmount() + moved);
            left.setAmount(left.getAmount() - moved);
            top.setItem(slot, present);
        }

        for (int slot : config().getDropSlots()) {
            if (left.getAmount() <= 0 || slot >= top.getSize()) break;

            ItemStack present = top.getItem(slot);
            if (present != null && present.getType() != Material.AIR) continue;

            top.setItem(slot, left.clone());
            // The whole remainder goes into the first empty slot, which ends the pass.
            left.setAmount(0);
        }

        return left.getAmount() <= 0 ? null : left;
    }
}
