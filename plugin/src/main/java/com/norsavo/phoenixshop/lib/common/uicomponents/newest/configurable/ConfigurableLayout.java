/*
 * Renders an inventory menu driven entirely by a ContainerConfiguration. On open it applies the
 * configured title and row count and runs the open actions for the viewer. On render it places
 * every configured item in its slots with a click handler that runs that item's serialized
 * actions. load optionally starts a repeating sync task that re-renders each viewer still looking
 * at this layout, and unload cancels it. Subclasses supply onPrepare.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.configurable;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.ContainerType;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.OpenViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFacade;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFactory;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.compat.ItemFlags;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;

@Getter
public abstract class ConfigurableLayout extends ContainerLayout {

    protected final ContainerConfiguration configuration;
    protected ActionsFactory actionsFactory;
    /**
     * Handle of the refresh task. It stays null before load or when refresh is disabled, which is
     * why unload checks it.
     */
    private Task task;

    public ConfigurableLayout(ServerPlugin plugin, PluginTranslationsProvider translationProvider, ContainerConfiguration configuration,
                              ActionsFactory actionsFactory) {
        // The configured title is passed as a literal rather than a translation key, so it is
        // shown as written.
        super(plugin, translationProvider, Translatable.literal(configuration.getSettings().getTitle()), null);
        this.configuration = configuration;
        this.actionsFactory = actionsFactory;
    }

    public void load() {
        ContainerConfiguration.SettingsConfigurationMenu settings = configuration.getSettings();
        if (!configuration.getSettings().isRefreshEnabled()) return;
        // The refresh rate is used as both the initial delay and the period, so the first tick
        // happens one full interval after load.
        this.task = getPlugin().getScheduler().scheduleSync(this::tick, settings.getRefreshRate(),
                settings.getRefreshRate());
    }

    public void unload() {
        if (task != null) task.cancel();
    }

    /**
     * First strips null entries from the viewer map. It then iterates over a copy, so removing
     * offline viewers inside the loop does not disturb the iteration. Each online viewer's update
     * is dispatched through execute(viewer, ...) instead of running inline.
     */
    protected void tick() {
        getViewersContext().values().removeIf(Objects::isNull);
        for (ContainerView view : new ArrayList<>(getViewersContext().values())) {
            if (view == null) continue;
            Player viewer = view.getViewer();
            if (!Utilities.isPlayerOnline(viewer)) {
                getViewersContext().remove(viewer.getUniqueId());
                continue;
            }
            getPlugin().getScheduler().execute(viewer, () -> tickView(view, viewer));
        }
    }

    /**
     * Updates only when the viewer's top inventory is still held by this exact view. If they
     * closed it or switched to another menu, they are dropped from tracking instead of being
     * redrawn. Exceptions from updateView are logged, so a failing view produces an error log
     * entry rather than propagating.
     */
    private void tickView(ContainerView view, Player viewer) {
        Inventory topInv = viewer.getOpenInventory().getTopInventory();
        InventoryHolder holder = topInv.getHolder();
        if (!(holder instanceof ContainerView) || !holder.equals(view)) {
            getViewersContext().remove(viewer.getUniqueId());
            return;
        }
        try {
            updateView(view);
        } catch (Exception e) {
            getPlugin().getLogger().error("Error while updating ContainerView in tick", e);
        }
    }

    @Override
    public abstract void onPrepare(ContainerView view);

    @Override
    public void onOpen(OpenViewContext context) {
        // Color codes are translated at open time. Rows are mapped to a container type with
        // fromRows, so the configured row count decides the inventory size.
        context.setContainerTitle(Utilities.getNMSFactory().translateColorCodes(configuration.getSettings().getTitle()));
        context.setContainerType(ContainerType.fromRows(configuration.getSettings().getRows()));
        ActionsFacade.executeSerializedActions(actionsFactory, plugin, configuration.getSettings().getOnOpenActions(),
                context.getViewer());
    }

    @Override
    public void onRender(RenderViewContext context) {
        Player viewer = context.getViewer();
        for (ContainerItemsConfiguration.ItemConfiguration item : configuration.getItems().values()) {
            // The handler runs the actions for the viewer captured from this render context.
            Consumer<ClickViewContext> consumer = ctx -> ActionsFacade.executeSerializedActions(actionsFactory, plugin,
                    item.getActions(), viewer);
            String displayName = item.getDisplayName();
            List<String> lore = item.getLore();
            // An empty display name is replaced with the reset formatting code, so the item shows
            // a blank name.
            if (displayName.length() == 0) displayName = "\u00a7r";
            // A negative first slot means fill mode. The item is copied into every slot from 0 up
            // to the container size, for example all 27 slots of a three-row menu. The continue
            // then skips the explicit slot list.
            if (item.getSlot().getFirst() < 0) {
                for (int i = 0; i < context.getContainerType().getSize(); i++) {
                    VirtualItem virtualItem = new VirtualItem()
                            .withItem(item.getMaterial())
                            .withAmount(item.getAmount())
                            .withCustomModelData(item.getCustomModelData())
                            .withItemModel(item.getItemModel())
                            .withDisplayName(displayName)
                            .withLore(lore)
                            .withHideTooltip(item.getHideTooltip())
                            .withTooltipStyle(item.getTooltipStyle())
                            .withEnchantmentGlintOverride(item.getEnchantmentGlintOverride())
                            .withArmorTrim(item.getTrimMaterial(), item.getTrimPattern())
                            .withBannerMeta(item.getBannerMeta())
                            .withPotionEffects(item.getPotionEffects())
                            .withRgb(item.getRgb());
                    if (item.isGlow()) virtualItem.withGlow();
                    // Applies the configured hide flags. HIDE_POTION_CONTENTS is looked up by name
                    // through ItemFlags.of.
                    if (item.isHideAttributes())
                        virtualItem.withFlag(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_PLACED_ON, ItemFlag.HIDE_DESTROYS, ItemFlags.of("HIDE_POTION_CONTENTS"), ItemFlag.HIDE_ATTRIBUTES);
                    context.setSlot(i, virtualItem.getItemBuilder(), consumer);
                }
                continue;
            }
            // Otherwise a fresh VirtualItem is built for each listed slot, and all of them share
            // the same click handler.
            for (int slot : item.getSlot().asArray()) {
                VirtualItem virtualItem = new VirtualItem()
                        .withItem(item.getMaterial())
                        .withAmount(item.getAmount())
                        .withCustomModelData(item.getCustomModelData())
                        .withItemModel(item.getItemModel())
                        .withDisplayName(displayName)
                        .withLore(lore)
                        .withHideTooltip(item.getHideTooltip())
                        .withTooltipStyle(item.getTooltipStyle())
                        .withEnchantmentGlintOverride(item.getEnchantmentGlintOverride())
                        .withArmorTrim(item.getTrimMaterial(), item.getTrimPattern())
                        .withBannerMeta(item.getBannerMeta())
                        .withPotionEffects(item.getPotionEffects())
                        .withRgb(item.getRgb());
                if (item.isGlow()) virtualItem.withGlow();
                if (item.isHideAttributes())
                    virtualItem.withFlag(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_PLACED_ON, ItemFlag.HIDE_DESTROYS, ItemFlags.of("HIDE_POTION_CONTENTS"), ItemFlag.HIDE_ATTRIBUTES);
                context.setSlot(slot, virtualItem.getItemBuilder(), consumer);
            }
        }
        // Runs after all configured items have been placed into the context.
        super.onRender(context);
    }

}
