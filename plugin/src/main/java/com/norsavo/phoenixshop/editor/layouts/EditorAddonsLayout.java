/*
 * Shows a paginated grid of the built-in add-ons, narrowed by two filters held in the view's
 * metadata. Each filter button stores its choice under its own metadata key and calls updateView.
 * The grid's source, matching, then reads both keys again and builds the visible list, so a filter
 * change reaches the grid only through that re-render. Install state is read from the add-on
 * registry each time an entry is filtered or drawn. A left click on an entry sends the viewer a
 * clickable documentation link built from the add-on's slug.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.PlayerUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lists the add-ons with their install state. Filters cover price and install state, and each
 * entry sends a link to its documentation page.
 */
public class EditorAddonsLayout extends EditorFacade.EditorLayout {

    /**
     * Base of the documentation link; the add-on's slug is appended to it in the click handler.
     */
    private static final String DOCS = "https://docs.example/addons/";
    /**
     * Metadata keys that keep each filter choice on the view, so the choice survives re-renders.
     */
    private static final String PRICE = "addons-price";
    private static final String INSTALLED = "addons-installed";

    /**
     * Lombok generates the constructor and getters. The id is the name checked in the add-on
     * registry. The slug builds translation keys and the documentation link. The free flag drives
     * the FREE filter and the title variant.
     */
    @RequiredArgsConstructor
    @Getter
    private enum Addon {
        AUTOSELL("AutoSell", "autosell", XMaterial.HOPPER, false),
        NETWORK("Network", "network", XMaterial.ENDER_EYE, false),
        ROTATING_SHOP("RotatingShop", "rotating-shop", XMaterial.CLOCK, false),
        SELL_BOOSTERS("SellBoosters", "sell-boosters", XMaterial.EXPERIENCE_BOTTLE, false),
        SELL_WANDS("SellWands", "sell-wands", XMaterial.BLAZE_ROD, false),
        SHOP_STANDS("ShopStands", "shop-stands", XMaterial.ARMOR_STAND, false);

        private final String id;
        private final String slug;
        private final XMaterial icon;
        private final boolean free;
    }

    private enum Price {
        ALL, FREE;

        Translatable title() {
            // For example, FREE maps to "editor.addons.prices.free".
            return Translatable.key("editor.addons.prices." + name().toLowerCase(Locale.ROOT));
        }
    }

    private enum Installed {
        ALL, INSTALLED, NOT_INSTALLED;

        Translatable title() {
            // Underscores become hyphens, so NOT_INSTALLED maps to
            // "editor.addons.installs.not-installed".
            return Translatable.key("editor.addons.installs." + name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
    }

    public EditorAddonsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.addons"), parent);
    }

    @Override
    protected int rows() {
        // Five rows: the entry grid starts on row 2, the paging arrows are on row 4 and the two
        // filter buttons are on row 5.
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new Entries());
        // The initial option is whatever the view already stores, with ALL as the default, so a
        // reopened or re-rendered view keeps the selection.
        addComponent(view, new EditableListOption<Price>(SlotCompound.from(2, 5),
                createData(XMaterial.HOPPER, title("addons", "price"), description("addons", "price")),
                Arrays.asList(Price.values()), view.getMetadata(PRICE, Price.ALL))
                .setItemFormatter(Price::title)
                .setOnOptionChange(value -> {
                    // Store the choice first, then re-render, so matching reads the new value.
                    view.setMetadata(PRICE, value, true);
                    view.updateView();
                })
                .setFixedPosition(true));
        addComponent(view, new EditableListOption<Installed>(SlotCompound.from(3, 5),
                createData(XMaterial.FIREWORK_ROCKET, title("addons", "installed"), description("addons", "installed")),
                Arrays.asList(Installed.values()), view.getMetadata(INSTALLED, Installed.ALL))
                .setItemFormatter(Installed::title)
                .setOnOptionChange(value -> {
                    view.setMetadata(INSTALLED, value, true);
                    view.updateView();
                })
                .setFixedPosition(true));
    }

    /** Whether the add-on registry reports the add-on as enabled. */
    private boolean isInstalled(Addon addon) {
        return shop.getAddonRegistry().isAddonEnabled(addon.id);
    }

    /**
     * Builds the list in enum declaration order; an add-on is kept only when it passes all three
     * checks.
     */
    private List<Addon> matching(ContainerView view) {
        Price price = view.getMetadata(PRICE, Price.ALL);
        Installed installed = view.getMetadata(INSTALLED, Installed.ALL);
        List<Addon> found = new ArrayList<>();
        for (Addon addon : Addon.values()) {
            // Each check passes outright when its filter does not apply. With price FREE, only
            // entries whose free flag is true pass, and all six are declared false.
            boolean priceOk = price != Price.FREE || addon.free;
            // INSTALLED keeps only enabled add-ons, NOT_INSTALLED keeps only the others, and ALL
            // skips both registry lookups through short-circuiting.
            boolean installOk = installed != Installed.INSTALLED || isInstalled(addon);
            boolean notInstalledOk = installed != Installed.NOT_INSTALLED || !isInstalled(addon);
            if (priceOk && installOk && notInstalledOk) {
                found.add(addon);
            }
        }
        return found;
    }

    /** The add-ons grid; a left click sends that add-on's documentation link. */
    private final class Entries extends SimplePaginatedList<Addon> {

        Entries() {
            // The list calls matching with the view whenever it renders; the paging arrows sit at
            // (1,4) and (9,4).
            super(SlotCompound.fromGrid(10, 2, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 4), SlotCompound.from(9, 4)),
                    EditorAddonsLayout.this::matching);
            // Translations.t returns lines, and only the first is used. The localized name is
            // placed into one of two title keys depending on whether the add-on is free.
            setOnItemRender((context, index, virtual, addon) -> virtual
                    .withItem(addon.getIcon().parseItem())
                    .withDisplayName(Translations.t(addon.isFree() ? "editor.addons.entry.title-free" : "editor.addons.entry.title",
                            "%name%", Translations.t("editor.addons." + addon.getSlug() + ".name")[0])[0])
                    .withLore(LoreBuilder.builder(EditorAddonsLayout.this)
                            .description(Translatable.key("editor.addons." + addon.getSlug() + ".description"))
                            .attribute(label("installed"), Translations.t(isInstalled(addon) ? "labels.yes-word" : "labels.no-word")[0])
                            .actions(new ClickAction(ClickAction.ClickType.LEFT, label("documentation")))
                            .build()));
            setOnItemClick((context, index, addon) -> {
                // Any click other than a left click is ignored.
                if (!context.isLeftClick()) {
                    return;
                }
                // Sends the localized message with the base link plus the slug, for example base +
                // "sell-wands".
                PlayerUtil.sendClickableLink(context.getViewer(),
                        Translations.t("editor.addons.documentation",
                                "%name%", Translations.t("editor.addons." + addon.getSlug() + ".name")[0])[0],
                        DOCS + addon.getSlug());
            });
        }
    }
}
