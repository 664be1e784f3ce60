package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.menus.SellMenu;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;

/**
 * Orchestrates every way the plugin lets a player sell: the sell menu, selling the item they
 * hold, selling all of it, and selling the whole inventory. The actual per-item matching and
 * transaction lives in {@link Sweep}; this class decides what there is to sell and reports the
 * outcome, and owns the shulker handling those targets need.
 */
public class SellFacade {

    /** Size of the scratch inventory a sweep works through. */
    private static final int POOL_SIZE = 54;

    private final PhoenixShop plugin;
    private final Sweep sweep;

    public SellFacade(PhoenixShop plugin) {
        this.plugin = plugin;
        this.sweep = new Sweep(plugin);
    }

    /**
     * The enabled sell shops open to a player, in config order. A shop listed twice is counted once.
     */
    public List<Shop> shopsFor(Player player) {
        List<Shop> result = new ArrayList<>();
        for (String name : plugin.getConfiguration().getSellShops()) {
            Shop shop = plugin.getShopsManager().get(name);
            if (shop != null && shop.isEnabled() && shop.isOpenTo(player) && !result.contains(shop)) {
                result.add(shop);
            }
        }
        return result;
    }

    /** Opens the sell menu on the first configured sell shop. */
    public void openMenu(Player player) {
        List<Shop> shops = shopsFor(player);
        if (shops.isEmpty()) {
            player.sendMessage(Translations.t("sell.no-shops"));
            return;
        }

        new SellMenu(plugin, shops.get(0), shops).open(player);
    }

    /**
     * Sells what the player holds in the main hand. A filled shulker box has its contents sold
     * instead; otherwise the stack is swept on a copy and whatever is left goes back into the hand.
     */
    public void sellHand(Player player) {
        plugin.getTransactionFacade().settle(player, () -> sellHeld(player));
    }

    /** The body of {@link #sellHand}, wrapped in an economy settlement by it. */
    private void sellHeld(Player player) {
        List<Shop> shops = shopsFor(player);
        if (shops.isEmpty()) {
            player.sendMessage(Translations.t("sell.no-shops"));
            return;
        }

        PlayerInventory inventory = player.getInventory();
        ItemStack stack = inventory.getItemInMainHand();
        if (stack == null || stack.getType() == Material.AIR) {
            deny(player);
            player.sendMessage(Translations.t("sell.empty-hand"));
            return;
        }

        // A filled shulker held in the hand is sold by its contents, never as a box; if none of
        // its contents sell, the box itself is not offered either.
        if (shulkerOf(stack) != null) {
            // Work on a clone so the held box's meta is only replaced after its contents sold; a
            // failed sale leaves the hand unchanged.
            ItemStack held = stack.clone();
            Earnings earnings = new Earnings();
            if (!sellShulker(player, shops, held, null, earnings)) {
                deny(player);
                player.sendMessage(Translations.t("sell.cannot-sell-hand", "%item%", Text.itemName(stack)));
                return;
            }

            inventory.setItemInMainHand(held);
            sold(player, earnings);
            return;
        }

        // The held stack is swept on a one-slot copy, so the hand is only rewritten once something
        // actually sold; a sale that pays nothing leaves the hand untouched.
        Inventory scratch = Bukkit.createInventory(null, 9);
        scratch.setItem(0, stack.clone());
        Earnings earnings = sweep.sell(player, shops, scratch, null);

        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.cannot-sell-hand", "%item%", Text.itemName(stack)));
            return;
        }

