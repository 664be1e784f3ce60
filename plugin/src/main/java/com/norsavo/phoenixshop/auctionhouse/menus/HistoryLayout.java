/*
 * Shows one player's finished sales and purchases as a paginated menu. The static open methods
 * pass a callback to AuctionManager.sales, and only inside that callback is the layout built and
 * opened with the list it receives. Entries renders each Sale. It decides between bought and sold
 * lore by comparing the owner with the sale's buyer. The exit button either closes the inventory
 * or returns to the parent layout.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.model.Sale;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.menus.ShopLayout;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * The sales (as seller) and purchases (as buyer) of one player.
 */
public class HistoryLayout extends ShopLayout<HistoryMenuConfiguration> {
    /**
     * Key under which the shared menu configuration is fetched, with HistoryMenuConfiguration::new
     * as its factory.
     */
    private static final String MENU = "auction-house/history";

    final AuctionManager manager;
    /**
     * The list Entries pages through, as delivered by manager.sales.
     */
    final List<Sale> sales;
    final ContainerLayout parent;
    /**
     * The player whose history is listed. The five-argument open lets it differ from the viewer.
     */
    final UUID owner;

    /**
     * Private because instances are only made once the sales list has arrived.
     */
    private HistoryLayout(PhoenixShop shop, AuctionManager manager, List<Sale> sales, ContainerLayout parent, UUID owner) {
        super(shop, null, shop.getShopMenus().global(MENU, HistoryMenuConfiguration::new), null);
        this.manager = manager;
        this.sales = sales;
        this.parent = parent;
        this.owner = owner;
    }

    /**
     * Shows the viewer's own history.
     */
    public static void open(PhoenixShop shop, AuctionManager manager, Player viewer, ContainerLayout parent) {
        open(shop, manager, viewer, viewer.getUniqueId(), parent);
    }

    public static void open(PhoenixShop shop, AuctionManager manager, Player viewer, UUID owner, ContainerLayout parent) {
        manager.sales(owner, viewer, sales -> new HistoryLayout(shop, manager, sales, parent, owner).open(viewer));
    }

    @Override
    protected boolean openForm(Player viewer) {
        return AuctionForms.history(shop, this, viewer);
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // %player% is the viewer's name, not the owner's.
        return new Object[]{"%player%", viewer.getName()};
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new Entries());
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        // With no parent there is nowhere to go back to, so the exit closes the inventory. It acts
        // only on left-clicks.
        if (parent == null) {
            render(context, config().getClose(), null, null, c -> { if (c.isLeftClick()) c.getViewer().closeInventory(); });
        } else {
            render(context, config().getBack(), null, null, c -> { if (c.isLeftClick()) parent.open(c.getViewer()); });
        }
    }

    private final class Entries extends SimplePaginatedList<Sale> {
        Entries() {
            super(config().getPagination().getSlots(), paging(config().getPagination()), sales);
            setOnItemRender((context, index, virtual, sale) -> {
                Player viewer = context.getViewer();
                // The owner counts as the buyer only on an exact match. Any other sale, including
                // one with a null buyer, gets the sold lore.
                boolean bought = owner.equals(sale.getBuyer());

                // A missing item shows as a barrier. Otherwise a clone is decorated, so the lore
                // and flags do not land on the sale's stored stack.
                ItemStack item = sale.getItem() == null
                        ? new ItemStack(Material.BARRIER)
                        : sale.getItem().clone();
                List<String> lore = HistoryLayout.loreOf(item);
                // %player% names the other party: the seller on a purchase, the buyer on a sale.
                lore.addAll(fill(bought ? config().getBoughtLore() : config().getSoldLore(), viewer,
                        "%player%", bought ? sale.getSellerName() : sale.getBuyerName(),
                        "%price%", manager.format(sale.getCurrency(), sale.getPrice()),
                        "%type%", sale.isAuction()
                                ? config().getAuction()
                                : config().getBuyNow(),
                        "%age%", Translations.duration(Math.max(0, System.currentTimeMillis() - sale.getTime()))));
                virtual.withItem(item).withLore(lore).withFlag(ItemFlag.HIDE_ATTRIBUTES);
            });
        }

        @Override
        public void onRender(RenderViewContext context) {
            super.onRender(context);
            // Draws the empty marker over the list area when there are no sales at all.
            if (countMaxItems() == 0) HistoryLayout.this.render(context, config().getEmpty(), null, null, null);
        }
    }
}
