/*
 * Builds the notification settings menu for chest shop owners. onRender draws a close button and
 * five toggles, one for each PlayerShopNotification used here. Each toggle reads the viewer's
 * current setting from the PlayerShopsManager and puts a two-line enabled/disabled list in place
 * of the item's %choices% line. A left click stores the opposite value and redraws the view. The
 * settings live in the manager, keyed by player UUID, not in the menu.
 */
package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.playershops.PlayerShopNotification;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Lets the shop owner choose which chest shop notifications they receive.
 */
public class ChestShopNotificationsMenu extends ShopLayout<ChestShopNotificationsMenuConfiguration> {

    /**
     * Menu key passed to getShopMenus().global together with the configuration constructor, which
     * serves as the factory for the default layout.
     */
    private static final String MENU = "chest-shops/notifications";

    private static final String CHOICES = "%choices%";

    public ChestShopNotificationsMenu(PhoenixShop shop) {
        super(shop, null, shop.getShopMenus().global(MENU, ChestShopNotificationsMenuConfiguration::new), null);
    }

    @Override
    protected Object[] placeholders(Player player) {
        // Only %player% is offered as a placeholder, filled with the viewer's name.
        return new Object[] { "%player%", player.getName() };
    }

    @Override
    public void onPrepare(ContainerView container) {
        // Nothing to prepare; every item is drawn in onRender.
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);
        ChestShopNotificationsMenuConfiguration config = this.config();

        render(context, config.getClose(), null, null, clickContext -> clickContext.getViewer().closeInventory());

        toggle(context, config.getBuy(), PlayerShopNotification.BUY);
        toggle(context, config.getSell(), PlayerShopNotification.SELL);
        toggle(context, config.getTeleport(), PlayerShopNotification.TELEPORT);
        toggle(context, config.getOutOfStock(), PlayerShopNotification.OUT_OF_STOCK);
        toggle(context, config.getChestFull(), PlayerShopNotification.CHEST_FULL);
    }

    /** Renders one notification as an on/off toggle and flips it on left click. */
    private void toggle(RenderViewContext context, ContainerItemsConfiguration.ItemConfiguration item, PlayerShopNotification notification) {
        Player player = context.getViewer();
        PlayerShopsManager manager = this.shop.getPlayerShopsManager();

        // Read once per render. The click handler below captures this value, so a click always
        // stores its opposite.
        boolean enabled = manager.notifies(player.getUniqueId(), notification);

        render(context, this.withLines(item, CHOICES, this.choices(player, enabled)), null, null, clickContext -> {
            if (!clickContext.isLeftClick()) {
                return;
            }
            // The write must come before updateView, so the redraw reads the new setting and the
            // next captured value matches it.
            manager.setNotifies(player.getUniqueId(), notification, !enabled);
            clickContext.getContainerView().updateView();
        });
    }

    /** The enabled/disabled pair of texts, with the current state highlighted. */
    private List<String> choices(Player player, boolean enabled) {
        ChestShopNotificationsMenuConfiguration config = this.config();
        // Enabled always comes first. For example, when enabled is true, line one is
        // choiceSelected filled with the enabled text and line two is plain choice filled with the
        // disabled text; when it is false, the two templates swap.
        return Arrays.asList(
            this.fill(enabled ? config.getChoiceSelected() : config.getChoice(), player, "%choice%", config.getEnabled()),
            this.fill(enabled ? config.getChoice() : config.getChoiceSelected(), player, "%choice%", config.getDisabled())
        );
    }
}
