package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configurable.ConfigurableLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.OpenViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFacade;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.xseries.XItemFlag;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Bedrock;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base of the screens that belong to a shop: tracks category visits, returns to the
 * previous screen, asks for confirmation before deals, fills placeholders and draws the
 * configured buttons.
 *
 * @param <T> the screen's configuration type
 */
public abstract class ShopLayout<T extends ContainerConfiguration> extends ConfigurableLayout {

   /**
    * Stays within the value range of an int.
    */
   protected static final int MOST_STACKS = 9;

   // key of the filler item used to close gaps left by hidden buttons
   private static final String FILLER = "item-1";

   private static final String CATEGORY_LORE = "%category_lore%";

   private static final String SALE_ENDS = "%sale_ends%";

   protected final PhoenixShop shop;

   protected final Shop model;

   /** The screen {@link #back} returns to, or null when there is none. */
   private final ContainerLayout previous;

   /** Whether the refresh loop has been started, so reopening does not start another. */
   private boolean refreshing;

   protected ShopLayout(PhoenixShop shop, Shop model, T configuration, ContainerLayout previous) {
      super(shop, Translations.getProvider(), configuration, shop.getShopMenus().getActions());
      this.shop = shop;
      this.model = model;
      this.previous = previous;
   }

   /**
    * The screen's own placeholder/value pairs for the given viewer, in the shape
    * {@link #fillWith(String, Object[], Object...)} expects.
    */
   protected abstract Object[] placeholders(Player viewer);

   /** The configuration this screen was built from, already of its own kind. */
   protected T config() {
      // Unchecked cast; it holds because the constructor only accepts a T.
      return (T) getConfiguration();
   }

   /** Fills the placeholders in the title on every open. */
   @Override
   public void onOpen(OpenViewContext context) {
      super.onOpen(context);

      // The title is filled on every open, so placeholders that depend on the viewer stay current.
      context.setContainerTitle(fill(getConfiguration().getSettings().getTitle(), context.getViewer()));

      // The refreshing flag keeps reopening from starting a second refresh loop; onClose clears
      // it.
      if (!refreshing && getConfiguration().getSettings().isRefreshEnabled()) {
         refreshing = true;
         load();
      }
   }

   /**
    * Bedrock clients that resize chests are given 3 or 6 rows.
    *
    * @param view the page about to be shown
    * @return the page's own rows, or 3/6 for clients that resize chests
    */
   @Override
   protected int getNeededRows(ContainerView view) {
      int rows = getConfiguration().getSettings().getRows();

      // Only 1, 2, 4 and 5 rows are changed: fewer than 3 become 3, and 4 or 5 become 6. A value
      // of 6 or more is kept as it is.
      if (rows != 3 && rows < 6 && Bedrock.usesChestResize(shop, view.getViewer())) {
         return rows < 3 ? 3 : 6;
      }

      return rows;
   }

   @Override
   public void onClose(CloseViewContext context) {
      super.onClose(context);
      // The refresh loop stops on close and the flag is cleared, so the next open can start it
      // again.
      unload();
      refreshing = false;

      Player viewer = context.getViewer();

      // Escape goes back only when there is a previous screen, the setting allows it and the
      // player closed the inventory. Any other close ends the visit.
      if (previous != null && shop.getSettingsFile().isEscapeBack() && closedByPlayer(context.getEvent())) {
         // a tick later: go back only if no other inventory was opened in the meantime
         shop.getScheduler().runSync(viewer, () -> {
            if (!viewer.isOnline()) {
               return;
            }
            // CRAFTING or CREATIVE means only the player's own inventory is open. Any other type
            // means a new screen opened during the tick, so the visit is settled against that
            // screen instead.
            InventoryType open = viewer.getOpenInventory().getType();
            if (viewer.isDead() || (open != InventoryType.CRAFTING && open != InventoryType.CREATIVE)) {
               shop.getCategoryVisits().settle(viewer.getUniqueId(), shownVisitKey(viewer));
               return;
            }
            previous.open(viewer);
         }, 1L);
      } else {
         shop.getCategoryVisits().closed(viewer.getUniqueId());
      }
   }

