/*
 * Builds a six-row editor panel that lists player shops in a paginated grid, with fixed controls
 * to switch the feature on or off, filter by kind, mode and item status, and search by text. Each
 * filter control writes its choice into the container view's metadata and calls updateView; the
 * list is filled from matching, which reads those choices back. matching also stores the item
 * check it builds under a metadata key, so entry rendering and the drop-click update reuse that
 * check instead of building their own. Clicks on an entry are dispatched by click type to edit,
 * teleport, confirm-then-delete, hand out the item or update the item.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Editor panel listing the player shops: filter and search them, teleport to,
 * delete or edit a shop, hand out its item, and switch the player-shops feature
 * on or off.
 */
public class PlayerShopsAdminLayout extends EditorFacade.EditorLayout {

    /**
     * Metadata keys on the container view. Each of the first four holds one filter's current
     * choice, so the choice is kept across updates of the same view. CHECK holds the item check
     * built by the last listing.
     */
    private static final String TYPE = "player-shops-type";
    private static final String MODE = "player-shops-mode";
    private static final String SEARCH = "player-shops-search";
    private static final String ITEMS = "player-shops-item-status";
    private static final String CHECK = "player-shops-item-check";
    /** Search input that clears the search. */
    private static final String CLEAR = "-";

    /** Which shops are listed: all of them, player shops only, or admin shops only. */
    enum Type {
        ALL, PLAYER, ADMIN;

        /**
         * Builds the translation key from the lower-cased constant name, e.g. PLAYER gives
         * "editor.player-shops.types.player". Locale.ROOT keeps the lower-casing independent of
         * the server's default locale.
         */
        Translatable title() { return Translatable.key("editor.player-shops.types." + name().toLowerCase(Locale.ROOT)); }
    }

    private enum Mode {
        /**
         * BUY, SELL and BOTH must keep the same names as the PlayerShopMode constants, because
         * matching converts them with PlayerShopMode.valueOf(mode.name()). ALL never reaches that
         * conversion.
         */
        ALL, BUY, SELL, BOTH;

        Translatable title() { return Translatable.key("editor.player-shops.modes." + name().toLowerCase(Locale.ROOT)); }
    }

    /**
     * Filters the shops by their item check: outdated items (or old copies left
     * over), or missing items.
     */
    private enum ItemFilter {
        /**
         * ALL lists every shop without running the item check as a filter. matches handles only
         * MISSING and OUTDATED.
         */
        ALL, OUTDATED, MISSING;

        Translatable title() { return Translatable.key("editor.player-shops.item-filters." + name().toLowerCase(Locale.ROOT)); }
    }

    /**
     * Field names matter here: shop (inherited) is the plugin, while shops is the player-shop
     * manager. In methods taking a PlayerShop parameter named shop, the plugin is reached as
     * this.shop.
     */
    private final PlayerShopsManager shops;
    /** The kind every entry is restricted to, or {@code null} to let the viewer pick. */
    private final Type preset;

    public PlayerShopsAdminLayout(PhoenixShop shop, ContainerLayout parent) {
        // Passes no preset, so the viewer gets the kind selector and the generic title.
        this(shop, parent, null);
    }

