/*
 * Builds the root editor menu: a 5-row screen of navigation buttons to shops, admin signs, audit,
 * history, prices, player shops, currencies, settings, global menus, migrations and addons, with
 * close and reload controls on the bottom row. In the lite edition, premium entries become
 * non-navigating buttons with a premium-only error and an upgrade warning. addAddonButton returns
 * its component, so callers can chain extra errors such as coming-soon. addScreens ends by
 * starting a loop scan whose callback refreshes the still-open view, so the audit count can change
 * from the checking text to a number.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.adminsigns.AdminSignsLayout;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.menus.EditorGlobalMenusLayout;
import com.norsavo.phoenixshop.history.HistoryTypesLayout;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XEnchantment;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.playershops.ChestShopsLayout;
import com.norsavo.phoenixshop.pricing.PricesLayout;
import com.norsavo.phoenixshop.registries.EditorScreen;
import com.norsavo.phoenixshop.registries.EditorScreens;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EditorMainLayout extends EditorFacade.EditorLayout {

    public EditorMainLayout(PhoenixShop shop) {
        // The title carries the plugin version from the platform description, and the parent is
        // null because this menu sits above every other editor layout.
        super(shop, Translatable.key("editor.titles.main",
                "%version%", shop.getPlatform().getDescription().getVersion()), null);
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView inventory) {
        addComponent(inventory, new NavigableComponent(
                SlotCompound.from(2, 2),
                createData(
                        XMaterial.CHEST,
                        title("main", "shops"),
                        description("main", "shops")
                ),
                new EditorShopsLayout(shop, this)));

        addScreens(inventory);

        // add wands (premium feature)
        ItemStack stick = XMaterial.STICK.parseItem();
        // Unbreaking plus HIDE_ENCHANTS makes the stick glow without showing an enchantment line.
        ItemMeta stickMeta = stick.getItemMeta();
        stickMeta.addEnchant(XEnchantment.UNBREAKING.get(), 1, true);
        stickMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        stick.setItemMeta(stickMeta);
        // Both wand and stand buttons get a coming-soon error on top of whatever addAddonButton
        // adds.
        addAddonButton(inventory, SlotCompound.from(7, 3), stick, "sell-wands",
                "SellWands", "Sell Wands")
                .addError(Translatable.key("editor.coming-soon"));
        addAddonButton(inventory, SlotCompound.from(8, 3),
                XMaterial.PURPLE_SHULKER_BOX.parseItem(), "shop-stands",
                "ShopStands", "Shop Stands")
                .addError(Translatable.key("editor.coming-soon"));

        // Black filler panes in every column of row 5; the buttons added below in columns 2, 3, 5,
        // 7 and 8 of that row are added after this loop.
        for (int i = 1; i <= 9; i++) {
            addComponent(inventory, createComponent(SlotCompound.from(i, 5), createData(
                    XMaterial.BLACK_STAINED_GLASS_PANE,
                    Translatable.literal("")
            )).setFixedPosition(true));
        }

        addComponent(inventory, new NavigableComponent(
                SlotCompound.from(6, 3),
                createData(
                        XMaterial.COMPARATOR,
                        title("main", "settings"),
                        description("main", "settings")
                ),
                new EditorSettingsLayout(shop, this)
        ));
        addComponent(inventory, new NavigableComponent(
                SlotCompound.from(8, 5),
                createData(
                        XMaterial.PAINTING,
                        title("main", "menus"),
                        description("main", "menus")
                ),
                new EditorGlobalMenusLayout(shop, this)
        ).setFixedPosition(true));

        // Lite edition: the addons button has no target layout, only the premium-only error and
        // upgrade warning.
        if (shop.isLite()) {
            addComponent(inventory, createComponent(
                    SlotCompound.from(3, 5),
                    createData(
                            XMaterial.CAKE,
                            title("main", "addons"),
                            description("main", "addons")
                    ))
                    .addError(Translatable.key("editor.premium-only"))
                    .addWarning(Translatable.key("editor.upgrade"))
                    .setFixedPosition(true));

        } else {
            addComponent(inventory, new NavigableComponent(
                    SlotCompound.from(3, 5),
                    createData(
                            XMaterial.CAKE,
                            title("main", "addons"),
                            description("main", "addons")
                    ),
                    new EditorAddonsLayout(shop, this))
                    .setFixedPosition(true));
        }
        // The or() fallback gives bone meal when the guster banner pattern material isn't
        // available on the running server version.
        addComponent(inventory, new NavigableComponent(
                SlotCompound.from(2, 5),
                createData(
                        XMaterial.GUSTER_BANNER_PATTERN.or(XMaterial.BONE_MEAL),
                        title("main", "migrations"),
                        description("main", "migrations")
                ), new EditorMigrationsLayout(shop, this)
        ).setFixedPosition(true));

        addComponent(inventory, createComponent(
                SlotCompound.from(5, 5),
                createData(
                        XMaterial.BARRIER,
                        title("main", "close")
                ),
                Lists.newArrayList(
                        EditorFacade.select("close")
                ),
                context -> context.getViewer().closeInventory())
                .setFixedPosition(true));

        addComponent(inventory, createComponent(
                SlotCompound.from(7, 5),
                createData(
                        XMaterial.EMERALD,
                        title("main", "reload"),
                        description("main", "reload")
                ),
                Lists.newArrayList(
                        ClickAction.RELOAD
                ),
                context -> {
                    // On success, the viewer gets the reloaded shop count, the inventory closes
                    // and EditorFacade.forget runs for the viewer. On failure, the exception
                    // message is sent (String.valueOf makes a null message print as "null") and
                    // the inventory closes without forget.
                    try {
                        shop.reload();
                        context.getViewer().sendMessage(Translations.t("reloaded",
                                "%shops%", String.valueOf(shop.getShopsManager().getShops().size())));
                        context.getViewer().closeInventory();
                        EditorFacade.forget(context.getViewer());
                    } catch (Exception e) {
                        context.getViewer().sendMessage(Translations.t("reload-failed",
                                "%message%", String.valueOf(e.getMessage())));
                        context.getViewer().closeInventory();
                    }
                }
        ).setFixedPosition(true));
    }

    /**
     * Adds one premium addon entry point: premium-only in the lite edition,
     * otherwise flagged with an error while the addon is not enabled.
     */
    private ClickableComponent<?> addAddonButton(ContainerView inventory, SlotCompound slot,
                                                 ItemStack icon, String key, String addonName, String displayName) {
        // Lite edition: the click actions are hidden and no click handler is given, so the button
        // only shows its error and warning.
        if (shop.isLite()) {
            ClickableComponent<?> button = createComponent(slot, createData(icon,
                    title("main", key), description("main", key)))
                    .addError(Translatable.key("editor.premium-only"))
                    .addWarning(Translatable.key("editor.upgrade"));
            button.setShowClickActions(false);
            addComponent(inventory, button);
            return button;
        }

        // NAVIGATE is listed only when the addon is enabled, and the handler does nothing either
        // way. The addon-required error is added only when the addon is not enabled.
        boolean loaded = shop.getAddonRegistry().isAddonEnabled(addonName);
        ClickableComponent<?> button = createComponent(slot, createData(icon,
                title("main", key), description("main", key)),
                loaded ? Lists.newArrayList(ClickAction.NAVIGATE) : Lists.newArrayList(),
                context -> {})
                .addError(!loaded, Translatable.key("editor.addon-required",
                        "%addon%", displayName));
        addComponent(inventory, button);
        return button;
    }

    private void addScreens(ContainerView inventory) {
        EditorScreens screens = shop.getEditorScreens();

        // admin signs
        addComponent(inventory, new NavigableComponent(
                SlotCompound.from(4, 2),
                createData(
                        EditorScreen.SIGNS.getIcon(),
                        title("signs", "open"),
                        description("signs", "open")
                ),
                new AdminSignsLayout(this.shop, this.shop.getAdminSigns(), this)));

        // Audit
        addScreen(inventory, SlotCompound.from(4, 3), EditorScreen.AUDIT,
                screens.create(EditorScreen.AUDIT, shop, this),
                "%amount%", loopsFound());

        // History
        addScreen(inventory, SlotCompound.from(2, 3), EditorScreen.HISTORY,
                new HistoryTypesLayout(shop, this));

        // Prices
        addScreen(inventory, SlotCompound.from(3, 3), EditorScreen.PRICES,
                new PricesLayout(shop, shop.getPricing(), this));

        // player shops
        addComponent(inventory, new NavigableComponent(
                SlotCompound.from(3, 2),
                createData(
                        EditorScreen.PLAYER_SHOPS.getIcon(),
                        EditorScreen.PLAYER_SHOPS.getTitle(),
                        withNote(EditorScreen.PLAYER_SHOPS.getDescription(),
                                shop.isLite(),
                                "editor.lite-limits.admin-chest-shops",
                                "%count%", shop.getPlayerShopsManager().adminCount(),
                                "%limit%", Limits.adminChestShops(shop.getEdition()))
                ),
                new ChestShopsLayout(shop, this)
        ));

        addComponent(inventory, new NavigableComponent(
                SlotCompound.from(6, 2),
                createData(
                        XMaterial.SUNFLOWER,
                        title("settings", "currencies"),
                        description("settings", "currencies")
                ),
                new EditorCurrenciesLayout(shop, this)
        ));

        // boosters (coming soon) and autosell addon screens
        addAddonScreen(inventory, SlotCompound.from(8, 2), EditorScreen.BOOSTERS,
                screens.create(EditorScreen.BOOSTERS, shop, this), "Sell Boosters")
                .addError(Translatable.key("editor.coming-soon"));
        // Unlike boosters, AutoSell gets no extra coming-soon error.
        addAddonScreen(inventory, SlotCompound.from(7, 2), EditorScreen.AUTOSELL,
                screens.create(EditorScreen.AUTOSELL, shop, this), "AutoSell");

        // Runs last, after every button exists, so a scan result can refresh a fully built view.
        countLoops(inventory);
    }

    private String loopsFound() {
        // A negative last count means no scan result yet, and it shows as the checking text
        // instead of a number.
        int found = shop.getLoopScanner().getLastCount();
        return found < 0 ? Translations.t("audit.loops-checking")[0] : String.valueOf(found);
    }

    private void countLoops(ContainerView inventory) {
        // A fresh result skips rescanning. Otherwise, the callback redraws only while this view is
        // open and its viewer is online, so a scan that ends after the menu closes changes
        // nothing.
        if (shop.getLoopScanner().isFresh()) return;
        shop.getLoopScanner().scan(loops -> {
            if (inventory.isClosed() || !inventory.getViewer().isOnline()) return;
            refresh(inventory);
        });
    }


}