   /**
    * The visit key of the screen the viewer actually has open, or null when that screen is
    * not one of these.
    */
   private static String shownVisitKey(Player viewer) {
      // Reads the inventory open now, which may differ from the one just closed.
      InventoryHolder holder = viewer.getOpenInventory().getTopInventory().getHolder();

      if (!(holder instanceof ContainerView)) {
         return null;
      }

      Object container = ((ContainerView) holder).getContainer();

      return container instanceof ShopLayout ? ((ShopLayout<?>) container).visitKey() : null;
   }

   /**
    * The visit this screen belongs to, taken from the previous screen by default.
    *
    * @return the visit key, or null when there is none
    */
   protected String visitKey() {
      // Walks back through the previous screens until a subclass overrides this; with no
      // ShopLayout ancestor the key is null.
      return previous instanceof ShopLayout ? ((ShopLayout<?>) previous).visitKey() : null;
   }

   /**
    * What to run when the visit this screen starts ends.
    *
    * @param viewer who is visiting
    * @return what to run, or null when there is nothing
    */
   protected Runnable departure(Player viewer) {
      return null;
   }

   /**
    * Called when opening this screen starts a new visit.
    *
    * @param viewer who arrived
    */
   protected void arrived(Player viewer) {
   }

   /**
    * Records the viewer entering this screen's visit.
    *
    * @param viewer who reached the page
    */
   void visit(Player viewer) {
      String going = visitKey();

      // arrived runs only when enter reports that a new visit began.
      if (shop.getCategoryVisits().enter(viewer.getUniqueId(), going, departure(viewer))) {
         arrived(viewer);
      }
   }

   /** Records the viewer leaving the current category visit. */
   void leaveCategory(Player viewer) {
      shop.getCategoryVisits().leave(viewer.getUniqueId());
   }

   /** Whether the inventory was closed by the player rather than by anything else. */
   private static boolean closedByPlayer(InventoryCloseEvent event) {
      try {
         // newer servers report why an inventory closed; without it, assume the player
         Object reason = InventoryCloseEvent.class.getMethod("getReason").invoke(event);
         // A null reason, or one whose name is PLAYER, counts as a close by the player.
         return reason == null || "PLAYER".equals(reason.toString());
      } catch (ReflectiveOperationException | RuntimeException ignored) {
         // On servers without getReason, every close is treated as a close by the player.
         return true;
      }
   }

   /**
    * Puts a purchase above the configured threshold behind a confirmation screen.
    *
    * @param viewer   who made the deal
    * @param item     the item bought
    * @param lots     how many lots of the item
    * @param purchase what confirming completes
    * @return false when the prompt is off or the deal is within the threshold, in which
    * case the caller completes it right away
    */
   protected boolean confirmFirst(Player viewer, ShopItem item, int lots, Runnable purchase) {
      return confirmFirst(viewer, item, lots, purchase, false);
   }

   /**
    * @param always whether to ask regardless of the threshold
    */
   protected boolean confirmFirst(Player viewer, ShopItem item, int lots, Runnable purchase, boolean always) {
      // When the prompt is turned off, the caller completes the deal right away, even when always
      // is true.
      if (shop.getShopMenus().confirm(model).isDisable()) {
         return false;
      }

      double threshold = shop.getSettingsFile().getConfirmAbove();
      // The total is computed before the threshold check because the threshold is compared against
      // it.
      double total = shop.getShopFacade().totalOf(viewer, model, item, item.getBuyPrice() * lots, true);

      // A threshold of zero or less turns off asking by amount, so only always can force the
      // prompt.
      if (!always && (threshold <= 0 || total <= threshold)) {
         return false;
      }

      // Marks the visit as moving before another screen opens, so closing this one does not end
      // the visit.
      shop.getCategoryVisits().moving(viewer.getUniqueId());

      ItemStack shown = item.build();
      // The shown stack is kept between 1 and the stack limit, for example 10 lots of 16 gives 64.
      // The %amount% text still shows the full 160.
      shown.setAmount(Math.max(1, Math.min(shown.getMaxStackSize(), lots * item.getLot(true))));

      // The cancel path reopens this screen, and this screen is passed as previous.
      new ConfirmMenu(shop, model, shown, new Object[]{"%amount%", String.valueOf(lots * item.getLot(true)),
          "%item%", itemName(item), "%price%", money(item, total)},
          purchase, () -> open(viewer), this)
          .open(viewer);

      return true;
   }