    public PlayerShopsAdminLayout(PhoenixShop shop, ContainerLayout parent, Type preset) {
        // A preset picks its own title key, e.g. ADMIN gives "editor.titles.player-shops-admin".
        super(shop, Translatable.key(preset == null ? "editor.titles.player-shops" :
            "editor.titles.player-shops-" + preset.name().toLowerCase(Locale.ROOT)), parent);
        this.shops = shop.getPlayerShopsManager();
        this.preset = preset;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView containerView) {
        // The entry list is added first. The controls below are fixed-position components on top
        // of it.
        addComponent(containerView, new Entries());

        // The flag is read once while the panel is prepared, and it picks both the dye icon and
        // the toggle's initial value.
        boolean enabled = shop.getChestShopSettings().isPlayerShopsEnabled();
        addComponent(containerView, new EditableBoolean(SlotCompound.from(2, 6),
            createData(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                title("player-shops", "status"),
                description("player-shops", "status")),
            label("status"),
            enabled
        ).setOnValueChange(value -> {
            // Writes the setting, queues the settings file to be saved, then refreshes the view.
            // The dye colour was chosen from the old value when the toggle was built.
            shop.getChestShopSettings().setPlayerShopsEnabled(value);
            shop.getChestShopSettingsWorker().queueSave();
            refresh(containerView);
        }).setFixedPosition(true));

        // The kind selector exists only without a preset. With a preset, matching ignores the TYPE
        // metadata anyway.
        if (preset == null) addComponent(containerView, new EditableListOption<>(SlotCompound.from(6, 6),
            createData(Material.HOPPER, title("player-shops", "type"), description("player-shops", "type")),
            Arrays.asList(Type.values()),
            containerView.getMetadata(TYPE, Type.ALL)
        ).setItemFormatter(Type::title).setOnOptionChange(value -> {
            // Storing the choice and then calling updateView makes the list read the new choice
            // back through matching.
            containerView.setMetadata(TYPE, value, true);
            containerView.updateView();
        }).setFixedPosition(true));
        addComponent(containerView, new EditableListOption<>(SlotCompound.from(7, 6),
            createData(Material.COMPARATOR, title("player-shops", "mode"), description("player-shops", "mode")),
            Arrays.asList(Mode.values()),
            containerView.getMetadata(MODE, Mode.ALL)
        ).setItemFormatter(Mode::title).setOnOptionChange(value -> {
            containerView.setMetadata(MODE, value, true);
            containerView.updateView();
        }).setFixedPosition(true));
        addComponent(containerView, new EditableListOption<>(SlotCompound.from(8, 6),
            createData(Material.ANVIL, title("player-shops", "item-status"),
                description("player-shops", "item-status")),
            Arrays.asList(ItemFilter.values()),
            containerView.getMetadata(ITEMS, ItemFilter.ALL)
        ).setItemFormatter(ItemFilter::title).setOnOptionChange(value -> {
            containerView.setMetadata(ITEMS, value, true);
            containerView.updateView();
        }).setFixedPosition(true));
        addComponent(containerView, new EditableString(SlotCompound.from(3, 6),
            createData(Material.NAME_TAG, title("player-shops", "search"),
                description("player-shops", "search")),
            label("search"),
            containerView.getMetadata(SEARCH, "")
        ).setOnValueChange(value -> {
            // The input is trimmed and lower-cased because matching compares it against
            // lower-cased shop fields. For example, "  Diamond " is stored as "diamond", and " - "
            // trims to "-" and clears the search to "".
            containerView.setMetadata(SEARCH, CLEAR.equals(value.trim()) ? ""
                : value.trim().toLowerCase(Locale.ROOT), true);
            containerView.updateView();
        }).setFixedPosition(true));
    }

    /** The shops matching the active filters, item check included, unpaged. */
    private List<PlayerShop> matching(ContainerView containerView) {
        // A preset always overrides whatever kind is stored in the metadata.
        Type type = preset != null ? preset : containerView.getMetadata(TYPE, Type.ALL);
        Mode mode = containerView.getMetadata(MODE, Mode.ALL);
        String search = containerView.getMetadata(SEARCH, "");
        ItemFilter items = containerView.getMetadata(ITEMS, ItemFilter.ALL);
        // A new item check is built on every listing and stored before the loop. Rendering then
        // reads this same instance through checkOf.
        PlayerShopItemCheck check = new PlayerShopItemCheck(shop);
        List<PlayerShop> found = new ArrayList<>();
        // Stored so the entries rendered from this listing reuse the same check.
        containerView.setMetadata(CHECK, check, false);
        for (PlayerShop entry : shops.all()) {
            // && binds tighter than ||, so the PLAYER filter skips admin shops and the ADMIN
            // filter skips non-admin shops. ALL skips neither.
            if (type == Type.PLAYER && entry.isAdmin() || type == Type.ADMIN && !entry.isAdmin()) continue;
            // The comparison is exact equality. A shop in BOTH mode is therefore not listed under
            // the BUY or SELL filter, only under BOTH or ALL.
            if (mode != Mode.ALL && entry.getMode() != PlayerShopMode.valueOf(mode.name())) continue;
            // A non-empty search keeps a shop if its item name, owner label or shop name contains
            // the search text. An empty search keeps every shop.
            if (!search.isEmpty()
                && !entry.getItemName().toLowerCase(Locale.ROOT).contains(search)
                && !entry.getOwnerLabel().toLowerCase(Locale.ROOT).contains(search)
                && !entry.getName().toLowerCase(Locale.ROOT).contains(search)) continue;
            // The check runs here only when an item filter is active. The result decides through
            // matches whether the shop stays.
            if (items != ItemFilter.ALL && !matches(items, check.check(entry))) continue;
            found.add(entry);
        }
        return found;
    }

