package com.norsavo.phoenixshop.editor.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.LayoutElements;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.menus.ChestPreviewMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopListMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopMarketMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopNotificationsMenuConfiguration;
import com.norsavo.phoenixshop.menus.ChestShopTradeMenuConfiguration;
import com.norsavo.phoenixshop.menus.RemoveStaffMenuConfiguration;
import com.norsavo.phoenixshop.menus.ShopMenus;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Global menus layout.
 *
 * <p>Lists every menu for one group. The built-in groups are:
 * <ul>
 *   <li>{@code global} - the default group.</li>
 *   <li>{@code chest-shops} - the chest-shops menus: the listing, find, market,
 *       trade, notifications, preview and remove-staff menus.</li>
 * </ul>
 * Further menus are added through {@link #register}.
 */
public class EditorGlobalMenusLayout extends EditorFacade.EditorLayout {

    /**
     * The default group.
     */
    public static final String GLOBAL = "global";

    /**
     * The name prefix of the chest-shops menus.
     */
    public static final String CHEST_SHOPS = "chest-shops/";

    /**
     * The chest-shops group.
     */
    public static final String CHEST_SHOPS_GROUP = "chest-shops";

    /**
     * A registered menu.
     */
    @AllArgsConstructor
    private static final class Menu {
        /**
         * The menu group.
         */
        private final String group;

        /**
         * The menu name.
         */
        private final String name;

        /**
         * The icon shown in the overview.
         */
        private final Material icon;

        /**
         * The built-in defaults for the menu.
         */
        private final Supplier<? extends ContainerConfiguration> defaults;

        /**
         * The premium feature gating the menu, or null when always available.
         */
        private final String premiumFeature;

        /**
         * Creates a menu that is always available.
         *
         * @param group    the menu group
         * @param name     the menu name
         * @param icon     the overview icon
         * @param defaults the built-in defaults
         */
        private Menu(String group, String name, Material icon,
                     Supplier<? extends ContainerConfiguration> defaults) {
            // A null premium feature marks the menu as always available; locked() and
            // createFiles() both test for null.
            this(group, name, icon, defaults, null);
        }
    }

    /**
     * Every registered menu.
     */
    private static final List<Menu> MENUS = new CopyOnWriteArrayList<>(Arrays.asList(
            new Menu(CHEST_SHOPS_GROUP, CHEST_SHOPS + "list", Material.CHEST,
                    () -> new ChestShopListMenuConfiguration("Chest Shops")),
            new Menu(CHEST_SHOPS_GROUP, CHEST_SHOPS + "find", Material.SPYGLASS,
                    () -> new ChestShopListMenuConfiguration("Shops: %item%")),
            new Menu(CHEST_SHOPS_GROUP, CHEST_SHOPS + "market", Material.EMERALD,
                    ChestShopMarketMenuConfiguration::new, "chest-shop-market"),
            new Menu(CHEST_SHOPS_GROUP, CHEST_SHOPS + "trade", Material.GOLD_INGOT,
                    ChestShopTradeMenuConfiguration::new),
            new Menu(CHEST_SHOPS_GROUP, CHEST_SHOPS + "notifications", Material.BELL,
                    ChestShopNotificationsMenuConfiguration::new),
            new Menu(CHEST_SHOPS_GROUP, CHEST_SHOPS + "preview", Material.ITEM_FRAME,
                    ChestPreviewMenuConfiguration::new),
            new Menu(CHEST_SHOPS_GROUP, CHEST_SHOPS + "remove-staff", Material.PLAYER_HEAD,
                    RemoveStaffMenuConfiguration::new, "chest-shop-staff")
    ));

    /**
     * The group shown by this layout.
     */
    private final String group;

    /**
     * Registers an always-available menu in the global group.
     */
    public static void register(String name, Material icon, Supplier<? extends ContainerConfiguration> defaults) {
        register(GLOBAL, name, icon, defaults);
    }

    /**
     * Registers an always-available menu.
     *
     * @param group    the group it belongs to
     * @param name     the menu name (a name already registered is replaced)
     * @param icon     the overview icon
     * @param defaults the built-in defaults
     */
    public static void register(String group, String name, Material icon,
                                Supplier<? extends ContainerConfiguration> defaults) {
        register(group, name, icon, defaults, null);
    }

    /**
     * Registers a menu, optionally gated behind a premium feature.
     *
     * @param group          the group it belongs to
     * @param name           the menu name (a name already registered is replaced)
     * @param icon           the overview icon
     * @param defaults       the built-in defaults
     * @param premiumFeature the feature that locks the menu on LITE builds, or null to
     *                       always make it available
     */
    public static void register(String group, String name, Material icon,
                                Supplier<? extends ContainerConfiguration> defaults, String premiumFeature) {
        // Removal matches on name only, whatever the group, so registering an existing name with
        // another group moves it there. The new entry is appended, so a replaced menu moves to the
        // end of the overview order.
        MENUS.removeIf(menu -> menu.name.equals(name));
        // Menus are listed in the order they were added.
        MENUS.add(new Menu(group, name, icon, defaults, premiumFeature));
    }

    /**
     * Unregisters a previously registered menu.
     *
     * @param name the menu name
     */
    public static void unregister(String name) {
        // Unknown names are ignored; the list is left unchanged.
        MENUS.removeIf(menu -> menu.name.equals(name));
    }

    /**
     * Whether any menu is registered under the given group.
     *
     * @param group the group name
     * @return true if the group has menus
     */
    public static boolean hasMenus(String group) {
        // The copy-on-write list is iterated over a snapshot, so registrations made meanwhile
        // never throw here.
        for (Menu menu : MENUS) {
            if (menu.group.equals(group)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the file of every available menu whose name starts with the given prefix.
     *
     * @param menus  the shop menus service
     * @param prefix the file-name prefix
     * @param lite   whether the plugin is running the LITE edition
     */
    public static void createFiles(ShopMenus menus, String prefix, boolean lite) {
        for (Menu menu : MENUS) {
            // Matching is on the name prefix, not the group. CHEST_SHOPS covers every built-in
            // entry, and an empty prefix matches every menu.
            if (!menu.name.startsWith(prefix)) {
                continue;
            }

            // On LITE, gated menus get no file, because they can only be teased and never opened.
            if (lite && menu.premiumFeature != null) {
                continue;
            }

            // The defaults supplier is handed over rather than a built configuration, so defaults
            // are only constructed when the service needs them.
            menus.global(menu.name, menu.defaults);
        }
    }

    /**
     * Constructs the global layout for the global group.
     *
     * @param plugin the plugin instance
     * @param parent the parent container layout
     */
    public EditorGlobalMenusLayout(PhoenixShop plugin, ContainerLayout parent) {
        // The no-group constructor always shows the global group under the global-menus title.
        this(plugin, Translatable.key("editor.titles.global-menus"), GLOBAL, parent);
    }

    /**
     * Constructs the global layout for a group.
     *
     * @param plugin the plugin instance
     * @param title  the title
     * @param group  the group to show
     * @param parent the parent container layout
     */
    public EditorGlobalMenusLayout(PhoenixShop plugin, Translatable title, String group, ContainerLayout parent) {
        super(plugin, title, parent);
        this.group = group;
    }

    /**
     * The menus of the group shown by this layout.
     */
    private List<Menu> menus() {
        // A fresh list is built on each call, so the page reflects registrations made after the
        // layout was created.
        List<Menu> shown = new ArrayList<>();
        for (Menu menu : MENUS) {
            if (menu.group.equals(group)) {
                shown.add(menu);
            }
        }

        return shown;
    }

    /**
     * Whether a menu is locked on the LITE edition.
     */
    private boolean locked(Menu menu) {
        // A menu is locked only when it is both gated and running on LITE; full builds never lock.
        return menu.premiumFeature != null && shop.isLite();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int rows() {
        // Six rows leave room for the three-row list plus the paging slots.
        return 6;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepare(ContainerView menu) {
        addComponent(menu, new MenusList());
    }

    /**
     * The list of menus of the group.
     */
    private class MenusList extends SimplePaginatedList<Menu> {

        /**
         * Creates the list.
         */
        MenusList() {
            // The data function calls menus() on every refresh rather than caching a list.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    data -> menus());

            setOnItemRender((context, slot, item, menu) -> {
                // Only the part after the last '/' is humanized, e.g. "chest-shops/remove-staff"
                // gives "remove-staff". A name without '/' gives index -1 + 1 = 0, so the whole
                // name is used. [0] keeps the first translated line as the display name.
                String title = Translations.t("editor.menus.menu.title",
                        "%name%", LayoutElements.humanize(menu.name.substring(menu.name.lastIndexOf('/') + 1)),
                        "%identifier%", menu.name)[0];

                // The built lore is copied into an ArrayList because the locked branch appends to
                // it.
                List<String> lore = new ArrayList<>(LoreBuilder.builder(EditorGlobalMenusLayout.this)
                        .description(Translatable.key("editor.menus.global-description", "%file%", "menus/" + menu.name + ".yml"))
                        .actions(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("menu")))
                        .build());

                // Unlocked menus render plainly and stop here.
                if (!locked(menu)) {
                    item.withItem(new ItemStack(menu.icon))
                            .withDisplayName(title)
                            .withLore(lore);
                    return;
                }

                // Upgrade and teaser lines go after the description and actions, so the edit hint
                // still appears first.
                lore.addAll(upgradeLore());
                lore.addAll(teaserLore());
                // Locked menus keep their own icon but glow and carry the premium title, which
                // sets them apart from available ones.
                item.withItem(glowing(new ItemStack(menu.icon)))
                        .withDisplayName(premiumTitle(title))
                        .withLore(lore);
            });

            setOnItemClick((context, slot, menu) -> {
                // Only left clicks act, matching the single LEFT edit action shown in the lore.
                if (!context.isLeftClick()) {
                    return;
                }

                // This check repeats the render-time lock at click time, so a locked menu never
                // opens the editor.
                if (locked(menu)) {
                    tease(context.getViewer(), menu.premiumFeature);
                    return;
                }

                // This layout is passed as the parent so the editor can return to the overview.
                shop.getLayoutEditor().open(context.getViewer(),
                        new GlobalMenuTarget(shop, menu.name, menu.defaults), EditorGlobalMenusLayout.this);
            });
        }
    }
}
