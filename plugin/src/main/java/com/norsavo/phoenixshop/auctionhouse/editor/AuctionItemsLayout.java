/*
 * Edits one of two auction item lists, the blocked or the allowed one, chosen by the Mode passed
 * in, inside a six-row paginated inventory screen. Config patterns and exact items are merged into
 * prefixed strings by entries(), and the list component renders and removes entries by reading
 * those prefixes back. New entries come from a dropped cursor item through add(), or from a typed
 * pattern through addPattern(). Every change is written to the config list, followed by save() and
 * a refresh or reopen so the screen shows it.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionRestock;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Blocked or allowed auction item list, as one merged editor. Both lists hold
 * patterns (material or custom item ids) and exact items; only the config
 * lists they use and their wording differ, selected by {@link Mode}.
 */
public class AuctionItemsLayout extends AuctionEditorScreen {

    /**
     * Prefix of pattern entries; the text after it is the stored pattern, either a material name
     * or a custom item id.
     */
    private static final String PATTERN = "item:";
    /** Prefix of exact entries, whose data is a Base64-encoded single-item list. */
    private static final String EXACT = "exact:";

    /**
     * Picks which pair of config lists is edited and which translation keys are used; the key
     * strings are "blocked" or "allowed".
     */
    private final Mode mode;

