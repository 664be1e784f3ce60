package com.norsavo.phoenixshop.auctionhouse.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.AuctionPriceRange;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Amounts;
import com.norsavo.phoenixshop.util.Text;

import java.util.function.DoubleConsumer;

import org.bukkit.Material;

/*
 * The per-currency board, reached from the currencies list. It carries the
 * auction's range override and sales tax for its currency; a blank range
 * field (0) means that side of the range is untouched.
 */
public class AuctionCurrencyLayout extends AuctionEditorScreen {

    /**
     * A tax is a percentage, so typed and stored rates are capped at 100.
     */
    private static final double PERCENT = 100.0;

    private final Currency currency;
    private final AuctionCurrenciesLayout list;

    public AuctionCurrencyLayout(PhoenixShop shop, Currency currency, AuctionCurrenciesLayout parent) {
        super(shop, Translatable.key("editor.titles.auction-currency",
                "%currency%", Text.strip(currency.getDisplayName())), parent);
        this.currency = currency;
        this.list = parent;
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The identifier, not the display name, keys both the range and the tax maps.
        String id = currency.getIdentifier();
        AuctionPriceRange range = list.rangeOf(id);
        Double tax = list.taxOf(id);

        // A missing range shows as 0 on both sides, which the board reads as untouched.
        override(view, 4, Material.GOLD_NUGGET, "currency-min-price",
                range == null ? 0.0 : range.getMinPrice(), config().getMinPrice(), false,
                value -> setRange(value, true));
        override(view, 5, Material.GOLD_BLOCK, "currency-max-price",
                range == null ? 0.0 : range.getMaxPrice(), config().getMaxPrice(), false,
                value -> setRange(value, false));
        // A missing tax becomes -1 so that a real 0% tax still shows as set.
        override(view, 6, Material.EMERALD, "currency-tax",
                tax == null ? -1.0 : tax, config().getSalesTax(), true, this::setTax);
    }

    // An override left empty is shown against the global default rather than as
    // zero; "not overridden" reads as the global it falls back to.
    private void override(ContainerView view, int x, Material icon, String item, double value,
                          double fallback, boolean percent, DoubleConsumer changed) {
        // A range side set to 0 is "untouched" and a tax under 0 is "untouched";
        // both read as the global they fall back to.
        boolean set = percent ? value >= 0.0 : value > 0.0;
        // The field sits on row 2 at the given column; an unset override starts blank, so the hint
        // shows the global value instead.
        addComponent(view, new EditableString(SlotCompound.from(x, 2),
                createData(icon, title(SCREEN, item), withNote(description(SCREEN, item), true,
                        "editor.auction-house.currency-entry.empty-default", "%value%",
                        Amounts.format(fallback) + (percent ? "%" : ""))),
                label(percent ? "percent" : "price"), set ? Amounts.format(value) : "")
                .addModifier(String::trim)
                .addValidator(typed -> typed.isEmpty()
                                || (Amounts.isValid(typed) && Amounts.parse(typed) >= 0
                                        && (!percent || Amounts.parse(typed) <= PERCENT)),
                        Translatable.key(percent ? "editor.validation.not-a-percent" : "editor.validation.not-an-amount"))
                .setOnValueChange(typed -> {
                    // A cleared field sends -1; setRange raises it to 0 and setTax drops the
                    // override.
                    changed.accept(typed.isEmpty() ? -1.0 : Amounts.parse(typed));
                    // Saving before the refresh means the redrawn board reads the stored state.
                    save();
                    refresh(view);
                }));
    }

    // Both range sides live in one map keyed by currency; editing either side
    // writes back through the list's own maps.
    private void setRange(double value, boolean min) {
        String id = currency.getIdentifier();
        // The key is looked up rather than taken as the identifier, so an entry stored under a
        // differently written key is edited in place instead of duplicated.
        String key = AuctionCurrenciesLayout.keyOf(list.ranges(), id);
        // A fresh range starts with both sides free, so only the edited side becomes set.
        AuctionPriceRange range = key == null
                ? new AuctionPriceRange(0, 0)
                : list.ranges().get(key);
        // Negative input, including the -1 for a cleared field, becomes 0 here, which means
        // "untouched".
        double shown = Math.max(0, value);
        if (min) {
            range.setMinPrice(shown);
        } else {
            range.setMaxPrice(shown);
        }
        if (key != null) {
            // The old entry is always removed, so a range whose sides are both free is dropped
            // rather than kept as 0/0.
            list.ranges().remove(key);
        }
        // Only a touched range is worth keeping; two free sides clear it.
        if (range.getMinPrice() > 0 || range.getMaxPrice() > 0) {
            // The existing key is reused when there is one, keeping the entry's stored spelling.
            list.ranges().put(key == null ? id : key, range);
        }
    }

    private void setTax(double value) {
        String id = currency.getIdentifier();
        // The same key lookup as the ranges keeps one tax entry per currency.
        String key = AuctionCurrenciesLayout.keyOf(list.taxes(), id);
        if (key != null) {
            list.taxes().remove(key);
        }
        // A negative tax clears the override.
        if (value >= 0) {
            // A value already checked by the validator is capped at 100 again here, so a direct
            // call cannot store more.
            list.taxes().put(key == null ? id : key, Math.min(PERCENT, value));
        }
    }
}
