package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.events.PlayerShopPreTradeEvent;
import com.norsavo.phoenixshop.api.events.PlayerShopTradeEvent;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.commands.ConfiguredCommands;
import com.norsavo.phoenixshop.commands.subcommands.ChestShopTeleportCommand;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.common.utils.version.ServerVersion;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.menus.BedrockForms;
import com.norsavo.phoenixshop.menus.ChestPreviewMenu;
import com.norsavo.phoenixshop.menus.ChestShopTradeMenu;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Bedrock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Buys and sells for player shops.
 */
@RequiredArgsConstructor
public class PlayerShopTransactions {
    /** Messages held across an offline owner's shops. */
    private static final int QUEUE_LIMIT = 20;
    /** Trades kept in a shop's history. */
    private static final int HISTORY_LIMIT = 20;
    /** Milliseconds an owner waits between warnings about the same shop. */
    private static final long ALERT_MILLIS = 10L * 60L * 1000L;
    private static final String ALERT_KEY = "player-shops.owner-";
    /** Translation keys of the warnings delivered on join. */
    private static final String AWAY_KEY = "player-shops.away-alerts.";
    private static final String CHEST_FULL_ALERT = "chest-full";
    /** Most away warnings listed on join. */
    private static final int AWAY_LINES = 10;
    /** How close a player must be to a sign to trade by it. */
    private static final double REACH = 8;
    /** Ticks before an owner charge the sale never settled is paid back to the owner. */
    private static final long SETTLE_TIMEOUT_TICKS = 100L;

    /** Opens a player shop's preview page, of its item or its payment. */
    public static final String PREVIEW_COMMAND = "chestpreview";
    public static final String PREVIEW_PAYMENT = "payment";
    public static final String TELEPORT_COMMAND = "tp";

    /** Replaces the item name in a message before it is given its link. */
    private static final String ITEM_MARK = "\uE000";
    /** Replaces the price in a message before it is given its link. */
    private static final String PRICE_MARK = "\uE001";

    /** Smallest price a shop trades at. */
    public static final double MIN_PRICE = 0.01;

    /** Plugin ids with a more recognisable display name. */
    private static final Map<String, String> PLUGIN_NAMES = new HashMap<>();

    static {
        PLUGIN_NAMES.put("phoenixcrates", "PhoenixCrates");
        PLUGIN_NAMES.put("nexo", "Nexo");
        PLUGIN_NAMES.put("itemsadder", "ItemsAdder");
        PLUGIN_NAMES.put("mmoitem", "MMOItems");
        PLUGIN_NAMES.put("executableitem", "ExecutableItems");
        PLUGIN_NAMES.put("executableblock", "ExecutableBlocks");
        PLUGIN_NAMES.put("mythicitem", "MythicMobs");
        PLUGIN_NAMES.put("craftengine", "CraftEngine");
        PLUGIN_NAMES.put("slimefun", "Slimefun");
        PLUGIN_NAMES.put("hdb", "HeadDatabase");
        PLUGIN_NAMES.put("headdb", "HeadDB");
    }

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;
    /** When each shop last warned its owner, so a busy shop does not flood them. */
    private final Map<String, Long> alerted = new ConcurrentHashMap<>();
    /** The shop each owner was last sent a teleport link for in a warning. */
    private final Map<UUID, String> lastAlerted = new ConcurrentHashMap<>();

    /** The shop an owner was last sent a teleport link for, if it still exists. */
    public PlayerShop lastAlerted(Player player) {
        String id = lastAlerted.get(player.getUniqueId());
        return id == null ? null : shops.getById(id);
    }

    /** Buys up to {@code requested} of the item from a shop, at its buy price. */
    public void buy(Player player, PlayerShop shop, int requested) {
        buy(player, shop, requested, false, () -> true);
    }

    public void buy(Player player, PlayerShop shop, int requested, BooleanSupplier proceed) {
        buy(player, shop, requested, false, proceed);
    }

    /**
     * @param remote true when the player trades away from the sign, which the trade events report
     * @param proceed asked right before the trade is committed; returning false stops it
     */
    public void buy(Player player, PlayerShop shop, int requested, boolean remote,
                    BooleanSupplier proceed) {
        if (banned(player) || plugin.getLimitedMode().refuses(player)) return;
        boolean admin = isAdmin(shop);

        ItemStack payment = paymentOf(shop);
        Currency currency = payment == null ? currencyOf(player, shop) : null;
        if (payment == null && currency == null) return;

        ItemStack unit = tradable(player, shop);
        if (unit == null || !priced(player, shop, true)) return;

        Inventory chest = admin ? null : chestOf(player, shop);
        if (!admin && chest == null) return;

        // With item payment, the amount must be a multiple of this step so the cost is a whole
        // number of items; for money it is 1.
        int step = stepOf(shop, payment, true);
        // Zero means the request was not a multiple of the step, or the trade limit leaves
        // nothing; allowed has then told the player.
        int total = allowed(player, shop, true, requested, step);
        if (total <= 0) return;

        ItemMatch match = ItemMatch.of(unit);
        if (!admin) {
            // Stock is counted with the shop's match rules, not by exact equality, so stacks
            // differing only where the match ignores them still count.
            int stock = count(chest.getContents(), match);
            if (stock < total) {
                // A partial buy happens only when partial trades are enabled, and is cut down to a
                // whole number of steps. For example, stock 13 with step 4 gives 12.
                int partial = partial(stock, step);
                // The owner is warned even when a partial buy goes ahead, because the shop could
                // not fill the full request.
                alert(shop, ALERT_KEY + "out-of-stock", PlayerShopNotification.OUT_OF_STOCK);
                if (partial <= 0) {
                    player.sendMessage(Translations.t("player-shops.out-of-stock", "%owner%", shop.getOwnerLabel(), "%item%", shop.getItemName()));
                    // The sign is refreshed so it can show that the shop is out of stock.
                    shops.refreshSign(shop);
                    return;
                }
                total = partial;
            }
        }

        // An admin shop has no stock to read the item from, so its `unit` - the item the owner
        // saved - is the one to go by.
        ItemStack goods = admin ? unit : sample(chest.getContents(), match, unit);
        if (!hasSpace(player.getInventory().getStorageContents(), goods, total)) {
            player.sendMessage(Translations.t("player-shops.inventory-full"));
            return;
        }

        // The price is worked out from the final total, which may be a partial amount, so the
        // player is charged only for what they get.
        double price = priceOf(shop, currency, true, total);
        String shown = shop.priceText(currency, price);

        if (payment != null) {
            // Item payments are counted in whole items.
            int cost = units(price);
            ItemMatch paid = ItemMatch.of(payment);
            ItemStack[] wallet = player.getInventory().getStorageContents();
            if (count(wallet, paid) < cost) {
                sendLinked(plugin, player, shop, "player-shops.cannot-afford", "%price%", shown);
                return;
            }
            // For a player shop, the chest must have room for the payment before anything moves.
            // Otherwise the payment would be taken with nowhere to go.
            if (!admin && !hasSpace(chest.getContents(), sample(wallet, paid, payment), cost)) {
                player.sendMessage(Translations.t("player-shops.chest-full", "%owner%", shop.getOwnerLabel()));
                alert(shop, ALERT_KEY + CHEST_FULL_ALERT, PlayerShopNotification.CHEST_FULL);
                return;
            }
            // The pre-trade event and proceed are the last points that can stop the trade. Nothing
            // has been taken before them, so stopping needs no undo.
            if (!cleared(player, shop, true, goods, total, price, null, remote)) return;
            if (!proceed.getAsBoolean()) return;
            // take edits the wallet array in place, so that array is written back to the inventory
            // right after.
            List<ItemStack> handed = take(wallet, paid, cost);
            player.getInventory().setStorageContents(wallet);
            if (!admin) give(chest, handed);
        } else {
            if (currency.getProvider().balance(player) < price) {
                player.sendMessage(Translations.t("player-shops.cannot-afford", "%price%", shown));
                return;
            }
            if (!cleared(player, shop, true, goods, total, price, currency, remote)) return;
            if (!proceed.getAsBoolean()) return;
            currency.getProvider().take(player, price);
            if (!admin) {
                // The owner's share is the price minus tax, rounded for the currency. For example,
                // a price of 100 with a 5% tax gives 95.
                double gain = currency.round(price - tax(price), false);
                // An owner the economy cannot reach now is recorded as owed their share instead.
                if (reachable(shop, currency)) payOwner(shop, currency, gain);
                else shops.owe(shop, currency, gain);
            }
        }

        // For a player shop, a fresh contents array is taken and edited, then written back. An
        // admin shop has no chest and makes new stacks from its saved item instead.
        ItemStack[] contents = admin ? null : chest.getContents();
        List<ItemStack> bought = admin ? stacksOf(unit, total) : take(contents, match, total);
        if (!admin) chest.setContents(contents);
        give(player.getInventory(), bought);
        // finish runs only after goods and money have both moved, so messages, history, limits and
        // the trade event always describe a completed trade.
        finish(player, shop, true, requested, total, price, shown, currency, bought, goods, remote);
    }

