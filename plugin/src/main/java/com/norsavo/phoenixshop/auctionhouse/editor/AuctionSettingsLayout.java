/*
 * Builds the main auction-house editor screen: the on/off toggle, the traded currencies, the
 * listing limit, and buttons that lead to the sub-screens for menus, prices, listing, bidding,
 * rules, features and categories. shop.isLite() changes several parts: currencies, bidding and
 * categories become locked placeholders, and the listing limit is kept between 1 and the edition's
 * cap without shift-click steps. Switching the status calls restart, which saves, reloads the
 * house and redraws the view; every other change only saves.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.menus.EditorGlobalMenusLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListMultiOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/**
 * The auction house itself: whether it runs, the currencies it trades in, the
 * listing cap, and the gateways into every other auction menu.
 */
public class AuctionSettingsLayout extends AuctionEditorScreen {

    /**
     * Upper clamp for the listing limit outside lite; the lower clamp there is -1.
     */
    private static final int MAX_LISTINGS = 10_000;

    public AuctionSettingsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-house"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        boolean enabled = config().isEnabled();
        addComponent(view, new EditableBoolean(SlotCompound.from(2, rows()),
                createData(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                        title("auction-house", "status"), description("auction-house", "status")),
                label("status"), enabled)
                .setOnValueChange(value -> {
                    config().setEnabled(value);
                    // Changing the status saves and also reloads the house, unlike the other
                    // settings here, which only save.
                    restart(view);
                }).setFixedPosition(true));

        addCurrencies(view);

        boolean lite = shop.isLite();
        // The edition's listing cap from Limits; it bounds the field on lite and is shown in the
        // lite note as %limit%.
        int cap = Limits.auctionListings(shop.getEdition());
        int limit = config().getListingLimit();
        // On lite, the shown starting value is pulled into the 1..cap range. With cap 50, a stored
        // -1 shows as 50, 0 as 1, 80 as 50 and 20 as 20. Outside lite the stored value is shown as
        // it is.
        addComponent(view, new EditableNumber<>(SlotCompound.from(2, 3),
                createData(Material.HOPPER, title("auction-house", "listing-limit"),
                        withNote(description("auction-house", lite ? "listing-limit-lite" : "listing-limit"),
                                lite, "editor.lite-limits.auction-listings", "%limit%", cap)),
                label("limit"), lite ? (limit < 0 ? cap : Math.max(1, Math.min(limit, cap))) : limit) {
            // On lite, the shift-left and shift-right click actions are removed after the default
            // preparation, so the shift step of 10 set below cannot be used from those clicks.
            @Override
            public void onPrepare(ContainerView prepared) {
                super.onPrepare(prepared);
                if (lite) {
                    this.removeClickAction(ClickAction.ClickType.SHIFT_LEFT);
                    this.removeClickAction(ClickAction.ClickType.SHIFT_RIGHT);
                }
            }
        }.setNormalStep(field -> 1).setShiftStep(field -> 10)
                .addModifier(lite
                        ? ObjectModifiers.CLAMP(1, cap)
                        : ObjectModifiers.CLAMP(-1, MAX_LISTINGS))
                .setOnValueChange(value -> {
                    // The value is stored as an int after the clamp modifier has kept it within
                    // 1..cap on lite or -1..MAX_LISTINGS otherwise.
                    config().setListingLimit(value.intValue());
                    save();
                }));

        addComponent(view, new NavigableComponent(SlotCompound.from(3, rows()),
                data(Material.PAINTING, "menus"), new EditorGlobalMenusLayout(shop,
                        Translatable.key("editor.titles.auction-menus"), "auction-house", this)).setFixedPosition(true));
        addComponent(view, new NavigableComponent(SlotCompound.from(4, 2),
                data(Material.GOLD_INGOT, "prices"), new AuctionPricesLayout(shop, this)));
        addComponent(view, new NavigableComponent(SlotCompound.from(4, 3),
                data(Material.CLOCK, "listing"), new AuctionListingLayout(shop, this)));
        // On lite, bidding is a locked placeholder instead of a link to its sub-screen.
        if (shop.isLite()) {
            locked(view, SlotCompound.from(6, 2), Material.BELL, "bidding", "auction-bidding");
        } else {
            addComponent(view, new NavigableComponent(SlotCompound.from(6, 2),
                    data(Material.BELL, "bidding"), new AuctionBiddingLayout(shop, this)));
        }
        addComponent(view, new NavigableComponent(SlotCompound.from(6, 3),
                data(Material.IRON_BARS, "rules"), new AuctionRulesLayout(shop, this)));
        addComponent(view, new NavigableComponent(SlotCompound.from(8, 2),
                data(Material.NETHER_STAR, "features"), new AuctionFeaturesLayout(shop, this)));
        if (shop.isLite()) {
            locked(view, SlotCompound.from(8, 3), Material.BOOKSHELF, "categories",
                    "auction-categories");
        } else {
            addComponent(view, new NavigableComponent(SlotCompound.from(8, 3),
                    data(Material.BOOKSHELF, "categories"), new AuctionCategoriesLayout(shop, this)));
        }
    }

    /** The currencies the house trades in, drawn from what the server offers. */
    private void addCurrencies(ContainerView view) {
        // On lite the currency slot is a locked placeholder, and no choice list is built.
        if (shop.isLite()) {
            locked(view, SlotCompound.from(2, 2), Material.SUNFLOWER, "currencies", "auction-currencies");
            return;
        }
        // ids lists every currency the server offers, in the order all() returns them.
        List<String> ids = new ArrayList<>();
        List<String> chosen = new ArrayList<>();
        for (Currency currency : shop.getCurrencies().all()) {
            ids.add(currency.getIdentifier());
        }
        // Saved currencies are matched to server identifiers ignoring case; saved ids with no
        // match are not preselected, and they are left out of the list written on the next change.
        for (String wanted : config().getCurrencies()) {
            for (String id : ids) {
                if (id.equalsIgnoreCase(wanted) && !chosen.contains(id)) {
                    chosen.add(id);
                }
            }
        }
        // Each option is labelled with its currency's display name, with formatting stripped by
        // Text.strip.
        addComponent(view, new EditableListMultiOption<>(SlotCompound.from(2, 2),
                data(Material.SUNFLOWER, "currencies"), ids, chosen)
                .setItemFormatter(id -> Translatable.literal(Text.strip(shop.getCurrencies().get(id).getDisplayName())))
                .setOnOptionChange(value -> {
                    config().setCurrencies(new ArrayList<>(value));
                    save();
                }));
    }

    /** Saves, reloads the house and redraws the view. */
    private void restart(ContainerView view) {
        // Saves before reloading the house, and redraws the view only after the reload.
        save();
        house.reload();
        refresh(view);
    }
}