    private static boolean matches(ItemFilter filter, PlayerShopItemCheck.Result result) {
        // Only MISSING and OUTDATED reach this method. MISSING requires the MISSING status.
        // Anything else is treated as OUTDATED, which also accepts a shop whose item is current
        // but that has at least one old copy.
        if (filter == ItemFilter.MISSING) return result.getStatus() == PlayerShopItemCheck.Status.MISSING;
        return result.getStatus() == PlayerShopItemCheck.Status.OUTDATED || result.getOldCopies() > 0;
    }

    /** The check stored by the last listing, or a fresh one; never {@code null}. */
    private PlayerShopItemCheck checkOf(ContainerView containerView) {
        // Falls back to a fresh check when the view holds none under CHECK, so callers never get
        // null.
        PlayerShopItemCheck check = containerView.getMetadataOrNull(CHECK, PlayerShopItemCheck.class);
        return check == null ? new PlayerShopItemCheck(shop) : check;
    }

    private String statusText(PlayerShopItemCheck.Status status) {
        // The status name is lower-cased into the key, and only the first line of the translation
        // is used.
        return Translations.t("editor.player-shops.item-states." + status.name().toLowerCase(Locale.ROOT))[0];
    }

    /** Updates the shop's item through the item check and refreshes its sign. */
    private void update(ContainerView containerView, PlayerShop shop) {
        // If the check's update returns false, the method stops: the manager is not told of a
        // change, the sign is not touched and the view is not updated.
        if (!checkOf(containerView).update(shop)) return;
        this.shops.changed(shop);
        // The sign is refreshed through the scheduler at the sign's location.
        Location at = shop.getSign().isEmpty() ? null : LocationUtil.unserialize(shop.getSign());
        // The sign refresh runs only when the shop has a stored sign location that unserialises to
        // a location with a world. It is scheduled at that location rather than run here.
        if (at != null && at.getWorld() != null) this.shop.getScheduler().execute(at, () -> this.shops.refreshSign(shop));
        // Redraws the list so the entry's item status reflects the update.
        containerView.updateView();
    }

    /**
     * On confirm, the shop is removed from the manager and this panel reopens for the viewer. On
     * cancel, the panel simply reopens.
     */
    private void delete(Player viewer, PlayerShop shop) {
        // Asks for confirmation before removing the shop.
        new ConfirmLayout(this.shop, Translatable.key("editor.titles.confirm"),
            icon(shop),
            Translatable.literal(shop.getItemName()),
            Translatable.key("editor.player-shops.delete", "%owner%", shop.getOwnerLabel()),
            () -> { this.shops.remove(shop); open(viewer); },
            () -> open(viewer)
        ).open(viewer);
    }

    /** Moves the viewer in front of the shop. */
    private void teleport(Player viewer, PlayerShop shop) {
        // Delegates to the static overload, passing the plugin (this.shop), not the player shop.
        teleport(this.shop, viewer, shop);
    }

    /** Moves the viewer to the spot in front of a shop's sign. */
    public static void teleport(PhoenixShop plugin, Player viewer, PlayerShop shop) {
        Location at = PlayerShopListLayout.front(shop);
        // When PlayerShopListLayout.front finds no spot, nothing happens: the inventory stays open
        // and no message is sent.
        if (at == null) return;
        viewer.closeInventory();
        plugin.getScheduler().teleport(viewer, at);
        viewer.sendMessage(Translations.t("player-shops.teleported",
            "%item%", shop.getItemName(), "%owner%", shop.getOwnerLabel()));
    }

    private static ItemStack icon(PlayerShop shop) {
        ItemStack item = shop.unit();
        // AIR means the shop has no item set, and an air stack cannot be shown as an icon, so a
        // chest stands in for it.
        return item.getType() == Material.AIR ? new ItemStack(Material.CHEST) : item;
    }

    /** Gives the viewer the shop's item, dropping what does not fit. */
    private static void receive(Player viewer, PlayerShop shop) {
        ItemStack item = shop.unit();
        // A shop without an item gives nothing and sends no message.
        if (item.getType() == Material.AIR) return;
        // Bukkit's addItem returns the stacks that did not fit. Each one is dropped at the
        // viewer's location so nothing is lost.
        for (ItemStack left : viewer.getInventory().addItem(item).values()) {
            viewer.getWorld().dropItem(viewer.getLocation(), left);
        }
        viewer.sendMessage(Translations.t("player-shops.received-item", "%item%", shop.getItemName()));
    }

