/*
 * Shows the claims waiting in one player's collection bin as a paginated list, newest first, plus
 * a collect-all button and either a close or a back button. The Entries component calls claims()
 * on each render, and every collect or relist click calls the manager and then updateView, so the
 * list is rebuilt. With an owner set, the layout shows that player's bin, and isOwn blocks every
 * collect and relist for anyone else. openForm hands the viewer to AuctionForms.collection instead
 * of the container.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.model.Claim;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.menus.ShopLayout;
import com.norsavo.phoenixshop.util.Text;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;

/**
 * The collection bin of one player: every claim waiting to be collected or relisted.
 *
 * <p>It can also show another player's bin, which the viewer can then only look at.
 */
public class CollectionLayout extends ShopLayout<CollectionMenuConfiguration> {

    private static final String MENU = "auction-house/collection";

    final AuctionManager manager;
    /**
     * When null, the bottom button closes the inventory; otherwise it reopens this parent layout.
     */
    final ContainerLayout parent;
    /** The page the Bedrock form shows (see {@link AuctionForms}), counted from 0. */
    int formPage;

    /** Whose bin is shown, the viewer's own when null. */
    private final UUID owner;

    public CollectionLayout(PhoenixShop plugin, AuctionManager manager, ContainerLayout parent) {
        // A null owner makes ownerOf resolve each viewer to their own bin.
        this(plugin, manager, parent, null);
    }

    public CollectionLayout(PhoenixShop plugin, AuctionManager manager, ContainerLayout parent, UUID owner) {
        super(plugin, null, plugin.getShopMenus().global(MENU, CollectionMenuConfiguration::new), null);
        this.manager = manager;
        this.parent = parent;
        this.owner = owner;
    }

    /** Whose bin is shown to the viewer. */
    private UUID ownerOf(Player viewer) {
        // Resolved per viewer, so one layout with no owner shows each viewer their own claims.
        return owner == null ? viewer.getUniqueId() : owner;
    }

    /** True when the viewer looks at their own bin and may collect from it. */
    boolean isOwn(Player viewer) {
        // Also true when owner was given explicitly and happens to be the viewer.
        return ownerOf(viewer).equals(viewer.getUniqueId());
    }

    @Override
    protected boolean openForm(Player viewer) {
        return AuctionForms.collection(shop, this, viewer);
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        return new Object[] {"%player%", viewer.getName()};
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Added once per view; Entries fills the pagination slots on each render.
        addComponent(view, new Entries());
    }

    List<Claim> claims(Player viewer) {
        List<Claim> claims = manager.claimsOf(ownerOf(viewer));
        // Sorts the list claimsOf returned in place, newest first: a claim created at 2000 comes
        // before one created at 1000.
        claims.sort(Comparator.comparingLong(Claim::getCreated).reversed());
        return claims;
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        CollectionMenuConfiguration config = config();
        // Exactly one of close or back is drawn, depending on whether a parent was given.
        if (parent == null) {
            render(context, config.getClose(), null, null, click -> {
                if (click.isLeftClick()) click.getViewer().closeInventory();
            });
        } else {
            render(context, config.getBack(), null, null, click -> {
                if (click.isLeftClick()) parent.open(click.getViewer());
            });
        }
        render(context, config.getCollectAll(), null, null, click -> {
            // Ignored on another player's bin; after collecting, updateView re-renders so the list
            // is fetched again.
            if (click.isLeftClick() && isOwn(click.getViewer())) {
                manager.collectAll(click.getViewer());
                click.getContainerView().updateView();
            }
        });
    }

    /** The placeholders of one claim entry. */
    private Object[] values(Claim claim) {
        // %age% is clamped to 0, so a created time 5 s ahead of the clock shows as 0. Money claims
        // leave %item% empty, item claims leave %price% empty, and %relist% is empty unless the
        // claim can be relisted.
        return new Object[] {
                "%reason%", claim.getReason().label(),
                "%age%", Translations.duration(Math.max(0L, System.currentTimeMillis() - claim.getCreated())),
                "%price%", claim.isMoney() ? manager.format(claim.getCurrency(), claim.getAmount()) : "",
                "%item%", claim.isMoney() ? "" : Text.itemName(claim.getItem()),
                "%relist%", claim.canRelist() ? manager.format(claim.getRelistCurrency(), claim.getRelistPrice().doubleValue()) : ""
        };
    }

    /**
     * A paginated list over the configured pagination slots, with its data taken from claims() for
     * whoever views it.
     */
    private final class Entries extends SimplePaginatedList<Claim> {

        Entries() {
            super(config().getPagination().getSlots(),
                    paging(config().getPagination()),
                    view -> claims(view.getViewer()));

            setOnItemRender((context, index, virtual, claim) -> {
                Player viewer = context.getViewer();
                Object[] values = values(claim);
                if (claim.isMoney()) {
                    virtual.withItem(config().getMoneyMaterial())
                            .withDisplayName(fill(config().getMoneyName(), viewer, values))
                            .withLore(fill(config().getMoneyLore(), viewer, values));
                } else {
                    // the item itself, its own lore followed by the entry lore
                    List<String> lore = loreOf(claim.getItem());
                    lore.addAll(fill(config().getItemLore(), viewer, values));
                    // The same three conditions as the right-click branch below, so this line
                    // appears exactly when a right-click would relist.
                    if (claim.canRelist() && isOwn(viewer) && !shop.isLite()) {
                        lore.add(fill(config().getRelist(), viewer, values));
                    }
                    // A clone, so setting the lore does not change the claim's own item.
                    virtual.withItem(claim.getItem().clone()).withLore(lore);
                }
                virtual.withFlag(ItemFlag.HIDE_ATTRIBUTES);
            });

            // only the owner may collect or relist; relisting is unavailable in the lite version
            setOnItemClick((context, index, claim) -> {
                // Someone viewing another player's bin can look but not act.
                if (!isOwn(context.getViewer())) return;
                // Shift-clicks neither collect nor relist.
                if (context.isShiftClick()) return;
                // A right-click that cannot relist falls through to the left-click test and does
                // nothing.
                if (context.isRightClick() && claim.canRelist() && !shop.isLite()) {
                    manager.relist(context.getViewer(), claim);
                    context.getContainerView().updateView();
                } else if (context.isLeftClick()) {
                    manager.collect(context.getViewer(), claim);
                    context.getContainerView().updateView();
                }
            });
        }

        @Override
        public void onRender(RenderViewContext context) {
            super.onRender(context);
            // With no claims at all, the empty item is drawn on top of the list.
            if (countMaxItems() == 0) {
                CollectionLayout.this.render(context, config().getEmpty(), null, null, null);
            }
        }

    }

}
