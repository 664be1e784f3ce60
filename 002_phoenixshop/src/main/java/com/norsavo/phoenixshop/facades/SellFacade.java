/*
 * Sells items from a player's inventory, main hand or a given list through the sell shops that
 * player may use, and previews what such a sale would pay. Each sell path copies stacks into a
 * temporary inventory or uses the player's own, hands it to the sweep, then writes back whatever
 * the sweep left in it. Shulkerboxes are sold from their block-state contents, and the box meta is
 * rewritten with what remains. Results end in either the deny sound or the sold sound, title and
 * message. Previews instead take whole lots out of a 54-slot copy and never touch the real stacks.
 */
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

public class SellFacade {

    /**
     * Slots in a sell pool.
     */
    private static final int POOL_SIZE = 54;

    private final PhoenixShop plugin;
    /**
     * Does the actual selling; every caller here passes it an inventory and afterwards treats what
     * is still in that inventory as unsold.
     */
    private final Sweep sweep;

    public SellFacade(PhoenixShop plugin) {
        this.plugin = plugin;
        this.sweep = new Sweep(plugin);
    }

    /**
     * The sell shops that are both activated and open to this player.
     */
    public List<Shop> shopsFor(Player player) {
        // Keeps the order of the configured sell-shop list; unknown identifiers, disabled or
        // closed shops, and repeated identifiers are skipped, so each shop appears once.
        List<Shop> result = new ArrayList<>();

        for (String identifier : plugin.getConfiguration().getSellShops()) {
            Shop shop = plugin.getShopsManager().get(identifier);
            if (shop == null || !shop.isEnabled() || !shop.isOpenTo(player) || result.contains(shop)) {
                continue;
            }
            result.add(shop);
        }

        return result;
    }

    public void openMenu(Player player) {
        List<Shop> shops = shopsFor(player);
        if (shops.isEmpty()) {
            player.sendMessage(Translations.t("sell.no-shops"));
            return;
        }
        // The menu starts on the first accessible shop in configured order and also receives the
        // full list.
        new SellMenu(plugin, shops.get(0), shops).open(player);
    }

    /**
     * Sell the one item in the player's main hand. If that item is a shulkerbox, its contents are sold and
     * the box is handed back with whatever was left inside.
     */
    public void sellHand(Player player) {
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

        // Non-null only when selling in shulkers is enabled and the hand holds exactly one
        // shulkerbox that is not empty, so a stack of boxes or an empty box is sold as a plain
        // item below.
        if (shulkerOf(held) != null) {
            // The box goes back in the hand holding whatever was not sold.
            ItemStack box = held.clone();
            Earnings inside = new Earnings();

            // sellShulker rewrites the cloned box's meta with the leftover contents; on false
            // nothing was sold and the hand is left as it was.
            if (!sellShulker(player, shops, box, null, inside)) {
                deny(player);
                player.sendMessage(Translations.t("sell.cannot-sell-hand", "%item%", Text.itemName(held)));
                return;
            }

            inventory.setItemInMainHand(box);
            sold(player, inside);
            return;
        }

        // A throwaway pool holding a copy of the held stack in slot 0; after the sweep, slot 0
        // holds only the unsold part, and an emptied slot clears the hand.
        Inventory pool = Bukkit.createInventory(null, 9);
        pool.setItem(0, held.clone());

        Earnings earnings = sweep.sell(player, shops, pool, null);
        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.cannot-sell-hand", "%item%", Text.itemName(held)));
            return;
        }

