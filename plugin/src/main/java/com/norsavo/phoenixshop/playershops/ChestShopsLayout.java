/*
 * Hub editor screen for chest shops with four navigation buttons: player shops and admin shops on
 * row 2, and the global chest-shop menus editor and the settings screen on the last row. Both shop
 * buttons open PlayerShopsAdminLayout with a different Type. On the lite edition their
 * descriptions also carry a note with the edition's limit, and the admin note adds the current
 * admin-shop count. Every target layout receives this screen as its parent.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.menus.EditorGlobalMenusLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.Material;

public class ChestShopsLayout extends EditorFacade.EditorLayout {

    private static final String SCREEN = "chest-shop-types";

    public ChestShopsLayout(final PhoenixShop shop, final ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.player-shops"), parent);
    }

    @Override
    public void onPrepare(final ContainerView view) {
        // Player-shop management sits in column 3 of row 2; the limit note is added only when
        // shop.isLite() is true.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(3, 2),
                createData(
                        Material.BARREL,
                        title(SCREEN, "player"),
                        withNote(description(SCREEN, "player"), shop.isLite(),
                                "editor.lite-limits.player-chest-shops", "%limit%",
                                Limits.playerShops(shop.getEdition()))),
                new PlayerShopsAdminLayout(shop, this, PlayerShopsAdminLayout.Type.PLAYER)));

        // Bottom-row buttons use rows() and are fixed in place, so they follow the configured
        // height; the menus editor is limited to the "chest-shops" menu group.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(3, rows()),
                createData(
                        Material.PAINTING,
                        title(SCREEN, "menus"),
                        description(SCREEN, "menus")),
                new EditorGlobalMenusLayout(shop,
                        Translatable.key("editor.titles.chest-shop-menus"), "chest-shops", this))
                .setFixedPosition(true));

        // Opens ChestShopSettingsLayout from column 7 of the last row.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(7, rows()),
                createData(
                        Material.COMPARATOR,
                        title(SCREEN, "settings"),
                        description(SCREEN, "settings")),
                new ChestShopSettingsLayout(shop, this)).setFixedPosition(true));

        // The admin count in the note is read when the screen is prepared, so it does not change
        // until the screen is prepared again.
        addComponent(view, new NavigableComponent(
                SlotCompound.from(7, 2),
                createData(
                        Material.ENDER_CHEST,
                        title(SCREEN, "admin"),
                        withNote(description(SCREEN, "admin"), shop.isLite(),
                                "editor.lite-limits.admin-chest-shops", "%count%",
                                shop.getPlayerShopsManager().adminCount(), "%limit%",
                                Limits.adminChestShops(shop.getEdition()))),
                new PlayerShopsAdminLayout(shop, this, PlayerShopsAdminLayout.Type.ADMIN)));
    }

}