    /** Sells up to {@code requested} of the item to a shop, at its sell price. */
    public void sell(Player player, PlayerShop shop, int requested) {
        sell(player, shop, requested, false, () -> true);
    }

    public void sell(Player player, PlayerShop shop, int requested, BooleanSupplier proceed) {
        sell(player, shop, requested, false, proceed);
    }

    public void sell(Player player, PlayerShop shop, int requested, boolean remote, BooleanSupplier proceed) {
        sell(player, shop, requested, remote, proceed, null);
    }

    /**
     * @param ownerFunds the owner's balance when the caller has already done an async lookup. Null
     *                   looks it up here.
     */
    private void sell(Player player, PlayerShop shop, int requested, boolean remote, BooleanSupplier proceed, Double ownerFunds) {
        if (banned(player) || plugin.getLimitedMode().refuses(player)) return;
        boolean admin = isAdmin(shop);

        ItemStack payment = paymentOf(shop);
        Currency currency = payment == null ? currencyOf(player, shop) : null;
        if (payment == null && currency == null) return;
        // ownerFunds is non-null only on the re-entry after an async balance lookup. A failed
        // lookup arrives here as 0.0, which later leaves nothing affordable.
        double ownerMoney = ownerFunds == null ? 0 : ownerFunds;

        // Admin shops and shops paid in items never need the owner's money balance.
        if (ownerFunds == null && !admin && payment == null) {
            // The owner's balance may load asynchronously; the sale resumes once it is known.
            var balance = currency.getProvider().balanceAsync(Bukkit.getOfflinePlayer(shop.getOwnerId()));
            if (balance.isDone()) ownerMoney = balance.join();
            else {
                // The re-entry runs on the player's scheduler and repeats every check from the
                // start, because the shop or the inventories may have changed while the balance
                // loaded.
                balance.whenComplete((funds, ex) -> plugin.getScheduler().execute(player, () ->
                        sell(player, shop, requested, remote, proceed,
                                ex == null && funds != null ? funds : 0.0)));
                return;
            }
        }

        ItemStack unit = tradable(player, shop);
        if (unit == null || !priced(player, shop, false)) return;

        Inventory chest = admin ? null : chestOf(player, shop);
        if (!admin && chest == null) return;
        // The check is on the item type's name, so it covers shulker boxes of every colour.
        if (!admin && chest.getType() == InventoryType.SHULKER_BOX
                && unit.getType().name().endsWith("SHULKER_BOX")) {
            // A shulker box cannot hold another shulker box.
            player.sendMessage(Translations.t("player-shops.item-blocked", "%item%", shop.getItemName()));
            return;
        }

        int step = stepOf(shop, payment, false);
        int total = allowed(player, shop, false, requested, step);
        if (total <= 0) return;

        ItemMatch match = ItemMatch.of(unit);
        // A real stack from the player is used as the sample so the chest-room check and the
        // reported item match what is actually handed over.
        ItemStack goods = sample(player.getInventory().getStorageContents(), match, unit);
        if (count(player.getInventory().getStorageContents(), match) < total) {
            player.sendMessage(Translations.t("player-shops.not-enough-items", "%amount%", String.valueOf(total), "%item%", shop.getItemName()));
            return;
        }

        if (!admin) {
            // room counts how many more of the item the chest can hold, across empty slots and
            // similar stacks that are not full.
            int space = room(chest.getContents(), goods);
            if (space < total) {
                int partial = partial(space, step);
                alert(shop, ALERT_KEY + CHEST_FULL_ALERT, PlayerShopNotification.CHEST_FULL);
                if (partial <= 0) {
                    player.sendMessage(Translations.t("player-shops.chest-full", "%owner%", shop.getOwnerLabel()));
                    return;
                }
                total = partial;
            }
        }

        OfflinePlayer account = Bukkit.getOfflinePlayer(shop.getOwnerId());
        // An owner the economy cannot reach cannot be charged for the sale.
        if (!admin && payment == null && ownerAway(player, shop, currency)) return;
        if (!admin) {
            // The budget is either a count of payment items in the chest or an amount of money.
            // affordable handles both.
            double budget = payment != null ? count(chest.getContents(), ItemMatch.of(payment)) : ownerMoney;
            int affordable = affordable(shop, currency, payment != null, total, step, budget);
            if (affordable < total) {
                int partial = partial(affordable, step);
                if (partial <= 0) {
                    player.sendMessage(Translations.t("player-shops.owner-cannot-pay", "%owner%", shop.getOwnerLabel()));
                    // Only item-paid shops warn the owner here. A money shortfall sends no alert.
                    if (payment != null) alert(shop, ALERT_KEY + "out-of-payment", PlayerShopNotification.OUT_OF_STOCK);
                    return;
                }
                total = partial;
            }
        }

        double price = priceOf(shop, currency, false, total);
        String shown = shop.priceText(currency, price);

        // The sale is prepared on copies of the player's inventory. The real inventory only
        // changes when the copy is written back after every check has passed.
        ItemStack[] after = copies(player.getInventory().getStorageContents());
        List<ItemStack> sold = take(after, match, total);

        if (payment != null) {
            int cost = units(price);
            ItemMatch paid = ItemMatch.of(payment);
            ItemStack coin = admin ? payment : sample(chest.getContents(), paid, payment);
            // The payment must fit into the player's inventory as it will be after the sold items
            // are removed, which is why the copy is used here.
            if (!hasSpace(after, coin, cost)) {
                player.sendMessage(Translations.t("player-shops.inventory-full"));
                return;
            }
            if (!cleared(player, shop, false, goods, total, price, null, remote)) return;
            if (!proceed.getAsBoolean()) return;
            player.getInventory().setStorageContents(after);
            // An admin shop creates the payment from nothing. A player shop pays out of its chest,
            // after storing the items it received.
            if (admin) {
                give(player.getInventory(), payment, cost);
            } else {
                give(chest, sold);
                ItemStack[] contents = chest.getContents();
                List<ItemStack> handed = take(contents, paid, cost);
                chest.setContents(contents);
                give(player.getInventory(), handed);
            }
        } else {
            if (!cleared(player, shop, false, goods, total, price, currency, remote)) return;
            if (!proceed.getAsBoolean()) return;
            if (!admin) {
                // The owner's charge may complete later; the sale is then settled when it does.
                CompletableFuture<Boolean> charged = currency.getProvider().takeAsync(account, price);
                if (!charged.isDone()) {
                    settleLater(charged, player, shop, chest, currency, match, total, requested, price, shown, goods, remote);
                    return;
                }
                // A charge that completed at once but returned false stops the sale with nothing
                // moved.
                if (!Boolean.TRUE.equals(charged.join())) {
                    player.sendMessage(Translations.t("player-shops.owner-cannot-pay", "%owner%", shop.getOwnerLabel()));
                    return;
                }
            }
            // Until this line the player's real inventory has not changed, so every earlier return
            // leaves it as it was.
            player.getInventory().setStorageContents(after);
            if (!admin) give(chest, sold);
            currency.getProvider().give(player, price);
        }
        finish(player, shop, false, requested, total, price, shown, currency, sold, goods, remote);
    }

    /** Finishes a sale once the owner's charge completes. */
    private void settleLater(CompletableFuture<Boolean> charged, Player player,
                             PlayerShop shop, Inventory chest, Currency currency, ItemMatch match,
                             int total, int requested, double price, String shown, ItemStack sample, boolean remote) {
        // This flag makes sure only one of the two scheduled tasks below acts on the charge:
        // either the sale is settled, or the owner is paid back.
        AtomicBoolean settled = new AtomicBoolean();
        charged.whenComplete((paid, ex) -> {
            boolean ok = ex == null && Boolean.TRUE.equals(paid);
            plugin.getScheduler().execute(player, () -> {
                // Whichever side runs first settles the charge.
                if (!settled.compareAndSet(false, true)) return;
                settleSale(player, shop, chest, currency, match, total, requested, price, shown, sample, remote, ok);
            });
            // If the customer's side has not settled in time, the charge is paid back to the owner.
            plugin.getScheduler().runSync(() -> {
                // A failed charge took nothing from the owner, so there is nothing to pay back.
                if (!ok || !settled.compareAndSet(false, true)) return;
                // The refund goes through payOwner, so a refund that fails is recorded as owed to
                // the owner rather than lost.
                payOwner(shop, currency, price);
            }, SETTLE_TIMEOUT_TICKS);
        });
    }