   /**
    * The sale counterpart of {@link #confirmFirst}: asks whenever the sell prompt is enabled.
    */
   protected boolean confirmSale(Player viewer, ShopItem item, int lots, Runnable sale) {
      // Sales use their own configuration and have no threshold.
      ConfirmMenuConfiguration configuration = shop.getShopMenus().confirmSell(model);

      if (configuration.isDisable()) {
         return false;
      }

      shop.getCategoryVisits().moving(viewer.getUniqueId());

      ItemStack shown = item.build();
      double total = shop.getShopFacade().totalOf(viewer, model, item, item.getSellPrice() * lots, false);
      shown.setAmount(Math.max(1, Math.min(shown.getMaxStackSize(), lots * item.getLot(false))));

      new ConfirmMenu(shop, model, configuration, shown, new Object[]{"%amount%", String.valueOf(lots * item.getLot(false)),
          "%item%", itemName(item), "%price%", money(item, total)},
          sale, () -> open(viewer), this)
          .open(viewer);

      return true;
   }

   @Override
   public void open(Player viewer) {
      // Bedrock players are shown a form instead when this screen has one
      if (Bedrock.usesForms(shop, viewer) && openForm(viewer)) {
         return;
      }

      // Marked as moving before visit, so the move between screens is not treated as leaving.
      shop.getCategoryVisits().moving(viewer.getUniqueId());

      visit(viewer);
      super.open(viewer);
   }

   /**
    * Shows a Bedrock form for this page.
    *
    * @param viewer who is shown
    * @return true when a form was shown, false to show the inventory instead
    */
   protected boolean openForm(Player viewer) {
      return false;
   }

   /**
    * @return true when there is a previous screen to return to
    */
   boolean hasPrevious() {
      return previous != null;
   }

   /**
    * Runs the shop's back actions and opens the previous screen, or closes the inventory
    * when there is none.
    */
   protected void back(Player viewer) {
      // The back actions run even when there is no previous screen and the inventory just closes.
      shop.getTransactionFacade().act(viewer, model, model.getBackActions());

      if (previous == null) {
         viewer.closeInventory();
         return;
      }

      previous.open(viewer);
   }

   /** Fills a line with the screen's placeholders for the viewer and the given extras. */
   protected String fill(String text, Player viewer, Object... placeholders) {
      if (text == null) {
         return "";
      }

      return fillWith(text, placeholders(viewer), placeholders);
   }

   /** The list version of {@link #fill(String, Player, Object...)}. */
   protected List<String> fill(List<String> lines, Player viewer, Object... placeholders) {
      if (lines == null || lines.isEmpty()) {
         return new ArrayList<>();
      }

      // The screen's own placeholders are looked up once per call, not once per line.
      return fillWith(lines, placeholders(viewer), placeholders);
   }

   /** {@link #fillWith(List, Object[], Object...)} for a single line. */
   protected static String fillWith(String text, Object[] own, Object... placeholders) {
      if (text == null) {
         return "";
      }

      // extras are replaced before the screen's own placeholders
      return Text.color(replace(replace(text, placeholders), own));
   }

