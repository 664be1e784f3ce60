package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The {@code sell-everything} fallback: items that no shop entry sells can be sold at a flat price.
 * This class decides which stacks are covered and what they are worth, while {@link SellEverythingItem}
 * is the row it hands back for a covered material.
 *
 * <p>A stack is not covered when:
 *
 * <ul>
 *   <li>a shop entry with a positive sell price already matches it;</li>
 *   <li>some shop sells its material for less per piece than the flat price;</li>
 *   <li>it is a shulker box or bundle that still carries contents;</li>
 *   <li>one of the configurable exclusions applies — damaged, enchanted, renamed, custom-model-data,
 *       item-model, or carrying persistent data from another plugin. Data under {@code minecraft:}
 *       and this plugin's own namespace is ignored.</li>
 * </ul>
 *
 * <p>The index that backs these decisions is rebuilt lazily and whole whenever the shop revision or
 * the price changes.
 */
public class SellEverything implements com.norsavo.phoenixshop.api.sell.SellEverything {

   public static final String IDENTIFIER = "sell-everything";

   /** This plugin's own data namespace; its keys never mark an item as altered by another plugin. */
   private static final String OWN_NAMESPACE = "phoenixshop";

   /** {@code ItemMeta#hasItemModel()} is missing on older APIs, so it is resolved reflectively. */
   private static final MethodHandle HAS_ITEM_MODEL = hasItemModelHandle();

   private final Supplier<? extends Collection<Shop>> shops;
   private final IntSupplier revision;
   private final BooleanSupplier enabled;
   private final DoubleSupplier price;
   private final Supplier<SettingsConfiguration> settings;
   private final Map<Material, SellEverythingItem> items = new ConcurrentHashMap<>();

   private volatile Index index;

   public SellEverything(Supplier<? extends Collection<Shop>> shops, IntSupplier revision,
                         BooleanSupplier enabled, DoubleSupplier price,
                         Supplier<SettingsConfiguration> settings) {
      this.shops = shops;
      this.revision = revision;
      this.enabled = enabled;
      this.price = price;
      this.settings = settings;
   }

   /** Enabled and worth a positive finite price — the only state in which anything is covered. */
   @Override
   public boolean isActive() {
      return enabled.getAsBoolean() && getPrice() > 0D;
   }

   /** The flat sell price, normalized to {@code 0} when it is not positive and finite. */
   @Override
   public double getPrice() {
      double value = price.getAsDouble();
      // Excludes NaN, negatives, zero and infinity alike; for example a price of -1 or NaN becomes
      // 0, so isActive reports false.
      return value > 0D && !Double.isInfinite(value) ? value : 0D;
   }

   /** Whether a shop entry with a positive sell price matches this stack. */
   @Override
   public boolean hasSellEntry(ItemStack item) {
      if (isEmpty(item)) {
         return false;
      }

      List<ShopItem> entries = index().sold.get(item.getType());
      if (entries == null) {
         return false;
      }

      for (ShopItem entry : entries) {
         if (entry.isMatch(item)) {
            return true;
         }
      }

      return false;
   }

   /** Whether the fallback covers this stack. */
   @Override
   public boolean covers(ItemStack item) {
      if (!isActive() || isEmpty(item)) {
         return false;
      }

      // The same snapshot is reused for the cheap check; hasSellEntry calls index again and may
      // see a newer one if the revision moves in between.
      Index snapshot = index();
      return !snapshot.cheap.contains(item.getType())
              && !hasSellEntry(item)
              && !isExcluded(item);
   }

   @Override
   public double priceOf(ItemStack item) {
      return covers(item) ? getPrice() : 0D;
   }

   @Override
   public String getCurrency() {
      SettingsConfiguration current = settings.get();
      // With settings missing the currency is the empty string, which itemFor still compares
      // against cached rows.
      return current == null ? "" : current.getSellEverythingCurrency();
   }

   @Override
   public boolean isAutoSell() {
      SettingsConfiguration current = settings.get();
      return current != null && current.isSellEverythingAutoSell();
   }

