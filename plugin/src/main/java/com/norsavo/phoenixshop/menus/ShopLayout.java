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
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Heads;
import com.norsavo.phoenixshop.sdk.compat.ItemFlags;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHook;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.util.Bedrock;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base for the shop's menus: title, per-player cells, navigation and placeholder filling.
 */
public abstract class ShopLayout<T extends ContainerConfiguration> extends ConfigurableLayout {
    protected static final int MOST_STACKS = 9;

    /**
     * Config key of the filler item drawn over hidden cells in its rows.
     */
    private static final String FILLER = "item-1";

    /**
     * Placeholder expanded to the category's lore lines.
     */
    private static final String CATEGORY_LORE = "%category_lore%";

    /**
     * Placeholder for the time left on a category's sale.
     */
    private static final String SALE_ENDS = "%sale_ends%";

    /**
     * Marker for a head that shows whoever is looking.
     */
    private static final String VIEWER_HEAD = "%player%";

    /**
     * The plugin, for shared services (menus, language, actions).
     */
    protected final PhoenixShop shop;

    /**
     * The store configuration this menu is showing.
     */
    protected final Shop model;

    /**
     * The screen to return to.
     */
    private final ContainerLayout previous;

    /**
     * True once refreshing has been started for the open view.
     */
    private boolean refreshing;

    protected ShopLayout(PhoenixShop shop, Shop model, T configuration, ContainerLayout previous) {
        super(shop, Translations.getProvider(), configuration, shop.getShopMenus().getActions());
        this.shop = shop;
        this.model = model;
        this.previous = previous;
    }

    /**
     * The {@code %key%} replacements for {@code viewer}.
     *
     * @param viewer shopping
     * @return key/value pairs
     */
    protected abstract Object[] placeholders(Player viewer);

    /**
     * The configuration, cast to the type this menu reads.
     *
     * @return the typed configuration
     */
    protected T config() {
        return (T) getConfiguration();
    }

    @Override
    public void onOpen(OpenViewContext context) {
        super.onOpen(context);
        context.setContainerTitle(fill(getConfiguration().getSettings().getTitle(), context.getViewer()));
        // Start refreshing once while open, when the settings enable it.
        if (!refreshing && getConfiguration().getSettings().isRefreshEnabled()) {
            refreshing = true;
            load();
        }
    }

    @Override
    public void onRender(RenderViewContext context) {
        // Cells that differ per player are drawn here, after the shared render.
        super.onRender(context);
        for (ContainerItemsConfiguration.ItemConfiguration item : getConfiguration().getItems().values()) {
            if (isPersonal(item)) {
                drawPersonal(context, item);
            }
        }
    }

