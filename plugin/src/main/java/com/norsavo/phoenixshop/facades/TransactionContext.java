package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;

/**
 * One buy or sell: everything the transaction needs, gathered in one
 * place. The price is the only value that can be changed afterwards.
 */
@Getter
@AllArgsConstructor
public class TransactionContext {
    private final Player player;
    private final Shop shop;
    private final ShopItem item;
    private final TransactionKind kind;
    /**
     * Counted in lots, not single items.
     */
    private final int amount;
    private final Currency currency;
    @Setter
    private double price;

    /**
     * Items moved, not lots: the per-lot size for this direction times the lot count, so 3 lots of
     * a 16-item lot give 48.
     */
    public int getItemCount() {
        return this.item.getLot(this.isBuying()) * this.amount;
    }

    /**
     * Any kind other than BUY counts as selling here.
     */
    public boolean isBuying() {
        return this.kind == TransactionKind.BUY;
    }
}