   @Override
   public boolean isExcluded(ItemStack item) {
      if (isEmpty(item) || !item.hasItemMeta()) {
         return false;
      }

      ItemMeta meta = item.getItemMeta();
      // With settings unavailable, only the contents check still applies.
      return meta != null && (holdsItems(item.getType(), meta) || excludes(settings.get(), meta));
   }

   /**
    * The row for {@code material}, or {@code null} when the material is not covered.
    *
    * <p>Cached per material and reused while its price and currency are still current.
    */
   public ShopItem itemFor(Material material) {
      // Cheap materials return null before any row is cached, so the cache only ever holds rows
      // that were covered when created.
      if (material == null || material.isAir() || !isActive() || index().cheap.contains(material)) {
         return null;
      }

      double unit = getPrice();
      String currency = getCurrency();
      SellEverythingItem row = items.get(material);
      // A cached row is replaced whenever the price or currency changed, so callers never receive
      // a row carrying a stale price. The exact != is intended because the price is compared as
      // stored.
      if (row == null || row.getSellPrice() != unit || !currency.equals(row.getCurrency())) {
         row = new SellEverythingItem(this, material, unit, currency);
         items.put(material, row);
      }

      return row;
   }

   /** Whether an item came from this fallback rather than from a shop. */
   public static boolean isFallback(ShopItem item) {
      return item instanceof SellEverythingItem;
   }

   /** Number of cached rows. */
   int cachedItems() {
      return items.size();
   }

   /** Whether the item is a shulker box or bundle that still carries other items. */
   static boolean holdsItems(Material type, ItemMeta meta) {
      String name = type.name();
      // The check is by name suffix, so every coloured shulker box and bundle variant is caught
      // without listing each one.
      if (!name.endsWith("SHULKER_BOX") && !name.endsWith("BUNDLE")) {
         return false;
      }

      if (meta instanceof BundleMeta bundle) {
         return bundle.hasItems();
      }

      // A shulker box with no stored block state is treated as empty.
      if (meta instanceof BlockStateMeta blockState && blockState.hasBlockState()) {
         BlockState state = blockState.getBlockState();
         // An empty container inventory does not exclude the item; an empty shulker box is sold
         // like any other stack.
         return state instanceof Container container && !container.getInventory().isEmpty();
      }

      return false;
   }

   /**
    * The configurable per-instance exclusions; any one that is enabled and applies leaves the stack out.
    */
   static boolean excludes(SettingsConfiguration settings, ItemMeta meta) {
      if (settings == null) {
         return false;
      }

      if (settings.isSellEverythingExcludeDamaged() && meta instanceof Damageable damageable
              && damageable.hasDamage()) {
         return true;
      }

      if (settings.isSellEverythingExcludeEnchanted()
              && (meta.hasEnchants()
              || (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()))) {
         return true;
      }

      if (settings.isSellEverythingExcludeRenamed() && meta.hasDisplayName()) {
         return true;
      }

      if (settings.isSellEverythingExcludeCustomModelData() && meta.hasCustomModelData()) {
         return true;
      }

      if (settings.isSellEverythingExcludeItemModel() && hasItemModel(meta)) {
         return true;
      }

      return settings.isSellEverythingExcludePluginData() && hasPluginData(meta);
   }

   /** Reads {@code hasItemModel()} where the API has it; otherwise the item never carries one. */
   private static boolean hasItemModel(ItemMeta meta) {
      if (HAS_ITEM_MODEL == null) {
         return false;
      }

      try {
         // invokeExact needs the call site to match (ItemMeta)boolean exactly; the cast to boolean
         // keeps it so.
         return (boolean) HAS_ITEM_MODEL.invokeExact(meta);
      } catch (Throwable ignored) {
         return false;
      }
   }

   /**
    * Whether the item carries persistent data under a namespace other than {@code minecraft:} and this
    * plugin's own.
    */
   private static boolean hasPluginData(ItemMeta meta) {
      // Only namespaces are compared; keys under minecraft or this plugin's namespace never
      // exclude an item, whatever their values.
      for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
         String namespace = key.getNamespace();
         if (!NamespacedKey.MINECRAFT.equals(namespace) && !OWN_NAMESPACE.equals(namespace)) {
            return true;
         }
      }

