package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.events.ShopPreTransactionEvent;
import com.norsavo.phoenixshop.api.events.ShopTransactionEvent;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFacade;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Conditions;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.menus.OpenMenuAction;
import com.norsavo.phoenixshop.sdk.compat.Sounds;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHook;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider;
import com.norsavo.phoenixshop.storage.TransactionStore;
import com.norsavo.phoenixshop.util.ItemMatch;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

@RequiredArgsConstructor
public class TransactionFacade {

    // Size of the scratch inventory an offhand sale runs against: storage plus the offhand slot.
    private static final int POOL_SIZE = 45;

    // A purchase command is written with this in front of it to run as the player.
    private static final String AS_PLAYER = "*";

    private final PhoenixShop plugin;
    private final TransactionStore transactions;
    private final List<TransactionRule> rules = new ArrayList<>();

    /**
     * The payouts held back while a {@link #settle} runs on this thread; {@code null}
     * otherwise. A {@link #sell} inside it adds its payout here instead of paying at once.
     */
    private final ThreadLocal<List<Payout>> held = new ThreadLocal<>();

    public void addRule(TransactionRule rule) {
        rules.add(rule);
    }

    /** Buys {@code amount} into storage only, without the offhand. */
    public TransactionResult buy(Player player, Shop shop, ShopItem item, int amount) {
        return buy(player, shop, item, amount, false);
    }

    /**
     * {@code offhand} lets what does not fit in storage go into the offhand slot.
     */
    public TransactionResult buy(Player player, Shop shop, ShopItem item, int amount, boolean offhand) {
        if (!item.isBuyable() || !isListed(shop, item) || !plugin.getShopFacade().isOnShelf(shop, item)) {
            return TransactionResult.failed(TransactionResult.Outcome.NOT_BUYABLE);
        }
        TransactionResult closed = closedCategory(player, shop, item, amount, true);
        if (closed != null) {
            return closed;
        }
        // When the capped lot count is below the request, the purchase is turned down whole rather
        // than cut to the cap.
        if (item.capBuyLots(amount) < amount) {
            return declined(player, shop, item, amount, true, Translations.t("max-per-purchase",
                "%max%", String.valueOf(item.getMaxPerPurchase() * item.getLot(true)),
                "%item%", Text.itemName(item.build())));
        }
        double price = plugin.getShopFacade().totalOf(player, shop, item, item.getBuyPrice() * amount, true);
        TransactionContext context = open(player, shop, item, TransactionKind.BUY, amount, price);
        if (context == null) {
            return TransactionResult.failed(TransactionResult.Outcome.NO_CURRENCY);
        }
        TransactionResult blocked = ask(context);
        if (blocked != null) {
            return blocked;
        }
        // Check the player can afford it before any items move.
        if (context.getPrice() > 0 && context.getCurrency().getProvider().balance(player) < context.getPrice()) {
            return refuse(context, TransactionResult.Outcome.NOT_ENOUGH_MONEY);
        }

        // Purchase stacks are only handed over when there is room for them.
        if (item.hasPurchaseItems()) {
            return buyPurchaseItems(player, item, context, offhand);
        }

        charge(player, context);
        runCommands(player, item.getPurchaseCommands(), context);
        return close(context, Collections.emptyList());
    }

    /**
     * Takes a price from a player. A labelling currency is told why, so its record says
     * which kind of purchase it was.
     */
    private void charge(Player player, TransactionContext context) {
        // A free or negative price takes nothing, and a labelling currency is never asked to
        // record it.
        if (context.getPrice() <= 0) {
            return;
        }
        Currency currency = context.getCurrency();
        if (!currency.labels()) {
            currency.getProvider().take(player, context.getPrice());
            return;
        }
        String kind = plugin.getShopFacade().isRotating(context.getShop(), context.getItem())
                ? "rotating-purchase" : "shop-purchase";
        currency.take(player, context.getPrice(), kind, detail(context));
    }

    /**
     * What the record is about: the item, and how many of it.
     */
    private static String detail(TransactionContext context) {
        return context.getCurrency().detail(goods(context.getItem(), context.isBuying()), context.getItemCount());
    }

    private static void paySale(Player player, TransactionContext context) {
        Currency currency = context.getCurrency();
        if (!currency.labels()) {
            currency.getProvider().give(player, context.getPrice());
            return;
        }
        currency.give(player, context.getPrice(), "shop-sale", detail(context));
    }