        // Slot 0 now holds whatever the sweep left; the hand may become empty when the whole stack
        // sold, or keep a remainder smaller than one lot.
        inventory.setItemInMainHand(scratch.getItem(0));
        sold(player, earnings);
    }

    /** Sells every stack in the inventory that matches what the player holds. */
    public void sellHandAll(Player player) {
        plugin.getTransactionFacade().settle(player, () -> sellAllHeld(player));
    }

    /** The body of {@link #sellHandAll}, wrapped in an economy settlement by it. */
    private void sellAllHeld(Player player) {
        List<Shop> shops = shopsFor(player);
        if (shops.isEmpty()) {
            player.sendMessage(Translations.t("sell.no-shops"));
            return;
        }

        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (held == null || held.getType() == Material.AIR) {
            deny(player);
            player.sendMessage(Translations.t("sell.empty-hand"));
            return;
        }

        ItemStack[] storage = inventory.getStorageContents();

        Inventory scratch = Bukkit.createInventory(null, POOL_SIZE);
        int[] slots = new int[storage.length];
        int copied = 0;
        // Only the first POOL_SIZE matching stacks are copied, so a fully stocked inventory of the
        // held item sells at most 54 stacks in one call.
        for (int slot = 0; slot < storage.length && copied < POOL_SIZE; slot++) {
            if (storage[slot] != null && storage[slot].isSimilar(held)) {
                scratch.setItem(copied, storage[slot].clone());
                // slots maps each scratch slot back to its inventory slot, e.g. matches in slots 3
                // and 17 go to scratch 0 and 1 with slots = {3, 17}, so the write-back restores
                // each remainder where it came from.
                slots[copied++] = slot;
            }
        }
        Earnings earnings = sweep.sell(player, shops, scratch, null);

        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.cannot-sell-hand", "%item%", Text.itemName(held)));
            return;
        }

        // Only written back when something sold; untouched stacks are rewritten with their own
        // unchanged copies.
        for (int i = 0; i < copied; i++) {
            inventory.setItem(slots[i], scratch.getItem(i));
        }
        sold(player, earnings);
    }

    /** Sells everything the player carries that a sell shop buys, shulker box contents included. */
    public void sellInventory(Player player) {
        sellInventory(player, null);
    }

    /** Sells the inventory, skipping any material the predicate rejects. */
    public void sellInventory(Player player, Predicate<Material> allowed) {
        plugin.getTransactionFacade().settle(player, () -> sellCarried(player, allowed));
    }

    /** The body of {@link #sellInventory}, wrapped in an economy settlement by it. */
    private void sellCarried(Player player, Predicate<Material> allowed) {
        List<Shop> shops = shopsFor(player);
        if (shops.isEmpty()) {
            player.sendMessage(Translations.t("sell.no-shops"));
            return;
        }

        // Shulkers are opened before the loose sweep so the boxes themselves, still present as
        // items, are not offered to a shop while they carry contents.
        Earnings earnings = sellShulkers(player, shops, player.getInventory(), allowed);
        earnings.add(sweep.sell(player, shops, player.getInventory(), allowed));
        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.nothing-to-sell"));
            return;
        }

        sold(player, earnings);
    }

    /**
     * Sells the given items. They do not have to be in the player's inventory: anything that is not
     * sold, or does not fit, is given back.
     */
    public void sellItems(Player player, List<Shop> shops, List<ItemStack> items) {
        plugin.getTransactionFacade().settle(player, () -> sellHanded(player, shops, items));
    }

    /** The body of {@link #sellItems}, wrapped in an economy settlement by it. */
    private void sellHanded(Player player, List<Shop> shops, List<ItemStack> items) {
        if (items.isEmpty()) {
            return;
        }

        Inventory scratch = Bukkit.createInventory(null, POOL_SIZE);
        // Items that do not fit in the 54-slot scratch come straight back from addItem and join
        // the returned list without being offered for sale.
        List<ItemStack> returned = new ArrayList<>(scratch.addItem(items.toArray(new ItemStack[0])).values());

        Earnings earnings = sellShulkers(player, shops, scratch, null);
        earnings.add(sweep.sell(player, shops, scratch, null));
        for (ItemStack leftover : scratch.getStorageContents()) {
            if (leftover != null && leftover.getType() != Material.AIR) {
                returned.add(leftover);
            }
        }
        // Unsold items go back even when nothing sold, so the caller's items are never lost on a
        // failed sale.
        giveBack(player, returned);

        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.nothing-sold"));
            return;
        }

        sold(player, earnings);
        // Counts items rather than stacks, e.g. two stacks of 32 and 5 report 37.
        int returnedCount = count(returned);
        if (returnedCount > 0) {
            player.sendMessage(Translations.t("sell.returned",
                    "%amount%", String.valueOf(returnedCount),
                    "%items_word%", Translations.items(returnedCount)));
        }
    }

    /**
     * Gives items back to the player by stashing them as well as possible then dropping the rest at
     * their feet.
     */
    public void giveBack(Player player, Collection<ItemStack> items) {
        if (items.isEmpty()) {
            return;
        }

        // addItem returns what did not fit; only that overflow is dropped at the player's
        // location.
        for (ItemStack leftover : player.getInventory().addItem(items.toArray(new ItemStack[0])).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /** Whether some sell shop buys this item, whether standing loose or held in a shulker box. */
    public boolean canSell(Player player, List<Shop> shops, ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            // Empty slots count as sellable so they never block a caller checking a whole set of
            // slots.
            return true;
        }

        ShulkerBox shulker = shulkerOf(stack);
        if (shulker != null) {
            for (ItemStack content : shulker.getInventory().getContents()) {
                // A shulker is sellable when any one of its contents is; otherwise the box is
                // still checked as an item below.
                if (content != null && content.getType() != Material.AIR && canSell(player, shops, content)) {
                    return true;
                }
            }
        }

        Material type = stack.getType();
        for (Shop shop : shops) {
            for (Category category : shop.getCategories()) {
                if (!plugin.getShopFacade().sellsTo(player, category)) {
                    continue;
                }

                for (ShopItem item : category.getItems()) {
                    if (item.matchType() == type && item.isSellable()
                            && plugin.getShopFacade().isUsable(shop, item) && item.isMatch(stack)) {
                        return true;
                    }
                }
            }
        }

        // Falls back to the sell-everything buyer, priced under the first shop as the sweep does.
        return sellsAnything(shops, stack);
    }

    /** Whether the sell-everything fallback would buy the stack. */
    private boolean sellsAnything(List<Shop> shops, ItemStack stack) {
        if (shops.isEmpty()) {
            return false;
        }

        ShopItem item = plugin.getSellEverything().itemFor(stack.getType());
        return item != null && plugin.getShopFacade().isUsable(shops.get(0), item) && item.isMatch(stack);
    }

    /** The materials present in an inventory, so matching can ask "is this sold?" per type. */
    static Set<Material> typesIn(Inventory inventory) {
        Set<Material> types = new HashSet<>();
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack != null && stack.getType() != Material.AIR) {
                types.add(stack.getType());
            }
        }

        return types;
    }

    /**
     * Estimates what selling the whole inventory would pay, in the order shops are checked.
     */
    public List<SellPreview> preview(Player player) {
        // Only storage contents are previewed, matching what the inventory sweep sells; armour and
        // off-hand are left out.
        return preview(player, Arrays.asList(player.getInventory().getStorageContents()));
    }

    /**
     * The total a preview comes to, summed per currency and joined with commas.
     */
    public String worth(List<SellPreview> previews) {
        Map<Currency, Double> totals = new LinkedHashMap<>();
        Map<Currency, String> formats = new LinkedHashMap<>();

        for (SellPreview preview : previews) {
            // Previews whose item has no currency are left out of the total rather than failing.
            Currency currency = plugin.getShopFacade().currencyOf(preview.getShop(), preview.getItem());
            if (currency == null) {
                continue;
            }

            totals.merge(currency, preview.getPrice(), Double::sum);
            // The first format seen for a currency is used for its whole total.
            formats.putIfAbsent(currency, ShopFacade.formatOf(preview.getShop(), preview.getItem()));
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<Currency, Double> entry : totals.entrySet()) {
            parts.add(entry.getKey().format(entry.getValue(), formats.get(entry.getKey())));
        }

        // An empty preview list gives an empty string.
        return String.join(", ", parts);
    }

    /**
     * Previews what a set of loose stacks would sell for. The contents of shulker boxes are
     * included, as the sale opens them too.
     */
    public List<SellPreview> preview(Player player, Collection<ItemStack> stacks) {
        List<SellPreview> previews = new ArrayList<>();
        Inventory scratch = Bukkit.createInventory(null, POOL_SIZE);

        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }

            // Previewing works on copies in scratch, so the player's inventory is never changed;
            // stacks beyond 54 slots are silently left out of the estimate.
            scratch.addItem(stack.clone());
            ShulkerBox shulker = shulkerOf(stack);
            if (shulker != null) {
                for (ItemStack content : shulker.getInventory().getContents()) {
                    if (content != null && content.getType() != Material.AIR) {
                        scratch.addItem(content.clone());
                    }
                }
            }
        }

        Set<Material> types = typesIn(scratch);
        if (types.isEmpty()) {
            return previews;
        }

        List<Shop> shops = shopsFor(player);
        for (Shop shop : shops) {
            for (Category category : shop.getCategories()) {
                if (!plugin.getShopFacade().sellsTo(player, category)) {
                    continue;
                }

                for (ShopItem item : category.getItems()) {
                    if (!types.contains(item.matchType()) || !item.isSellable()
                            || !plugin.getShopFacade().isUsable(shop, item)) {
                        continue;
                    }

                    // Shops and categories are walked in the same order as Sweep, and each quote
                    // removes what it prices, so an item two shops buy is only counted once, at
                    // the first.
                    quote(player, shop, item, scratch, previews);
                }
            }
        }

        previewRest(player, shops, scratch, previews);

        return previews;
    }

    /** Previews what the sell-everything fallback would have bought of the leftovers. */
    private void previewRest(Player player, List<Shop> shops, Inventory scratch, List<SellPreview> previews) {
        if (shops.isEmpty() || !plugin.getSellEverything().isActive()) {
            return;
        }

        Shop shop = shops.get(0);
        for (Material type : typesIn(scratch)) {
            ShopItem item = plugin.getSellEverything().itemFor(type);
            if (item != null && plugin.getShopFacade().isUsable(shop, item)) {
                quote(player, shop, item, scratch, previews);
            }
        }
    }

    /** Quotes one item off the scratch inventory, taking only the lots the shop would accept. */
    private void quote(Player player, Shop shop, ShopItem item, Inventory scratch, List<SellPreview> previews) {
        int amount = take(scratch, item);
        // Mirrors the minimum-lot rule of Sweep; a short quote still took nothing extra since take
        // only removes whole lots.
        if (amount <= 0 || amount < item.getMinSellLots()) {
            return;
        }

        previews.add(new SellPreview(shop, item, amount,
                plugin.getShopFacade().totalOf(player, shop, item, item.getSellPrice() * amount, false)));
    }

    /** Removes from a scratch copy the whole-lot share a shop would actually buy, mirroring Sweep. */
    private static int take(Inventory scratch, ShopItem item) {
        int available = 0;
        for (ItemStack stack : scratch.getStorageContents()) {
            if (item.isMatch(stack)) {
                available += stack.getAmount();
            }
        }

        // Whole lots only, e.g. 70 items at 16 per lot give 4 lots and 64 items removed, leaving 6
        // behind for later quotes.
        int lots = available / item.getSellAmount();
        int remaining = lots * item.getSellAmount();
        for (int slot = 0; slot < scratch.getSize() && remaining > 0; slot++) {
            ItemStack stack = scratch.getItem(slot);
            if (!item.isMatch(stack)) {
                continue;
            }

            int taken = Math.min(remaining, stack.getAmount());
            remaining -= taken;
            stack.setAmount(stack.getAmount() - taken);
            scratch.setItem(slot, stack.getAmount() <= 0 ? null : stack);
        }

        return lots;
    }

    // ----------------------------------------------------------------------
    // Shulker boxes. Filled shulkers are opened and their contents swept like any other cargo.
    // ----------------------------------------------------------------------

    /** The shulker box an item is, with its saved contents, or null if it is not a filled one. */
    private ShulkerBox shulkerOf(ItemStack stack) {
        // Only a single filled box counts; a stack of several boxes is treated as a plain item,
        // since per-box contents cannot be written back into one stack.
        if (!settings().isSellInShulkers() || stack == null
                || stack.getAmount() != 1
                || !Tag.SHULKER_BOXES.isTagged(stack.getType())
                || !(stack.getItemMeta() instanceof BlockStateMeta)) {
            return null;
        }

        BlockState state = ((BlockStateMeta) stack.getItemMeta()).getBlockState();
        // An empty box returns null so it is sold as an item rather than opened.
        return state instanceof ShulkerBox && !((ShulkerBox) state).getInventory().isEmpty()
                ? (ShulkerBox) state : null;
    }

    /** Sells the contents of a single shulker and writes them back. */
    private boolean sellShulker(Player player, List<Shop> shops, ItemStack stack, Predicate<Material> allowed, Earnings earnings) {
        ShulkerBox shulker = shulkerOf(stack);
        if (shulker == null) {
            return false;
        }

        Inventory contents = shulker.getInventory();
        // The sweep works on a copy, so the box contents are only replaced once something sold.
        Inventory scratch = Bukkit.createInventory(null, contents.getSize());
        for (int slot = 0; slot < contents.getSize(); slot++) {
            ItemStack item = contents.getItem(slot);
            scratch.setItem(slot, item == null ? null : item.clone());
        }

        Earnings sold = sweep.sell(player, shops, scratch, allowed);
        if (sold.isEmpty()) {
            return false;
        }

        for (int slot = 0; slot < contents.getSize(); slot++) {
            contents.setItem(slot, scratch.getItem(slot));
        }

        BlockStateMeta meta = (BlockStateMeta) stack.getItemMeta();
        // The block state is a copy, so it has to be written back into the meta and the meta back
        // onto the stack for the change to stick.
        meta.setBlockState(shulker);
        stack.setItemMeta(meta);
        earnings.add(sold);
        return true;
    }

    /** Sells the shulkers in an inventory in place, meta included. */
    private Earnings sellShulkers(Player player, List<Shop> shops, Inventory inventory, Predicate<Material> allowed) {
        Earnings earnings = new Earnings();
        ItemStack[] storage = inventory.getStorageContents();

        for (int slot = 0; slot < storage.length; slot++) {
            // Cloned so a failed sale leaves the slot untouched; the inventory slot is only
            // replaced on success.
            ItemStack stack = storage[slot] == null ? null : storage[slot].clone();
            if (sellShulker(player, shops, stack, allowed, earnings)) {
                inventory.setItem(slot, stack);
            }
        }

        return earnings;
    }

    /** Plays the sound for a sell that found nothing worth selling. */
    public void deny(Player player) {
        plugin.getTransactionFacade().play(player, settings().getSellDenySound());
    }

    /**
     * Reports what a sell made: a sound, and, as configured, a title and a chat message.
     *
     * <p>{@code %items%} and {@code %amount%} both count the items sold, {@code %items_word%} is the
     * matching word and {@code %money%} describes the earnings.
     */
    private void sold(Player player, Earnings earnings) {
        SettingsConfiguration config = settings();
        // %items% and %amount% carry the same count, so either placeholder works in translations.
        Object[] replacements = {
                "%items%", String.valueOf(earnings.getItems()),
                "%items_word%", Translations.items(earnings.getItems()),
                "%amount%", String.valueOf(earnings.getItems()),
                "%money%", earnings.describe()
        };

        plugin.getTransactionFacade().play(player, config.getSellSoldSound());

        if (config.isSellSoldTitle()) {
            // Only the first line of each translation is used for the title and subtitle.
            player.sendTitle(Translations.t("sell.sold-title", replacements)[0],
                    Translations.t("sell.sold-subtitle", replacements)[0],
                    config.getSellTitleFadeIn(), config.getSellTitleStay(), config.getSellTitleFadeOut());
        }

        if (config.isSellSoldMessage()) {
            player.sendMessage(Translations.t("sell.sold", replacements));
        }
    }

    private SettingsConfiguration settings() {
        return plugin.getConfiguration();
    }

    private static int count(List<ItemStack> stacks) {
        int count = 0;
        for (ItemStack stack : stacks) {
            count += stack.getAmount();
        }

        return count;
    }
}
