/*
 * Shows all restock entries in a paginated list and owns the helpers the single-entry screen uses.
 * The entry map lives on the shared auction config and is reached through entries(), which stores
 * an empty LinkedHashMap if none is set, so insertion order decides list order. Adding an entry
 * reads the player's main hand, derives a unique slug id, builds an entry with default prices,
 * lets fillFrom set its item fields, saves, and opens the entry editor. Icons and live prices come
 * from the manager's server restock when a manager exists, and otherwise fall back to a barrier
 * and the not-set label.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.AuctionRestockItem;
import com.norsavo.phoenixshop.auctionhouse.model.RestockState;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The auction house's restock items, keyed by a generated human-readable id.
 *
 * Left-click an entry to open its editor, click the "add" card to register the item currently held.
 * The item kind is classified once here and stored ({@code item} + {@code item-data}). Entries
 * persist on the shared config.
 */
public class AuctionRestockItemsLayout extends AuctionEditorScreen {

    /** Default base price for a new entry, and the shares of it used for its min/max price. */
    private static final double MIN_SHARE = 0.5;
    /**
     * With NEW_PRICE at 100, a new entry starts with min 100 × 0.5 = 50 and max 100 × 2.0 = 200.
     */
    private static final double MAX_SHARE = 2.0;
    private static final double NEW_PRICE = 100.0;