        // Put back only what could not be sold.
        inventory.setItemInMainHand(pool.getItem(0));
        sold(player, earnings);
    }

    /**
     * Sell every slot holding the item in the player's main hand.
     */
    public void sellHandAll(Player player) {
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

        // Only main storage is scanned, not armor or off-hand; the main hand's own slot is part of
        // it, so the held stack is collected as well.
        ItemStack[] contents = inventory.getStorageContents();
        Inventory pool = Bukkit.createInventory(null, POOL_SIZE);
        // origins[i] records which inventory slot pool slot i came from, so unsold remainders can
        // be written back to their own slots.
        int[] origins = new int[contents.length];

        int copies = 0;
        for (int slot = 0; slot < contents.length && copies < POOL_SIZE; slot++) {
            // isSimilar ignores amount, so stacks of 64 and of 3 of the same item are both
            // collected, while items with different meta are not.
            if (contents[slot] == null || !contents[slot].isSimilar(held)) {
                continue;
            }
            pool.setItem(copies, contents[slot].clone());
            origins[copies++] = slot;
        }

        Earnings earnings = sweep.sell(player, shops, pool, null);
        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.cannot-sell-hand", "%item%", Text.itemName(held)));
            return;
        }

        // Every collected slot is overwritten, so a slot whose copy sold completely ends up empty.
        for (int index = 0; index < copies; index++) {
            inventory.setItem(origins[index], pool.getItem(index));
        }
        sold(player, earnings);
    }

    public void sellInventory(Player player) {
        sellInventory(player, null);
    }

    /**
     * Sell whatever of the player's inventory is accepted, shulkerboxes included.
     * Everything that could not be sold stays where it is.
     */
    public void sellInventory(Player player, Predicate<Material> allowed) {
        List<Shop> shops = shopsFor(player);
        if (shops.isEmpty()) {
            player.sendMessage(Translations.t("sell.no-shops"));
            return;
        }

        PlayerInventory inventory = player.getInventory();

        // Shulkerboxes first, then the loose items.
        Earnings earnings = sellShulkers(player, shops, inventory, allowed);
        // Both passes add into one Earnings, so the player gets a single report; the one-argument
        // overload passes a null filter.
        earnings.add(sweep.sell(player, shops, inventory, allowed));

        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.nothing-to-sell"));
            return;
        }
        sold(player, earnings);
    }

    /**
     * Sell the given stacks and hand whatever could not be sold back to the player.
     */
    public void sellItems(Player player, List<Shop> shops, List<ItemStack> items) {
        if (items.isEmpty()) {
            return;
        }

        // addItem merges the stacks into 54 slots and returns what did not fit; that overflow is
        // returned unsold without being offered to any shop.
        Inventory pool = Bukkit.createInventory(null, POOL_SIZE);
        List<ItemStack> returned = new ArrayList<>(pool.addItem(items.toArray(new ItemStack[0])).values());

        Earnings earnings = sellShulkers(player, shops, pool, null);
        earnings.add(sweep.sell(player, shops, pool, null));

        // What is still in the pool after both passes is the unsold part and joins the overflow in
        // the returned list.
        for (ItemStack left : pool.getStorageContents()) {
            if (left != null && left.getType() != Material.AIR) {
                returned.add(left);
            }
        }
        // Items are handed back before the earnings check, so they come back even when nothing
        // sold.
        giveBack(player, returned);

        if (earnings.isEmpty()) {
            deny(player);
            player.sendMessage(Translations.t("sell.nothing-sold"));
            return;
        }

        sold(player, earnings);

        // Sums stack amounts: returned stacks of 10 and 5 report 15.
        int count = count(returned);
        if (count > 0) {
            player.sendMessage(Translations.t("sell.returned", "%amount%", String.valueOf(count), "%items_word%",
                    Translations.items(count)));
        }
    }

    /**
     * Give the items to the player, dropping what does not fit on the ground.
     */
    public void giveBack(Player player, Collection<ItemStack> items) {
        if (items.isEmpty()) {
            return;
        }

        // addItem returns the stacks it could not place; each of them is dropped at the player's
        // location.
        for (ItemStack left : player.getInventory().addItem(items.toArray(new ItemStack[0])).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    /**
     * Whether the stack, or anything in it, can be sold through the given shops. An empty stack counts as
     * sellable.
     */
    public boolean canSell(Player player, List<Shop> shops, ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            // Empty counts as sellable so callers can accept empty slots without special handling.
            return true;
        }

        ShulkerBox box = shulkerOf(stack);
        // A box passes if any of its contents is sellable, checked recursively; if none is, the
        // box itself is still tested as an item below.
        if (box != null) {
            for (ItemStack content : box.getInventory().getContents()) {
                if (content != null && content.getType() != Material.AIR && canSell(player, shops, content)) {
                    return true;
                }
            }
        }

        // every shop is checked: the same material may be sold with different conditions
        Material type = stack.getType();

        // Returns on the first match; an item qualifies only in a category that sells to this
        // player, with a matching type, sellable, usable in its shop and matching the exact stack.
        for (Shop shop : shops) {
            for (Category category : shop.getCategories()) {
                if (!plugin.getShopFacade().sellsTo(player, category)) {
                    continue;
                }
                for (ShopItem item : category.getItems()) {
                    if (item.matchType() == type
                            && item.isSellable()
                            && plugin.getShopFacade().isUsable(shop, item)
                            && item.isMatch(stack)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The material of every stack in the inventory.
     */
    static Set<Material> typesIn(Inventory inventory) {
        // Lets preview skip shop items whose match type does not occur at all.
        Set<Material> types = new HashSet<>();
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack != null && stack.getType() != Material.AIR) {
                types.add(stack.getType());
            }
        }
        return types;
    }

    /**
     * The sellable items currently in the player's inventory.
     * <p>
     * Works on a copy, so the inventory itself is left untouched.
     */
    public List<SellPreview> preview(Player player) {
        // The storage array is wrapped directly, but the overload clones every stack before
        // changing anything.
        return preview(player, Arrays.asList(player.getInventory().getStorageContents()));
    }

    /**
     * The worth of a sell preview, formatted per currency.
     */
    public String worth(List<SellPreview> previews) {
        // LinkedHashMap keeps currencies in first-seen order; each currency uses the format of its
        // first preview. Two previews in one currency priced 2.5 and 4 give one part showing 6.5.
        // Previews with no currency are skipped.
        Map<Currency, Double> totals = new LinkedHashMap<>();
        Map<Currency, String> formats = new LinkedHashMap<>();

        for (SellPreview preview : previews) {
            Currency currency = plugin.getShopFacade().currencyOf(preview.getShop(), preview.getItem());
            if (currency == null) {
                continue;
            }

            totals.merge(currency, preview.getPrice(), Double::sum);
            formats.putIfAbsent(currency, ShopFacade.formatOf(preview.getShop(), preview.getItem()));
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<Currency, Double> total : totals.entrySet()) {
            parts.add(total.getKey().format(total.getValue(), formats.get(total.getKey())));
        }
        return String.join(", ", parts);
    }

    /**
     * The sellable items among the given stacks, shulkerboxes included.
     */
    public List<SellPreview> preview(Player player, Collection<ItemStack> stacks) {
        List<SellPreview> found = new ArrayList<>();

        // Clones of the stacks, plus the contents of any sellable shulkerbox next to the box
        // itself, go into a 54-slot copy; what does not fit in it is left out of the preview.
        Inventory copy = Bukkit.createInventory(null, POOL_SIZE);
        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            copy.addItem(stack.clone());

            ShulkerBox box = shulkerOf(stack);
            if (box != null) {
                for (ItemStack content : box.getInventory().getContents()) {
                    if (content != null && content.getType() != Material.AIR) {
                        copy.addItem(content.clone());
                    }
                }
            }
        }

        Set<Material> types = typesIn(copy);
        if (types.isEmpty()) {
            return found;
        }

        // Shops, categories and items are walked in order and each item takes its lots out of the
        // copy, so an earlier item claims matching stacks before a later one sees them.
        for (Shop shop : shopsFor(player)) {
            for (Category category : shop.getCategories()) {
                if (!plugin.getShopFacade().sellsTo(player, category)) {
                    continue;
                }
                for (ShopItem item : category.getItems()) {
                    if (!types.contains(item.matchType())
                            || !item.isSellable()
                            || !plugin.getShopFacade().isUsable(shop, item)) {
                        continue;
                    }

                    int lots = take(copy, item);
                    if (lots <= 0 || lots < item.getMinSellLots()) {
                        continue;
                    }

                    // The base value is sell price times lots, e.g. 4 lots at 1.5 give 6.0, which
                    // is then passed through totalOf for the final price.
                    found.add(new SellPreview(shop, item, lots,
                            plugin.getShopFacade().totalOf(player, shop, item, item.getSellPrice() * lots, false)));
                }
            }
        }
        return found;
    }

    /**
     * Remove and count the full lots of the given item from the inventory copy.
     */
    private static int take(Inventory inventory, ShopItem item) {
        int matched = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (item.isMatch(stack)) {
                matched += stack.getAmount();
            }
        }

        // Only whole lots count: 70 matching items with a sell amount of 16 give 4 lots, so 64 are
        // removed and 6 stay.
        int lots = matched / item.getSellAmount();
        int remove = lots * item.getSellAmount();

        // Removal runs from the lowest slot upward and stops once the lots are covered; emptied
        // slots are cleared.
        for (int slot = 0; slot < inventory.getSize() && remove > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!item.isMatch(stack)) {
                continue;
            }

            int used = Math.min(remove, stack.getAmount());
            remove -= used;

            stack.setAmount(stack.getAmount() - used);
            inventory.setItem(slot, stack.getAmount() <= 0 ? null : stack);
        }

        return lots;
    }

    /**
     * The shulkerbox state, when selling inside shulkerboxes is enabled and `stack` is a single shulkerbox
     * that holds anything.
     */
    private ShulkerBox shulkerOf(ItemStack stack) {
        if (!settings().isSellInShulkers()
                || stack == null
                || stack.getAmount() != 1
                || !Tag.SHULKER_BOXES.isTagged(stack.getType())
                || !(stack.getItemMeta() instanceof BlockStateMeta)) {
            return null;
        }

        BlockState state = ((BlockStateMeta) stack.getItemMeta()).getBlockState();
        // An empty box gives null, so it is never opened and is treated as an ordinary item.
        return state instanceof ShulkerBox && !((ShulkerBox) state).getInventory().isEmpty()
                ? (ShulkerBox) state
                : null;
    }

    /**
     * Sell what a shulkerbox holds, leaving the rest inside it.
     *
     * @param box the shulkerbox, holding what is left of its content once something was sold
     * @return whether anything was sold
     */
    private boolean sellShulker(Player player, List<Shop> shops, ItemStack box, Predicate<Material> allowed, Earnings earnings) {
        ShulkerBox state = shulkerOf(box);
        if (state == null) {
            return false;
        }

        Inventory inside = state.getInventory();
        // Same size and slot-for-slot copy, so the write-back below lines up by index.
        Inventory pool = Bukkit.createInventory(null, inside.getSize());
        for (int slot = 0; slot < inside.getSize(); slot++) {
            ItemStack content = inside.getItem(slot);
            pool.setItem(slot, content == null ? null : content.clone());
        }

        Earnings sold = sweep.sell(player, shops, pool, allowed);
        if (sold.isEmpty()) {
            return false;
        }

        // Contents are only written back once something sold, so a failed sale leaves the box
        // stack unchanged.
        for (int slot = 0; slot < inside.getSize(); slot++) {
            inside.setItem(slot, pool.getItem(slot));
        }

        // The state from getBlockState is not tied to the item; changes reach the stack only
        // through setBlockState and then setItemMeta.
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        meta.setBlockState(state);
        box.setItemMeta(meta);

        earnings.add(sold);
        return true;
    }

    /**
     * Sell the shulkerboxes of the inventory and update the boxes in place with whatever they kept.
     */
    private Earnings sellShulkers(Player player, List<Shop> shops, Inventory inventory, Predicate<Material> allowed) {
        Earnings earnings = new Earnings();

        ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            // Cloned so the slot changes only when a sale happened; null and non-box slots make
            // sellShulker return false.
            ItemStack box = contents[slot] == null ? null : contents[slot].clone();
            if (sellShulker(player, shops, box, allowed, earnings)) {
                inventory.setItem(slot, box);
            }
        }
        return earnings;
    }

    public void deny(Player player) {
        plugin.getTransactionFacade().play(player, settings().getSellDenySound());
    }

    private void sold(Player player, Earnings earnings) {
        SettingsConfiguration settings = settings();
        // Placeholder and value pairs; %items% and %amount% both receive the item count.
        Object[] values = {
                "%items%", String.valueOf(earnings.getItems()),
                "%items_word%", Translations.items(earnings.getItems()),
                "%amount%", String.valueOf(earnings.getItems()),
                "%money%", earnings.describe()};

        plugin.getTransactionFacade().play(player, settings.getSellSoldSound());

        if (settings.isSellSoldTitle()) {
            // Translations.t returns lines, and only the first line is used for the title and for
            // the subtitle.
            player.sendTitle(Translations.t("sell.sold-title", values)[0], Translations.t("sell.sold-subtitle", values)[0],
                    settings.getSellTitleFadeIn(), settings.getSellTitleStay(), settings.getSellTitleFadeOut());
        }
        if (settings.isSellSoldMessage()) {
            player.sendMessage(Translations.t("sell.sold", values));
        }
    }

    private SettingsConfiguration settings() {
        return plugin.getConfiguration();
    }

    private static int count(List<ItemStack> items) {
        int total = 0;
        for (ItemStack item : items) {
            total += item.getAmount();
        }
        return total;
    }

}
