/*
 * A paginated menu whose static items, page navigation items and pagination slots all come from a
 * PaginatedContainerConfiguration. The paginated values come from a supplier. The constructor
 * configures the fill, previous-page and next-page items and loads the first snapshot of values.
 * When refresh is enabled, load schedules tick, which re-reads the supplier into setItems; unload
 * stops it. Subclasses render each value through onRenderItem.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.configurable;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.PaginatedContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.ContainerType;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.PaginatedContainerFrame;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.OpenViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFacade;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFactory;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;

@Deprecated
@Getter
public abstract class ConfigurablePaginatedLayout<T> extends PaginatedContainerFrame<T> {

    private final PaginatedContainerConfiguration configuration;
    /**
     * Called once in the constructor and again on every tick, so each call should return the
     * current list of values.
     */
    private final Supplier<List<T>> itemsSupplier;
    private final ActionsFactory actionsFactory;
    private Task task;

    public ConfigurablePaginatedLayout(ServerPlugin plugin, PluginTranslationsProvider translationProvider,
                                       PaginatedContainerConfiguration configuration, Supplier<List<T>> itemsSupplier,
                                       ActionsFactory actionsFactory) {
        // Slots, alignment and direction for paginated values are copied from the pagination
        // section of the configuration.
        super(plugin, translationProvider, new PaginationSettings(configuration.getPagination().getSlots(),
                configuration.getPagination().getAlignItems(), configuration.getPagination().getDirectionItems()));
        this.configuration = configuration;
        this.itemsSupplier = itemsSupplier;
        this.actionsFactory = actionsFactory;
        PaginatedContainerConfiguration.PaginationConfiguration pagination = configuration.getPagination();
        // These locals are captured by the lambdas below. The lambdas run later, each receiving a
        // context and the item to style.
        ContainerItemsConfiguration.NonSlotItemConfiguration fallbackItem = pagination.getFillItem();
        ContainerItemsConfiguration.ItemConfiguration previousItem = pagination.getPreviousItem();
        ContainerItemsConfiguration.ItemConfiguration nextItem = pagination.getNextItem();
        // Only appearance is set on the fallback item. Its configuration type carries no slot, and
        // no click handler is attached here.
        setFallbackItem((ctx, item) -> {
            item.withItem(fallbackItem.getMaterial())
                    .withCustomModelData(fallbackItem.getCustomModelData())
                    .withItemModel(fallbackItem.getItemModel())
                    .withDisplayName(fallbackItem.getDisplayName())
                    .withLore(fallbackItem.getLore());
            if (fallbackItem.isGlow()) item.withGlow();
        });
        // Slots come from configuration. A click runs the configured serialized actions for the
        // viewer of the context the item was built in.
        setPreviousPageItem((ctx, item) -> {
            item.withSlots(previousItem.getSlot().asArray())
                    .withItem(previousItem.getMaterial())
                    .withCustomModelData(previousItem.getCustomModelData())
                    .withItemModel(previousItem.getItemModel())
                    .withDisplayName(previousItem.getDisplayName())
                    .withLore(previousItem.getLore())
                    .whenClick(__ -> ActionsFacade
                            .executeSerializedActions(this.actionsFactory, this.plugin, previousItem.getActions(),
                                    ctx.getViewer()));
            if (previousItem.isGlow()) item.withGlow();
        });
        // Mirrors the previous-page item, using the next-page configuration.
        setNextPageItem((ctx, item) -> {
            item.withSlots(nextItem.getSlot().asArray())
                    .withItem(nextItem.getMaterial())
                    .withCustomModelData(nextItem.getCustomModelData())
                    .withItemModel(nextItem.getItemModel())
                    .withDisplayName(nextItem.getDisplayName())
                    .withLore(nextItem.getLore())
                    .whenClick(__ -> ActionsFacade
                            .executeSerializedActions(this.actionsFactory, this.plugin, nextItem.getActions(),
                                    ctx.getViewer()));
            if (nextItem.isGlow()) item.withGlow();
        });
        // Loads the first snapshot at construction, so there are values before load is ever
        // called.
        setItems(this.itemsSupplier.get());
    }

    public void load() {
        ContainerConfiguration.SettingsConfigurationMenu settings = configuration.getSettings();
        if (!configuration.getSettings().isRefreshEnabled()) return;
        // The refresh rate serves as both the delay and the period.
        this.task = getPlugin().getScheduler().scheduleSync(this::tick, settings.getRefreshRate(),
                settings.getRefreshRate());
    }

    /**
     * Clearing the field after cancelling makes a repeated unload do nothing.
     */
    public void unload() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }

    /**
     * Each period replaces the values with a fresh list from the supplier.
     */
    public void tick() {
        setItems(itemsSupplier.get());
    }

    @Override
    public void onOpen(OpenViewContext context) {
        context.setContainerTitle(Utilities.getNMSFactory().translateColorCodes(configuration.getSettings().getTitle()));
        context.setContainerType(ContainerType.fromRows(configuration.getSettings().getRows()));
        ActionsFacade.executeSerializedActions(actionsFactory, plugin, configuration.getSettings().getOnOpenActions(),
                context.getViewer());
    }

    /**
     * Uses the configured row count, the same value onOpen uses for the container type.
     */
    @Override
    protected int getNeededRows(ContainerView view) {
        return configuration.getSettings().getRows();
    }

    @Override
    public void onRender(RenderViewContext context) {
        for (ContainerItemsConfiguration.ItemConfiguration item : configuration.getItems().values()) {
            // The actions run for ctx.getViewer(), the viewer of the click context.
            Consumer<ClickViewContext> consumer = ctx -> ActionsFacade.executeSerializedActions(actionsFactory, plugin,
                    item.getActions(), ctx.getViewer());
            String displayName = item.getDisplayName();
            List<String> lore = item.getLore();
            // An empty display name becomes the reset formatting code, leaving the name blank.
            if (displayName.length() == 0) displayName = "\u00a7r";
            // A negative first slot fills every slot from 0 up to the container size with a copy
            // of the item. continue then skips the explicit slot path.
            if (item.getSlot().getFirst() < 0) {
                for (int i = 0; i < context.getContainerType().getSize(); i++) {
                    VirtualItem virtualItem = new VirtualItem()
                            .withItem(item.getMaterial())
                            .withAmount(item.getAmount())
                            .withCustomModelData(item.getCustomModelData())
                            .withItemModel(item.getItemModel())
                            .withDisplayName(displayName)
                            .withLore(lore);
                    if (item.isGlow()) virtualItem.withGlow();
                    context.setSlot(i, virtualItem.getItemBuilder(), consumer);
                }
                continue;
            }
            // For explicit slots, one VirtualItem carrying all configured slots and the click
            // handler renders itself into the context.
            VirtualItem virtualItem = new VirtualItem().withSlots(item.getSlot().asArray())
                    .withItem(item.getMaterial())
                    .withAmount(item.getAmount())
                    .withCustomModelData(item.getCustomModelData())
                    .withItemModel(item.getItemModel())
                    .withDisplayName(displayName)
                    .withLore(lore)
                    .whenClick(consumer);
            if (item.isGlow()) virtualItem.withGlow();
            virtualItem.render(context);
        }
        // Runs after the static items have been placed into the context.
        super.onRender(context);
    }

    /**
     * Called with the slot and a VirtualItem to fill for each paginated value.
     */
    @Override
    public abstract void onRenderItem(ContainerView view, int slot, VirtualItem item, T value);

}
