package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.economy.CurrencyConfig;
import com.norsavo.phoenixshop.economy.CurrencyKind;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.managers.shop.requirements.Conditions;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.bukkit.entity.Player;

@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Shop extends Configuration implements com.norsavo.phoenixshop.api.shop.Shop {

  private static final String NO_SOUND = "none";
  private static final Pattern SOUND_NAME = Pattern.compile("[A-Za-z0-9_.:\\-]+");

  String identifier = "shop";

  @ConfigField(path = "open-command")
  String openCommand = "";

  @ConfigField(path = "display-name")
  String displayName = "&aShop";

  @ConfigField
  Requirements conditions = new Requirements();

  /** Currency identifier. */
  String currency = "money";

  /** Economy binding for this shop. */
  @ConfigField(path = "currency")
  CurrencyConfig currencyConfig = new CurrencyConfig(CurrencyKind.VAULT);

  /** Currency display format. */
  @ConfigField(path = "currency-format")
  String currencyFormat = "";

  @ConfigField
  boolean enabled = true;

  @ConfigField(path = "actions.buy")
  List<String> buyActions = soundActions("ENTITY_ITEM_PICKUP, 1, 1");

  @ConfigField(path = "actions.sell")
  List<String> sellActions = soundActions("ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1");

  /** Feedback for a denied action. */
  @ConfigField(path = "actions.deny")
  List<String> denyActions = soundActions("BLOCK_NOTE_BLOCK_BASS, 1, 1");

  @ConfigField(path = "actions.click")
  List<String> clickActions = soundActions("UI_BUTTON_CLICK, 0.5, 1");

  @ConfigField(path = "actions.next-page")
  List<String> nextPageActions = soundActions("ITEM_BOOK_PAGE_TURN, 1, 1");

  @ConfigField(path = "actions.previous-page")
  List<String> previousPageActions = soundActions("ITEM_BOOK_PAGE_TURN, 1, 1");

  @ConfigField(path = "actions.add")
  List<String> addActions = soundActions("UI_BUTTON_CLICK, 0.4, 1.4");

  @ConfigField(path = "actions.remove")
  List<String> removeActions = soundActions("UI_BUTTON_CLICK, 0.4, 0.8");

  @ConfigField(path = "actions.fill")
  List<String> fillActions = soundActions("ITEM_BUNDLE_INSERT, 1, 1");

  /** Feedback for going back a level. */
  @ConfigField(path = "actions.back")
  List<String> backActions = soundActions("ITEM_BOOK_PAGE_TURN, 1, 0.8");

  /** Shop-wide sale. */
  @ConfigField
  CategorySale sale = new CategorySale();

  /** All categories, top-level and nested. */
  List<Category> categories = new ArrayList<>();

  @Getter(AccessLevel.NONE)
  private final transient AtomicReference<ItemIndex> itemIndex = new AtomicReference<>();

  @Override
  public Category getCategory(String identifier) {
    for (Category category : categories) {
      if (category.getIdentifier().equalsIgnoreCase(identifier)) return category;
    }
    return null;
  }

  /** The parent category, or null for a top-level (or an orphaned child). */
  public Category getParent(Category category) {
    // A child whose parent identifier resolves to no category yields null, the same as a
    // top-level.
    return category == null || category.isTopLevel() ? null : getCategory(category.getParent());
  }

  /** Direct children of {@code category}, ordered by their order, then identifier. */
  public List<Category> getChildren(Category category) {
    List<Category> children = new ArrayList<>();
    for (Category candidate : categories) {
      if (candidate == category || candidate.isTopLevel()) continue;
      // Parent identifiers are compared case-insensitively, matching getCategory.
      if (candidate.getParent().equalsIgnoreCase(category.getIdentifier())) children.add(candidate);
    }
    children.sort(Comparator.comparingInt(Category::getOrder).thenComparing(Category::getIdentifier));
    return children;
  }

  /**
   * Whether {@code category} may list {@code parent} as its parent without
   * forming a loop. A blank parent (top-level) is always allowed; a parent that
   * doesn't resolve is not.
   */
  public boolean canParent(Category category, String parent) {
    if (parent == null || parent.trim().isEmpty()) return true;
    Category ancestor = getCategory(parent);
    if (ancestor == null) return false;
    Set<Category> seen = new HashSet<>();
    while (ancestor != null) {
      // The seen set also stops loops that already exist higher up and do not involve this
      // category.
      if (ancestor == category || !seen.add(ancestor)) return false;
      ancestor = getParent(ancestor);
    }
    return true;
  }

  /** Whether any category in this shop lists {@code item}. */
  public boolean hasItem(ShopItem item) {
    return getCategoryOf(item) != null;
  }

  /** The category that lists {@code item}, or null. Indexed; see {@link ItemIndex}. */
  public Category getCategoryOf(ShopItem item) {
    // Null items are never indexed, so they always go to the scan.
    if (item == null) return scan(null);
    long stamp = stamp();
    ItemIndex index = itemIndex.get();
    // An index is reused only while the category structure fingerprint is unchanged; the
    // AtomicReference lets concurrent callers replace it without locking, at worst building twice.
    if (index == null || index.stamp != stamp) {
      index = ItemIndex.build(categories, stamp);
      itemIndex.set(index);
    }
    // A hit is already checked against the current slot in find, so it can be returned directly.
    Category hit = index.find(categories, item);
    if (hit != null) return hit;

    // Miss: either this item is new since the last build, or nothing lists it.
    // Scan to tell the two apart, and rebuild only when the scan finds it.
    Category found = scan(item);
    // Rebuilt with the stamp taken before the scan, so the new index serves the item on the next
    // call.
    if (found != null) itemIndex.set(ItemIndex.build(categories, stamp));
    return found;
  }

  /** Linear scan over every category's items. Fallback for index misses and the null item. */
  private Category scan(ShopItem item) {
    for (Category category : categories) {
      if (category.getItems().contains(item)) return category;
    }
    return null;
  }

  /**
   * Structural fingerprint of the category list: its identity and size, and for each
   * category its identity, its item list's identity and that list's size. Changes inside
   * an item list that keep its size slip past; the slot check in the index and the scan
   * fallback cover those.
   */
  private long stamp() {
    // The stamp is a hash, so two different structures can collide; find still checks the slot and
    // a miss falls back to scan.
    long stamp = System.identityHashCode(categories);
    stamp = stamp * 31 + categories.size();
    for (Category category : categories) {
      List<ShopItem> items = category.getItems();
      stamp = stamp * 31 + System.identityHashCode(category);
      stamp = stamp * 31 + System.identityHashCode(items);
      stamp = stamp * 31 + (items == null ? -1 : items.size());
    }
    return stamp;
  }

  /**
   * Whether {@code player} may open this shop, per its conditions. Delegates to
   * {@link Conditions#isMet(Requirements, Player)}.
   */
  @Override
  public boolean isOpenTo(Player player) {
    return Conditions.isMet(conditions, player);
  }

  /**
   * Turns a sound setting into actions. Accepts a leading {@code ~} and a prefix
   * up to {@code @}, as well as a plain typed name ({@code none} silences the slot);
   * the two numbers default to 1 so a bare name plays it straight. Malformed names
   * produce no action rather than a broken one.
   */
  public static List<String> soundActions(String value) {
    List<String> actions = new ArrayList<>();
    String text = value == null ? "" : value.trim();
    if (text.isEmpty() || text.equalsIgnoreCase(NO_SOUND)) return actions;

    // Commas split the name and numbers when present, otherwise whitespace, so "X 0.5 1" and "X,
    // 0.5, 1" both work.
    String[] parts = text.contains(",") ? text.split(",") : text.split("\\s+");
    String name = parts[0].trim();
    if (name.startsWith("~")) name = name.substring(1).trim();
    int key = name.indexOf('@');
    // indexOf returns -1 when there is no '@', so substring(0) keeps the whole name.
    name = name.substring(key + 1).trim();
    // Names with other characters produce no action at all.
    if (!SOUND_NAME.matcher(name).matches()) return actions;

    actions.add("[SOUND] " + name + "; " + number(parts, 1) + "; " + number(parts, 2));
    return actions;
  }

  private static String number(String[] parts, int index) {
    if (index >= parts.length) return "1";
    String text = parts[index].trim();
    try {
      float value = Float.parseFloat(text);
      // The original text is kept, not the reformatted float, so "0.5" stays "0.5".
      return Float.isNaN(value) || Float.isInfinite(value) ? "1" : text;
    } catch (NumberFormatException ignored) {
      return "1";
    }
  }

  /**
   * {@code base} when {@code taken} says it is free, else the first free of {@code base_2},
   * {@code base_3} and so on.
   */
  public static String freeId(String base, Predicate<String> taken) {
    if (!taken.test(base)) return base;
    int next = 2;
    while (taken.test(base + "_" + next)) next++;
    return base + "_" + next;
  }

  /** A category identifier based on {@code base} that no category of this shop uses. */
  public String freeCategoryId(String base) {
    return freeId(base, id -> getCategory(id) != null);
  }

  /**
   * A copy of {@code item} added to {@code target}, under an identifier free in it; the copy
   * keeps the pin unless another item of the target is pinned there.
   */
  public ShopItem copyItem(ShopItem item, Category target) {
    ShopItem copy = item.copy(freeId(item.getIdentifier(), id -> target.getItem(id) != null));
    place(copy, target);
    return copy;
  }

  /**
   * Moves {@code item} from the category of this shop that lists it to {@code target}, renamed
   * when its identifier is taken there.
   *
   * @return false, with nothing moved, when no category lists the item or it is in the target already
   */
  public boolean moveItem(ShopItem item, Category target) {
    Category source = getCategoryOf(item);
    if (source == null || source == target) return false;
    source.getItems().remove(item);
    item.setIdentifier(freeId(item.getIdentifier(), id -> target.getItem(id) != null));
    place(item, target);
    return true;
  }

  /** Adds the item at the end of the target, unpinned when its pinned place there is taken. */
  private static void place(ShopItem item, Category target) {
    for (ShopItem other : target.getItems()) {
      if (item.isPinned() && other.isPinned() && other.getSlot() == item.getSlot() && other.getPage() == item.getPage()) {
        item.unpin();
        break;
      }
    }
    target.getItems().add(item);
  }

  /** A deep copy under another identifier: every category and item is copied too. */
  public Shop copy(String identifier) {
    Shop copy = (Shop) clone();
    copy.identifier = identifier;
    copy.categories = new ArrayList<>(categories.size());
    for (Category category : categories) copy.categories.add(category.copy(category.getIdentifier()));
    return copy;
  }

  @Override
  public Configuration clone() {
    // Action lists are copied, but the categories list is a new list holding the same Category
    // objects.
    return new Shop(identifier, openCommand, displayName, conditions.clone(), currency,
        currencyConfig.copy(),
        currencyFormat, enabled, new ArrayList<>(buyActions), new ArrayList<>(sellActions), new ArrayList<>(denyActions),
        new ArrayList<>(clickActions), new ArrayList<>(nextPageActions), new ArrayList<>(previousPageActions),
        new ArrayList<>(addActions), new ArrayList<>(removeActions), new ArrayList<>(fillActions), new ArrayList<>(backActions),
        sale.copy(), new ArrayList<>(categories));
  }

  /**
   * Index from each {@link ShopItem} (by identity) to the category and slot that list it,
   * so lookups need not walk every category.
   *
   * <p>Rebuilt when the fingerprint changes. A miss is never trusted on its own (it may be
   * a stale build); the caller falls back to a scan.
   */
  private static final class ItemIndex {

    private final long stamp;
    private final Map<ShopItem, int[]> positions;

    private ItemIndex(long stamp, Map<ShopItem, int[]> positions) {
      this.stamp = stamp;
      this.positions = positions;
    }

    private static ItemIndex build(List<Category> categories, long stamp) {
      Map<ShopItem, int[]> positions = new IdentityHashMap<>();
      for (int at = 0; at < categories.size(); at++) {
        List<ShopItem> items = categories.get(at).getItems();
        if (items == null) continue;
        // first hit wins, matching the scan's order
        for (int slot = 0; slot < items.size(); slot++) {
          ShopItem item = items.get(slot);
          // Only the first position of an item is recorded so index hits agree with the scan,
          // which returns the first category in list order.
          if (item != null && !positions.containsKey(item)) {
            positions.put(item, new int[] { at, slot });
          }
        }
      }
      return new ItemIndex(stamp, positions);
    }

    /**
     * The mapped category, but only if it still holds the item at the recorded slot;
     * a stale mapping misses instead of answering wrong.
     */
    private Category find(List<Category> categories, ShopItem item) {
      int[] at = positions.get(item);
      if (at == null || at[0] >= categories.size()) return null;
      Category category = categories.get(at[0]);
      List<ShopItem> items = category.getItems();
      // Identity comparison at the recorded slot: if items moved or were replaced, this misses and
      // the caller scans.
      return items != null && at[1] < items.size() && items.get(at[1]) == item ? category : null;
    }
  }
}
