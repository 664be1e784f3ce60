/*
 * Lets an editor list, add, re-rate and remove per-item sales tax rates, keyed by material name,
 * custom item id or pattern. TaxList takes its entries from the keys of taxes(); a left click
 * prompts for the rate and a right click asks for confirmation before removing. The add slot
 * accepts the item on the cursor or a typed name through askPattern, and both go through add. add
 * reuses a key that matches ignoring case, or creates one at the global sales tax, then prompts
 * for the rate. Successful edits save the house.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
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
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/*
 * The per-item taxes: a tax rate over an item or a `*` pattern, kept in the
 * auction configuration's item taxes.
 */
public class AuctionItemTaxesLayout extends AuctionEditorScreen {

    /**
     * Bound for a typed rate; values from 0 to 100 inclusive are accepted.
     */
    private static final double PERCENT = 100.0;

    public AuctionItemTaxesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-item-taxes"), parent);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new TaxList());
    }

    private Map<String, Double> taxes() {
        // The map is created on first use when the configuration has none, so the callers below
        // never get null; the LinkedHashMap keeps entries in insertion order, which the list
        // follows.
        if (config().getItemTaxes() == null) {
            config().setItemTaxes(new LinkedHashMap<>());
        }
        return config().getItemTaxes();
    }

    private String rateOf(String pattern) {
        Object raw = taxes().get(pattern);
        // Values are read as Object and checked for Number; a rate shows formatted with a trailing
        // %, and a missing or non-numeric value shows as an empty string.
        return raw instanceof Number ? Amounts.format(((Number) raw).doubleValue()) + "%" : "";
    }

    // A new entry starts at the global sales tax; an existing one matched
    // ignoring case is reused.
    private void add(Player viewer, String pattern) {
        String key = pattern;
        // The loop keeps the last case-insensitive match, so adding "stone" while "STONE" exists
        // edits that entry rather than adding a second.
        for (String existing : taxes().keySet()) {
            if (existing.equalsIgnoreCase(pattern)) {
                key = existing;
            }
        }
        // Only a new key is seeded with the global rate and saved; an existing rate stays as it is
        // until the prompt is answered.
        if (!taxes().containsKey(key)) {
            taxes().put(key, config().getSalesTax());
            save();
        }
        askRate(viewer, key);
    }

    private void askRate(Player viewer, String pattern) {
        Object raw = taxes().get(pattern);
        askText(viewer, Text.strip(Translations.t("labels.tax")[0]),
                raw instanceof Number ? Amounts.format(((Number) raw).doubleValue()) : "", input -> {
                    if (!viewer.isOnline()) {
                        return;
                    }
                    // A % sign is removed, so "15%" and "15" are read alike.
                    String typed = input == null ? "" : Text.strip(input).replace("%", "").trim();
                    // Blank input keeps the current rate; in every case the screen reopens
                    // afterward.
                    if (!typed.isEmpty()) {
                        // Unparseable text or a rate outside 0 to 100 leaves the map as it was and
                        // sends the viewer the not-a-percent reason.
                        if (Amounts.isValid(typed) && Amounts.parse(typed) >= 0 && Amounts.parse(typed) <= PERCENT) {
                            taxes().put(pattern, Amounts.parse(typed));
                            save();
                        } else {
                            viewer.sendMessage(Translations.t("editor.input.invalid", "%reason%",
                                    Translations.t("editor.validation.not-a-percent")[0]));
                        }
                    }
                    open(viewer);
                });
    }

    private class TaxList extends SimplePaginatedList<String> {

        TaxList() {
            // Entries come from a new list of the current keys, in the map's order.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    ignored -> new ArrayList<>(taxes().keySet()));

            setOnItemRender((context, index, virtual, pattern) -> virtual
                    .withItem(patternIcon(pattern))
                    .withDisplayName(Translations.t("editor.auction-house.item-tax-entry.title", "%item%", pattern)[0])
                    .withLore(LoreBuilder.builder(AuctionItemTaxesLayout.this)
                            .description(Translatable.key("editor.auction-house.item-tax-entry.description"))
                            .attribute(label("tax"), rateOf(pattern))
                            .actions(Lists.newArrayList(
                                    ClickAction.SET(ClickAction.ClickType.LEFT, label("tax")),
                                    ClickAction.REMOVE(ClickAction.ClickType.RIGHT, label("item"))))
                            .build()));

            setOnItemClick((context, index, pattern) -> {
                Player viewer = context.getViewer();
                // Left click re-rates; right click removes only after the confirm screen accepts,
                // and cancelling reopens this screen with the entry kept.
                if (context.isLeftClick()) {
                    askRate(viewer, pattern);
                } else if (context.isRightClick()) {
                    new ConfirmLayout(shop,
                            Translatable.key("editor.titles.confirm"),
                            patternIcon(pattern),
                            Translatable.literal(pattern),
                            Translatable.key("editor.confirm.remove-auction-item-tax"),
                            () -> {
                                taxes().remove(pattern);
                                save();
                                open(viewer);
                            },
                            () -> open(viewer))
                            .open(viewer);
                }
            });
        }

        // One way in is the item on the cursor, the other a material typed by
        // name or a `*` pattern.
        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            return VirtualItem.from(Material.LIME_STAINED_GLASS_PANE)
                    .withDisplayName(Translations.t("editor.auction-house.new-item-tax.title")[0])
                    .withLore(LoreBuilder.builder(AuctionItemTaxesLayout.this)
                            .description(Translatable.key("editor.auction-house.new-item-tax.description"))
                            .actions(Lists.newArrayList(
                                    ClickAction.ADD(ClickAction.ClickType.DRAG_DROP, label("item")),
                                    ClickAction.CUSTOM("type", ClickAction.ClickType.LEFT, label("material"))))
                            .build())
                    .whenClick(click -> {
                        ItemStack cursor = click.getCursor();
                        Player viewer = click.getViewer();
                        // With an empty cursor only a left click acts, opening the typed prompt;
                        // other clicks return with no change.
                        if (cursor == null || cursor.getType().isAir()) {
                            if (click.isLeftClick()) {
                                askPattern(viewer, Translations.t("editor.auction-house.new-item-tax.title")[0],
                                        pattern -> add(viewer, pattern));
                            }
                            return;
                        }
                        // Custom items are keyed by their id, vanilla ones by
                        // their material name.
                        ItemKey key = new ItemKeys(shop.getHookRegistry()).of(cursor);
                        // Both ways in go through add, so dropping an item that is already listed
                        // reopens the rate prompt for that entry instead of adding it again.
                        add(viewer, key.isCustom() ? key.getId() : cursor.getType().name());
                    });
        }
    }
}
