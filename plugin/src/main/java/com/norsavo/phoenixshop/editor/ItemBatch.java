package com.norsavo.phoenixshop.editor;

import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.pricing.PriceAdjustment;
import com.norsavo.phoenixshop.pricing.PriceChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * A working selection within one category: applies each action to every listed item that was
 * selected, returning the per-item price changes to the caller.
 */
@Getter
public final class ItemBatch {

  /** Epsilon for "this doesn't actually change the price". */
  private static final double SAME = 0.001D;

  private final Shop shop;
  private final Category category;
  private final List<ShopItem> items = new ArrayList<>();

  /** @param selected the items selected in this category */
  public ItemBatch(Shop shop, Category category, Collection<ShopItem> selected) {
    this.shop = shop;
    this.category = category;
    // Items are kept in the category's own order, not the selection's, and a selected item that is
    // not in this category is dropped.
    for (ShopItem item : category.getItems()) {
      if (selected.contains(item)) {
        items.add(item);
      }
    }
  }

  /** @return how many items the batch carries */
  public int size() { return items.size(); }

  /**
   * Set one price across the batch.
   *
   * @param price  the flat price (clamped to zero)
   * @param buying {@code true} to change the buy price, {@code false} for the sell price
   * @return the non-trivial changes
   */
  public List<PriceChange> price(double price, boolean buying) {
    List<PriceChange> changes = new ArrayList<>();
    // A negative price becomes 0, so -5 sets the price to 0 rather than a negative value.
    double sanitized = Math.max(0D, price);
    for (ShopItem item : items) {
      double buy = buying ? sanitized : item.getBuyPrice();
      double sell = buying ? item.getSellPrice() : sanitized;
      add(changes, item, buy, sell);
    }
    return changes;
  }

  /**
   * Apply an adjustment to every positive price, then round each result.
   *
   * @param adjustment the adjustment to apply
   * @param buy        whether to adjust the buy price
   * @param sell       whether to adjust the sell price
   * @param rounding   the final rounding (see {@link Rounding#NONE})
   * @return the non-trivial changes
   */
  public List<PriceChange> adjust(PriceAdjustment adjustment, boolean buy, boolean sell,
      Rounding rounding) {
    List<PriceChange> changes = new ArrayList<>();
    for (ShopItem item : items) {
      // A price of zero or less is never adjusted, so an item that is free or not for sale on one
      // side stays that way.
      double newBuy = buy && item.getBuyPrice() > 0
          ? rounding.round(item, adjustment.apply(item.getBuyPrice()), true)
          : item.getBuyPrice();
      double newSell = sell && item.getSellPrice() > 0
          ? rounding.round(item, adjustment.apply(item.getSellPrice()), false)
          : item.getSellPrice();
      add(changes, item, newBuy, newSell);
    }
    return changes;
  }

  /**
   * A change is recorded only when buy or sell moves by at least 0.001; changes below that are
   * left out of the result.
   */
  private void add(List<PriceChange> changes, ShopItem item, double buy, double sell) {
    if (Math.abs(buy - item.getBuyPrice()) < SAME
        && Math.abs(sell - item.getSellPrice()) < SAME) {
      return; // no observable change
    }
    changes.add(new PriceChange(shop, category, item, buy, sell));
  }

  /** Enable or disable every item in the batch. @return how many actually changed */
  public int enable(boolean enabled) {
    int changed = 0;
    for (ShopItem item : items) {
      if (item.isEnabled() != enabled) {
        item.setEnabled(enabled);
        changed++;
      }
    }
    return changed;
  }

  /** Move every item to another category of the same shop. @return how many were moved */
  public int moveTo(Category target) {
    int moved = 0;
    for (ShopItem item : items) {
      // The count includes only items for which the shop reports a successful move.
      if (shop.moveItem(item, target)) {
        moved++;
      }
    }
    return moved;
  }

  /** Copy every item to another category of the same shop. @return how many were copied */
  public int copyTo(Category target) {
    // Each item is passed through a copy of the list, so the loop does not iterate over the batch
    // list itself.
    List<ShopItem> copies = new ArrayList<>(items);
    for (ShopItem item : copies) {
      shop.copyItem(item, target);
    }
    return copies.size();
  }

  /** Delete every item from the source category. @return how many were removed */
  public int delete() {
    int removed = 0;
    for (ShopItem item : items) {
      // Only items still present in the source category count toward the result, so items already
      // gone are not counted twice.
      if (category.getItems().remove(item)) {
        removed++;
      }
    }
    return removed;
  }

  /** Round a freshly-adjusted price. */
  @FunctionalInterface
  public interface Rounding {
    /**
     * @param item     the item being adjusted
     * @param value    the adjusted (unrounded) price
     * @param buying   {@code true} for the buy price, {@code false} for the sell price
     * @return the value to store
     */
    double round(ShopItem item, double value, boolean buying);

    /** Keep the adjusted value unchanged. */
    Rounding NONE = (item, value, buying) -> value;
  }
}