    /**
     * Runs an item's purchase or sell commands. A line starting with {@link #AS_PLAYER}
     * runs as the player, the rest from the console.
     *
     * <p>PlaceholderAPI placeholders are only resolved when its hook is enabled.
     */
    private void runCommands(Player player, List<String> commands, TransactionContext context) {
        boolean parse = plugin.getHookRegistry().isHookEnabled(PlaceholderHookProvider.class);
        for (String template : commands) {
            // The marker is stripped before placeholders are filled, so a placeholder value
            // starting with it cannot make a line run as the player.
            boolean asPlayer = template.startsWith(AS_PLAYER);
            String command = asPlayer ? template.substring(AS_PLAYER.length()) : template;
            command = command
                .replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%amount%", String.valueOf(context.getAmount()))
                .replace("%item%", Text.strip(Text.itemName(goods(context.getItem(), context.isBuying()))))
                .replace("%price%", Text.strip(context.getCurrency().getProvider().format(context.getPrice())))
                .replace("%currency%", Text.strip(context.getCurrency().getDisplayName()))
                .replace("%shop%", Text.strip(context.getShop().getDisplayName()));
            if (parse) {
                command = plugin.getHookRegistry().getHook(PlaceholderHook.class).setPlaceholders(command, player);
            }
            String line = command;
            if (asPlayer) {
                // Player commands are scheduled for the player and console commands on their own;
                // both run later, not before this method returns.
                plugin.getScheduler().execute(player, () -> dispatch(player, line, true, context));
            } else {
                plugin.getScheduler().execute(() -> dispatch(player, line, false, context));
            }
        }
    }

    /**
     * Runs one command. A failure is logged and swallowed here; the transaction stands.
     */
    private void dispatch(Player player, String command, boolean asPlayer, TransactionContext context) {
        try {
            if (asPlayer) {
                player.performCommand(command);
            } else {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            }
        } catch (RuntimeException ex) {
            // A failed command does not undo the charge or the items given.
            plugin.getLogger().error("The " + (context.isBuying() ? "purchase" : "sell") + " command '"
                + command + "' failed for " + player.getName() + " in shop '"
                + context.getShop().getIdentifier() + "', item '" + context.getItem().getIdentifier()
                + "'. The transaction still went through.", ex);
        }
    }

    /**
     * Gives the item's purchase stacks, scaled by the amount bought, once they fit;
     * refuses with {@code INVENTORY_FULL} otherwise, before anything is charged.
     */
    private TransactionResult buyPurchaseItems(Player player, ShopItem item, TransactionContext context,
                                               boolean offhand) {
        // Scale each stack by the number of lots bought.
        List<ItemStack> stacks = item.getPurchaseStacks();
        List<ItemStack> given = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            ItemMatch.withoutKeySerial(stack);
            stack.setAmount(stack.getAmount() * context.getAmount());
            // A copy of what is given, for the transaction record.
            given.add(stack.clone());
        }

        // The room check comes before charging, so a full inventory refuses the deal with no money
        // taken.
        if (!fits(player, stacks, offhand)) {
            return refuse(context, TransactionResult.Outcome.INVENTORY_FULL);
        }

        // The charge happens after the fit check and before anything is handed over.
        charge(player, context);