    private final class Entries extends SimplePaginatedList<PlayerShop> {

        Entries() {
            // The list is filled by calling matching on the view, so every active filter and the
            // search apply to what is paged.
            super(SlotCompound.fromGrid(10, 3, 7),
                new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                PlayerShopsAdminLayout.this::matching);

            setOnItemRender((context, slot, item, entry) -> {
                Currency currency = shop.getCurrencies().get(entry.getCurrency());
                LoreBuilder lore = LoreBuilder.builder(PlayerShopsAdminLayout.this);
                // The shop-name line appears only for named shops. Owner, mode and trade amount
                // are always shown.
                if (entry.hasName()) lore.attribute(label("shop-name"), entry.getName());
                lore
                    .attribute(label("owner"), entry.getOwnerLabel())
                    .attribute(label("mode"), Translations.t(
                        "editor.player-shops.modes." + entry.getMode().name().toLowerCase(Locale.ROOT))[0])
                    .attribute(label("amount"), Translations.t(
                        "editor.colored-amount", "%amount%", entry.getTradeAmount())[0]);
                // The buy price is shown unless the shop only sells, and the sell price unless it
                // only buys. A BOTH shop shows both.
                if (entry.getMode() != PlayerShopMode.SELL) lore.attribute(label("buy"), Translations.t(
                    "editor.colored-price.buy", "%price%", entry.priceText(currency, entry.getBuyPrice()))[0]);
                if (entry.getMode() != PlayerShopMode.BUY) lore.attribute(label("sell"), Translations.t(
                    "editor.colored-price.sell", "%price%", entry.priceText(currency, entry.getSellPrice()))[0]);
                // Uses the check stored by the listing, so the status shown matches what the item
                // filter used.
                PlayerShopItemCheck.Result result = checkOf(context.getContainerView()).check(entry);
                lore.attribute(label("item-status"), statusText(result.getItem()), true);
                // The payment status is shown only for shops that pay in items.
                if (entry.paysInItems()) {
                    lore.attribute(label("payment-status"), statusText(result.getPayment()));
                }
                // These hints mirror the click handler below: left edits, shift-left teleports,
                // right deletes and shift-right hands out the item.
                List<ClickAction> actions = new ArrayList<>(Arrays.asList(
                    ClickAction.EDIT(ClickAction.ClickType.LEFT, label("shop")),
                    new ClickAction(ClickAction.ClickType.SHIFT_LEFT, label("teleport")),
                    ClickAction.DELETE(ClickAction.ClickType.RIGHT, label("shop")),
                    ClickAction.RECEIVE(ClickAction.ClickType.SHIFT_RIGHT, label("item"))));
                // The drop hint is listed only when the item is updatable. The click handler does
                // not test this itself and leaves the decision to update.
                if (result.isUpdatable()) actions.add(new ClickAction(ClickAction.ClickType.DROP, label("update-item")));
                // The lore ends with the location block and the action hints, then warnings for
                // admin shops and old copies, and an error for pending shops.
                item
                    .withItem(icon(entry))
                    .withDisplayName(Translations.t(
                        "editor.player-shops.entry.title", "%item%", entry.getItemName())[0])
                    .withLore(lore
                        .block(entry.getLocationLabel(), true)
                        .actions(actions)
                        .warning(entry::isAdmin, Translatable.key("editor.player-shops.admin"))
                        .warning(() -> result.getOldCopies() > 0, Translatable.key(
                            "editor.player-shops.old-copies", "%amount%", result.getOldCopies()))
                        .error(entry::isPending, Translatable.key("editor.player-shops.pending"))
                        .build());
            });

            setOnItemClick((context, slot, entry) -> {
                Player player = context.getViewer();
                // DROP is tested first and shift before the plain branches, so a shift-click never
                // reaches delete or edit.
                if (context.getClick() == ClickType.DROP) {
                    update(context.getContainerView(), entry);
                } else if (context.isShiftClick()) {
                    if (context.isLeftClick()) teleport(player, entry);
                    else if (context.isRightClick()) receive(player, entry);
                } else if (context.isRightClick()) {
                    delete(player, entry);
                } else if (context.isLeftClick()) {
                    // Opens the single-shop editor for the clicked entry, using the plugin and the
                    // manager.
                    new PlayerShopLayout(PlayerShopsAdminLayout.this.shop,
                        PlayerShopsAdminLayout.this.shops, entry, false).open(player);
                }
            });
        }
    }
}