    private void settleSale(Player player, PlayerShop shop, Inventory chest, Currency currency,
                            ItemMatch match, int amount, int requested, double price, String shown,
                            ItemStack sample, boolean remote, boolean paid) {
        if (!paid) {
            if (player.isOnline()) player.sendMessage(Translations.t("player-shops.owner-cannot-pay", "%owner%", shop.getOwnerLabel()));
            return;
        }
        // The balance moved a tick later; the items might not have.
        ItemStack[] after = copies(player.getInventory().getStorageContents());
        // The player may have gone offline or moved the items while the charge was pending. Either
        // case returns the owner's money.
        if (!player.isOnline() || count(after, match) < amount) {
            payOwner(shop, currency, price);
            if (player.isOnline()) {
                player.sendMessage(Translations.t("player-shops.not-enough-items", "%amount%", String.valueOf(amount), "%item%", shop.getItemName()));
            }
            return;
        }
        // The whole amount is taken again from a fresh copy, because the copy made before the
        // charge is out of date.
        List<ItemStack> sold = take(after, match, amount);
        player.getInventory().setStorageContents(after);
        give(chest, sold);
        currency.getProvider().give(player, price);
        finish(player, shop, false, requested, amount, price, shown, currency, sold, sample, remote);
    }

    /** Pays an owner, recording the amount as owed to them if the payment fails. */
    private void payOwner(PlayerShop shop, Currency currency, double price) {
        currency.getProvider().giveAsync(Bukkit.getOfflinePlayer(shop.getOwnerId()), price)
                .whenComplete((paid, ex) -> {
                    if (ex == null && Boolean.TRUE.equals(paid)) return;
                    // The debt is recorded on the scheduler, not on the economy's callback thread.
                    plugin.getScheduler().execute(() -> shops.owe(shop, currency, price));
                });
    }

