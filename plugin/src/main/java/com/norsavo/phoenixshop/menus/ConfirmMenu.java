package com.norsavo.phoenixshop.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.CloseViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.managers.shop.Shop;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Asks the player to accept or decline. Only the first choice counts; closing the menu without one
 * counts as a decline.
 */
public class ConfirmMenu extends ShopLayout<ConfirmMenuConfiguration> {
    private final ItemStack subject;
    private final Object[] values;

    private final Runnable onAccept;
    private final Runnable onDecline;

    /**
     * Set by the first choice or by closing, whichever comes first; later clicks and closes then
     * do nothing.
     */
    private boolean decided;

    /**
     * Uses the confirm configuration the shop menus hold for the given shop.
     */
    public ConfirmMenu(PhoenixShop shop, Shop model, ItemStack subject, Object[] values, Runnable onAccept, Runnable onDecline, ContainerLayout previous) {
        // Picks the confirm configuration held for the given shop model.
        this(shop, model, shop.getShopMenus().confirm(model), subject, values, onAccept, onDecline, previous);
    }

    public ConfirmMenu(PhoenixShop shop, ConfirmMenuConfiguration configuration, ItemStack subject, Object[] values, Runnable onAccept, Runnable onDecline) {
        // Without a model or previous menu, the caller's configuration is used as it stands.
        this(shop, null, configuration, subject, values, onAccept, onDecline, null);
    }

    public ConfirmMenu(PhoenixShop shop, Shop model, ConfirmMenuConfiguration configuration, ItemStack subject, Object[] values, Runnable onAccept, Runnable onDecline, ContainerLayout previous) {
        super(shop, model, configuration, previous);

        this.subject = subject;
        this.values = values;

        this.onAccept = onAccept;
        this.onDecline = onDecline;
    }

    @Override
    protected Object[] placeholders(Player viewer) {
        // The caller's values are returned unchanged, so their key and value pairs must already
        // match the configured texts.
        return values;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Fixed screens have nothing to pull or push.
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);

        ConfirmMenuConfiguration config = config();

        render(context, config.getDecline(), null, null, ctx -> decide(onDecline));
        render(context, config.getAccept(), null, null, ctx -> decide(onAccept));

        // Shows the traded item when there is one.
        if (subject != null) {
            // Cloned so rendering cannot alter the caller's item.
            render(context, config.getItem(), subject.clone(), null, null);
        }
    }

    @Override
    public void onClose(CloseViewContext context) {
        // Closing without a choice counts as a decline, run a tick later.
        if (decided) {
            return;
        }

        decided = true;
        // Marked as decided before scheduling, so a click arriving meanwhile cannot also run an
        // action.
        shop.getScheduler().runSync(context.getViewer(), onDecline, 1);
    }

    private void decide(Runnable action) {
        if (decided) {
            return;
        }

        decided = true;
        action.run();
    }
}