    public AuctionRestockItemsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-restock-items"), parent);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new EntryList());
    }

    /** The live entry map (created on first use), so mutation persists. */
    Map<String, AuctionRestockItem> entries() {
        // The new map is stored on the config rather than returned as a temporary, so puts and
        // removes by callers land on the persisted map.
        if (config().getRestockItems() == null) {
            config().setRestockItems(new LinkedHashMap<>());
        }
        return config().getRestockItems();
    }

    /** The entry's display stack — resolved, or a barrier when it cannot be resolved. */
    ItemStack iconOf(AuctionRestockItem entry) {
        // With no manager, and whenever resolve returns null, the icon is a barrier.
        AuctionManager manager = house.getManager();
        ItemStack resolved = manager == null ? null : manager.getServerRestock().resolve(entry);
        ItemStack icon = resolved != null ? resolved : new ItemStack(Material.BARRIER);
        // The amount is clamped to between 1 and the icon's max stack size: an amount of 64 on an
        // item that stacks to 16 shows 16, and 0 or a negative amount shows 1.
        icon.setAmount(Math.max(1, Math.min(entry.getAmount(), icon.getMaxStackSize())));
        return icon;
    }

    /** The item's live price, or the "not set" label when there is no restock state. */
    String currentPrice(String id) {
        AuctionManager manager = house.getManager();
        RestockState state = manager == null ? null : manager.getServerRestock().state(id);
        // Translations.t yields an array of lines, and only the first is used as the label.
        return state != null ? Amounts.format(state.getPrice()) : Translations.t("labels.not-set")[0];
    }

    /**
     * Fill an entry from a held stack:
     *  - a stack without item meta -> {@code item} = the material name, empty data;
     *  - a stack with item meta -> {@code item} = its item key id, {@code item-data} the single
     *    stack's base64.
     */
    static void fillFrom(AuctionRestockItem entry, ItemStack hand, ItemKeys keys) {
        // The sample is a one-item copy, so the serialized data does not depend on how many the
        // player held, and the held stack itself is left unchanged.
        ItemStack sample = hand.clone();
        sample.setAmount(1);
        // Plain stacks store only their material name; for example, 32 held stone without meta
        // give item STONE and empty data.
        if (!hand.hasItemMeta()) {
            entry.setItem(hand.getType().name());
            entry.setItemData("");
            return;
        }
        // The key comes from the held stack, and the data is the one-item sample wrapped in a
        // single-element list and serialized to base64.
        entry.setItem(keys.of(hand).getId());
        entry.setItemData(BukkitSerialization.serializeListToBase64(Collections.singletonList(sample)));
    }

    /**
     * Turns the held item's key id into a lowercase slug, then appends -2, -3 and so on until it
     * is not yet a key. For example, minecraft:Oak_Log becomes oak-log, and if oak-log and
     * oak-log-2 exist the result is oak-log-3. Only the minecraft: prefix is stripped, so
     * custom:ruby becomes custom-ruby.
     */
    private String newId(ItemStack hand, ItemKeys keys) {
        String itemId = keys.of(hand).getId();
        String withoutPrefix = itemId.startsWith("minecraft:") ? itemId.substring("minecraft:".length()) : itemId;
        String base = withoutPrefix.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        String candidate = base;
        int suffix = 2;
        while (entries().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    /** Register the held item as a new entry, then open it for tuning. */
    private void add(Player viewer) {
        ItemStack hand = viewer.getInventory().getItemInMainHand();
        // Same empty-hand rule as the entry screen's replace action: nothing is created and the
        // player gets a message.
        if (hand == null || hand.getType().isAir() || hand.getAmount() <= 0) {
            viewer.sendMessage(Translations.t("auction-house.restock-empty-hand"));
            return;
        }
        ItemKeys keys = new ItemKeys(shop.getHookRegistry());
        // The id is derived before the entry is inserted, so the uniqueness loop only compares
        // against existing entries.
        String id = newId(hand, keys);
        // Default values; fillFrom then sets the item and its data.
        AuctionRestockItem entry = AuctionRestockItem.of(hand.getType().name(), hand.getAmount(),
                NEW_PRICE, NEW_PRICE * MIN_SHARE, NEW_PRICE * MAX_SHARE, 1);
        // For stacks with meta, fillFrom replaces the material name given to the factory with the
        // item key id and adds the serialized data.
        fillFrom(entry, hand, keys);
        // The entry is put only after fillFrom, so it already carries its item fields when save()
        // runs.
        entries().put(id, entry);
        save();
        // Opens the new entry's editor with this list as its parent, so going back returns here.
        new AuctionRestockItemLayout(shop, id, this).open(viewer);
    }

    /**
     * Paginated view over the entry ids; its supplier copies the current key set into a new list
     * each time it is called, so additions and removals show up.
     */
    private class EntryList extends SimplePaginatedList<String> {

        EntryList() {
            super(
                    SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(
                            PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3),
                            SlotCompound.from(9, 3)
                    ),
                    unused -> new ArrayList<>(entries().keySet())
            );

            setOnItemRender((context, slot, item, id) -> {
                AuctionRestockItem entry = entries().get(id);
                // An id whose entry vanished between listing and rendering leaves its slot
                // untouched.
                if (entry == null) {
                    return;
                }
                ItemStack icon = iconOf(entry);
                item.withItem(icon)
                        .withDisplayName(Translations.t("editor.auction-house.restock-entry.title",
                                "%item%", Text.itemName(icon), "%id%", id)[0])
                        .withLore(LoreBuilder.builder(AuctionRestockItemsLayout.this)
                                .description(Translatable.key("editor.auction-house.restock-entry.description"))
                                .attribute(label("status"), Translatable.key(entry.isEnabled()
                                        ? "editor.auction-house.restock-entry.enabled"
                                        : "editor.auction-house.restock-entry.disabled"))
                                .attribute(label("amount"), String.valueOf(entry.getAmount()))
                                .attribute(label("price"), Amounts.format(entry.getPrice()))
                                .attribute(label("current-price"), currentPrice(id))
                                .attribute(label("stock"), String.valueOf(entry.getStock()))
                                .actions(Lists.newArrayList(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("item"))))
                                .build());
            });

            setOnItemClick((context, slot, id) -> {
                // The containsKey check skips ids removed since the page was drawn, so no editor
                // opens for a deleted entry.
                if (context.isLeftClick() && entries().containsKey(id)) {
                    new AuctionRestockItemLayout(shop, id, AuctionRestockItemsLayout.this)
                            .open(context.getViewer());
                }
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t("editor.auction-house.new-restock-entry.title")[0])
                    .withLore(ClickActionsFacade.applyActions(
                            AuctionRestockItemsLayout.this,
                            Arrays.asList(Translations.t("editor.auction-house.new-restock-entry.description")),
                            Lists.newArrayList(ClickAction.ADD(ClickAction.ClickType.LEFT, label("held-item")))
                    ))
                    .whenClick(event -> {
                        if (event.isLeftClick()) {
                            AuctionRestockItemsLayout.this.add(event.getViewer());
                        }
                    });
        }
    }
}