    /**
     * This fires the pre-trade event. Any listener that cancels it stops the trade before anything
     * moves.
     */
    private boolean cleared(Player player, PlayerShop shop, boolean buying, ItemStack goods,
                            int amount, double price, Currency currency, boolean remote) {
        Block sign = shop.getSignBlock();
        PlayerShopPreTradeEvent event = new PlayerShopPreTradeEvent(player, shop.getOwnerId(),
                shop.getOwnerName(), shop.getId(), sign == null ? null : sign.getLocation(),
                single(goods), shop.getMode().name(), shop.buyPrice(), shop.getSellPrice(),
                currency == null ? null : currency.getIdentifier(),
                buying ? com.norsavo.phoenixshop.api.events.TransactionKind.BUY
                        : com.norsavo.phoenixshop.api.events.TransactionKind.SELL,
                amount, price, currency == null ? paymentOf(shop) : null, isAdmin(shop), remote);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private void traded(Player player, PlayerShop shop, boolean buying, ItemStack goods,
                        int amount, double price, Currency currency, boolean remote) {
        Block sign = shop.getSignBlock();
        Bukkit.getPluginManager().callEvent(new PlayerShopTradeEvent(player, shop.getOwnerId(),
                shop.getOwnerName(), shop.getId(), sign == null ? null : sign.getLocation(),
                single(goods), shop.getMode().name(), shop.buyPrice(), shop.getSellPrice(),
                currency == null ? null : currency.getIdentifier(),
                buying ? com.norsavo.phoenixshop.api.events.TransactionKind.BUY
                        : com.norsavo.phoenixshop.api.events.TransactionKind.SELL,
                amount, price, currency == null ? paymentOf(shop) : null, isAdmin(shop), remote));
    }

    /** A single of the traded item -- what the API reports as the item, whatever way sold. */
    private static ItemStack single(ItemStack goods) {
        ItemStack one = goods.clone();
        one.setAmount(1);
        return one;
    }

    private void finish(Player player, PlayerShop shop, boolean bought, int requested, int traded, double price, String shown, Currency currency, List<ItemStack> moved, ItemStack goods, boolean remote) {
        sendLinked(plugin, player, shop, bought ? "player-shops.bought" : "player-shops.sold", "%amount%", String.valueOf(traded), "%item%", shop.getItemName(), "%price%", shown, "%owner%", shop.getOwnerLabel());
        // The player is told separately when the trade was cut short by stock, room, budget or
        // trade limit.
        if (traded < requested) {
            player.sendMessage(Translations.t(bought ? "player-shops.partial.bought" : "player-shops.partial.sold", "%amount%", String.valueOf(traded), "%requested%", String.valueOf(requested), "%item%", shop.getItemName()));
        }
        if (!isAdmin(shop)) {
            // An admin shop has no owner to tell.
            tell(shop, player.getName(), bought, traded, price, shown);
        }
        record(shop, player.getName(), bought, traded, shown, price, currency);
        // Trade limits are charged with the amount actually traded, not the amount requested.
        shop.getLimits().use(player.getUniqueId(), bought, traded, System.currentTimeMillis());
        plugin.getTransactionStore().recordPlayerShop(player, shop.getId(),
                bought ? TransactionKind.BUY : TransactionKind.SELL, traded, price,
                currency == null ? "item:" + shop.getPaymentName() : currency.getIdentifier(), moved);
        // The shop is saved before the sign is refreshed and before the trade event fires, so
        // listeners see the stored state.
        shops.save(shop);
        // The sign's state may have changed with the stock.
        shops.refreshSign(shop);
        // Warns the owner if this trade left the shop out of stock or full.
        String blocked = SignText.blockedOf(shop);
        if (bought && "out-of-stock".equals(blocked)) {
            alert(shop, ALERT_KEY + "out-of-stock", PlayerShopNotification.OUT_OF_STOCK);
        } else if (!bought && CHEST_FULL_ALERT.equals(blocked)) {
            alert(shop, ALERT_KEY + CHEST_FULL_ALERT, PlayerShopNotification.CHEST_FULL);
        }
        traded(player, shop, bought, goods, traded, price, currency, remote);
    }

    /**
     * How much of a request the step and the player's trade limit allow, telling them why when
     * none of it is.
     */
    private int allowed(Player player, PlayerShop shop, boolean buying, int amount, int step) {
        if (amount <= 0) return 0;
        // A request that is not a multiple of the step is refused outright, never rounded. For
        // example, asking for 10 with a step of 4 fails.
        if (amount % step != 0) {
            player.sendMessage(Translations.t("player-shops.amount-prompt.not-multiple",
                    "%step%", String.valueOf(step), "%item%", shop.getItemName()));
            return 0;
        }
        PlayerShopLimits limits = shop.getLimits();
        long now = System.currentTimeMillis();
        int left = limits.left(player.getUniqueId(), buying, now);
        // If the limit has room for the whole request, it goes through unchanged.
        if (left >= amount) return amount;
        // Otherwise a partial amount within the remaining limit is allowed, when partial trades
        // are enabled.
        int sellable = partial(left, step);
        if (sellable > 0) return sellable;

        player.sendMessage(Translations.t(buying ? "player-shops.limit.buy" : "player-shops.limit.sell",
                "%limit%", String.valueOf(limits.limit(buying)), "%left%", String.valueOf(left),
                "%item%", shop.getItemName(),
                "%window%", Translations.duration(limits.windowMillis()),
                "%time%", Translations.duration(limits.resetsIn(player.getUniqueId(), now))));
        return 0;
    }

    /** Whether a trade may go through for less than was asked. */
    private boolean partialTrades() {
        return plugin.getChestShopSettings().isPlayerShopPartialTrades();
    }

    /** The largest multiple of the step within what is available, or zero without partial trades. */
    private int partial(int affordable, int step) {
        // This rounds down to a multiple of the step. For example, 13 with a step of 4 gives 12.
        // Without partial trades the result is always 0.
        return partialTrades() ? affordable / step * step : 0;
    }

    /** How much of a sell the owner's budget -- payment items or money -- can pay for. */
    private int affordable(PlayerShop shop, Currency currency, boolean items, int amount, int step, double budget) {
        double selling = shop.getSellPrice();
        // The first estimate comes from the plain pack price. For example, a budget of 50, a pack
        // of 16 and a price of 20 allow floor(40) = 40.
        int wanted = selling <= 0 ? amount
                : (int) Math.min(amount, Math.floor(budget * shop.getTradeAmount() / selling));
        // The estimate is then stepped down until the rounded cost really fits. Rounding can push
        // the cost just over an estimate that looked affordable.
        int fits = wanted / step * step;
        while (fits > 0 && costOf(shop, currency, items, fits) > budget) fits -= step;
        return Math.max(0, fits);
    }

    /** What a number of a shop's items costs, in whichever terms its price takes. */
    private double costOf(PlayerShop shop, Currency currency, boolean items, int amount) {
        double price = priceOf(shop, currency, false, amount);
        return items ? units(price) : price;
    }

    /** The price of {@code amount} items, out of the price of a full trade of {@code packSize}. */
    static double share(double packPrice, int packSize, int amount) {
        // A full pack returns its price exactly, with no floating-point error.
        return amount == packSize ? packPrice
                : packPrice * amount / Math.max(1, packSize);
    }

    /** The price of a trade of {@code amount}, rounded to the currency. */
    private double priceOf(PlayerShop shop, Currency currency, boolean buying, int amount) {
        double packPrice = buying ? shop.buyPrice() : shop.getSellPrice();
        if (amount == shop.getTradeAmount()) return packPrice;
        double priced = share(packPrice, shop.getTradeAmount(), amount);
        // The buying flag is passed as the rounding direction. Item prices are left unrounded here
        // and made whole by units.
        return currency == null ? priced : currency.round(priced, buying);
    }

    /**
     * What a deal's amount must be a multiple of, so that a price paid in items stays a whole
     * number of items.
     */
    private int stepOf(PlayerShop shop, ItemStack payment, boolean buying) {
        if (payment == null) return 1;
        // The step is worked out from the pack size and the whole-item price of this side of the
        // trade.
        return step(shop.getTradeAmount(), units(buying ? shop.buyPrice() : shop.getSellPrice()));
    }

    /** The smallest number whose price is again a whole number of items. */
    static int step(int packSize, int price) {
        // With a free price or a pack of one, any amount gives a whole number of items.
        if (price <= 0 || packSize <= 1) return 1;
        // This is Euclid's algorithm for the greatest common divisor of the price and the pack
        // size.
        int a = price, b = packSize;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        // The step is the pack size divided by that divisor. For example, pack 64 at 24 items: gcd
        // 8, step 8, and 8 items cost 24 × 8 / 64 = 3.
        return packSize / a;
    }

    /**
     * Opens the trade menu for a shop that both buys and sells; otherwise asks how many to trade
     * the one way it does.
     */
    public void choose(Player player, PlayerShop shop) {
        choose(player, shop, false);
    }

    public void choose(Player player, PlayerShop shop, boolean remote) {
        if (banned(player)) return;
        if (shop.getMode() == PlayerShopMode.BOTH) {
            new ChestShopTradeMenu(plugin, this, shop, remote).open(player);
            return;
        }
        ask(player, shop, shop.getMode() == PlayerShopMode.BUY, remote);
    }

    /** Asks the player how many to trade. */
    public void ask(Player player, PlayerShop shop, boolean buying) {
        ask(player, shop, buying, false);
    }

    public void ask(Player player, PlayerShop shop, boolean buying, boolean remote) {
        prompt(player, shop, buying, remote, false);
    }

    public void prompt(Player player, PlayerShop shop, boolean buying, boolean remote, boolean chat) {
        if (banned(player)) return;

        // A shop switched off answers with that, not with a prompt.
        if (shop.isFrozen()) {
            player.sendMessage(Translations.t("player-shops.shop-disabled", "%owner%", shop.getOwnerLabel()));
            return;
        }

        // Re-checked here: the shop may have stopped trading since the menu was drawn.
        if (!priced(player, shop, buying)) return;

        // The stock must be reachable before asking.
        if (!shops.ownsStock(shop)) {
            player.sendMessage(Translations.t("player-shops.remote.out-of-reach"));
            return;
        }

        // This is an early refusal so the player is not asked for an amount that cannot trade even
        // one step. The real trade checks again.
        if (!isAdmin(shop) && shop.unit().getType() != Material.AIR) {
            Inventory stock = PlayerShopsManager.stockOf(shop);
            int step = stepOf(shop, paymentOf(shop), buying);
            if (stock != null && buying && count(stock.getContents(), ItemMatch.of(shop.unit())) < step) {
                player.sendMessage(Translations.t("player-shops.out-of-stock", "%owner%", shop.getOwnerLabel(), "%item%", shop.getItemName()));
                return;
            }
            if (stock != null && !buying && room(stock.getContents(), shop.unit()) < step) {
                player.sendMessage(Translations.t("player-shops.chest-full", "%owner%", shop.getOwnerLabel()));
                return;
            }
        }

        String side = buying ? "buy" : "sell";
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        Object[] values = {"%item%", shop.getItemName(),
                "%amount%", String.valueOf(shop.getTradeAmount()),
                "%price%", shop.priceText(currency, buying ? shop.buyPrice() : shop.getSellPrice()),
                "%step%", String.valueOf(stepOf(shop, paymentOf(shop), buying)),
                "%all%", allWord()};
        // When the step is above 1, the prompt adds a line naming it.
        boolean stepped = stepOf(shop, paymentOf(shop), buying) > 1;

        // The terms are checked again when the answer comes, so a shop that changed since does
        // not trade on them.
        List<Object> terms = termsOf(shop, buying);

        // The reply may come from a form, a dialog or chat, possibly off the main thread. It is
        // moved onto the player's scheduler before anything is checked.
        Consumer<String> answer = reply -> plugin.getScheduler().runSync(player, () ->
                answered(player, shop, buying, remote, terms, reply));

        // The menu is closed first so the dialog or chat prompt is visible.
        player.closeInventory();

        // Bedrock players are asked through a form.
        if (!chat && Bedrock.isBedrock(plugin, player) && BedrockForms.askAmount(plugin, player,
                BedrockForms.line("player-shops.amount-prompt.dialog.title-" + side, values),
                BedrockForms.line("player-shops.amount-prompt.dialog." + side, values)
                        + (stepped ? "\n" + BedrockForms.line("player-shops.amount-prompt.dialog.step", values) : ""),
                BedrockForms.line("player-shops.amount-prompt.dialog.field", values),
                String.valueOf(shop.getTradeAmount()), answer)) return;

        // The native input dialog is used only on Paper at this version or newer. Other servers
        // ask in chat.
        if (!chat && VersionUtils.isPaperServer() && ServerVersion.isGreaterEqualThan(ServerVersion.v1_21_R7)) {
            String prompt = colored("player-shops.amount-prompt.dialog." + side, values)
                    + (stepped ? " " + colored("player-shops.amount-prompt.dialog.step", values) : "");
            DialogUtil.askForInput(player,
                    plain("player-shops.amount-prompt.dialog.title-" + side, values),
                    plain("player-shops.amount-prompt.dialog.field", values),
                    prompt, String.valueOf(shop.getTradeAmount()), answer);
            return;
        }

        player.sendMessage(Translations.t("player-shops.amount-prompt.chat." + side, values));
        if (stepped) player.sendMessage(Translations.t("player-shops.amount-prompt.chat.step", values));
        TextReader.askForInput(Translations.getProvider(), player, answer);
    }

    /** What the shop was asking for -- a price change must not be answered as a new one. */
    private static List<Object> termsOf(PlayerShop shop, boolean buying) {
        // The list is compared with equals, so a change in price, pack size, currency, item or
        // payment all count as changed terms.
        return Arrays.asList(buying ? shop.buyPrice() : shop.getSellPrice(),
                shop.getTradeAmount(), shop.getCurrency(), shop.unit(), shop.payment());
    }

    private void answered(Player player, PlayerShop shop, boolean buying, boolean remote, List<Object> terms, String reply) {
        if (reply == null || !player.isOnline()) return;

        // The shop must still be the one standing at its sign.
        Block sign = shop.getSignBlock();
        // The shop is compared by identity, so a shop that was removed and recreated at the same
        // sign is refused.
        PlayerShop trading = sign == null ? null : shops.get(sign);
        if (trading != shop) {
            player.sendMessage(Translations.t("player-shops.find.shop-gone"));
            return;
        }
        // A sign edited to the other trade while the reply was outstanding must refuse here, not
        // trade as if it still did what the prompt named.
        if (shop.getMode() == (buying ? PlayerShopMode.SELL : PlayerShopMode.BUY)) {
            player.sendMessage(Translations.t("player-shops.amount-prompt.changed", "%item%", shop.getItemName()));
            return;
        }
        if (!termsOf(shop, buying).equals(terms)) {
            player.sendMessage(Translations.t("player-shops.amount-prompt.changed", "%item%", shop.getItemName()));
            return;
        }
        if (!shops.isEnabled(shop.isAdmin())) {
            player.sendMessage(Translations.t("player-shops.disabled"));
            return;
        }
        // The player must still be allowed to trade remotely, or still be at the sign.
        Location at = player.getLocation();
        // For a trade at the sign, the player must be in the same world and within REACH of the
        // sign's centre. Squared distances avoid taking a square root.
        if (remote ? !canTradeRemotely(player) : at.getWorld() == null || !at.getWorld().equals(sign.getWorld())
                || at.distanceSquared(sign.getLocation().add(0.5, 0.5, 0.5)) > REACH * REACH) {
            if (remote) {
                player.sendMessage(Translations.t("player-shops.remote.disabled"));
                return;
            }
            player.sendMessage(Translations.t("player-shops.amount-prompt.too-far"));
            return;
        }
        // The stock must still be reachable.
        if (!shops.ownsStock(shop)) {
            player.sendMessage(Translations.t("player-shops.remote.out-of-reach"));
            return;
        }

        String typed = ChatColor.stripColor(reply).trim();
        // The all-word is compared after stripping colours and ignoring case, so it works in the
        // configured language.
        boolean every = allWord().equalsIgnoreCase(typed);
        int amount = every ? most(player, shop, buying) : parse(reply);
        // When "all" comes to nothing, the player gets a specific message instead of the generic
        // invalid-amount one.
        if (every && amount <= 0) {
            player.sendMessage(Translations.t(buying ? "player-shops.amount-prompt.none-to-buy"
                    : "player-shops.amount-prompt.none-to-sell", "%item%", shop.getItemName()));
            return;
        }
        if (amount <= 0) {
            player.sendMessage(Translations.t("player-shops.amount-prompt.invalid", "%all%", allWord()));
            return;
        }
        // A configured maximum below 1 is treated as 1.
        int settingsMax = Math.max(1, plugin.getChestShopSettings().getPlayerShopMaxAmount());
        if (amount > settingsMax) {
            player.sendMessage(Translations.t("player-shops.amount-prompt.too-many",
                    "%max%", String.valueOf(settingsMax)));
            return;
        }

        if (buying) buy(player, shop, amount, remote, () -> true);
        else sell(player, shop, amount, remote, () -> true);
    }

    /** Whole items only -- a fraction cannot be delivered. */
    static int parse(String reply) {
        // Anything other than a plain integer, including decimals and blank input, gives -1, which
        // the caller treats as invalid.
        String text = ChatColor.stripColor(reply).trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** The word that asks to trade as much as is possible, in the configured language. */
    private static String allWord() {
        // Only the first line of the translation is used.
        return ChatColor.stripColor(Translations.t("player-shops.amount-prompt.all-word")[0]).trim();
    }

    /** The most a player can still trade in this shop, whichever runs out first. */
    private int most(Player player, PlayerShop shop, boolean buying) {
        ItemStack unit = shop.unit();
        if (unit.getType() == Material.AIR) return 0;

        ItemMatch match = ItemMatch.of(unit);
        ItemStack payment = paymentOf(shop);
        int step = stepOf(shop, payment, buying);

        ItemStack[] pocket = player.getInventory().getStorageContents();
        // The configured maximum caps a typed amount, so ALL stops at it too.
        int cap = Math.max(1, plugin.getChestShopSettings().getPlayerShopMaxAmount());
        // When selling, the player is limited by what they carry, capped at the maximum and
        // rounded down to the step.
        if (!buying) return Math.min(cap, count(pocket, match)) / step * step;

        // When buying, the player is limited by free space for the item, then by the chest's
        // stock.
        int most = Math.min(cap, room(pocket, unit));
        if (!isAdmin(shop)) {
            Inventory chest = PlayerShopsManager.stockOf(shop);
            most = Math.min(most, chest == null ? 0 : count(chest.getContents(), match));
        }

        // The budget is the player's money, or the payment items they carry.
        Currency currency = payment == null ? plugin.getCurrencies().get(shop.getCurrency()) : null;
        // If the currency is missing or unavailable, the budget is 0, so "all" buys nothing.
        double budget = payment != null ? count(pocket, ItemMatch.of(payment))
                : currency != null && currency.getProvider().isAvailable() ? currency.getProvider().balance(player) : 0;
        if (shop.buyPrice() > 0) most = (int) Math.min(most, Math.floor(budget * shop.getTradeAmount() / shop.buyPrice()));

        // Steps down until the rounded cost fits the budget.
        int fits = most / step * step;
        while (fits > 0 && costToBuy(shop, currency, payment != null, fits) > budget) fits -= step;
        return Math.max(0, fits);
    }

    private double costToBuy(PlayerShop shop, Currency currency, boolean items, int amount) {
        double price = priceOf(shop, currency, true, amount);
        return items ? units(price) : price;
    }

    /** Whether the player may trade with a shop away from its sign. */
    public boolean canTradeRemotely(Player player) {
        // Not available on Lite.
        return !plugin.isLite()
                && plugin.getChestShopSettings().isPlayerShopRemoteTrading()
                && Permissions.SIGN_SHOP_REMOTE.has(player);
    }

    /** Opens a shop's trade menu for a player away from its sign. */
    public void tradeRemotely(Player player, PlayerShop shop) {
        if (!canTradeRemotely(player)) {
            player.sendMessage(Translations.t("player-shops.remote.disabled"));
            return;
        }
        if (shop == null || !shops.contains(shop) || shop.isPending() || shop.unit().getType() == Material.AIR) {
            player.sendMessage(Translations.t("player-shops.find.shop-gone"));
            return;
        }
        if (!shops.isEnabled(shop.isAdmin())) {
            player.sendMessage(Translations.t("player-shops.disabled"));
            return;
        }
        if (shop.isFrozen()) {
            player.sendMessage(Translations.t("player-shops.shop-disabled", "%owner%", shop.getOwnerLabel()));
            return;
        }
        // Owners cannot trade remotely with their own shop.
        if (shop.isOwner(player) && !shop.isAdmin()) {
            player.sendMessage(Translations.t("player-shops.remote.own-shop"));
            return;
        }
        if (!shops.ownsStock(shop)) {
            player.sendMessage(Translations.t("player-shops.remote.out-of-reach"));
            return;
        }
        new ChestShopTradeMenu(plugin, this, shop, true).open(player);
    }

    /** Whether the player has been banned from player shops, told why when they have. */
    private boolean banned(Player player) {
        if (!shops.isBanned(player.getUniqueId())) return false;
        player.sendMessage(Translations.t("player-shops.banned"));
        return true;
    }

    /** Whether a price is high enough to trade at. */
    public static boolean hasPrice(double price) {
        // Just under MIN_PRICE, to allow for rounding.
        return price >= 0.009999999;
    }

    /** Whether the shop has a price for this side, telling the player when it has not. */
    private boolean priced(Player player, PlayerShop shop, boolean buying) {
        if (hasPrice(buying ? shop.getBuyPrice() : shop.getSellPrice())) return true;
        player.sendMessage(Translations.t("player-shops.no-price", "%owner%", shop.getOwnerLabel(),
                "%item%", shop.getItemName()));
        return false;
    }

    /** The first line of a translation, with '&' colour codes. */
    private static String colored(String key, Object... values) {
        // The section sign is turned back into '&' codes for the dialog text.
        return Translations.t(key, values)[0].replace('§', '&');
    }

    private static String plain(String key, Object... values) {
        return Translations.t(Translatable.key(key, values)
                .colorless())[0];
    }

    /** Whether the shop is an admin shop, which has no stock container or owner to pay. */
    private boolean isAdmin(PlayerShop shop) {
        return shop.isAdmin();
    }

    /** The item the shop takes in payment, where it is not paid in money. */
    private ItemStack paymentOf(PlayerShop shop) {
        return shop.paysInItems() ? shop.payment() : null;
    }

    /** The tax taken from an owner's earnings. */
    private double tax(double price) {
        double percent = plugin.getChestShopSettings().getPlayerShopTax();
        // A percentage above 100 is capped at 100, so the tax never exceeds the price. Zero or a
        // negative percentage means no tax.
        return percent <= 0 ? 0 : price * Math.min(100, percent) / 100;
    }

    /** A price as a whole number of payment items. */
    static int units(double price) {
        // The price is rounded to the nearest whole item, and never below zero.
        return (int) Math.max(0, Math.round(price));
    }

    private void record(PlayerShop shop, String player, boolean bought, int amount, String price, double raw, Currency currency) {
        shop.getHistory().add(new PlayerShopTrade(player, bought, amount, price, System.currentTimeMillis(),
                raw, currency == null ? "" : currency.getIdentifier()));
        while (shop.getHistory().size() > HISTORY_LIMIT) shop.getHistory().remove(0);
    }

    /** The shop's item, when it is one a player is allowed to trade in. */
    private ItemStack tradable(Player player, PlayerShop shop) {
        // A frozen shop does not trade.
        if (shop.isFrozen()) {
            player.sendMessage(Translations.t("player-shops.shop-disabled",
                    "%owner%", shop.getOwnerLabel()));
            return null;
        }

        ItemStack unit = shop.unit();
        if (unit.getType() == Material.AIR) {
            player.sendMessage(Translations.t("player-shops.no-item"));
            return null;
        }
        if (isBlocked(plugin, unit)) {
            player.sendMessage(Translations.t("player-shops.item-blocked", "%item%", shop.getItemName()));
            return null;
        }
        // Refuses forged lookalikes of the item, or else of the payment.
        String[] fake = plugin.getLookalikes().refusal(unit, true);
        // The payment is only checked when the item itself passed.
        if (fake == null && shop.paysInItems()) fake = plugin.getLookalikes().refusal(shop.payment(), true);
        if (fake != null) {
            player.sendMessage(fake);
            return null;
        }
        return unit;
    }

    /** Whether an item is one this server's operator has kept out of player shops. */
    public static boolean isBlocked(PhoenixShop plugin, ItemStack item) {
        for (ItemStack blocked : plugin.getChestShopSettings().getPlayerShopBlockedItems()) {
            // As the blocked-items screen says: a stack without meta blocks its whole material,
            // any other the exact item, and a custom item every stack with its key.
            if (!blocked.hasItemMeta() ? blocked.getType() == item.getType() : ItemMatch.of(blocked).test(item)) return true;
        }
        return false;
    }

    public void info(Player player, PlayerShop shop) {
        info(player, shop, true);
    }

    /**
     * @param trade whether to show the trade limits, click hints and trade buttons
     */
    public void info(Player player, PlayerShop shop, boolean trade) {
        ItemStack unit = shop.unit();
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        String amount = String.valueOf(shop.getTradeAmount());

        // An admin shop has no stock container.
        boolean admin = isAdmin(shop);
        Inventory stock = admin ? null : PlayerShopsManager.stockOf(shop);
        ItemStack[] contents = stock == null ? new ItemStack[0] : stock.getContents();

        List<String> lines = new ArrayList<>();
        lines.addAll(Arrays.asList(Translations.t("player-shops.info.header")));
        if (shop.hasName()) {
            lines.addAll(Arrays.asList(Translations.t("player-shops.info.name", "%name%", shop.getName())));
        }
        lines.addAll(Arrays.asList(Translations.t("player-shops.info.owner", "%owner%", shop.getOwnerLabel())));
        // This records the item line's index so that line can get its preview link when it is
        // sent.
        int itemLine = lines.size();
        lines.addAll(Arrays.asList(Translations.t("player-shops.info.item", "%amount%", amount, "%item%", shop.getItemName())));

        Set<Integer> priceLines = new HashSet<>();
        if (shop.getMode() != PlayerShopMode.SELL) {
            // Buying needs stock, selling needs a chest with room: show which the owner has left.
            lines.addAll(Arrays.asList(admin
                    ? Translations.t("player-shops.info.stock-unlimited")
                    : Translations.t("player-shops.info.stock", "%stock%", String.valueOf(count(contents, ItemMatch.of(unit))), "%item%", shop.getItemName())));
            priceLines.add(lines.size());
            lines.addAll(Arrays.asList(Translations.t("player-shops.info.buy", "%price%", shop.priceText(currency, shop.buyPrice()), "%amount%", amount, "%item%", shop.getItemName())));
            if (shop.hasDiscount()) {
                lines.addAll(Arrays.asList(Translations.t("player-shops.info.discount",
                        "%percent%", String.valueOf(shop.getDiscount()),
                        "%price%", shop.priceText(currency, shop.getBuyPrice()),
                        "%time%", Translations.duration(shop.getDiscountUntil() - System.currentTimeMillis()))));
            }
            // Trade limits are only shown alongside the trade actions.
            if (trade) lines.addAll(limitLines(player, shop, true));
        }
        if (shop.getMode() != PlayerShopMode.BUY) {
            lines.addAll(Arrays.asList(admin
                    ? Translations.t("player-shops.info.space-unlimited")
                    : Translations.t("player-shops.info.space", "%space%", String.valueOf(room(contents, unit)), "%item%", shop.getItemName())));
            priceLines.add(lines.size());
            lines.addAll(Arrays.asList(Translations.t("player-shops.info.sell", "%price%", shop.priceText(currency, shop.getSellPrice()), "%amount%", amount, "%item%", shop.getItemName())));
            if (trade) lines.addAll(limitLines(player, shop, false));
        }

        int clicks = lines.size();
        if (trade) {
            lines.addAll(Arrays.asList(Translations.t("player-shops.info.clicks." + shop.getMode().name().toLowerCase(Locale.ROOT))));
            lines.addAll(Arrays.asList(Translations.t("player-shops.amount-prompt.clicks." + shop.getMode().name().toLowerCase(Locale.ROOT))));
        }
        lines.addAll(Arrays.asList(Translations.t("player-shops.info.footer")));

        // Bedrock players get a form with the shop's lines and trade buttons instead.
        int header = Translations.t("player-shops.info.header").length;
        boolean bedrock = Bedrock.isBedrock(plugin, player);
        // The Bedrock form gets the lines between the header and the click hints, and skips the
        // chat output when it is shown.
        if (bedrock && trade && infoForm(player, shop, lines.subList(header, clicks))) return;

        for (int i = 0; i < lines.size(); i++) {
            if (bedrock) {
                // Bedrock has no hover text to offer.
                player.sendMessage(lines.get(i));
            } else if (i == itemLine && unit.getType() != Material.AIR) {
                player.spigot().sendMessage(withPreview(lines.get(i), shop, false));
            } else if (priceLines.contains(i) && shop.paysInItems()) {
                player.spigot().sendMessage(withPreview(lines.get(i), shop, true));
            } else {
                player.sendMessage(lines.get(i));
            }
        }
    }

    /** Presents the shop for a Bedrock player to read it and act on it. */
    private boolean infoForm(Player player, PlayerShop shop, List<String> lines) {
        List<String> text = new ArrayList<>();
        for (String line : lines) text.add(line.trim());

        List<String> buttons = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        String amount = String.valueOf(shop.getTradeAmount());

        if (shop.unit().getType() != Material.AIR && shop.getMode().isBuyable()) {
            buttons.add(BedrockForms.line("bedrock.chest-shop-info.buy", "%amount%", amount, "%item%", shop.getItemName()));
            actions.add(() -> buy(player, shop, shop.getTradeAmount()));
            buttons.add(BedrockForms.line("bedrock.chest-shop-info.buy-amount"));
            actions.add(() -> ask(player, shop, true));
        }
        if (shop.unit().getType() != Material.AIR && shop.getMode().isSellable()) {
            buttons.add(BedrockForms.line("bedrock.chest-shop-info.sell", "%amount%", amount, "%item%", shop.getItemName()));
            actions.add(() -> sell(player, shop, shop.getTradeAmount()));
            buttons.add(BedrockForms.line("bedrock.chest-shop-info.sell-amount"));
            actions.add(() -> ask(player, shop, false));
        }

        // Previews of the item and of the payment.
        if (shop.unit().getType() != Material.AIR) {
            buttons.add(BedrockForms.line("bedrock.chest-shop-info.view-item", "%item%", shop.getItemName()));
            actions.add(() -> new ChestPreviewMenu(plugin, shop, shop.unit()).open(player));
        }
        if (shop.paysInItems()) {
            buttons.add(BedrockForms.line("bedrock.chest-shop-info.view-payment", "%item%", shop.getPaymentName()));
            actions.add(() -> new ChestPreviewMenu(plugin, shop, shop.payment()).open(player));
        }
        buttons.add(BedrockForms.line("bedrock.chest-shop-info.close"));

        return BedrockForms.choose(plugin, player,
                BedrockForms.line("bedrock.chest-shop-info.title", "%owner%", shop.getOwnerLabel()),
                BedrockForms.text(String.join("\n", text)), buttons, index -> {
                    // The shop may have been removed while the form was open.
                    if (index >= 0 && index < actions.size() && shops.contains(shop)) {
                        actions.get(index).run();
                    }
                });
    }

    /**
     * Sends a trade message whose item, or item price, can be hovered and clicked to preview it.
     *
     * <p>The values are swapped for marker characters before anything is translated, so they can
     * be found wherever the translation puts them.</p>
     */
    public static void sendLinked(PhoenixShop plugin, Player player, PlayerShop shop, String key, Object... values) {
        if (Bedrock.isBedrock(plugin, player)) {
            player.sendMessage(Translations.t(key, values));
            return;
        }

        // The array is cloned so the caller's values are not overwritten by the markers.
        Object[] marked = values.clone();
        // Only values with something to preview are marked.
        Map<String, String> links = new LinkedHashMap<>();
        // Values come in key and value pairs. A trailing unpaired key is ignored.
        for (int i = 0; i + 1 < marked.length; i += 2) {
            if ("%item%".equals(marked[i]) && shop.unit().getType() != Material.AIR) {
                links.put(ITEM_MARK, String.valueOf(marked[i + 1]));
                marked[i + 1] = ITEM_MARK;
            } else if ("%price%".equals(marked[i]) && shop.paysInItems()) {
                links.put(PRICE_MARK, String.valueOf(marked[i + 1]));
                marked[i + 1] = PRICE_MARK;
            }
        }

        for (String line : Translations.t(key, marked)) {
            if (!line.contains(ITEM_MARK) && !line.contains(PRICE_MARK)) {
                player.sendMessage(line);
                continue;
            }
            player.spigot().sendMessage(linked(line, shop, links));
        }
    }

    /** Replaces the marks left in a line with preview links, each keeping the line's colour. */
    private static BaseComponent[] linked(String line, PlayerShop shop, Map<String, String> links) {
        List<BaseComponent> parts = new ArrayList<>();
        String rest = line;
        String color = "";

        // Marks are replaced one at a time, always the earliest remaining one, so item and price
        // links keep their order whatever order the translation puts them in.
        while (true) {
            // The earliest mark left in the line.
            String mark = null;
            int at = -1;
            for (String candidate : links.keySet()) {
                int found = rest.indexOf(candidate);
                if (found >= 0 && (at < 0 || found < at)) {
                    at = found;
                    mark = candidate;
                }
            }
            if (mark == null) {
                parts.addAll(Arrays.asList(TextComponent.fromLegacyText(color + rest)));
                return parts.toArray(new BaseComponent[0]);
            }

            String before = color + rest.substring(0, at);
            parts.addAll(Arrays.asList(TextComponent.fromLegacyText(before)));
            // The colour before the mark carries on past it.
            color = ChatColor.getLastColors(before);

            parts.addAll(Arrays.asList(link(
                    Translations.t("player-shops.item-link", "%text%", color + links.get(mark))[0],
                    shop, PRICE_MARK.equals(mark))));
            rest = rest.substring(at + mark.length());
        }
    }

    /** Wraps one marked value in the hover lore and the click that previews it. */
    private static BaseComponent[] link(String text, PlayerShop shop, boolean payment) {
        List<String> hover = new ArrayList<>(previewOf(payment ? shop.payment() : shop.unit()));
        hover.addAll(Arrays.asList(Translations.t("player-shops.info.preview-click")));
        BaseComponent[] parts = TextComponent.fromLegacyText(text);
        for (BaseComponent part : parts) {
            part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(TextComponent.fromLegacyText(String.join("\n", hover)))}));
            part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    ConfiguredCommands.rewrite("/phoenixshop " + PREVIEW_COMMAND)
                            + " " + shop.getId() + (payment ? " " + PREVIEW_PAYMENT : "")));
        }
        return parts;
    }

    /** A line ending in a part the player can click to preview. */
    private static BaseComponent[] withPreview(String line, PlayerShop shop, boolean payment) {
        List<BaseComponent> parts = new ArrayList<>(Arrays.asList(TextComponent.fromLegacyText(line)));
        List<String> hover = new ArrayList<>(previewOf(payment ? shop.payment() : shop.unit()));
        hover.addAll(Arrays.asList(Translations.t("player-shops.info.preview-click")));

        for (BaseComponent part : TextComponent.fromLegacyText(Translations.t("player-shops.info.preview")[0])) {
            part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(TextComponent.fromLegacyText(String.join("\n", hover)))}));
            part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    ConfiguredCommands.rewrite("/phoenixshop " + PREVIEW_COMMAND)
                            + " " + shop.getId() + (payment ? " " + PREVIEW_PAYMENT : "")));
            parts.add(part);
        }
        return parts.toArray(new BaseComponent[0]);
    }

    /** The item's name, enchantments and lore, as hover lines. */
    public static List<String> previewOf(ItemStack item) {
        List<String> lines = new ArrayList<>();
        ItemMeta meta = item.getItemMeta();
        lines.add(ChatColor.WHITE + com.norsavo.phoenixshop.util.Text.itemName(item));
        if (meta == null) return lines;

        Map<Enchantment, Integer> enchants = new LinkedHashMap<>(meta.getEnchants());
        if (meta instanceof EnchantmentStorageMeta) {
            enchants.putAll(((EnchantmentStorageMeta) meta).getStoredEnchants());
        }
        for (Map.Entry<Enchantment, Integer> enchant : enchants.entrySet()) {
            lines.add(ChatColor.GRAY + StringUtil.humanize(enchant.getKey().getKey().getKey())
                    + (enchant.getKey().getMaxLevel() > 1 || enchant.getValue() > 1 ? " " + roman(enchant.getValue()) : ""));
        }
        if (meta.hasLore() && meta.getLore() != null) lines.addAll(meta.getLore());
        return lines;
    }

    /** A more recognisable display name for a plugin namespace. */
    public static String pluginName(String namespace) {
        return PLUGIN_NAMES.getOrDefault(namespace, namespace);
    }

    private static String roman(int level) {
        String[] numerals = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Levels 1 to 10 use numerals. Any other level is shown as a number.
        return level > 0 && level < numerals.length ? numerals[level] : String.valueOf(level);
    }

    /** How many more of an item a container can take. */
    public static int room(ItemStack[] contents, ItemStack unit) {
        if (unit == null || unit.getType() == Material.AIR) return 0;
        int room = 0;
        for (ItemStack slot : contents) {
            // An empty slot counts as a full stack of the item's maximum size.
            if (slot == null || slot.getType() == Material.AIR) {
                room += unit.getMaxStackSize();
            } else if (slot.isSimilar(unit)) {
                room += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
        }
        return room;
    }

    /** What remains of a player's trade limit this window, when the shop has a limit. */
    private List<String> limitLines(Player player, PlayerShop shop, boolean buying) {
        PlayerShopLimits limits = shop.getLimits();
        if (limits.limit(buying) <= 0) return new ArrayList<>();

        long now = System.currentTimeMillis();
        return Arrays.asList(Translations.t(buying ? "player-shops.limit.info.buy" : "player-shops.limit.info.sell",
                "%left%", String.valueOf(limits.left(player.getUniqueId(), buying, now)),
                "%limit%", String.valueOf(limits.limit(buying)),
                "%item%", shop.getItemName(),
                "%window%", Translations.duration(limits.windowMillis()),
                "%time%", Translations.duration(limits.resetsIn(player.getUniqueId(), now))));
    }

    /**
     * Whether the owner's money can be reached now: the economy handles offline accounts, or the
     * owner is online.
     */
    private static boolean reachable(PlayerShop shop, Currency currency) {
        return currency.getProvider().reachesOffline() || Bukkit.getPlayer(shop.getOwnerId()) != null;
    }

    private boolean ownerAway(Player player, PlayerShop shop, Currency currency) {
        if (reachable(shop, currency)) return false;
        player.sendMessage(Translations.t("player-shops.owner-offline", "%owner%", shop.getOwnerLabel()));
        return true;
    }

    /** The currency a shop charges in, once the server still has one to take it with. */
    private Currency currencyOf(Player player, PlayerShop shop) {
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        if (currency == null) {
            player.sendMessage(Translations.t("player-shops.unknown-currency", "%currency%", shop.getCurrency()));
            return null;
        }
        // A currency whose economy plugin is gone cannot take the player's money, and must not
        // sell them an item in return for nothing.
        if (!currency.getProvider().isAvailable()) {
            player.sendMessage(Translations.t("player-shops.currency-missing", "%currency%", currency.getDisplayName(),
                    "%plugin%", currency.getPluginName()));
            return null;
        }
        return currency;
    }

    /** The shop's stock, when it can be read from this server. */
    private Inventory chestOf(Player player, PlayerShop shop) {
        if (!shops.ownsStock(shop)) {
            player.sendMessage(Translations.t("player-shops.remote.out-of-reach"));
            return null;
        }

        Inventory stock = PlayerShopsManager.stockOf(shop);
        if (stock == null) {
            // An ender chest's stock is only there while its owner is online.
            player.sendMessage(PlayerShopsManager.isEnderChest(shop.getContainerBlock())
                    ? Translations.t("player-shops.ender-chest.owner-offline", "%owner%", shop.getOwnerLabel())
                    : Translations.t("player-shops.container-gone"));
        }
        return stock;
    }

    /** Warns an owner about their shop, at most once per warning every ALERT_MILLIS. */
    private void alert(PlayerShop shop, String key, PlayerShopNotification type) {
        if (isAdmin(shop) || !shops.notifies(shop.getOwnerId(), type)) return;

        // An offline owner is told when they join.
        Player owner = Bukkit.getPlayer(shop.getOwnerId());
        if (owner == null) {
            // The condition is the part of the key after ALERT_KEY, for example "chest-full". It
            // is stored once per shop until the owner next joins.
            String condition = key.substring(ALERT_KEY.length());
            if (!shop.getAlerts().contains(condition)) {
                shop.getAlerts().add(condition);
                shops.save(shop);
            }
            return;
        }

        long now = System.currentTimeMillis();
        Long last = alerted.get(shop.getSign() + key);
        // The cooldown is tracked per shop sign and per condition, so different warnings about one
        // shop do not hold each other back.
        if (last != null && now - last < ALERT_MILLIS) return;
        alerted.put(shop.getSign() + key, now);

        String[] lines = Translations.t(alertKey(shop, key.substring(ALERT_KEY.length()), false),
                "%item%", shop.getItemName(), "%name%", shop.getName(), "%location%", locationOf(shop));
        // The teleport link goes on the last line only.
        for (int i = 0; i < lines.length - 1; i++) {
            owner.sendMessage(lines[i]);
        }
        owner.spigot().sendMessage(withTeleport(owner, shop, lines[lines.length - 1]));
    }

    /** Told, on joining, of the shops that warned them while they were away. */
    public void deliverAlerts(Player owner) {
        long now = System.currentTimeMillis();
        List<BaseComponent[]> entries = new ArrayList<>();
        for (PlayerShop shop : shops.getOf(owner.getUniqueId())) {
            if (shop.getAlerts().isEmpty()) continue;
            // A copy of the alerts is iterated because the list is cleared after the loop.
            for (String condition : new LinkedHashSet<>(shop.getAlerts())) {
                PlayerShopNotification type = CHEST_FULL_ALERT.equals(condition)
                        ? PlayerShopNotification.CHEST_FULL : PlayerShopNotification.OUT_OF_STOCK;
                if (isAdmin(shop) || !shops.notifies(owner.getUniqueId(), type)) continue;
                // Counts as a warning sent, so the next trade does not repeat it at once.
                alerted.put(shop.getSign() + ALERT_KEY + condition, now);
                entries.add(withTeleport(owner, shop, Translations.t(alertKey(shop, condition, true),
                        "%item%", shop.getItemName(), "%name%", shop.getName(), "%location%", locationOf(shop))[0]));
            }
            shop.getAlerts().clear();
            shops.save(shop);
        }
        if (entries.isEmpty()) return;

        owner.sendMessage(Translations.t("player-shops.away-alerts.header"));
        // At most AWAY_LINES entries are listed. The rest are summarised by a count.
        for (int i = 0; i < Math.min(AWAY_LINES, entries.size()); i++) {
            owner.spigot().sendMessage(entries.get(i));
        }
        if (entries.size() > AWAY_LINES) {
            owner.sendMessage(Translations.t("player-shops.away-alerts.more", "%count%", String.valueOf(entries.size() - AWAY_LINES)));
        }
    }

    /**
     * The translation key of a warning, by whether it was missed while away and whether the shop
     * has a name.
     */
    private String alertKey(PlayerShop shop, String condition, boolean away) {
        boolean named = shop.hasName();
        return "player-shops.stock-alerts." + (away ? "away." : "") + (named ? "named." : "") + condition;
    }

    /** The coordinates of a shop's sign, for a warning. */
    private static String locationOf(PlayerShop shop) {
        Block sign = shop.getSignBlock();
        return sign == null ? "?" : sign.getX() + ", " + sign.getY() + ", " + sign.getZ();
    }

    /** A warning line ending in a teleport to the shop, where the owner may teleport to it. */
    private BaseComponent[] withTeleport(Player owner, PlayerShop shop, String line) {
        List<BaseComponent> parts = new ArrayList<>(Arrays.asList(
                TextComponent.fromLegacyText(line)));
        if (!PlayerShopListLayout.canTeleport(plugin, owner)
                || !PlayerShopListLayout.allowsTeleport(owner, shop)) return parts.toArray(new BaseComponent[0]);

        lastAlerted.put(owner.getUniqueId(), shop.getId());
        if (Bedrock.isBedrock(plugin, owner)) {
            parts.addAll(Arrays.asList(TextComponent.fromLegacyText(
                    Translations.t("player-shops.alert-teleport-bedrock",
                            "%command%", plugin.getChestShopCommands().getLabel() + " " + TELEPORT_COMMAND + " " + ChestShopTeleportCommand.keyOf(shop))[0])));
            return parts.toArray(new BaseComponent[0]);
        }
        for (BaseComponent part : TextComponent
                .fromLegacyText(Translations.t("player-shops.alert-teleport")[0])) {
            part.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(
                            TextComponent.fromLegacyText(
                                    Translations.t("player-shops.alert-teleport-hover")[0]))}));
            part.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/" + plugin.getChestShopCommands().getLabel() + " " + TELEPORT_COMMAND + " " + shop.getId()));
            parts.add(part);
        }
        return parts.toArray(new BaseComponent[0]);
    }

    /** Tells an owner their shop has traded, if they want telling. */
    private void tell(PlayerShop shop, String player, boolean bought, int amount, double price, String shown) {
        if (!shops.notifies(shop.getOwnerId(), bought ? PlayerShopNotification.BUY : PlayerShopNotification.SELL)) return;

        Player owner = Bukkit.getPlayer(shop.getOwnerId());
        if (owner == null) {
            queue(shop, player, bought, amount, price);
            return;
        }
        owner.sendMessage(Translations.t(bought ? "player-shops.owner-bought" : "player-shops.owner-sold", "%player%", player, "%amount%", String.valueOf(amount), "%item%", shop.getItemName(), "%price%", shown));
    }

    private void queue(PlayerShop shop, String player, boolean bought, int amount, double price) {
        for (OwnerMessage message : shop.getMessages()) {
            // Repeated trades by the same player in the same direction are merged into one
            // message.
            if (message.isAbout(player, bought)) {
                message.add(amount, price);
                return;
            }
        }
        shop.getMessages().add(new OwnerMessage(player, bought, amount, price));
        trim(shop);
    }

    private void trim(PlayerShop shop) {
        List<PlayerShop> owned = shops.getOf(shop.getOwnerId());
        int queued = 0;
        for (PlayerShop other : owned) queued += other.getMessages().size();
        // The queue limit covers all of an owner's shops together. The oldest messages are removed
        // first, starting from the first shop in the list.
        for (PlayerShop other : owned) {
            while (queued > QUEUE_LIMIT && !other.getMessages().isEmpty()) {
                other.getMessages().remove(0);
                queued--;
            }
        }
    }

    private static ItemStack[] copies(ItemStack[] contents) {
        ItemStack[] copied = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            // The copies are deep enough that changing stack amounts does not affect the live
            // inventory.
            copied[i] = contents[i] == null ? null : contents[i].clone();
        }
        return copied;
    }

    /** How many of an item a container holds. */
    static int count(ItemStack[] contents, ItemStack unit) {
        return count(contents, ItemMatch.exact(unit));
    }

    public static int count(ItemStack[] contents, ItemMatch match) {
        int found = 0;
        for (ItemStack content : contents) {
            if (match.test(content)) found += content.getAmount();
        }
        return found;
    }

    /** Some item in the container that matches, or the fallback when none does. */
    private static ItemStack sample(ItemStack[] contents, ItemMatch match, ItemStack fallback) {
        for (ItemStack content : contents) {
            if (match.test(content)) return content;
        }
        return fallback;
    }

    static boolean hasSpace(ItemStack[] contents, ItemStack unit, int amount) {
        if (amount <= 0) return true;
        int space = 0;
        for (ItemStack slot : contents) {
            if (slot == null || slot.getType() == Material.AIR) {
                space += unit.getMaxStackSize();
            } else if (slot.isSimilar(unit)) {
                space += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
            // This returns as soon as enough space has been found, without scanning the rest.
            if (space >= amount) return true;
        }
        return false;
    }

    /** Removes an amount of an item from a contents array, the way a transfer would. */
    static ItemStack[] without(ItemStack[] contents, ItemStack unit, int amount) {
        remove(contents, ItemMatch.exact(unit), amount, false);
        return contents;
    }

    /** Removes items matching, returning copies of what was taken. */
    static List<ItemStack> take(ItemStack[] contents, ItemMatch match, int amount) {
        return remove(contents, match, amount, true);
    }

    private static List<ItemStack> remove(ItemStack[] contents, ItemMatch match, int amount, boolean collect) {
        List<ItemStack> taken = new ArrayList<>();
        int left = amount;
        for (int i = 0; i < contents.length && left > 0; i++) {
            ItemStack slot = contents[i];
            if (!match.test(slot)) continue;

            // Slots are drained in order. A slot that is emptied becomes null, otherwise its
            // amount is reduced.
            int take = Math.min(left, slot.getAmount());
            if (collect) {
                ItemStack part = slot.clone();
                part.setAmount(take);
                taken.add(part);
            }
            left -= take;
            if (slot.getAmount() == take) {
                contents[i] = null;
            } else {
                slot.setAmount(slot.getAmount() - take);
            }
        }
        return taken;
    }

    private static List<ItemStack> stacksOf(ItemStack unit, int amount) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int left = amount; left > 0; ) {
            ItemStack part = unit.clone();
            // Output is split into stacks no larger than the item's maximum stack size. For
            // example, 100 of a 64-stack item gives 64 and 36.
            int take = Math.min(left, unit.getMaxStackSize());
            part.setAmount(take);
            stacks.add(part);
            left -= take;
        }
        return stacks;
    }

    private static void give(Inventory inventory, List<ItemStack> items) {
        for (ItemStack item : items) inventory.addItem(item);
    }

    private static void give(Inventory inventory, ItemStack unit, int amount) {
        for (int left = amount; left > 0; ) {
            ItemStack part = unit.clone();
            int take = Math.min(left, unit.getMaxStackSize());
            part.setAmount(take);
            inventory.addItem(part);
            left -= take;
        }
    }
}
