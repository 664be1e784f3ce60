/*
 * A five-row editor screen that applies one edit to a fixed list of items from a single category:
 * set buy or sell prices, scale prices, enable or disable, move or copy to another category, or
 * delete. Each button asks for text input where it needs it, then opens a ConfirmLayout, and the
 * change runs only when the player accepts. An accepted action builds a fresh ItemBatch from the
 * shared model, category and item list, takes a backup before changing anything, saves the
 * affected categories, records the edit and reports through done, which hands control back to the
 * items list. Cancelled or invalid input reopens this screen instead.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.ItemBatch;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.pricing.PriceAdjustment;
import com.norsavo.phoenixshop.pricing.PriceChange;
import com.norsavo.phoenixshop.pricing.Pricing;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Applies one edit to every item in the selection at once.
 *
 * <p>Every change is confirmed first, backs up the affected categories and names the
 * backup in the chat.
 */
public class EditorBulkItemsLayout extends EditorFacade.EditorLayout {

    /**
     * Key segment shared by the title key, every button's title and description lookup, and the
     * prompt names.
     */
    private static final String SCREEN = "bulk-items";

    private final Shop model;
    private final Category category;
    private final List<ShopItem> items;
    /**
     * Passed to the superclass and also told through finishBulk when an accepted change completes.
     */
    private final EditorItemsLayout list;