   /**
    * Fills and colors each line with the given placeholder/value pairs.
    *
    * @param lines        the lines to fill
    * @param own          the screen's own placeholders
    * @param placeholders extra placeholder/value pairs
    * @return the filled lines
    */
   protected static List<String> fillWith(List<String> lines, Object[] own, Object... placeholders) {
      List<String> filled = new ArrayList<>();

      if (lines == null) {
         return filled;
      }

      for (String line : lines) {
         filled.add(fillWith(line, own, placeholders));
      }

      return filled;
   }

   /**
    * A copy of the button whose lore lines equal to the placeholder are replaced by the
    * given lines.
    *
    * @param item        the configured button
    * @param placeholder the lore line to replace
    * @param lines       what to write in its place
    * @return the copy, or the button itself when it has no lore
    */
   protected static ContainerItemsConfiguration.ItemConfiguration withLines(ContainerItemsConfiguration.ItemConfiguration item, String placeholder, List<String> lines) {
      if (item == null || item.getLore() == null) {
         return item;
      }

      ContainerItemsConfiguration.ItemConfiguration copy = item.clone();
      List<String> lore = new ArrayList<>();

      for (String line : item.getLore()) {
         // The match is exact after trimming, so a placeholder with text around it on the same
         // line is left as it is.
         if (placeholder.equals(line.trim())) {
            lore.addAll(lines);
         } else {
            lore.add(line);
         }
      }

      copy.setLore(lore);
      return copy;
   }

   /**
    * Puts the filler item into the slots of a hidden button that lie on rows the filler
    * also covers.
    *
    * @param context what is being rendered
    * @param hidden  the hidden button, or null when there is none
    */
   protected void fillGap(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration hidden) {
      // The cast assumes the entry under this key is an ItemConfiguration; a missing entry skips
      // the fill.
      ContainerItemsConfiguration.ItemConfiguration filler = (ContainerItemsConfiguration.ItemConfiguration) getConfiguration().getItems().get(FILLER);

      // A hidden button with no slot or a negative first slot has nothing to fill.
      if (filler == null || hidden == null || hidden.getSlot() == null || hidden.getSlot().length() == 0 || hidden.getSlot().getFirst() < 0 || filler.getSlot() == null) {
         return;
      }

      // rows the filler occupies
      List<Integer> rows = new ArrayList<>();

      for (int slot : filler.getSlot().asArray()) {
         // Row index in a 9-wide grid, for example slot 20 is on row 2.
         rows.add(slot / 9);
      }

      for (int slot : hidden.getSlot().asArray()) {
         if (rows.contains(slot / 9)) {
            // The filler is drawn with a blank name and without its configured lore.
            VirtualItem.from(filler.getMaterial())
                .withDisplayName("§r")
                .withHideTooltip(filler.getHideTooltip())
                .withSlot(slot)
                .render(context);
         }
      }
   }

   /**
    * Draws a configured button with its own material.
    *
    * @param context      what is being rendered
    * @param item         the configured button
    * @param icon         the item to show instead of the configured material, or null
    * @param extraLore    extra lines below the configured lore, or null
    * @param click        what a click does after the configured actions, or null
    * @param placeholders extra placeholder/value pairs
    */
   protected void render(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration item, ItemStack icon, List<String> extraLore, Consumer<ClickViewContext> click, Object... placeholders) {
      draw(context, item, item == null ? null : item.getMaterial(), icon, extraLore, click, placeholders);
   }