      return false;
   }

   private static MethodHandle hasItemModelHandle() {
      try {
         return MethodHandles.publicLookup().findVirtual(ItemMeta.class, "hasItemModel",
                 MethodType.methodType(boolean.class));
      } catch (ReflectiveOperationException | RuntimeException ignored) {
         return null;
      }
   }

   private static boolean isEmpty(ItemStack item) {
      // A non-positive amount counts as empty, so such stacks are neither covered nor counted as
      // purchase pieces.
      return item == null || item.getType().isAir() || item.getAmount() <= 0;
   }

   /**
    * Returns the current index, rebuilding it whenever the shop revision or the price changed.
    */
   private Index index() {
      int now = revision.getAsInt();
      double unit = getPrice();
      Index current = index;
      // Both the revision and the price are compared, because the cheap set depends on the price;
      // changing either one discards the whole snapshot.
      if (current != null && current.revision == now && current.price == unit) {
         return current;
      }

      // Concurrent callers may each build an index; the last write wins, and any of them is
      // equally valid for the same revision and price.
      Index built = build(now, unit);
      index = built;
      return built;
   }

   private Index build(int now, double unit) {
      Map<Material, List<ShopItem>> sold = new EnumMap<>(Material.class);
      Set<Material> cheap = EnumSet.noneOf(Material.class);

      // Each level is copied before iterating so that shop edits made while the index is built
      // cannot throw a concurrent-modification error mid-loop.
      for (Shop shop : new ArrayList<>(shops.get())) {
         for (Category category : new ArrayList<>(shop.getCategories())) {
            for (ShopItem item : new ArrayList<>(category.getItems())) {
               addSold(sold, item);
               addCheap(cheap, item, unit);
            }
         }
      }

      return new Index(now, unit, sold, cheap);
   }

   /** Records the matched material of every entry with a positive sell price. */
   private static void addSold(Map<Material, List<ShopItem>> sold, ShopItem item) {
      // Entries that only buy are not recorded, so they never block the fallback as a sell entry.
      if (item.getSellPrice() <= 0D) {
         return;
      }

      Material matched = item.matchType();
      if (matched != null) {
         sold.computeIfAbsent(matched, ignored -> new ArrayList<>()).add(item);
      }
   }

   /** Marks the materials an entry sells for less per piece than the flat price, so the fallback stays out. */
   private static void addCheap(Set<Material> cheap, ShopItem item, double unit) {
      if (!item.isBuyable()) {
         return;
      }

      // Counted in the stacks actually handed out on purchase; an entry that hands out nothing is skipped.
      List<ItemStack> given = item.getPurchaseStacks();
      // Amounts of all non-empty purchase stacks are summed, so an entry handing out 16 and 48 of
      // a material is priced per 64 pieces.
      int count = 0;
      for (ItemStack stack : given) {
         if (!isEmpty(stack)) {
            count += stack.getAmount();
         }
      }
      // Written as a negated >= so that a NaN quotient also counts as cheap. Example: 64 pieces
      // bought for 32 give 0.5 each, which is cheap against a flat price of 1.
      if (count != 0 && !(item.getBuyPrice() / count >= unit)) {
         // Every material in the purchase is marked, not only the first, so a mixed bundle keeps
         // the fallback off all of its parts.
         for (ItemStack stack : given) {
            if (!isEmpty(stack)) {
               cheap.add(stack.getType());
            }
         }
      }
   }

   /** One immutable snapshot of the shop content, valid only for the revision and price it was built from. */
   private static final class Index {
      private final int revision;
      private final double price;
      private final Map<Material, List<ShopItem>> sold;
      private final Set<Material> cheap;

      private Index(int revision, double price, Map<Material, List<ShopItem>> sold, Set<Material> cheap) {
         this.revision = revision;
         this.price = price;
         this.sold = Collections.unmodifiableMap(sold);
         this.cheap = Collections.unmodifiableSet(cheap);
      }
   }
}