    public AuctionItemsLayout(PhoenixShop shop, Mode mode, ContainerLayout parent) {
        // The title key follows the mode, so BLOCKED reads "editor.titles.auction-blocked-items".
        super(shop, Translatable.key("editor.titles.auction-" + mode.key + "-items"), parent);
        this.mode = mode;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new EntryList());
    }

    /**
     * Builds editor text keys: in BLOCKED mode, key("entry.title") gives
     * "editor.auction-house.blocked-entry.title".
     */
    private String key(String part) {
        return "editor.auction-house." + mode.key + "-" + part;
    }

    /**
     * Builds chat message keys without the editor prefix: message("added") in ALLOWED mode gives
     * "auction-house.allowed-added".
     */
    private String message(String part) {
        return "auction-house." + mode.key + "-" + part;
    }

    /**
     * Creates and stores an empty list when the config has none, so callers can add to the
     * returned list and have that reach the config before save().
     */
    private List<String> patterns() {
        if (mode == Mode.ALLOWED) {
            if (config().getAllowedPatterns() == null) config().setAllowedPatterns(new ArrayList<>());
            return config().getAllowedPatterns();
        }
        if (config().getBlockedPatterns() == null) config().setBlockedPatterns(new ArrayList<>());
        return config().getBlockedPatterns();
    }

    /**
     * Same lazy creation as patterns(), for the exact-item lists of the current mode.
     */
    private List<ItemStack> exacts() {
        if (mode == Mode.ALLOWED) {
            if (config().getAllowedItems() == null)
                config().setAllowedItems(new ArrayList<>());
            return config().getAllowedItems();
        }
        if (config().getBlockedItems() == null)
            config().setBlockedItems(new ArrayList<>());
        return config().getBlockedItems();
    }

    /** One entry each: prefixed pattern strings, plus prefixed exact items (Base64 strings). */
    private List<String> entries() {
        List<String> entries = new ArrayList<>();
        // Patterns are listed before exact items, so page order is all patterns first, then exacts
        // in stored order.
        for (String pattern : patterns()) entries.add(PATTERN + pattern);
        for (ItemStack exact : exacts())
            entries.add(EXACT + BukkitSerialization.serializeListToBase64(Collections.singletonList(exact)));
        return entries;
    }

    private void add(Player viewer, ItemStack cursor) {
        // The cursor is cloned before its amount is forced to 1, so the player's stack is left as
        // it was and stored exacts always have amount 1.
        ItemStack one = cursor.clone();
        one.setAmount(1);
        ItemKey key = new ItemKeys(shop.getHookRegistry()).of(one);
        String name = Text.itemName(one);

        // Custom items and items without meta are stored as patterns: a plain stone becomes the
        // pattern "STONE", while a renamed stone has meta and is stored as an exact item.
        if (key.isCustom() || !one.hasItemMeta()) {
            String pattern = key.isCustom() ? key.getId() : one.getType().name();
            addPattern(viewer, pattern, name);
            return;
        }
        // Duplicates are found with isSimilar, which ignores stack size, and empty entries are
        // skipped rather than blocking the add.
        for (ItemStack existing : exacts()) {
            if (existing != null && existing.isSimilar(one)) {
                viewer.sendMessage(Translations.t(message("already"), "%item%", name));
                return;
            }
        }
        // The list returned is the config's own list, so adding to it and then calling save()
        // persists the item.
        exacts().add(one);
        save();
        viewer.sendMessage(Translations.t(message("added"), "%item%", name));
    }

    private void addPattern(Player viewer, String pattern, String name) {
        for (String existing : patterns()) {
            // Matching ignores case, so a typed "stone" counts as a duplicate of a stored "STONE".
            if (existing.equalsIgnoreCase(pattern)) {
                viewer.sendMessage(Translations.t(message("already"), "%item%", name));
                return;
            }
        }
        patterns().add(pattern);
        save();
        viewer.sendMessage(Translations.t(message("added"), "%item%", name));
    }

    /** Display item for an entry: the stored item for an exact entry, its type for a pattern. */
    private ItemStack iconOf(String entry) {
        if (entry.startsWith(EXACT)) {
            ItemStack decoded = AuctionRestock.decode(entry.substring(EXACT.length()));
            // An exact entry that cannot be decoded is shown as a barrier instead of failing the
            // render.
            return decoded == null ? XMaterial.BARRIER.parseItem() : decoded;
        }
        return patternIcon(entry.substring(PATTERN.length()));
    }

    /** Display name for an entry: the item's name for an exact entry, the pattern itself otherwise. */
    private String nameOf(String entry, ItemStack icon) {
        // For an exact entry the icon is decoded first, so a barrier fallback yields the barrier's
        // name.
        return entry.startsWith(EXACT) ? Text.itemName(icon) : entry.substring(PATTERN.length());
    }

    /**
     * Each constant carries the fragment that key(), message() and the title and confirm keys
     * insert.
     */
    public enum Mode {
        BLOCKED("blocked"),
        ALLOWED("allowed");

        private final String key;

        Mode(String key) {
            this.key = key;
        }
    }

    private class EntryList extends SimplePaginatedList<String> {
        EntryList() {
            super(
                    SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    holder -> entries()
            );
            // The lore shows a match line holding the pattern id for patterns, or a fixed exact
            // label for exact items, plus a right-click remove hint.
            setOnItemRender((viewContext, index, item, entry) -> {
                boolean exact = entry.startsWith(EXACT);
                ItemStack icon = iconOf(entry);
                Translatable match = exact
                        ? Translatable.key(key("entry.exact"))
                        : Translatable.key(key("entry.pattern"), "%id%", entry.substring(PATTERN.length()));
                item.withItem(icon)
                        .withDisplayName(Translations.t(key("entry.title"), "%item%", nameOf(entry, icon))[0])
                        .withLore(LoreBuilder.builder(AuctionItemsLayout.this)
                                .description(Translatable.key(key("entry.description")))
                                .attribute(label("match"), match)
                                .actions(Lists.newArrayList(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label("item"))))
                                .build());
            });
            setOnItemClick((ctx, index, entry) -> {
                // Only right clicks act, matching the REMOVE hint; left clicks on an entry do
                // nothing.
                if (!ctx.isRightClick()) return;
                boolean exact = entry.startsWith(EXACT);
                // The value is the entry without its prefix: a pattern string, or the Base64 data
                // of one item.
                String value = entry.substring(exact ? EXACT.length() : PATTERN.length());
                ItemStack icon = iconOf(entry);
                Player viewer = ctx.getViewer();
                // Removal waits for confirmation; both the confirm and the cancel action reopen
                // this screen for the viewer.
                new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"), icon,
                        Translatable.literal(nameOf(entry, icon)),
                        Translatable.key("editor.confirm.remove-auction-" + mode.key + "-item"),
                        () -> {
                            // List.remove(Object) drops only the first equal entry, so one click
                            // removes a single copy of a duplicated entry.
                            if (exact) exacts().remove(AuctionRestock.decode(value));
                            else patterns().remove(value);
                            // Saving happens only after the list has changed, and then the screen
                            // is reopened so it renders from the updated entries.
                            save();
                            open(viewer);
                        },
                        () -> open(viewer)).open(viewer);
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext viewContext) {
            // The add button takes a dropped item, or a left click with an empty cursor, which
            // asks for a pattern.
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t(key("new.title"))[0])
                    .withLore(LoreBuilder.builder(AuctionItemsLayout.this)
                            .description(Translatable.key(key("new.description")))
                            .actions(Lists.newArrayList(
                                    ClickAction.ADD(ClickAction.ClickType.DRAG_DROP, label("item")),
                                    ClickAction.CUSTOM("type", ClickAction.ClickType.LEFT, label("material"))))
                            .build())
                    .whenClick(ctx -> {
                        ItemStack cursor = ctx.getCursor();
                        Player viewer = ctx.getViewer();
                        // A non-air cursor always goes through add(), whatever the click type, and
                        // the view is refreshed in place.
                        if (cursor != null && !cursor.getType().isAir()) {
                            add(viewer, cursor);
                            refresh(ctx.getContainerView());
                        } else if (ctx.isLeftClick()) {
                            // A typed pattern is stored as entered and is also used as its display
                            // name in the chat messages.
                            askPattern(viewer, Translations.t(key("new.title"))[0], pattern -> {
                                addPattern(viewer, pattern, pattern);
                                open(viewer);
                            });
                        }
                    });
        }
    }
}