   /**
    * {@link #render} with a given material. Nothing is drawn when the button has no valid
    * slot.
    */
   protected void draw(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration item, ComplexMaterial material, ItemStack icon, List<String> extraLore, Consumer<ClickViewContext> click, Object... placeholders) {
      // A negative first slot is how a button is hidden, and then nothing is drawn.
      if (item == null || item.getSlot() == null || item.getSlot().length() == 0 || item.getSlot().getFirst() < 0) {
         return;
      }

      Player viewer = context.getViewer();

      VirtualItem virtual = icon == null
          ? VirtualItem.from(material)
          .withAmount(Math.max(1, item.getAmount()))
          .withCustomModelData(item.getCustomModelData())
          : VirtualItem.from(icon);

      // the icon's own lore comes first, then the configured lines
      List<String> lore = new ArrayList<>(icon == null ? Collections.emptyList() : loreOf(icon));
      Object[] own = placeholders(viewer);
      lore.addAll(fillWith(item.getLore(), own, placeholders));

      if (extraLore != null) {
         lore.addAll(fillWith(extraLore, own, placeholders));
      }

      String name = fillWith(item.getDisplayName(), own, placeholders);

      if (!name.isEmpty()) {
         virtual.withDisplayName(name);
      } else if (icon == null) {
         // blank name instead of the material's default
         virtual.withDisplayName("§r");
      }

      virtual.withSlots(item.getSlot())
          .withLore(lore)
          .withFlag(XItemFlag.HIDE_ATTRIBUTES)
          .whenClick(ctx -> {
             // The configured actions run before the extra click handler.
             run(item.getActions(), ctx.getViewer(), placeholders);

             if (click != null) {
                click.accept(ctx);
             }
          })
          .render(context);
   }

   /** The paging buttons of a paginated page. */
   protected static PagingData paging(PaginatedContainerConfiguration.PaginationConfiguration pagination) {
      return new PagingData(pagination.getAlignItems(),
          controller(pagination.getPreviousItem()),
          controller(pagination.getNextItem()));
   }

   /**
    * Lore and name are only colored here. No placeholders are filled, because paging buttons have
    * no viewer context.
    */
   private static PagingData.PaginationController controller(ContainerItemsConfiguration.ItemConfiguration button) {
      List<String> lore = new ArrayList<>();

      if (button.getLore() != null) {
         for (String line : button.getLore()) {
            lore.add(Text.color(line));
         }
      }

      return new PagingData.PaginationController(button.getSlot(),
          button.getMaterial(),
          button.getCustomModelData(),
          button.getItemModel(),
          Translatable.literal(Text.color(button.getDisplayName())),
          Translatable.literal(lore));
   }

   /** Runs the shop's given actions for the viewer. */
   protected void cue(Player viewer, List<String> actions) {
      shop.getTransactionFacade().act(viewer, model, actions);
   }

   /**
    * Runs a button's own actions with placeholders filled and menu openings qualified
    * with this shop.
    */
   protected void run(List<String> actions, Player viewer, Object... placeholders) {
      if (actions == null || actions.isEmpty()) {
         return;
      }

      // Lines that open menus are qualified with this shop, so they resolve within the same shop.
      ActionsFacade.executeSerializedActions(getActionsFactory(), getPlugin(),
          OpenMenuAction.qualify(fill(actions, viewer, placeholders), model), viewer);
   }

   /** The placeholder/value pairs describing a category. */
   protected Object[] categoryPlaceholders(Category category) {
      return new Object[]{"%category_colored%", Text.color(category.getDisplayName()),
          "%category%", Text.strip(category.getDisplayName()),
          "%items%", category.getItems().size(),
          "%items_word%", Translations.items(category.getItems().size()),
          "%sale%", shop.getShopFacade().saleBadge(category),
          "%sale_ends%", shop.getShopFacade().saleEnds(category)};
   }

