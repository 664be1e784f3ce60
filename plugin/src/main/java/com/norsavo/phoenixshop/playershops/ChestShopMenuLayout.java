/*
 * Shared base for chest-shop menus driven by a container configuration. It takes the window title
 * from the config settings, clamps the row count, and offers helpers that subclasses call while
 * preparing a view: addFillers for decorative items, addBack for a return button, and addFiller
 * for a single item at a chosen slot. Item text goes through fill, which replaces placeholder
 * pairs in order and then applies colour codes. paging and controller turn pagination settings
 * into the paging buttons used by paginated lists.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class ChestShopMenuLayout<C extends ContainerConfiguration> extends EditorFacade.EditorLayout {

    protected final C config;
    /**
     * Layout opened by the back button; when it is null, addBack adds nothing.
     */
    private final ContainerLayout back;

    protected ChestShopMenuLayout(final PhoenixShop shop, final C config, final ContainerLayout back) {
        super(shop, Translatable.literal(Text.color(config.getSettings().getTitle())), null);
        this.config = config;
        this.back = back;
    }

    @Override
    protected int rows() {
        // Keeps the configured rows within the 1 to 6 rows a chest can show, for example 0 becomes
        // 1 and 9 becomes 6.
        return Math.max(1, Math.min(6, config.getSettings().getRows()));
    }

    protected void addFillers(final ContainerView view) {
        for (final ContainerItemsConfiguration.ItemConfiguration filler : config.getItems().values()) {
            // Items that fail shown are skipped; the rest are fixed-position so pagination does
            // not move them.
            if (!shown(filler)) continue;
            addComponent(view, createComponent(filler.getSlot(),
                    hidden(data(filler), filler.getHideTooltip())).setFixedPosition(true));
        }
    }

    protected void addBack(final ContainerView view, final ContainerItemsConfiguration.ItemConfiguration item) {
        // The button's click opens the back layout for the clicking player through back::open.
        if (back == null || !shown(item)) return;
        addComponent(view, new MenuButton(item.getSlot(), data(item), "go-back", back::open)
                .setFixedPosition(true));
    }

    protected void addFiller(
            final ContainerView view,
            final SlotCompound slot,
            final ContainerItemsConfiguration.NonSlotItemConfiguration item) {
        // A missing item or material means this slot stays empty instead of failing.
        if (item == null || item.getMaterial() == null) return;
        addComponent(view, createComponent(slot,
                hidden(data(item, item.getMaterial().parseItem()), item.getHideTooltip())).setFixedPosition(true));
    }

    /**
     * An item is shown only when it has at least one slot, its first slot is not negative and it
     * has a material, so a negative slot turns an item off.
     */
    protected static boolean shown(final ContainerItemsConfiguration.ItemConfiguration item) {
        return item != null && item.getSlot() != null && item.getSlot().length() > 0
                && item.getSlot().getFirst() >= 0 && item.getMaterial() != null;
    }

    protected ComponentData data(final ContainerItemsConfiguration.ItemConfiguration item, final Object... placeholders) {
        // The display name and every lore line are filled with the same placeholder pairs.
        return createData(item.getMaterial().parseItem(),
                Translatable.literal(fill(item.getDisplayName(), placeholders)),
                Translatable.literal(lines(item.getLore(), placeholders)));
    }

    protected ComponentData data(final ContainerItemsConfiguration.NonSlotItemConfiguration item, final ItemStack icon,
            final Object... placeholders) {
        return createData(icon, Translatable.literal(fill(item.getDisplayName(), placeholders)),
                Translatable.literal(lines(item.getLore(), placeholders)));
    }

    protected static ItemStack icon(final ContainerItemsConfiguration.NonSlotItemConfiguration item) {
        // Returns null when no material is set, and callers must handle that.
        return item.getMaterial() == null ? null : item.getMaterial().parseItem();
    }

    protected static List<String> lines(final List<String> lore, final Object... placeholders) {
        final List<String> lines = new ArrayList<>();
        // A null lore gives an empty, mutable list.
        if (lore == null) return lines;
        for (final String line : lore) lines.add(fill(line, placeholders));
        return lines;
    }

    protected static String fill(final String text, final Object... placeholders) {
        String result = text == null ? "" : text;
        // Reads placeholders as key/value pairs; a trailing key without a value is ignored, so
        // {"%a%", 1, "%b%"} replaces only %a%. Replacements run in order, so text inserted by an
        // earlier pair is seen by later keys.
        for (int index = 0; index + 1 < placeholders.length; index += 2)
            result = result.replace(String.valueOf(placeholders[index]), String.valueOf(placeholders[index + 1]));
        // Colour codes are applied after substitution, so codes inside placeholder values are
        // converted too.
        return Text.color(result);
    }

    protected static PagingData paging(final PaginatedContainerConfiguration.PaginationConfiguration pagination) {
        return new PagingData(pagination.getAlignItems(),
                controller(pagination.getPreviousItem()),
                controller(pagination.getNextItem()));
    }

    private static PagingData.PaginationController controller(final ContainerItemsConfiguration.ItemConfiguration button) {
        // Button text gets no placeholders, but colour codes are still applied through fill.
        return new PagingData.PaginationController(button.getSlot(), button.getMaterial(),
                button.getCustomModelData(), button.getItemModel(),
                Translatable.literal(fill(button.getDisplayName())),
                Translatable.literal(lines(button.getLore())));
    }

    /**
     * Hides the item's tooltip when the configuration asks for it.
     */
    private static ComponentData hidden(final ComponentData data, final Boolean hide) {
        // Boolean.TRUE.equals treats a null setting as "show the tooltip", and an item-less
        // component is left as it is.
        if (Boolean.TRUE.equals(hide) && data.getItem() != null)
            data.setItem(RItemStack.of(data.getItem()).hideTooltip(true).bukkit());
        return data;
    }

    /** A fixed button that runs an action for the clicking player. */
    static final class MenuButton extends ClickableComponent<MenuButton> {

        MenuButton(final SlotCompound slot,
                final ComponentData data, final String action, final Consumer<Player> click) {
            super(slot, data);
            // Registers the click under the action chosen by EditorFacade.select, and runs the
            // consumer with the clicking player.
            super.clickActions.put(EditorFacade.select(action),
                    (BiConsumer<MenuButton, ClickViewContext>) (self, clickContext)
                            -> click.accept(clickContext.getViewer()));
        }

        @Override
        public List<String> getRenderDisplay(final RenderViewContext context) {
            // Both overrides return new empty lists, so the button adds no extra display lines or
            // listed actions.
            return new ArrayList<>();
        }

        @Override
        public List<ClickAction> getDisplayActions() {
            return new ArrayList<>();
        }
    }
}
