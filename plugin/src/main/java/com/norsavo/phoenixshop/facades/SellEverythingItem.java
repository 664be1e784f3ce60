package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The generated item for {@code sell-everything} sales, standing in for one whole material at the
 * flat price. It is obtained through {@link SellEverything#itemFor(org.bukkit.Material)}.
 */
final class SellEverythingItem extends ShopItem {

   private final transient SellEverything owner;
   private final transient Material type;

   SellEverythingItem(SellEverything owner, Material type, double price, String currency) {
      this.owner = owner;
      this.type = type;
      // The identifier is derived from the material, for example DIAMOND gives
      // sell-everything-diamond, so each material has one stable id.
      setIdentifier("sell-everything-" + type.name().toLowerCase(Locale.ROOT));
      setMaterial(new ComplexMaterial(type));
      setSellPrice(price);
      setCurrency(currency);
      // One row stands in for a whole material, so it matches by material.
      setMatchRule(MatchRule.MATERIAL);
   }

   @Override
   public boolean isMatch(ItemStack item) {
      // Coverage is re-checked on every match.
      return item != null
              && item.getType() == type
              && owner.covers(item);
   }

   @Override
   public Material matchType() {
      return type;
   }
}