   /**
    * Dresses a category button: fills the template's name and lore, expands the category
    * lore and adds the locked lines when the viewer cannot open it.
    *
    * @return the dressed item
    */
   protected VirtualItem categoryIcon(VirtualItem virtual, Player viewer, Category category, ContainerItemsConfiguration.NonSlotItemConfiguration template) {
      Object[] extra = categoryPlaceholders(category);
      // Returns a new list, so the removeIf that follows does not change the template.
      List<String> lines = withCategoryLore(template.getLore(), category);

      // no sale end to show
      if (shop.getShopFacade().saleEndsIn(category) <= 0L) {
         lines.removeIf(line -> line.contains(SALE_ENDS));
      }

      Object[] own = placeholders(viewer);
      List<String> lore = fillWith(lines, own, extra);

      // The locked lines come from translations and are added after filling, so screen
      // placeholders in them are not replaced.
      if (!shop.getShopFacade().isOpenTo(viewer, category)) {
         lore.addAll(Arrays.asList(Translations.t("category-locked-lore",
             "%category%", Text.color(category.getDisplayName()))));
      }

      return virtual.withDisplayName(fillWith(template.getDisplayName(), own, extra))
          .withLore(lore)
          .withFlag(XItemFlag.HIDE_ATTRIBUTES);
   }

   /**
    * Opens the page of a category, or refuses when the viewer cannot open it.
    */
   protected void enter(Player viewer, Category category, ContainerItemsConfiguration.NonSlotItemConfiguration template) {
      if (!shop.getShopFacade().isOpenTo(viewer, category)) {
         // A refused viewer gets both the shop's deny actions and the category's own refusal.
         shop.getTransactionFacade().deny(viewer, model);
         shop.getShopFacade().refuseOpen(category, viewer);
         return;
      }

      cue(viewer, model.getClickActions());
      run(template.getActions(), viewer, categoryPlaceholders(category));
      new CategoryMenu(shop, model, category, this).open(viewer);
   }

   /**
    * Expands every line holding the category lore placeholder into one line per line of
    * the category's lore.
    *
    * @param lines    the configured lines
    * @param category the category whose lore is inserted
    * @return the expanded lines
    */
   private static List<String> withCategoryLore(List<String> lines, Category category) {
      List<String> expanded = new ArrayList<>();

      if (lines == null) {
         return expanded;
      }

      List<String> lore = category.getDisplayLore();

      for (String line : lines) {
         if (!line.contains(CATEGORY_LORE)) {
            expanded.add(line);
            continue;
         }

         // When the category has no lore, lines holding the placeholder are dropped; an empty lore
         // drops them too.
         if (lore != null) {
            for (String part : lore) {
               expanded.add(line.replace(CATEGORY_LORE, part));
            }
         }
      }

      return expanded;
   }

   /**
    * The name of the item the shop item builds.
    *
    * @param item which item's name
    * @return the item's name
    * @see Text#itemName(ItemStack)
    */
   protected String itemName(ShopItem item) {
      return Text.itemName(item.build());
   }

   /**
    * An amount formatted as this shop writes prices for the item.
    *
    * @param item   which item
    * @param amount the amount to format
    */
   protected String money(ShopItem item, double amount) {
      return shop.getShopFacade().format(model, item, amount);
   }

   /**
    * {@link #money(ShopItem, double)} for a given direction.
    *
    * @param item   which item
    * @param amount the amount to format
    * @param buying {@code true} for what is paid, {@code false} for what is earned
    * @return the formatted price
    */
   protected String money(ShopItem item, double amount, boolean buying) {
      return shop.getShopFacade().format(model, item, amount, buying);
   }

   /**
    * A copy of the item's lore.
    *
    * @param stack the item to read
    * @return the lore lines, empty when there are none
    */
   protected static List<String> loreOf(ItemStack stack) {
      ItemMeta meta = stack.getItemMeta();
      // Returns a new list, so callers may change it without affecting the item.
      return meta != null && meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
   }

   /** Replaces placeholder/value pairs, in the order given. */
   private static String replace(String text, Object[] pairs) {
      String result = text;

      // Pairs are read two at a time, and a trailing unpaired entry is ignored. Each value is
      // written with String.valueOf, so null becomes "null".
      for (int index = 0; index + 1 < pairs.length; index += 2) {
         result = result.replace(String.valueOf(pairs[index]), String.valueOf(pairs[index + 1]));
      }

      return result;
   }
}
