/*
 * Lays out the feature switches and their settings on a fixed grid of slots. Partial buys and
 * broadcast are always editable; on a lite shop the other six slots show locked teasers and
 * onPrepare returns early. The price guide switch and its day window save and then reload the
 * house, while the other edits only save through the shared helpers. The last slot opens the
 * restock screen with this screen as its parent.
 */
package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.util.Locale;

import org.bukkit.Material;

/*
 * The feature switches and their tunings: partial buys, broadcasts, the price
 * guide and its window, bundles and the icon they are shown with, the
 * watchlist's limit and the restock screen. On lite the features past the
 * first two carry their teaser instead.
 */
public class AuctionFeaturesLayout extends AuctionEditorScreen {

    /**
     * Upper bound of the guide window; the field runs from 1 to this, stepping by 1, or by 7 with
     * shift.
     */
    private static final int MAX_GUIDE_DAYS = 365;
    /**
     * Upper bound of the watchlist limit; 0 is the lower end, stepping by 1, or by 10 with shift.
     */
    private static final int MAX_WATCHED = 1000;

    public AuctionFeaturesLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-features"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        toggle(view, SlotCompound.from(3, 2), Material.SHEARS, "partial-buys",
                config().isPartialBuys(), value -> config().setPartialBuys(value));
        toggle(view, SlotCompound.from(4, 2), Material.NOTE_BLOCK, "broadcast",
                config().isBroadcast(), value -> config().setBroadcast(value));

        // The locked slots match the editable layout below, so each teaser sits where its editor
        // would be.
        if (shop.isLite()) {
            locked(view, SlotCompound.from(6, 2), Material.KNOWLEDGE_BOOK, "price-guide", "auction-price-guide");
            locked(view, SlotCompound.from(7, 2), Material.CLOCK, "guide-days", "auction-price-guide");
            locked(view, SlotCompound.from(3, 3), Materials.orElse("BUNDLE", Material.CHEST), "bundles", "auction-bundles");
            locked(view, SlotCompound.from(4, 3), Material.ITEM_FRAME, "bundle-icon", "auction-bundles");
            locked(view, SlotCompound.from(6, 3), Material.ENDER_EYE, "watchlist-limit", "auction-watchlist");
            locked(view, SlotCompound.from(7, 3), Material.BARREL, "restock", "auction-restock");
            return;
        }

        toggle(view, SlotCompound.from(6, 2), Material.KNOWLEDGE_BOOK, "price-guide",
                config().isPriceGuide(), value -> {
                    config().setPriceGuide(value);
                    // restart saves before reloading so the reloaded house has the new value
                    // written; the toggle helper's own save follows after it.
                    restart();
                });
        number(view, SlotCompound.from(7, 2), Material.CLOCK, "guide-days", "days",
                config().getPriceGuideDays(), 1, MAX_GUIDE_DAYS, 1, 7,
                value -> {
                    // The value arrives as a double and is cast to int; steps of 1 keep it whole.
                    config().setPriceGuideDays((int) value);
                    restart();
                });

        toggle(view, SlotCompound.from(3, 3), Materials.orElse("BUNDLE", Material.CHEST), "bundles",
                config().isBundles(), value -> config().setBundles(value));
        // Text is taken when Materials.match accepts it trimmed, and is stored trimmed and
        // upper-cased, so " chest " would be saved as CHEST.
        addComponent(view, new EditableString(SlotCompound.from(4, 3),
                data(Material.ITEM_FRAME, "bundle-icon"), label("material"), config().getBundleIcon())
                .addValidator(typed -> typed != null && Materials.match(typed.trim()).isPresent(),
                        Translatable.key("editor.validation.not-a-material"))
                .setOnValueChange(value -> {
                    config().setBundleIcon(value.trim().toUpperCase(Locale.ROOT));
                    save();
                }));

        number(view, SlotCompound.from(6, 3), Material.ENDER_EYE, "watchlist-limit", "limit",
                config().getWatchlistLimit(), 0, MAX_WATCHED, 1, 10,
                value -> config().setWatchlistLimit((int) value));
        // Opens the restock screen with this screen as its parent.
        addComponent(view, new NavigableComponent(SlotCompound.from(7, 3),
                data(Material.BARREL, "restock"),
                new AuctionRestockLayout(shop, this)));
    }

    // Saves and reloads the house so the change takes effect.
    private void restart() {
        save();
        house.reload();
    }
}