    public EditorBulkItemsLayout(PhoenixShop shop, Shop model, Category category,
            List<ShopItem> items, EditorItemsLayout list) {
        // The title's count comes from items.size() at construction, while confirmations recount
        // through batch() when they open.
        super(shop, Translatable.key("editor.titles." + SCREEN, "%category%", category.getIdentifier(),
                "%count%", items.size()), list);
        this.model = model;
        this.category = category;
        this.items = items;
        this.list = list;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Left click prompts for one buy price for the whole selection; the sell button below does
        // the same with buying set to false.
        addComponent(view, createComponent(SlotCompound.from(2, 2),
                createData(Material.GOLD_INGOT, title(SCREEN, "buy-price"), description(SCREEN, "buy-price")),
                Lists.newArrayList(ClickAction.SET(ClickAction.ClickType.LEFT, label("buy price"))),
                click -> askPrice(view, click.getViewer(), true)));

        addComponent(view, createComponent(SlotCompound.from(3, 2),
                createData(Material.EMERALD, title(SCREEN, "sell-price"), description(SCREEN, "sell-price")),
                Lists.newArrayList(ClickAction.SET(ClickAction.ClickType.LEFT, label("sell price"))),
                click -> askPrice(view, click.getViewer(), false)));

        // One component with three click types: left adjusts only buy prices, right only sell
        // prices, shift-left both, matching askAdjust's buy and sell flags.
        addComponent(view, createComponent(SlotCompound.from(5, 2),
                createData(Material.COMPARATOR, title(SCREEN, "adjust"), description(SCREEN, "adjust")))
                        .setClickAction(new ClickAction(ClickAction.ClickType.LEFT, label("adjust-buy-prices")),
                                click -> askAdjust(view, click.getViewer(), true, false))
                        .setClickAction(new ClickAction(ClickAction.ClickType.RIGHT, label("adjust-sell-prices")),
                                click -> askAdjust(view, click.getViewer(), false, true))
                        .setClickAction(new ClickAction(ClickAction.ClickType.SHIFT_LEFT, label("adjust-both-prices")),
                                click -> askAdjust(view, click.getViewer(), true, true)));

        addComponent(view, createComponent(SlotCompound.from(7, 2),
                createData(Material.LIME_DYE, title(SCREEN, "enable"), description(SCREEN, "enable")),
                Lists.newArrayList(new ClickAction(ClickAction.ClickType.LEFT, label("enable-items"))),
                click -> setEnabled(view, click.getViewer(), true)));

        addComponent(view, createComponent(SlotCompound.from(8, 2),
                createData(Material.GRAY_DYE, title(SCREEN, "disable"), description(SCREEN, "disable")),
                Lists.newArrayList(new ClickAction(ClickAction.ClickType.LEFT, label("disable-items"))),
                click -> setEnabled(view, click.getViewer(), false)));

        // The same picker builder serves both actions, and the boolean selects move (true) or copy
        // (false).
        addComponent(view, picker(view, SlotCompound.from(3, 3), Material.MINECART, "move", true));
        addComponent(view, picker(view, SlotCompound.from(5, 3), Material.CHEST_MINECART, "copy", false));

        addComponent(view, createComponent(SlotCompound.from(7, 3),
                createData(Material.BARRIER, title(SCREEN, "delete"), description(SCREEN, "delete")),
                Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("items"))),
                click -> confirm(click.getViewer(), Material.BARRIER,
                        Translatable.key("editor.confirm.bulk-delete", "%count%", batch().size()), () -> {
                    ItemBatch batch = batch();
                    // The backup is taken before delete runs, so it still holds the deleted items;
                    // only the source category is backed up and saved because deletion touches
                    // nothing else.
                    String backup = backup();
                    int removed = batch.delete();
                    shop.getShopsManager().save(category);
                    changed(view, "bulk-deleted", removed);
                    done(click.getViewer(), removed, backup);
                })));
    }

    /**
     * Moves or copies the batch to whichever other category is picked from the list.
     */
    private EditablePopupList<String> picker(ContainerView view, SlotCompound slot, Material icon,
            String key, boolean move) {
        // Excludes the current category by reference, so the choices are only possible
        // destinations.
        List<String> choices = new ArrayList<>();
        for (Category other : model.getCategories()) {
            if (other != category) {
                choices.add(other.getIdentifier());
            }
        }

        EditablePopupList<String> picker = new EditablePopupList<>(slot,
                createData(icon, title(SCREEN, key), description(SCREEN, key)),
                label("category"), choices, category.getIdentifier());
        // Filtering turns on only past 21 choices, so 22 other categories are filterable while 21
        // are not.
        picker.setFilterable(choices.size() > 21);
        picker.setParser(id -> EditorCategoryLayout.entry(model, id));
        picker.setFormatter(id -> Translatable.literal(EditorCategoryLayout.nameOf(model, id)));
        // With no other category the picker is still added, but it shows this error instead of
        // offering a target.
        if (choices.isEmpty()) {
            picker.addError(Translatable.key("editor.item-copy.no-other-category"));
        }
        picker.setOnValueChange(id -> {
            Player viewer = view.getViewer();
            Category target = model.getCategory(id);
            // A missing or unchanged target is ignored without a confirmation.
            if (target == null || target == category) {
                return;
            }
            // Opens the confirmation one tick later.
            shop.getScheduler().runSync(viewer, () -> confirm(viewer, icon,
                    Translatable.key("editor.confirm.bulk-" + key, "%count%", batch().size(),
                            "%category%", target.getIdentifier()), () -> {
                // The target may have been removed before the confirmation.
                if (!model.getCategories().contains(target)) {
                    // Reopens this screen without moving, copying, backing up or saving anything.
                    open(viewer);
                    return;
                }
                ItemBatch batch = batch();
                // backup(target) stores both the source and the target category, since either may
                // change.
                String backup = backup(target);
                int count = move ? batch.moveTo(target) : batch.copyTo(target);
                // A copy leaves the source untouched, so the source is saved only for a move,
                // while the target is always saved.
                if (move) {
                    shop.getShopsManager().save(category);
                }
                shop.getShopsManager().save(target);
                // The logged value combines count and target, for example "4 -> tools".
                changed(view, move ? "bulk-moved" : "bulk-copied", count + " -> " + target.getIdentifier());
                done(viewer, count, backup);
            }), 1L);
        });
        return picker;
    }

    private void askPrice(ContainerView view, Player viewer, boolean buying) {
        // Only the first line of the translated button title becomes the prompt name.
        String name = Translations.t(title(SCREEN, buying ? "buy-price" : "sell-price"))[0];
        ask(viewer, name, answer -> {
            // Bad input sends a reason, reopens this screen and never reaches a confirmation.
            if (!Amounts.isValid(answer)) {
                viewer.sendMessage(Translations.t("editor.input.invalid", "%reason%",
                        Translations.t("editor.validation.not-an-amount")[0]));
                open(viewer);
                return;
            }
            double price = Amounts.parse(answer);
            // The price changes are computed by batch().price only once the player accepts, then
            // handed to applyPrices.
            confirm(viewer, buying ? Material.GOLD_INGOT : Material.EMERALD,
                    Translatable.key("editor.confirm." + (buying ? "bulk-buy-price" : "bulk-sell-price"),
                            "%count%", batch().size(), "%price%", Amounts.format(price)),
                    () -> applyPrices(view, viewer, batch().price(price, buying)));
        });
    }

    private void askAdjust(ContainerView view, Player viewer, boolean buy, boolean sell) {
        ask(viewer, Translations.t(title(SCREEN, "adjust"))[0], answer -> {
            // A null result means the text could not be read as an adjustment; the confirmation
            // shows its multiplier.
            PriceAdjustment adjustment = PriceAdjustment.parse(answer);
            if (adjustment == null) {
                viewer.sendMessage(Translations.t("editor.bulk-items.not-an-adjustment"));
                open(viewer);
                return;
            }
            confirm(viewer, Material.COMPARATOR,
                    Translatable.key("editor.confirm.bulk-adjust", "%count%", batch().size(),
                            "%multiplier%", Amounts.format(adjustment.getMultiplier())),
                    () -> applyPrices(view, viewer,
                            batch().adjust(adjustment, buy, sell, this::round)));
        });
    }

    /**
     * Rounds a produced price with the item's currency, if it has one.
     */
    private double round(ShopItem item, double price, boolean buying) {
        Currency currency = shop.getShopFacade().currencyOf(model, item);
        // Without a currency the computed price is returned unrounded; otherwise the buying flag
        // picks how the currency rounds it.
        return currency == null ? price : currency.round(price, buying);
    }

    private void applyPrices(ContainerView view, Player viewer, List<PriceChange> changes) {
        // An empty change list reports that nothing changed and reopens this screen, so no backup
        // or save takes place.
        if (changes.isEmpty()) {
            viewer.sendMessage(Translations.t("editor.bulk-items.nothing-changed"));
            open(viewer);
            return;
        }

        String backup = backup();
        Pricing pricing = shop.getPricing();
        // With a pricing service the changes go through applyFromEditor; otherwise both buy and
        // sell prices are written straight from each PriceChange and the category is saved here.
        if (pricing != null) {
            pricing.applyFromEditor(model, category, changes);
        } else {
            for (PriceChange change : changes) {
                change.getItem().setBuyPrice(change.getBuyPrice());
                change.getItem().setSellPrice(change.getSellPrice());
            }
            shop.getShopsManager().save(category);
        }
        // The reported count is the number of price changes, which need not equal the selection
        // size.
        changed(view, "bulk-prices", changes.size());
        done(viewer, changes.size(), backup);
    }

    private void setEnabled(ContainerView view, Player viewer, boolean enabled) {
        confirm(viewer, enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                Translatable.key("editor.confirm." + (enabled ? "bulk-enable" : "bulk-disable"),
                        "%count%", batch().size()), () -> {
            String backup = backup();
            // The count returned by enable is what gets logged and reported.
            int changed = batch().enable(enabled);
            shop.getShopsManager().save(category);
            changed(view, enabled ? "bulk-enabled" : "bulk-disabled", changed);
            done(viewer, changed, backup);
        });
    }

    /**
     * Takes a line of text and passes it on trimmed.
     */
    private void ask(Player viewer, String name, Consumer<String> answered) {
        // Starts from an empty default; a null answer counts as a cancel and reopens this screen.
        askText(viewer, name, "", answer -> {
            if (answer == null) { // cancelled
                open(viewer);
                return;
            }
            // Trimming lets amounts and adjustments parse despite surrounding spaces.
            answered.accept(answer.trim());
        });
    }

    private void confirm(Player viewer, Material icon, Translatable lore, Runnable accepted) {
        // Accepting runs the given action; declining reopens this screen, so every bulk action
        // returns somewhere either way.
        new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"), new ItemStack(icon),
                Translatable.key("editor.bulk-items.subject", "%count%", batch().size()), lore,
                accepted, () -> open(viewer)).open(viewer);
    }

    /**
     * Builds a new batch over the same model, category and item list on every call, so no batch
     * state is kept between confirmations.
     */
    private ItemBatch batch() {
        return new ItemBatch(model, category, items);
    }

    /** Backs up this category and every other one about to change. */
    private String backup(Category... others) {
        // This category always comes first, followed by any others, so backup(target) passes
        // [category, target]; the returned name appears in the completion message.
        Category[] categories = new Category[others.length + 1];
        categories[0] = category;
        System.arraycopy(others, 0, categories, 1, others.length);
        return shop.getShopsManager().backup(model, categories);
    }

    private void done(Player viewer, int count, String backup) {
        // The count is sent as text together with the backup name, so the player can find the
        // backup.
        viewer.sendMessage(Translations.t("editor.bulk-items.done",
                "%count%", String.valueOf(count), "%backup%", backup));
        // Finishes by notifying the items list rather than reopening this screen.
        list.finishBulk(viewer);
    }

    private void changed(ContainerView view, String change, Object value) {
        // Records the change under the model and category identifiers, with the change key and its
        // value.
        edited(view, model.getIdentifier(), category.getIdentifier(), null, change, value);
    }
}
