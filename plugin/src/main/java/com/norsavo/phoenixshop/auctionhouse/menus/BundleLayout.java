package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.menus.ShopLayout;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Where a player prepares a bundle: items are put into the {@code auction-house/bundle} drop
 * slots ({@link #isDropSlot(int)}), then {@link #onClose(CloseViewContext)} either lists them
 * all together or gives them back.
 *
 * <p>Only items that are allowed and not blocked ({@link #accepts}) can be placed into the
 * drop slots.
 */
public class BundleLayout extends ShopLayout<BundleMenuConfiguration> {

    private static final String MENU = "auction-house/bundle";
    private static final String CHOICES = "%choices%";

    private final AuctionManager manager;
    private final double price;
    private final boolean auction;
    private final List<Long> durations;
    private final Set<UUID> confirmed = ConcurrentHashMap.newKeySet();

    private int duration;

    public BundleLayout(PhoenixShop plugin, AuctionManager manager, double price, boolean auction) {
        super(plugin, null, plugin.getShopMenus().global(MENU, BundleMenuConfiguration::new), null);
        this.manager = manager;
        this.price = price;
        this.auction = auction;
        this.durations = manager.durations();
        // A default duration missing from the list makes indexOf return -1, so this falls back to
        // the first choice instead of an out-of-range index.
        this.duration = Math.max(0, durations.indexOf(manager.defaultDuration()));
    }

    /** Determines the currency all money comes listed in. */
    private Currency currency() {
        List<Currency> currencies = manager.currencies();
        // With no currency configured this is null, and the null is passed on to formatting and
        // listing as it is.
        return currencies.isEmpty() ? null : currencies.get(0);
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        Currency currency = currency();
        return new Object[] {
                "%player%", viewer.getName(),
                "%type%", Translations.t(auction ? "auction-house.types.auctions" : "auction-house.types.buy-now")[0],
                "%price_label%", Translations.t(auction ? "auction-house.bundle-starting" : "auction-house.bundle-price")[0],
                "%price%", PlayerShop.format(currency, price),
                "%duration%", Translations.duration(durations.get(duration)),
                "%fee%", PlayerShop.format(currency, manager.fee(price))
        };
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Both flags off let the seller move items freely; onClick then cancels by hand every
        // click that must not go through.
        view.setCancelOnContainerClick(false);
        view.setCancelOnOtherInventoryClick(false);
    }

    /**
     * True when {@code slot} is one of the bundle slots whose items travel into the listing.
     *
     * @param slot the top-inventory slot
     * @return whether it is a bundle slot
     */
    public boolean isDropSlot(int slot) {
        return config().slots().contains(slot);
    }

    @Override
    public void onRender(RenderViewContext context) {
        // keep whatever the seller put in the bundle slots across the re-render
        Inventory inventory = context.getContainerView().getInventory();
        List<Integer> slots = new ArrayList<>();
        List<ItemStack> kept = new ArrayList<>();
        if (inventory != null) {
            for (int slot : config().slots()) {
                // A configured slot past the inventory size is skipped instead of read, so a
                // shorter menu never throws here.
                ItemStack item = slot < inventory.getSize() ? inventory.getItem(slot) : null;
                if (item != null && item.getType() != Material.AIR) {
                    slots.add(slot);
                    // Clones are kept because the base render below may overwrite these slots and
                    // the live stacks with them.
                    kept.add(item.clone());
                }
            }
        }

        // The base render redraws the whole menu, so the bundle contents have to be copied out
        // before it and put back after it.
        super.onRender(context);

        // our own controls, clicks routed here
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < durations.size(); i++) {
            choices.add(fill(i == duration ? config().getChoiceSelected() : config().getChoice(),
                    context.getViewer(), "%choice%", Translations.duration(durations.get(i))));
        }
        render(context, withLines(config().getDuration(), CHOICES, choices), null, null, click -> {
            if (click.isLeftClick() || click.isRightClick()) {
                // floorMod wraps both ways: with three durations, right-click on index 0 gives (0
                // - 1) mod 3 = 2. An empty duration list divides by zero here.
                duration = Math.floorMod(duration + (click.isRightClick() ? -1 : 1), durations.size());
                click.getContainerView().updateView();
            }
        });
        render(context, config().getCancel(), null, null, click -> {
            if (click.isLeftClick()) click.getViewer().closeInventory();
        });
        render(context, config().getConfirm(), null, null, click -> {
            if (click.isLeftClick()) {
                // The mark is read and cleared in onClose; closing any other way leaves it unset,
                // so the items are handed back.
                confirmed.add(click.getViewer().getUniqueId());
                click.getViewer().closeInventory();
            }
        });

        // the bundling contents survive the re-render
        for (int index = 0; index < slots.size(); index++) {
            context.setSlot(slots.get(index), kept.get(index));
        }
    }

    /** Re-renders {@code top} one tick later, unless it has closed. */
    public void refreshLater(Player viewer, Inventory top) {
        shop.getScheduler().runSync(viewer, () -> {
            // Skips the refresh when the player has moved to another inventory or the top is no
            // longer a menu view within the one tick.
            if (viewer.getOpenInventory().getTopInventory() != top
                    || !(top.getHolder() instanceof ContainerView view)) {
                return;
            }
            view.updateView();
        }, 1L);
    }

    @Override
    public void onClick(ClickViewContext context) {
        // Scheduled before any check, so even a cancelled click redraws the menu once the click
        // has settled.
        refreshLater(context.getViewer(), context.getInventory());

        InventoryAction action = context.getAction();
        int slot = context.getRawSlot();
        Inventory top = context.getInventory();
        // Double-click collecting would pull matching stacks out of the bundle slots and controls
        // alike, so it is always refused.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            context.setCancelled(true);
            return;
        }
        // Raw slots at or past the top size belong to the player's inventory.
        if (slot >= top.getSize()) {
            // the player's own inventory: only shift clicking a bundleable item moves it in
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                // The default shift-click is cancelled and done by moveIn instead, so items land
                // only in bundle slots and never on the controls.
                context.setCancelled(true);
                if (!accepts(context.getViewer(), context.getCurrentItem())) return;
                context.setCurrentItem(moveIn(top, context.getCurrentItem()));
                context.getViewer().updateInventory();
            }
            return;
        }
        // Top slots that are neither bundle slots nor clickable controls are frozen.
        if (!isDropSlot(slot)
                && context.getContainerView().getConsumers()[slot] == null) {
            context.setCancelled(true);
            return;
        }
        // Only the item about to be placed is checked; taking an item out of a bundle slot is
        // always allowed.
        if (isDropSlot(slot) && !accepts(context.getViewer(), incoming(context))) {
            context.setCancelled(true);
            context.getViewer().updateInventory();
            return;
        }
        super.onClick(context);
    }

    @Override
    public void onClose(CloseViewContext context) {
        // The items are taken out of the top inventory before listing, so neither outcome can
        // leave them in the menu as well.
        super.onClose(context);
        Player viewer = context.getViewer();
        Inventory top = context.getInventory();
        List<ItemStack> items = new ArrayList<>();
        for (int slot : config().slots()) {
            if (slot >= top.getSize()) continue;
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;
            items.add(item);
            // Emptying each slot keeps the same items from being listed or handed back a second
            // time.
            top.setItem(slot, null);
        }

        // remove both reads and clears the mark, so a later close of this menu does not list
        // again.
        boolean listing = confirmed.remove(viewer.getUniqueId());
        if (items.isEmpty()) {
            // The empty notice is sent only on confirm; a plain close with nothing inside stays
            // silent.
            if (listing) viewer.sendMessage(Translations.t("auction-house.bundle-empty"));
            return;
        }
        // whatever is not listed goes back to the seller
        if (!listing || !shop.isEnabled()
                || !manager.listBundle(viewer, items, price, auction, durations.get(duration), currency())) {
            shop.getSellFacade().giveBack(viewer, items);
        }
    }

    /**
     * True when the bundle can take {@code stack}: it has to be allowed and not blocked,
     * otherwise the seller is told so.
     *
     * @param viewer the player the message goes to when denying it
     * @param stack the item
     * @return whether the bundle accepts it
     */
    public boolean accepts(Player viewer, ItemStack stack) {
        // An empty stack places nothing, so it is accepted without a message.
        if (stack == null || stack.getType() == Material.AIR) return true;
        if (!manager.isBlocked(stack) && manager.isAllowed(stack)) return true;
        viewer.sendMessage(Translations.t("auction-house.blocked", "%item%", Text.itemName(stack)));
        return false;
    }

    /** The item an inventory action is about to place into a top slot, if it places anything. */
    private ItemStack incoming(ClickViewContext context) {
        return switch (context.getAction()) {
            // SWAP_WITH_CURSOR also puts the cursor item in, so it is checked like a plain place.
            case PLACE_ALL, PLACE_ONE, PLACE_SOME, SWAP_WITH_CURSOR -> context.getCursor();
            case HOTBAR_SWAP, HOTBAR_MOVE_AND_READD -> {
                // The offhand swap key is reported as a hotbar action, but the item it brings in
                // comes from the offhand.
                if (context.getClick() == ClickType.SWAP_OFFHAND) {
                    yield context.getViewer().getInventory().getItemInOffHand();
                }
                // A negative hotbar button means the click named no hotbar slot, so nothing is
                // placed.
                yield context.getHotbarButton() < 0
                        ? null : context.getViewer().getInventory().getItem(context.getHotbarButton());
            }
            default -> null;
        };
    }

    /**
     * Places {@code moving} into the bundle's own slots, merging it up first, and returns what
     * does not fit.
     */
    private ItemStack moveIn(Inventory top, ItemStack moving) {
        // An empty or null stack is handed back unchanged, which leaves the clicked slot as it
        // was.
        if (moving == null || moving.getType() == Material.AIR) return moving;
        ItemStack left = moving.clone();
        // add up into a same stack, then into a free slot ...
        for (int slot : config().slots()) {
            // Slots are walked in configured order, so an out-of-range slot ends the walk and any
            // later slots are never used.
            if (left.getAmount() <= 0 || slot >= top.getSize()) break;
            ItemStack present = top.getItem(slot);
            if (present == null || !present.isSimilar(left)) continue;
            // For example 40 of 64 present and 30 moving: room 24, so 24 merge and 6 remain for an
            // empty slot.
            int room = present.getMaxStackSize() - present.getAmount();
            int moved = Math.min(room, left.getAmount());
            if (moved <= 0) continue;
            present.setAmount(present.getAmount() + moved);
            left.setAmount(left.getAmount() - moved);
            top.setItem(slot, present);
        }
        for (int slot : config().slots()) {
            if (left.getAmount() <= 0 || slot >= top.getSize()) break;
            ItemStack present = top.getItem(slot);
            if (present != null && present.getType() != Material.AIR) continue;
            // An empty slot takes the whole remainder in one go, so the second pass fills at most
            // one slot.
            top.setItem(slot, left.clone());
            left.setAmount(0);
        }
        // Null means everything fitted, which clears the clicked slot in the player's inventory.
        return left.getAmount() <= 0 ? null : left;
    }

    /**
     * Closes every open bundle menu, so its items are handed back.
     *
     * @param scheduler the scheduler the close runs on
     */
    public static void closeAll(ServerScheduler scheduler) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The close runs per player on the scheduler, and it is closing that returns the items
            // through onClose.
            scheduler.execute(player, () -> {
                InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
                if (holder instanceof ContainerView
                        && ((ContainerView) holder).getContainer() instanceof BundleLayout) {
                    player.closeInventory();
                }
            });
        }
    }
}