    /**
     * True when the cell draws differently for each player, so it cannot be put into the cache.
     *
     * @param item the cell
     * @return true for a per-player head, or a cell that names the viewer
     */
    static boolean isPersonal(ContainerItemsConfiguration.ItemConfiguration item) {
        // A cell with no slot, or one whose first slot is negative, is never drawn, so it is not
        // counted as personal even when its text names the viewer.
        if (item == null || item.getSlot() == null || item.getSlot().length() == 0
                || item.getSlot().getFirst() < 0) {
            return false;
        }
        // Any percent sign in the name or a lore line counts, so a literal percent in text also
        // makes the cell personal and keeps it out of the cache.
        if (hasPlaceholders(item.getDisplayName()) || dynamicHead(item.getMaterial()) != null) {
            return true;
        }
        if (item.getLore() != null) {
            for (String line : item.getLore()) {
                if (hasPlaceholders(line)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draw a cell that differs per player and so is left out of the shared cache.
     *
     * @param context how the menu is currently drawn
     * @param item the cell to draw
     */
    private void drawPersonal(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration item) {
        Player viewer = context.getViewer();
        Object[] own = placeholders(viewer);
        ItemStack head = headOf(viewer, item.getMaterial(), own, new Object[0]);
        String name = fill(item.getDisplayName(), viewer);
        // Without a dynamic head the configured material is used directly; with one, the resolved
        // head replaces it and every other configured property is still applied on top.
        VirtualItem virtual = (head == null ? new VirtualItem().withItem(item.getMaterial()) : VirtualItem.from(head))
                .withAmount(item.getAmount())
                .withCustomModelData(item.getCustomModelData())
                .withItemModel(item.getItemModel())
                .withDisplayName(name.isEmpty() ? "§r" : name)
                .withLore(fill(item.getLore(), viewer))
                .withHideTooltip(item.getHideTooltip())
                .withTooltipStyle(item.getTooltipStyle())
                .withEnchantmentGlintOverride(item.getEnchantmentGlintOverride())
                .withArmorTrim(item.getTrimMaterial(), item.getTrimPattern())
                .withBannerMeta(item.getBannerMeta())
                .withPotionEffects(item.getPotionEffects())
                .withRgb(item.getRgb());
        if (item.isGlow()) {
            virtual.withGlow();
        }
        if (item.isHideAttributes()) {
            // Hide every tooltip detail, not just attributes.
            virtual.withFlag(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS,
                    ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_PLACED_ON, ItemFlag.HIDE_DESTROYS,
                    ItemFlags.of("HIDE_POTION_CONTENTS"));
        }
        // Every configured slot gets the same built item, and clicks run the cell's serialized
        // actions for whoever clicked rather than the viewer captured at render time.
        for (int slot : item.getSlot().asArray()) {
            context.setSlot(slot, virtual.getItemBuilder(), ctx ->
                    ActionsFacade.executeSerializedActions(getActionsFactory(), getPlugin(), item.getActions(), ctx.getViewer()));
        }
    }

    @Override
    protected int getNeededRows(ContainerView view) {
        int rows = getConfiguration().getSettings().getRows();
        // Three-row and six-row layouts already match the resized sizes, so only other row counts
        // below six are adjusted; for example a 2-row layout opens with 3 rows and a 5-row one
        // with 6.
        if (rows != 3 && rows < 6 && Bedrock.usesChestResize(shop, view.getViewer())) {
            // Where chests get resized, 1- and 2-row layouts open with 3 rows and 4- and 5-row
            // layouts with 6.
            return rows < 3 ? 3 : 6;
        }
        return rows;
    }

    @Override
    public void onClose(CloseViewContext context) {
        super.onClose(context);
        // Refreshing stops with the view and the flag is reset so the next open may start it
        // again.
        unload();
        refreshing = false;
        Player viewer = context.getViewer();
        // Returning to the previous screen happens only when one exists, the setting enables it
        // and the player closed the inventory; otherwise the category visit is closed right away.
        if (previous != null && shop.getSettingsFile().isEscapeBack() && closedByPlayer(context.getEvent())) {
            // The reopen waits one tick so it does not run inside the close event, and by then the
            // player may have opened another screen.
            shop.getScheduler().runSync(viewer, () -> {
                if (!viewer.isOnline()) {
                    return;
                }
                InventoryType open = viewer.getOpenInventory().getType();
                // If the player died or has a screen other than their own inventory open, the
                // visit is settled against whichever of this plugin's screens is now shown instead
                // of reopening the previous one.
                if (viewer.isDead() || open != InventoryType.CRAFTING && open != InventoryType.CREATIVE) {
                    shop.getCategoryVisits().settle(viewer.getUniqueId(), shownVisitKey(viewer));
                    return;
                }
                previous.open(viewer);
            }, 1L);
            return;
        }
        shop.getCategoryVisits().closed(viewer.getUniqueId());
    }

    /**
     * The visit key of the screen the player currently has open, when it is one of ours.
     *
     * @param viewer shopping
     * @return that screen's visit key, or null
     */
    private static String shownVisitKey(Player viewer) {
        InventoryHolder holder = viewer.getOpenInventory().getTopInventory().getHolder();
        if (!(holder instanceof ContainerView)) {
            return null;
        }
        Object container = ((ContainerView) holder).getContainer();
        // Screens not built on ShopLayout have no visit key and yield null.
        return container instanceof ShopLayout ? ((ShopLayout<?>) container).visitKey() : null;
    }

    /**
     * The key of the category visit this screen belongs to; by default the previous screen's.
     *
     * @return the key, or null for none
     */
    protected String visitKey() {
        // The key is inherited up the chain of previous screens until a subclass overrides it; a
        // chain with no override ends in null.
        return previous instanceof ShopLayout ? ((ShopLayout<?>) previous).visitKey() : null;
    }

    /**
     * What to run when the player leaves this screen's visit.
     *
     * @param viewer shopping
     * @return the action, or null for nothing
     */
    protected Runnable departure(Player viewer) {
        return null;
    }

    /**
     * Called when entering this screen's visit is accepted.
     *
     * @param viewer shopping
     */
    protected void arrived(Player viewer) {
    }

    /**
     * Registers the player's visit to this screen and calls {@link #arrived} when it is accepted.
     *
     * @param viewer shopping
     */
    void visit(Player viewer) {
        // arrived runs only when the visit tracker accepts entry; departure is computed before
        // that call, whether or not entry is accepted.
        if (shop.getCategoryVisits().enter(viewer.getUniqueId(), visitKey(), departure(viewer))) {
            arrived(viewer);
        }
    }

    /**
     * Marks the player as leaving the current category visit.
     *
     * @param viewer shopping
     */
    void leaveCategory(Player viewer) {
        shop.getCategoryVisits().leave(viewer.getUniqueId());
    }

    /**
     * True when the inventory closed because the player did it themselves.
     *
     * @param event the close event
     * @return false when the close had another reason
     */
    private static boolean closedByPlayer(InventoryCloseEvent event) {
        try {
            // The reason is read through reflection so the code still runs on servers whose close
            // event has no getReason method.
            Object reason = InventoryCloseEvent.class.getMethod("getReason").invoke(event);
            // A missing reason is treated like a close by the player.
            return reason == null || "PLAYER".equals(reason.toString());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Without a readable reason the close counts as the player's.
            return true;
        }
    }

    /**
     * Open a confirmation screen for purchases whose total is above the configured amount,
     * unless confirmation is disabled for this store.
     *
     * @param viewer    buying
     * @param item      what is being bought
     * @param lots      lots chosen
     * @param purchase  the staged purchase
     * @return true when a confirmation screen was opened
     */
    protected boolean confirmFirst(Player viewer, ShopItem item, int lots, Runnable purchase) {
        return confirmFirst(viewer, item, lots, purchase, false);
    }

    /**
     * As {@link #confirmFirst(Player, ShopItem, int, Runnable)}, but when {@code always} is set
     * the confirmation screen opens regardless of the price.
     *
     * @param viewer   acting
     * @param item     what is being acted on
     * @param lots     lots chosen
     * @param purchase the staged action
     * @param always   true to confirm regardless of the price
     * @return true when a confirmation screen was opened
     */
    protected boolean confirmFirst(Player viewer, ShopItem item, int lots, Runnable purchase, boolean always) {
        var confirm = shop.getShopMenus().confirm(model);
        if (confirm.isDisable()) {
            return false;
        }
        // A threshold of zero or less turns price-based confirmation off, so only calls passing
        // always open the screen.
        double threshold = shop.getSettingsFile().getConfirmAbove();
        // The total uses the buy price times the lot count, e.g. a buy price of 2.5 with 4 lots
        // passes 10.0 to totalOf.
        double total = shop.getShopFacade().totalOf(viewer, model, item, item.getBuyPrice() * lots, true);
        if (!always && (threshold <= 0 || total <= threshold)) {
            return false;
        }
        // The visit tracker is told the player is moving before the confirmation screen opens, so
        // the close of this screen is not taken as leaving.
        shop.getCategoryVisits().moving(viewer.getUniqueId());
        ItemStack shown = item.build();
        // The shown stack is kept between 1 and its max stack size, e.g. 3 lots of 32 on a
        // 64-stack shows 64 while the amount placeholder still says 96.
        shown.setAmount(Math.max(1, Math.min(shown.getMaxStackSize(), lots * item.getLot(true))));
        new ConfirmMenu(shop, model, shown, new Object[]{
                "%amount%", String.valueOf(lots * item.getLot(true)),
                "%item%", itemName(item),
                "%price%", money(item, total)
        }, purchase, () -> open(viewer), this).open(viewer);
        return true;
    }

    /**
     * The selling twin of {@link #confirmFirst(Player, ShopItem, int, Runnable)}: opens the sell
     * confirmation screen unless it is disabled for this store.
     *
     * @param viewer selling
     * @param item   what is being sold
     * @param lots   lots chosen
     * @param sale   the staged sale
     * @return true when a confirmation screen was opened
     */
    protected boolean confirmSale(Player viewer, ShopItem item, int lots, Runnable sale) {
        var confirm = shop.getShopMenus().confirmSell(model);
        if (confirm.isDisable()) {
            return false;
        }
        shop.getCategoryVisits().moving(viewer.getUniqueId());
        ItemStack shown = item.build();
        // Selling has no price threshold; whenever the sell confirmation is enabled it opens.
        double total = shop.getShopFacade().totalOf(viewer, model, item, item.getSellPrice() * lots, false);
        shown.setAmount(Math.max(1, Math.min(shown.getMaxStackSize(), lots * item.getLot(false))));
        new ConfirmMenu(shop, model, confirm, shown, new Object[]{
                "%amount%", String.valueOf(lots * item.getLot(false)),
                "%item%", itemName(item),
                "%price%", money(item, total)
        }, sale, () -> open(viewer), this).open(viewer);
        return true;
    }

    @Override
    public void open(Player viewer) {
        // Bedrock players get a form when this screen provides one.
        if (Bedrock.usesForms(shop, viewer) && openForm(viewer)) {
            return;
        }
        // The tracker is told the player is moving before the visit is entered, so replacing the
        // open screen does not count as leaving.
        shop.getCategoryVisits().moving(viewer.getUniqueId());
        visit(viewer);
        super.open(viewer);
    }

    /**
     * Open this screen as a Bedrock form if it defines one.
     *
     * @param viewer the Bedrock player being opened
     * @return true when a form was opened
     */
    protected boolean openForm(Player viewer) {
        return false;
    }

    /**
     * True when this screen returns to another rather than leaving the shop.
     *
     * @return whether there is a previous screen
     */
    boolean hasPrevious() {
        return previous != null;
    }

    /**
     * Return to the previous screen, or close the store from the top.
     *
     * @param viewer leaving
     */
    protected void back(Player viewer) {
        // Back actions run before navigating, including at the top level where the inventory is
        // closed.
        shop.getTransactionFacade().act(viewer, model, model.getBackActions());
        if (previous == null) {
            viewer.closeInventory();
            return;
        }
        previous.open(viewer);
    }

    /**
     * Fill placeholders in a display string for this viewer.
     *
     * @param text   text
     * @param viewer viewing
     * @param extra additional key/value pairs
     * @return filled
     */
    protected String fill(String text, Player viewer, Object... extra) {
        if (text == null) {
            return "";
        }
        // Local pairs are filled and colour-translated first, and PlaceholderAPI runs last on the
        // result.
        return placeholderApi(viewer, fillWith(text, placeholders(viewer), extra));
    }

    /**
     * Fill placeholders in every line of a lore template for this viewer.
     *
     * @param lines  lines
     * @param viewer viewing
     * @param extra key/value pairs to fill
     * @return filled lore
     */
    protected List<String> fill(List<String> lines, Player viewer, Object... extra) {
        if (lines == null || lines.isEmpty()) {
            return new ArrayList<>();
        }
        return placeholderApi(viewer, fillWith(lines, placeholders(viewer), extra));
    }

    /**
     * Expand PlaceholderAPI's placeholders in a display string for this viewer.
     *
     * @param viewer viewing
     * @param text   text
     * @return text with PlaceholderAPI filled
     */
    protected String placeholderApi(Player viewer, String text) {
        // PlaceholderAPI is skipped when there is no viewer, when the text has no percent sign, or
        // when its hook is not enabled; the text is then returned unchanged.
        if (viewer == null || !hasPlaceholders(text)
                || !shop.getHookRegistry().isHookEnabled(PlaceholderHookProvider.class)) {
            return text;
        }
        return shop.getHookRegistry().getHook(PlaceholderHook.class).setPlaceholders(text, viewer);
    }

    /**
     * Expand PlaceholderAPI's placeholders in every line of lore for this viewer.
     *
     * @param viewer viewing
     * @param lines  lines
     * @return lore with PlaceholderAPI filled
     */
    protected List<String> placeholderApi(Player viewer, List<String> lines) {
        // The list is changed in place and returned, so it must be mutable; fillWith always
        // supplies a fresh ArrayList.
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, placeholderApi(viewer, lines.get(i)));
        }
        return lines;
    }

    /**
     * Whether a string carries a placeholder worth resolving.
     *
     * @param text the string
     * @return true when it may hold placeholders
     */
    static boolean hasPlaceholders(String text) {
        return text != null && text.indexOf('%') >= 0;
    }

    /**
     * The placeholder texture of a player-head material, or null when the head is static.
     *
     * @param material the configured item
     * @return the trimmed texture placeholder, or null
     */
    static String dynamicHead(ComplexMaterial material) {
        // A head coming from a hook, a material other than a player head, or a texture without any
        // percent sign is treated as static and may be cached; only what is left resolves per
        // player.
        if (material == null || material.getHookMaterial() != null
                || material.getMaterial() != Material.PLAYER_HEAD
                || !hasPlaceholders(material.getTexture())) {
            return null;
        }
        return material.getTexture().trim();
    }

    /**
     * True when a resolved head is the viewer's own: the cell asked for the viewer marker, or
     * the resolved name is the viewer's.
     *
     * @param texture what the cell asked for
     * @param owner   the resolved name
     * @param viewer  the player looking
     * @return true when drawing the viewer's head
     */
    static boolean isViewerHead(String texture, String owner, String viewer) {
        // The texture is compared before any replacement, so a cell asking for the viewer marker
        // matches even if the resolved name differs; owner must not be null here, which holds
        // because headOf always passes a trimmed string.
        return VIEWER_HEAD.equalsIgnoreCase(texture) || owner.equalsIgnoreCase(viewer);
    }

    /**
     * The head a cell's material shows for this viewer, or null when it may be cached.
     *
     * @param viewer shopping
     * @param material the configured item
     * @param own the viewer's own placeholders
     * @param extra further replacements
     * @return the head, or null when the cell is not a dynamic player head
     */
    private ItemStack headOf(Player viewer, ComplexMaterial material, Object[] own, Object[] extra) {
        String texture = dynamicHead(material);
        if (texture == null) {
            return null;
        }
        // Extra pairs are applied before the viewer's own, then PlaceholderAPI runs, and the
        // result is trimmed so stray spaces around a name do not defeat the lookup or the viewer
        // comparison.
        String owner = placeholderApi(viewer, replace(replace(texture, extra), own)).trim();
        // The viewer's own head is taken from the player; any other name is looked up.
        return isViewerHead(texture, owner, viewer.getName()) ? Heads.of(viewer) : Heads.detect(owner);
    }

    /**
     * Color-translate and substitute a template: {@code extra} first, then {@code own}.
     *
     * @param text text
     * @param own the item's placeholders
     * @param extra extra pairs
     * @return result
     */
    protected static String fillWith(String text, Object[] own, Object... extra) {
        if (text == null) {
            return "";
        }
        return Text.color(replace(replace(text, extra), own));
    }

    /**
     * As {@link #fillWith(String, Object[], Object...)} for every line of a lore template.
     *
     * @param lines lines
     * @param own the item's placeholders
     * @param extra extra pairs
     * @return filled lore
     */
    protected static List<String> fillWith(List<String> lines, Object[] own, Object... extra) {
        List<String> filled = new ArrayList<>();
        if (lines == null) {
            return filled;
        }
        for (String line : lines) {
            filled.add(fillWith(line, own, extra));
        }
        return filled;
    }

    /**
     * The cell with the given placeholder line expanded into one line per value.
     *
     * @param source the template cell
     * @param placeholder the line to expand, trimmed
     * @param expansion the lines to put in its place, in order
     * @return a copy, or the cell itself when it has no lore
     */
    protected static ContainerItemsConfiguration.ItemConfiguration withLines(ContainerItemsConfiguration.ItemConfiguration source,
                                                                             String placeholder, List<String> expansion) {
        if (source == null || source.getLore() == null) {
            return source;
        }
        ContainerItemsConfiguration.ItemConfiguration copy = source.clone();
        List<String> lines = new ArrayList<>();
        for (String line : source.getLore()) {
            // A lore line matches only when its trimmed text equals the placeholder exactly, and
            // it is replaced by all expansion lines; the copy keeps every other setting of the
            // source.
            if (placeholder.equals(line.trim())) {
                lines.addAll(expansion);
            } else {
                lines.add(line);
            }
        }
        copy.setLore(lines);
        return copy;
    }

    /**
     * Draw the filler item over the hidden cell's slots that lie in rows the filler occupies.
     *
     * @param context rendering
     * @param hidden grid items
     */
    protected void fillGap(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration hidden) {
        ContainerItemsConfiguration.ItemConfiguration filler = getConfiguration().getItems().get(FILLER);
        if (filler == null || hidden == null || hidden.getSlot() == null
                || hidden.getSlot().length() == 0 || hidden.getSlot().getFirst() < 0
                || filler.getSlot() == null) {
            return;
        }
        // Filler rows are found by dividing slots by nine, the width of a chest row; e.g. slot 20
        // lies in row 2.
        List<Integer> rows = new ArrayList<>();
        for (int slot : filler.getSlot().asArray()) {
            rows.add(slot / 9);
        }
        for (int slot : hidden.getSlot().asArray()) {
            // Hidden slots in rows the filler does not occupy stay empty.
            if (!rows.contains(slot / 9)) {
                continue;
            }
            VirtualItem.from(filler.getMaterial())
                    .withDisplayName("§r")
                    .withHideTooltip(filler.getHideTooltip())
                    .withSlot(slot).render(context);
        }
    }

    /**
     * Render a cell: show {@code icon} (or the cell's material), placed from {@code item},
     * with the icon's lore, then the cell's, then {@code extraLore}, and run the cell's actions
     * on click.
     * <p>{@code %key%} placeholders in the name and lore fill from {@code extra}, then from the
     * viewer's placeholders.</p>
     *
     * @param context rendering
     * @param item cell from the config
     * @param icon item to show, or null for the cell's material
     * @param extraLore lines added after the cell's own lore
     * @param click optional action on click
     * @param extra extra replacements
     */
    protected void render(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration item,
                          ItemStack icon, List<String> extraLore, Consumer<ClickViewContext> click, Object... extra) {
        draw(context, item, item == null ? null : item.getMaterial(), icon, extraLore, click, extra);
    }

    /**
     * As {@link #render}, drawing {@code material} rather than the cell's own.
     *
     * @param context how the menu is currently drawn
     * @param item how the cell is drawn
     * @param material the material to draw when there is no icon
     * @param icon the item to show, or null for {@code material}
     * @param extraLore lines added after the cell's own lore
     * @param click optional action run after the cell's actions
     * @param extra additional key/value pairs to fill
     */
    protected void draw(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration item,
                        ComplexMaterial material, ItemStack icon,
                        List<String> extraLore, Consumer<ClickViewContext> click, Object... extra) {
        if (item == null || item.getSlot() == null || item.getSlot().length() == 0
                || item.getSlot().getFirst() < 0) {
            return;
        }
        Player viewer = context.getViewer();
        Object[] own = placeholders(viewer);
        // A given icon takes priority, so no head is resolved and the cell's amount and model data
        // are not applied to it.
        ItemStack head = icon == null ? headOf(viewer, material, own, extra) : null;
        VirtualItem virtual = icon == null
                ? (head == null ? VirtualItem.from(material) : VirtualItem.from(head))
                        .withAmount(Math.max(1, item.getAmount()))
                        .withCustomModelData(item.getCustomModelData())
                : VirtualItem.from(icon);
        // The icon's own lore is read back as plain text and kept first, followed by the cell's
        // lore and then the extra lore.
        List<String> lore = new ArrayList<>(icon == null ? Collections.emptyList() : loreOf(icon));
        lore.addAll(placeholderApi(viewer, fillWith(item.getLore(), own, extra)));
        if (extraLore != null) {
            lore.addAll(placeholderApi(viewer, fillWith(extraLore, own, extra)));
        }
        String name = placeholderApi(viewer, fillWith(item.getDisplayName(), own, extra));
        // An icon with no configured name keeps its own name; only an item drawn from material
        // gets the reset code.
        if (!name.isEmpty()) {
            virtual.withDisplayName(name);
        } else if (icon == null) {
            virtual.withDisplayName("§r");
        }
        virtual.withSlots(item.getSlot())
                .withLore(lore)
                .withFlag(ItemFlag.HIDE_ATTRIBUTES)
                .whenClick(ctx -> {
                    run(item.getActions(), ctx.getViewer(), extra);
                    if (click != null) {
                        click.accept(ctx);
                    }
                })
                .render(context);
    }

    /**
     * Build {@link PagingData} from the configured previous/next cells (slots, item,
     * name and lore).
     *
     * @param pagination pagination
     * @return controller
     */
    protected static PagingData paging(PaginatedContainerConfiguration.PaginationConfiguration pagination) {
        return new PagingData(pagination.getAlignItems(),
                controller(pagination.getPreviousItem()),
                controller(pagination.getNextItem()));
    }

    /**
     * Build one pagination button from its configured cell.
     *
     * @param button button
     * @return controller
     */
    private static PagingData.PaginationController controller(ContainerItemsConfiguration.ItemConfiguration button) {
        // Translate colour codes so the button name and lore do not show them as literal text.
        List<String> lore = new ArrayList<>();
        if (button.getLore() != null) {
            for (String line : button.getLore()) {
                // Colour codes are translated here since these strings become literal text and are
                // not filled later.
                lore.add(Text.color(line));
            }
        }
        return new PagingData.PaginationController(button.getSlot(), button.getMaterial(),
                button.getCustomModelData(), button.getItemModel(),
                Translatable.literal(Text.color(button.getDisplayName())),
                Translatable.literal(lore));
    }

    /**
     * Run a list of the store's actions through the transaction facade.
     *
     * @param viewer trading
     * @param actions what to run
     */
    protected void cue(Player viewer, List<String> actions) {
        shop.getTransactionFacade().act(viewer, model, actions);
    }

    /**
     * Run configured action lines for the viewer with extra placeholder pairs filled, qualified
     * for this store by {@link OpenMenuAction}.
     *
     * @param actions   lines to run
     * @param viewer    the player
     * @param extra     placeholder pairs
     */
    protected void run(List<String> actions, Player viewer, Object... extra) {
        if (actions == null || actions.isEmpty()) {
            return;
        }
        ActionsFacade.executeSerializedActions(getActionsFactory(), getPlugin(),
                OpenMenuAction.qualify(fillWith(actions, placeholders(viewer), extra), model),
                viewer);
    }

    /**
     * The category placeholders every category cell shares, so a template on one screen reads
     * the way it reads on another.
     *
     * @param category described
     * @return key/value pairs
     */
    protected Object[] categoryPlaceholders(Category category) {
        return new Object[]{
                "%category_colored%", Text.color(category.getDisplayName()),
                "%category%", Text.strip(category.getDisplayName()),
                "%items%", category.getItems().size(),
                "%items_word%", Translations.items(category.getItems().size()),
                "%sale%", shop.getShopFacade().saleBadge(category),
                "%sale_ends%", shop.getShopFacade().saleEnds(category)
        };
    }

    /**
     * Finish a category's cell: its name and lore filled, the category's own lore expanded into
     * it, and a locked note when the viewer may not open it.
     *
     * @param virtual built from the template
     * @param viewer shopping
     * @param category described
     * @param template its cell in the config
     * @return the finished cell
     */
    protected VirtualItem categoryIcon(VirtualItem virtual, Player viewer, Category category,
                                       ContainerItemsConfiguration.NonSlotItemConfiguration template) {
        Object[] extra = categoryPlaceholders(category);
        // Each template line naming the category lore is copied once per category lore line before
        // the other placeholders are filled.
        List<String> lines = withCategoryLore(template.getLore(), category);
        // Drop the countdown lines once the sale has ended.
        if (shop.getShopFacade().saleEndsIn(category) <= 0) {
            lines.removeIf(line -> line.contains(SALE_ENDS));
        }
        Object[] own = placeholders(viewer);
        List<String> lore = placeholderApi(viewer, fillWith(lines, own, extra));
        // A category the viewer cannot open says so on its cell.
        if (!shop.getShopFacade().isOpenTo(viewer, category)) {
            // The locked note is appended after the filled lore and is not passed through
            // PlaceholderAPI.
            lore.addAll(Arrays.asList(Translations.t("category-locked-lore",
                    "%category%", Text.color(category.getDisplayName()))));
        }
        return virtual
                .withDisplayName(placeholderApi(viewer, fillWith(template.getDisplayName(), own, extra)))
                .withLore(lore)
                .withFlag(ItemFlag.HIDE_ATTRIBUTES);
    }

    /**
     * Open a category, refusing with a message when the viewer may not enter it.
     *
     * @param viewer opening
     * @param category to open
     * @param template its cell, for its actions
     */
    protected void enter(Player viewer, Category category,
                         ContainerItemsConfiguration.NonSlotItemConfiguration template) {
        // A refused open runs the store's deny handling and the refusal message, and neither click
        // actions nor the category screen follow.
        if (!shop.getShopFacade().isOpenTo(viewer, category)) {
            shop.getTransactionFacade().deny(viewer, model);
            shop.getShopFacade().refuseOpen(category, viewer);
            return;
        }
        cue(viewer, model.getClickActions());
        run(template.getActions(), viewer, categoryPlaceholders(category));
        new CategoryMenu(shop, model, category, this).open(viewer);
    }

    /**
     * The lore a category cell shows, with one copy of each {@code %category_lore%} line per
     * line of the category's lore.
     *
     * @param lines the lore template
     * @param category described
     * @return the lore template with the category's lore in its place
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
            // When the category has no lore, placeholder lines are dropped rather than kept empty.
            if (lore == null) {
                continue;
            }
            for (String entry : lore) {
                expanded.add(line.replace(CATEGORY_LORE, entry));
            }
        }
        return expanded;
    }

    /**
     * The item name to show in messages, taken from the built item.
     *
     * @param item the entry
     * @return the name
     */
    protected String itemName(ShopItem item) {
        return Text.itemName(item.build());
    }

    /**
     * {@code amount} formatted as money for this store and item.
     *
     * @param item the entry being priced
     * @param amount the figure
     * @return it as money
     */
    protected String money(ShopItem item, double amount) {
        return shop.getShopFacade().format(model, item, amount);
    }

    /**
     * As {@link #money(ShopItem, double)}, formatted for the given direction.
     *
     * @param item the entry being priced
     * @param amount the figure
     * @param buying the direction to show
     * @return it as money
     */
    protected String money(ShopItem item, double amount, boolean buying) {
        return shop.getShopFacade().format(model, item, amount, buying);
    }

    /**
     * Copy a stack's lore as plain text.
     *
     * @param stack the stack
     * @return the lore, empty when it has none
     */
    protected static List<String> loreOf(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        List<String> lore = new ArrayList<>();
        if (meta != null && meta.hasLore()) {
            // Lore is taken through the rich stack wrapper and reduced to plain text, so
            // formatting is lost.
            for (com.norsavo.phoenixshop.sdk.api.text.Text component : RItemStack.of(stack).lore()) {
                lore.add(component.toPlainText());
            }
        }
        return lore;
    }

    /**
     * Replace each key in {@code pairs} with its value in {@code text}, in order.
     *
     * @param text text
     * @param pairs key/value pairs
     * @return result
     */
    private static String replace(String text, Object[] pairs) {
        String result = text;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            result = result.replace(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
        }
        return result;
    }
}