        for (ItemStack stack : stacks) {
            give(player, stack, offhand);
        }
        runCommands(player, item.getPurchaseCommands(), context);
        return close(context, given);
    }

    /**
     * Whether the stacks fit in storage, and with {@code offhand} in the offhand slot as well.
     */
    private boolean fits(Player player, List<ItemStack> stacks, boolean offhand) {
        PlayerInventory inventory = player.getInventory();
        return fits(inventory.getStorageContents(), offhand ? inventory.getItemInOffHand() : null,
            offhand, stacks);
    }

    /** Whether {@code stacks} fit — merging into partials before opening an empty slot, and overflowing to the offhand once storage is out. */
    static boolean fits(ItemStack[] storage, ItemStack hand, boolean offhand, List<ItemStack> stacks) {
        // The check works on copies, so simulating the placement never changes the real inventory.
        ItemStack[] slots = new ItemStack[storage.length];
        for (int i = 0; i < storage.length; i++) {
            slots[i] = isEmpty(storage[i]) ? null : storage[i].clone();
        }
        ItemStack held = isEmpty(hand) ? null : hand.clone();

        for (ItemStack stack : stacks) {
            int left = place(slots, stack);
            if (left <= 0) {
                continue;
            }
            if (!offhand) {
                return false;
            }
            // An empty offhand takes the remainder only when it fits in one stack; with a maximum
            // of 64, a remainder of 70 fails.
            if (held == null && left <= stack.getMaxStackSize()) {
                held = stack.clone();
                held.setAmount(left);
            } else if (held != null && held.isSimilar(stack)
                && held.getAmount() + left <= held.getMaxStackSize()) {
                held.setAmount(held.getAmount() + left);
            } else {
                return false;
            }
        }
        return true;
    }

    /** Pours into partials then empties; what will not fit is the remainder. */
    private static int place(ItemStack[] slots, ItemStack stack) {
        int left = stack.getAmount();
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack content = slots[i];
            if (content != null && content.isSimilar(stack)) {
                // The clamp to zero covers a slot already above its maximum stack size, which
                // would otherwise take a negative amount.
                int put = Math.max(0, Math.min(left, content.getMaxStackSize() - content.getAmount()));
                content.setAmount(content.getAmount() + put);
                left -= put;
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] == null) {
                ItemStack placed = stack.clone();
                // A new slot takes at most one full stack, so a remainder of 100 with a maximum of
                // 64 fills two empty slots.
                placed.setAmount(Math.min(left, stack.getMaxStackSize()));
                slots[i] = placed;
                left -= placed.getAmount();
            }
        }
        return left;
    }

    private static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0;
    }

    /** Sells {@code amount} from the player's inventory. */
    public TransactionResult sell(Player player, Shop shop, ShopItem item, int amount) {
        return sell(player, shop, item, amount, player.getInventory());
    }

    public TransactionResult sell(Player player, Shop shop, ShopItem item, int amount, Inventory source) {
        if (!item.isSellable() || !isListed(shop, item)) {
            return TransactionResult.failed(TransactionResult.Outcome.NOT_SELLABLE);
        }
        TransactionResult closed = closedCategory(player, shop, item, amount, false);
        if (closed != null) {
            return closed;
        }
        // The minimum is compared in lots, while the message shows the item count.
        if (amount < item.getMinSellLots()) {
            return declined(player, shop, item, amount, false, Translations.t("min-sell", "%min%",
                String.valueOf(item.getMinSell()), "%item%", Text.itemName(item.buildSellItem())));
        }

        double price = plugin.getShopFacade().totalOf(player, shop, item, item.getSellPrice() * amount, false);
        TransactionContext context = open(player, shop, item, TransactionKind.SELL, amount, price);
        if (context == null) {
            return TransactionResult.failed(TransactionResult.Outcome.NO_CURRENCY);
        }

        // The comparison is in single items, not lots. Too few items fails before the event or the
        // rules are asked.
        if (count(source, item) < context.getItemCount()) {
            return new TransactionResult(TransactionResult.Outcome.NOT_ENOUGH_ITEMS,
                context.getAmount(),
                context.getCurrency().round(context.getPrice(), false),
                context.getCurrency().getIdentifier());
        }

        // A damaged item is worth what is left of it. Read before the items are removed,
        // because they are lost as soon as they are.
        if (item.isSellDamaged()) {
            // The price is scaled by the average condition, so selling 2 items at 1.0 and 0.5 for
            // 10 pays 7.5. The rules and the event then see the reduced price.
            context.setPrice(context.getPrice() * condition(source, item, context.getItemCount()));
        }

        TransactionResult blocked = ask(context);
        if (blocked != null) {
            return blocked;
        }

        // Rolled back if paying out then fails. Without it a broken economy would take
        // the items and pay nothing.
        ItemStack[] before = copy(source.getStorageContents());
        List<ItemStack> taken = take(source, item, context.getItemCount());

        // Inside a settle the payout is deferred: the items are already gone and the sale is
        // recorded, but no money moves until the settle ends and pays each held payout in order.
        List<Payout> payouts = held.get();
        if (payouts != null) {
            // A caller is aggregating. Save once, and once only, when they resume, rather than
            // re-serializing the whole inventory after every item.
            payouts.add(new Payout(context, taken));
            return close(context, taken);
        }

        // The player's own items, sold from their own menu: persist the take before minting pay.
        if (source instanceof PlayerInventory) {
            // Saving before paying means a crash between the two loses the items and the payout,
            // never leaves the player with both.
            player.saveData();
        }
        try {
            paySale(player, context);
        } catch (RuntimeException ex) {
            // Only the storage contents are restored; the player data saved just above still holds
            // the reduced inventory until the next save.
            source.setStorageContents(before);
            plugin.getLogger().error("Could not pay " + player.getName() + " " + context.getPrice()
                + " " + context.getCurrency().getIdentifier() + " for selling "
                + context.getItemCount() + "x '" + item.getIdentifier() + "' in shop '"
                + shop.getIdentifier() + "'. Their items were put back.", ex);
            return refuse(context, TransactionResult.Outcome.NO_CURRENCY);
        }
        runCommands(player, item.getSellCommands(), context);
        return close(context, taken);
    }

    /** Runs {@code sale} with its payouts held until it finishes. */
    public void settle(Player player, Runnable sale) {
        settle(player, () -> {
            sale.run();
            return null;
        });
    }

    /**
     * Holds every payout the player earns inside {@code sale} until it is over, then saves
     * the player once with {@link Player#saveData()} and pays the payouts out.
     *
     * <p>A nested call inside one already holding joins it.
     */
    public <T> T settle(Player player, Supplier<T> sale) {
        // A nested settle runs its sale inside the outer one, so its payouts land in the outer
        // list and are paid once, when the outer settle ends.
        if (held.get() != null) {
            return sale.get();
        }
        List<Payout> payouts = new ArrayList<>();
        held.set(payouts);
        T result;
        try {
            result = sale.get();
        } finally {
            // The holding list is cleared even when the sale throws, so a later sell on this
            // thread pays at once instead of adding to a stale list. If the sale throws, the
            // payouts it held are never paid.
            held.remove();
        }
        if (payouts.isEmpty()) {
            return result;
        }

        // One save covers every take in the settle, before any payout is minted.
        player.saveData();
        for (Payout payout : payouts) {
            pay(player, payout);
        }
        return result;
    }

    private void pay(Player player, Payout payout) {
        TransactionContext context = payout.context();
        try {
            paySale(player, context);
        } catch (RuntimeException ex) {
            // A payout that fails returns its own items and stops there; the payouts before and
            // after it are unaffected, and its sell commands do not run.
            plugin.getSellFacade().giveBack(player, payout.taken());
            plugin.getLogger().error("Could not pay " + player.getName() + " " + context.getPrice()
                + " " + context.getCurrency().getIdentifier() + " for selling "
                + context.getItemCount() + "x '" + context.getItem().getIdentifier() + "' in shop '"
                + context.getShop().getIdentifier() + "'. Their items were given back.", ex);
            return;
        }
        runCommands(player, context.getItem().getSellCommands(), context);
    }

    /**
     * A snapshot of the contents that the take can be undone from.
     */
    private static ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] copied = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            copied[i] = contents[i] == null ? null : contents[i].clone();
        }
        return copied;
    }

    /**
     * Sells with the offhand item counted in when {@code offhand} is set and it matches
     * the item; otherwise sells from storage only.
     */
    public TransactionResult sell(Player player, Shop shop, ShopItem item, int amount, boolean offhand) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInOffHand();
        if (offhand && held != null && held.getType() != Material.AIR && item.isMatch(held)) {
            // The pooled sale runs inside a settle so its payout is held until the pooled
            // inventory has been copied back onto the player.
            return settle(player, () -> sellPooled(player, shop, item, amount, inventory, held));
        }
        return sell(player, shop, item, amount);
    }

    /**
     * Runs the sale against a copy of storage plus the offhand, and writes the changes
     * back to the player's inventory only once the sale is done.
     */
    private TransactionResult sellPooled(Player player, Shop shop, ShopItem item, int amount,
                                         PlayerInventory inventory, ItemStack held) {
        // The copies are taken so later comparisons are against a fixed snapshot, not the live
        // slots the sale rewrites.
        ItemStack[] before = inventory.getStorageContents();
        // The pool holds storage followed by the offhand in the next slot; storage must be shorter
        // than the pool size or the offhand slot falls outside it.
        Inventory pooled = Bukkit.createInventory(null, POOL_SIZE);
        for (int i = 0; i < before.length; i++) {
            before[i] = before[i] == null ? null : before[i].clone();
            pooled.setItem(i, before[i] == null ? null : before[i].clone());
        }
        // The offhand sits in the first slot after storage, so with 36 storage slots it is slot 36
        // of the pool.
        int offhandSlot = before.length;
        ItemStack heldBefore = held.clone();
        pooled.setItem(offhandSlot, held.clone());

        TransactionResult result = sell(player, shop, item, amount, pooled);
        // A sale that did not go through leaves the player's inventory untouched, since nothing is
        // written back.
        if (!result.isDone()) {
            return result;
        }

        for (int i = 0; i < before.length; i++) {
            ItemStack after = pooled.getItem(i);
            // Only the slots the sale changed are written back, leaving every other slot as it is.
            if (!Objects.equals(before[i], after)) {
                inventory.setItem(i, after);
            }
        }
        ItemStack heldAfter = pooled.getItem(offhandSlot);
        if (!Objects.equals(heldBefore, heldAfter)) {
            inventory.setItemInOffHand(heldAfter);
        }
        return result;
    }

    /** Counts the item in storage, plus the offhand when {@code offhand} is set and it matches. */
    public int held(Player player, ShopItem item, boolean offhand) {
        ItemStack held = player.getInventory().getItemInOffHand();
        boolean counted = offhand && held != null && held.getType() != Material.AIR && item.isMatch(held);
        return count(player, item) + (counted ? held.getAmount() : 0);
    }

    /**
     * How many lots of the item fit in storage, and in the offhand when {@code offhand} is set.
     */
    public int room(Player player, ShopItem item, boolean offhand) {
        // Items with purchase stacks are measured by their first stack.
        List<ItemStack> purchased = item.getPurchaseStacks();
        ItemStack prototype = purchased.isEmpty() ? item.build() : purchased.get(0);
        int perLot = purchased.isEmpty() ? item.getAmount() : prototype.getAmount();
        return room(player.getInventory().getStorageContents(),
            offhand ? player.getInventory().getItemInOffHand() : null, offhand, prototype, perLot);
    }

    /** Free room for the prototype, divided into lots of {@code perLot}. */
    static int room(ItemStack[] storage, ItemStack hand, boolean offhand, ItemStack prototype, int perLot) {
        // The offhand counts as one more slot of room only when it is asked for.
        int space = offhand ? roomIn(hand, prototype) : 0;
        for (ItemStack content : storage) {
            space += roomIn(content, prototype);
        }
        // Room is counted in single items and then cut to whole lots; 100 items of room in lots of
        // 16 gives 6. A lot size of zero or less is treated as 1.
        return space / Math.max(1, perLot);
    }

    /**
     * Runs the category's or shop's actions for the result and tells the player what happened.
     */
    public void report(Player player, Shop shop, ShopItem item, TransactionResult result, boolean buying) {
        plugin.getShopFacade().currencyOf(shop, item);
        Object[] values = placeholders(player, shop, item, result, buying);

        Category category = shop.getCategoryOf(item);

        // Done deals run the buy or sell actions; refusals other than a cancel run the deny actions.
        if (result.isDone()) {
            cue(player, shop, category, buying ? Category::getBuyActions : Category::getSellActions,
                buying ? shop.getBuyActions() : shop.getSellActions(), values);
        } else if (result.getOutcome() != TransactionResult.Outcome.CANCELLED) {
            cue(player, shop, category, Category::getDenyActions, shop.getDenyActions(), values);
        }

        switch (result.getOutcome()) {
            case DONE:
                String done = own(item, category, buying ? ShopItem::getBuyMessage : ShopItem::getSellMessage,
                    buying ? Category::getBuyMessage : Category::getSellMessage);
                feedback(player, done == null
                    ? Translations.t(buying ? "bought" : "sold", values)
                    : new String[] {fill(done, values)});
                break;
            case NOT_ENOUGH_MONEY:
                String poor = own(item, category, ShopItem::getCannotAffordMessage,
                    Category::getCannotAffordMessage);
                player.sendMessage(poor == null
                    ? Translations.t("not-enough-money", values)
                    : new String[] {fill(poor, values)});
                break;
            case INVENTORY_FULL:
                player.sendMessage(Translations.t("inventory-full", values));
                break;
            case NOT_ENOUGH_ITEMS:
                player.sendMessage(Translations.t("not-enough-items", values));
                break;
            case NOT_BUYABLE:
                player.sendMessage(Translations.t("cannot-buy", values));
                break;
            case NOT_SELLABLE:
                player.sendMessage(Translations.t("cannot-sell", values));
                break;
            case OUT_OF_STOCK:
                player.sendMessage(restockMessage("out-of-stock", shop, item, values));
                break;
            case LIMIT_REACHED:
                player.sendMessage(restockMessage("limit-reached", shop, item, values));
                break;
            case REFUSED:
                player.sendMessage(result.getMessage());
                break;
            case CANCELLED:
                // A cancelled deal says nothing.
                break;
            default:
                player.sendMessage(Translations.t("no-currency", values));
                break;
        }
    }

    /**
     * The item's own message if it has one, else the category's; {@code null} when neither does.
     */
    private static String own(ShopItem item, Category category,
                              Function<ShopItem, String> fromItem,
                              Function<Category, String> fromCategory) {
        // A blank message counts as none, so it falls through to the category's.
        String mine = item == null ? null : fromItem.apply(item);
        if (mine != null && !mine.isEmpty()) {
            return mine;
        }
        String shared = category == null ? null : fromCategory.apply(category);
        return shared == null || shared.isEmpty() ? null : shared;
    }

    /** Fills the placeholder pairs into the message, then colours it. */
    private static String fill(String message, Object[] values) {
        String filled = message;
        // Values come in placeholder and value pairs; an odd last entry is ignored.
        for (int i = 0; i + 1 < values.length; i += 2) {
            filled = filled.replace(String.valueOf(values[i]), String.valueOf(values[i + 1]));
        }
        return Text.color(filled);
    }

    /**
     * Runs the shop's deny actions.
     */
    public void deny(Player player, Shop shop) {
        act(player, shop, shop.getDenyActions());
    }

    /** Runs the deny actions of the item's category, else the shop's, with {@code %item%} filled in. */
    public void deny(Player player, Shop shop, ShopItem item) {
        cue(player, shop, shop.getCategoryOf(item), Category::getDenyActions,
            shop.getDenyActions(), "%item%", Text.itemName(item.build()));
    }

    /** The category's actions if it has any, else {@code fallback}. */
    public void cue(Player player, Shop shop, Category category,
                    Function<Category, List<String>> actions,
                    List<String> fallback, Object... values) {
        List<String> own = category == null ? null : actions.apply(category);
        // An empty category list counts as none, so the fallback runs.
        act(player, shop, own == null || own.isEmpty() ? fallback : own, values);
    }

    /**
     * Runs serialized actions with {@code %player%} and the given placeholder pairs filled in.
     */
    public void act(Player player, Shop shop, List<String> lines, Object... values) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        List<String> filled = new ArrayList<>(lines.size());
        for (String line : lines) {
            String out = line.replace("%player%", player.getName());
            for (int i = 0; i + 1 < values.length; i += 2) {
                out = out.replace(String.valueOf(values[i]), String.valueOf(values[i + 1]));
            }
            filled.add(out);
        }
        // A broken action is logged rather than thrown.
        try {
            ActionsFacade.executeSerializedActions(plugin.getShopMenus().getActions(), plugin,
                OpenMenuAction.qualify(filled, shop), player);
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warn("Shop \"" + (shop == null ? "?" : shop.getIdentifier())
                + "\" has an action that cannot run: " + ex.getMessage());
        }
    }

    /**
     * Runs the shop's sell actions.
     */
    public void sold(Player player, Shop shop) {
        act(player, shop, shop.getSellActions());
    }

    /** Whether the shop, the item's category and the item itself are available. */
    private boolean isListed(Shop shop, ShopItem item) {
        // A disabled category closes all of its items.
        Category category = shop.getCategoryOf(item);
        return shop.isEnabled()
            && (category == null || category.isEnabled())
            && plugin.getShopFacade().isAvailable(shop, item);
    }

    /**
     * Refuses a trade the category does not allow — it does not carry that side — or
     * one its conditions refuse. {@code null} when the trade is open to them.
     */
    private TransactionResult closedCategory(Player player, Shop shop, ShopItem item, int amount, boolean buying) {
        Category category = shop.getCategoryOf(item);
        if (category == null) {
            return null;
        }
        // A category that does not carry this side turns the trade down before its conditions are
        // checked.
        if (buying ? !category.isBuying() : !category.isSelling()) {
            return declined(player, shop, item, amount, buying, Translations.t(
                buying ? "category-no-buying" : "category-no-selling",
                "%item%", Text.itemName(goods(item, buying)),
                "%category%", Text.color(category.getDisplayName())));
        }
        List<Requirement> failed = Conditions.failed(category.getConditions(), player);
        if (failed.isEmpty()) {
            return null;
        }
        return declined(player, shop, item, amount, buying,
            Conditions.deny(failed, player)
                ? new String[0]
                : Translations.t("category-locked", "%category%", Text.color(category.getDisplayName())));
    }

    /**
     * A refusal priced with the shop's modifiers on: what it would have cost is the cost,
     * not the catalogue.
     */
    private TransactionResult declined(Player player, Shop shop, ShopItem item, int amount, boolean buying, String... message) {
        Currency currency = plugin.getShopFacade().currencyOf(shop, item);
        // The refusal is priced with the same modifiers a real charge would use.
        double total = plugin.getShopFacade().totalOf(player, shop, item,
            (buying ? item.getBuyPrice() : item.getSellPrice()) * amount, buying);
        return currency == null
            ? TransactionResult.refused(amount, total, "", message)
            : TransactionResult.refused(amount, currency.round(total, buying),
                currency.getIdentifier(), message);
    }

    /** The item built for the side of the trade. */
    private static ItemStack goods(ShopItem item, boolean buying) {
        return buying ? item.build() : item.buildSellItem();
    }

    /**
     * Plays a shop sound, warning about a name that does not play.
     */
    public void play(Player player, String sound) {
        if (sound == null || sound.trim().isEmpty()) {
            return;
        }
        if (!Sounds.playRecord(player, sound)) {
            plugin.getLogger().warn("Unknown shop sound '" + sound + "'");
        }
    }

    private TransactionContext open(Player player, Shop shop, ShopItem item, TransactionKind kind, int amount, double price) {
        Currency currency = plugin.getShopFacade().currencyOf(shop, item);
        // A currency whose provider is unavailable counts as none, so the deal fails before any
        // event or rule runs.
        if (currency == null || !currency.getProvider().isAvailable()) {
            return null;
        }
        return new TransactionContext(player, shop, item, kind, amount, currency, price);
    }

    /**
     * Lets limited mode, the pre-transaction event and the rules turn the deal down;
     * {@code null} when it may go ahead. The event may change the price.
     */
    private TransactionResult ask(TransactionContext context) {
        if (plugin.getLimitedMode().isActive()) {
            // Limited mode turns the deal down before the event is raised, so listeners never see
            // it.
            return TransactionResult.refused(Translations.t("limited-mode.locked"));
        }
        ShopPreTransactionEvent event = new ShopPreTransactionEvent(context.getPlayer(), context.getShop(),
            context.getItem(), context.getKind(), context.getAmount(), context.getPrice(),
            context.getCurrency().getIdentifier());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return TransactionResult.failed(TransactionResult.Outcome.CANCELLED);
        }
        // A price the event changed is rounded the way the currency rounds for this side of the
        // trade before the rules see it.
        context.setPrice(context.getCurrency().round(event.getPrice(), context.isBuying()));
        // Rules are checked in the order they were added. Only the rules that already passed are
        // told of a refusal, because the refusing rule and those after it never accepted the deal.
        for (int index = 0; index < rules.size(); index++) {
            TransactionResult refusal = rules.get(index).check(context);
            if (refusal != null) {
                // The rules that already passed are told the deal is off.
                for (int earlier = 0; earlier < index; earlier++) {
                    rules.get(earlier).cancelled(context);
                }
                return refusal.withAmounts(context.getAmount(), context.getPrice(),
                    context.getCurrency().getIdentifier());
            }
        }
        return null;
    }

    /** The message for {@code key}, with the time until restock when one is known. */
    public String[] restockMessage(String key, Shop shop, ShopItem item, Object[] values) {
        long wait = plugin.getShopFacade().restockIn(shop, item);
        if (wait < 0) {
            return Translations.t(key, values);
        }
        // At least a second: the countdown truncates, and "in: 0s" is not a wait.
        Object[] all = Arrays.copyOf(values, values.length + 2);
        all[values.length] = "%restock%";
        all[values.length + 1] = Translations.duration(Math.max(1000L, wait));
        return Translations.t(key + "-restock", all);
    }

    /** The feedback placeholders, for panels: pricing and balance shown from the same source as the charge. */
    public Object[] placeholders(Player player, Shop shop, ShopItem item, TransactionResult result) {
        return placeholders(player, shop, item, result, true);
    }

    /**
     * {@code buying} picks the side: the lot size and the item built for it.
     */
    public Object[] placeholders(Player player, Shop shop, ShopItem item, TransactionResult result, boolean buying) {
        Currency currency = plugin.getShopFacade().currencyOf(shop, item);
        return new Object[] {
            "%amount%", String.valueOf(result.getAmount() * item.getLot(buying)),
            "%item%", Text.itemName(goods(item, buying)),
            "%price%", plugin.getShopFacade().format(shop, item, result.getPrice(), buying),
            "%currency%", currency == null ? "" : currency.getDisplayName(),
            "%balance%", balance(player, shop, item, currency)
        };
    }

    private String balance(Player player, Shop shop, ShopItem item, Currency currency) {
        return currency == null || !currency.getProvider().isAvailable()
            ? ""
            : plugin.getShopFacade().format(shop, item, currency.getProvider().balance(player));
    }

    public void feedback(Player player, String[] lines) {
        String mode = plugin.getSettingsFile().getTransactionFeedback();
        // No lines means nothing to say, whatever the mode.
        if ("NONE".equalsIgnoreCase(mode) || lines.length == 0) {
            return;
        }
        if ("ACTION_BAR".equalsIgnoreCase(mode)) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(lines[0].replace(Translations.t("plugin-prefix")[0], "")));
            return;
        }
        player.sendMessage(lines);
    }

    /** Tells every rule the deal was called off. */
    private TransactionResult refuse(TransactionContext context, TransactionResult.Outcome outcome) {
        // Every rule is told, since a refusal here comes after all of them passed the check.
        for (TransactionRule rule : rules) {
            rule.cancelled(context);
        }
        return new TransactionResult(outcome, context.getAmount(), context.getPrice(),
            context.getCurrency().getIdentifier());
    }

    private TransactionResult close(TransactionContext context, java.util.List<org.bukkit.inventory.ItemStack> moved) {
        // The record is written before the rules and the listeners hear of the deal.
        transactions.record(context.getPlayer(), context.getShop().getIdentifier(), context.getItem(),
            context.getKind(), context.getAmount(), context.getPrice(), context.getCurrency().getIdentifier(),
            moved);
        for (TransactionRule rule : rules) {
            rule.after(context);
        }
        Bukkit.getPluginManager().callEvent(new ShopTransactionEvent(context.getPlayer(), context.getShop(),
            context.getItem(), context.getKind(), context.getAmount(), context.getPrice(),
            context.getCurrency().getIdentifier()));
        // A done result carries the currency's display name, where the other results carry its
        // identifier.
        return new TransactionResult(TransactionResult.Outcome.DONE, context.getAmount(),
            context.getPrice(), context.getCurrency().getDisplayName());
    }

    /** Counts matching items in the player's storage. */
    public int count(Player player, ShopItem item) {
        return count(player.getInventory(), item);
    }

    public int count(Inventory inventory, ShopItem item) {
        int found = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (item.isMatch(stack)) {
                found += stack.getAmount();
            }
        }
        return found;
    }

    /**
     * The average condition of the items about to be sold, as a fraction to multiply the
     * price by. Read before they are taken.
     */
    private static double condition(Inventory inventory, ShopItem item, int amount) {
        int left = amount;
        double total = 0.0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (left <= 0) {
                break;
            }
            if (!item.isMatch(stack)) {
                continue;
            }
            int taken = Math.min(left, stack.getAmount());
            total += taken * item.conditionOf(stack);
            left -= taken;
        }
        // A zero or negative amount gives full condition instead of dividing by zero. Items beyond
        // the matching stock count as zero condition, which lowers the average.
        return amount <= 0 ? 1.0 : total / amount;
    }

    /**
     * Removes up to {@code amount} matching items from storage and returns what was taken.
     */
    static java.util.List<org.bukkit.inventory.ItemStack> take(Inventory inventory, ShopItem item, int amount) {
        java.util.List<org.bukkit.inventory.ItemStack> removed = new java.util.ArrayList<>();
        int left = amount;
        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length && left > 0; slot++) {
            ItemStack stack = contents[slot];
            if (!item.isMatch(stack)) {
                continue;
            }
            int taken = Math.min(left, stack.getAmount());
            // A copy of what left the inventory.
            org.bukkit.inventory.ItemStack part = stack.clone();
            part.setAmount(taken);
            removed.add(part);
            left -= taken;
            // Emptied slots are cleared outright; the rest are reduced in place on the array
            // written back below.
            if (stack.getAmount() == taken) {
                contents[slot] = null;
            } else {
                stack.setAmount(stack.getAmount() - taken);
            }
        }
        // The whole storage is written back once, after every slot has been adjusted.
        inventory.setStorageContents(contents);
        return removed;
    }

    /** Room for {@code stack} in one slot holding {@code content}. */
    private static int roomIn(ItemStack content, ItemStack stack) {
        if (content == null || content.getType() == Material.AIR) {
            return stack.getMaxStackSize();
        }
        return content.isSimilar(stack) ? Math.max(0, content.getMaxStackSize() - content.getAmount()) : 0;
    }

    /**
     * Adds the stack to storage. With {@code offhand}, what is left over goes into an empty
     * offhand slot, or merges with a similar offhand stack up to a full stack.
     */
    private void give(Player player, org.bukkit.inventory.ItemStack stack, boolean offhand) {
        PlayerInventory inventory = player.getInventory();
        Map<Integer, org.bukkit.inventory.ItemStack> left = inventory.addItem(stack);
        if (!offhand) {
            return;
        }
        // Whatever neither storage nor the offhand can take is dropped without a word; a similar
        // offhand stack is capped at one full stack.
        for (org.bukkit.inventory.ItemStack rest : left.values()) {
            org.bukkit.inventory.ItemStack held = inventory.getItemInOffHand();
            if (held == null || held.getType() == Material.AIR) {
                inventory.setItemInOffHand(rest);
            } else if (held.isSimilar(rest)) {
                held.setAmount(Math.min(held.getMaxStackSize(), held.getAmount() + rest.getAmount()));
                inventory.setItemInOffHand(held);
            }
        }
    }

    /**
     * A sale's payout and the items taken for it, held until the settle it belongs to ends.
     */
    private record Payout(TransactionContext context, java.util.List<ItemStack> taken) {
    }
}
