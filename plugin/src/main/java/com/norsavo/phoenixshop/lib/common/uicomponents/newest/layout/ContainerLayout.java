package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.AbstractContainer;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.ContainerType;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.OpenViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.DisplayableComponent;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.Validate;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Represents a layout for a container that can manage multiple components and their metadata.
 * This is thread-safe-ish
 */
@Getter
public abstract class ContainerLayout extends AbstractContainer {

    /**
     * Metadata key for the list of displayable components.
     */
    public static String DISPLAYABLE_COMPONENTS_LIST_KEY = "components";

    /**
     * Metadata key for the count of displayable components.
     * This is used to track the number of components assigned a unique ID.
     */
    public static String DISPLAYABLE_COMPONENTS_COUNTER_KEY = "components-counter";

    /**
     * The default increment value used to generate unique IDs for layouts.
     * It starts at 0 and is incremented each time a new layout is created.
     */
    public static AtomicInteger DEFAULT_INCREMENT = new AtomicInteger();

    /**
     * Unique identifier for the layout derived from the default increment.
     */
    protected String id = String.valueOf(DEFAULT_INCREMENT.getAndIncrement());

    /**
     * Provides translations for the plugin
     */
    protected PluginTranslationsProvider translationProvider;

    /**
     * Translatable title for the layout.
     */
    protected Translatable title;

    /**
     * The parent layout of this layout, can be null.
     */
    private final ContainerLayout parent;

    @Deprecated
    @Setter
    private boolean viewPersistentOnGoBack;

    /**
     * Constructor for the ContainerLayout class.
     *
     * @param plugin              The server plugin instance.
     * @param translationProvider Provider for translations.
     * @param title               The title of the layout.
     * @param parent              The parent layout, or null if this is a top-level layout.
     */
    public ContainerLayout(ServerPlugin plugin, PluginTranslationsProvider translationProvider, Translatable title, ContainerLayout parent) {
        super(plugin);
        this.translationProvider = translationProvider;
        this.title = title;
        this.parent = parent;
    }

    /**
     * Methods to implements to prepare the layout.
     *
     * @param view The view to prepare.
     */
    public abstract void onPrepare(ContainerView view);

    @Override
    public final void onInitialize(ContainerView view) {
        // The component map and counter are reset as persistent metadata before onPrepare. This
        // lets components added in onPrepare land in an empty map and get ids starting at ".1".
        // The map is synchronized so snapshots can be taken while other code adds components.
        view.setMetadata(DISPLAYABLE_COMPONENTS_LIST_KEY, Collections.synchronizedMap(new LinkedHashMap<>()), true);
        view.setMetadata(DISPLAYABLE_COMPONENTS_COUNTER_KEY, 1, true);
        onPrepare(view);
        // Only the components present after onPrepare are initialised and prepared here, each in
        // insertion order.
        for (DisplayableComponent component : this.getComponentsSnapshot(view)) {
            component.onInitialize(view);
            component.onPrepare(view);
        }
    }

    @Override
    public void onOpen(OpenViewContext context) {
        // Only the first line of the translated title is used.
        context.setContainerTitle(t(this.getTitle())[0]);
        context.setContainerType(ContainerType.fromRows(this.getNeededRows(context.getContainerView())));
    }

    protected int getNeededRows(ContainerView view) {
        int maxRows = 1;
        for (DisplayableComponent component : this.getComponentsSnapshot(view)) {
            // Fixed-position components and components with zero height do not affect the row
            // count.
            if (component.isFixedPosition()) {
                continue;
            }
            int y = InventoryUtil.getXYPosition(component.getSlot().getFirst())[1];
            int height = component.getSlot().getSize().height;
            if (height == 0) {
                continue;
            }
            y += height - 1;
            // The candidate row index is capped at 6 before it is compared.
            maxRows = Math.max(maxRows, Math.min(y, 6));
        }
        // The bottom-most row index found above is turned into a row count by adding one. With a
        // parent, one more row is reserved for the go-back bar. For example, a component at y 2
        // with height 2 reaches y 3, giving 4 rows, or 5 with a parent. Because maxRows starts at
        // 1, the result is never below 2 before clamping.
        int rows = maxRows + 1;
        if (this.parent != null) {
            rows++;
        }

        return MathUtil.clamp(rows, 1, 6);
    }

    @Override
    public void onRender(RenderViewContext context) {
        // Render the layout
        // The actual rendering of components is handled by their onPreRender and onRender methods.
        // 1 Call onPreRender for all components that are visible.
        // 2 Call onRender for all components that are still visible after onPreRender.
        List<DisplayableComponent> componentsSnapshot = getComponentsSnapshot(context.getContainerView());
        // With no components, nothing is drawn at all, not even the parent row.
        if (componentsSnapshot.isEmpty()) {
            return;
        }

        // The last row of the container is filled with blank panes and a go-back feather in column
        // 5. Clicking the feather opens the parent, reusing this view when viewPersistentOnGoBack
        // is set, or with a new view for the viewer otherwise.
        if (this.parent != null) {
            // Render parent row and a go back button

            for (int x = 1; x <= 9; x++) {
                context.setSlot(x, context.getContainerType().getRows(), RItemStack.of(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE)
                                .setDisplayName("\u00a72")
                                .build())
                        .hideTooltip(true)
                        .bukkit());

                context.setSlot(5, context.getContainerType().getRows(), ItemBuilder.of(Material.FEATHER).setDisplayName("\u00a76" + t("labels.go-back", new Object[0])[0]), __ -> {
                    if (this.viewPersistentOnGoBack) {
                        this.parent.open(context.getContainerView());
                    } else {
                        this.parent.open(context.getViewer());
                    }
                });
            }
        }

        // Components flagged not visible are skipped. A component whose onPreRender leaves it
        // visible is then rendered.
        for (DisplayableComponent component : componentsSnapshot) {
            if (!component.isVisible()) {
                continue;
            }
            component.onPreRender(context);
            if (component.isVisible()) {
                component.onRender(context);
            }
        }
    }

    @Override
    public void onClick(ClickViewContext context) {
        // A per-slot consumer takes priority over components. When one is registered for the raw
        // slot, no component sees the click.
        Consumer<ClickViewContext> consumer = context.getContainerView().getConsumers()[context.getRawSlot()];
        if (consumer != null) {
            return; // If a consumer is registered for this slot, do not handle the click
        }
        List<DisplayableComponent> copy = Lists.newArrayList(getComponentsSnapshot(context.getContainerView()));
        // The list is walked in reverse insertion order, so a component added later wins over an
        // earlier one covering the same slot. Only the first component that reports it is clicked
        // handles the click.
        Collections.reverse(copy);
        for (DisplayableComponent component : copy) {
            if (!(component instanceof ClickableComponent)) {
                continue;
            }
            ClickableComponent<?> cast = (ClickableComponent<?>) component;
            if (cast.isClicking(context)) {
                cast.onClick(context);
                // The inventory refresh is scheduled one tick later on the viewer's thread, after
                // the click has been processed.
                getPlugin().getScheduler().runSync(context.getViewer(), () -> {
                    context.getViewer().updateInventory();
                }, 1L);
                break;
            }
        }
    }

    @Override
    public void updateView(ContainerView view) {
        // Non-persistent metadata is dropped before the rows are measured or the view is redrawn.
        // Only entries set with the persistent flag, such as the component map and counter,
        // survive.
        clearNonPersistentMetadata(view);
        // A change in needed rows cannot be applied to an open inventory, so the view is reopened.
        // Otherwise only its contents are refreshed in place.
        if (getNeededRows(view) != view.getContainerType().getRows()) {
            open(view);
        } else {
            super.updateView(view);
        }
    }

    protected int getSlot(int x, int y) {
        return InventoryUtil.getPositionRaw(x, y);
    }

    @Override
    public void open(Player viewer) {
        open(new CustomLayoutView(this, viewer));
    }

    /**
     * Creates a clickable component with the specified data.
     *
     * @param data The data for the component.
     * @deprecated please use {@link #createComponent(SlotCompound, ComponentData)}
     * @return A new ClickableComponent instance.
     */
    @Deprecated
    public ClickableComponent<?> createComponent(ComponentData data) {
        // Uses the slot stored in the data itself, with no actions and a click consumer that does
        // nothing.
        return createComponent(new SlotCompound(data.getSlot()), data, new ArrayList<>(), context -> {
        });
    }

    /**
     * Creates a clickable component with the specified slot and data.
     *
     * @param slot The slot for the component.
     * @param data The data for the component.
     * @return A new ClickableComponent instance.
     */
    public ClickableComponent<?> createComponent(SlotCompound slot, ComponentData data) {
        return createComponent(slot, data, new ArrayList<>(), context -> {
        });
    }

    public ClickableComponent<?> createComponent(int slot, ComponentData data, List<ClickAction> actions, Consumer<ClickViewContext> clickConsumer) {
        return createComponent(new SlotCompound(slot), data, actions, clickConsumer);
    }

    /**
     * Creates a clickable component with the specified data, actions, and click consumer.
     *
     * @param data          The data for the component.
     * @param actions       The list of actions to perform when the component is clicked.
     * @param clickConsumer The consumer to handle click events for this component.
     * @return A new ClickableComponent instance.
     * @deprecated please use {@link #createComponent(SlotCompound, ComponentData, List, Consumer)}
     */
    @Deprecated
    public ClickableComponent<?> createComponent(ComponentData data, List<ClickAction> actions, Consumer<ClickViewContext> clickConsumer) {
        return createComponent(new SlotCompound(data.getSlot()), data, actions, clickConsumer);
    }

    /**
     * Creates a clickable component with the specified data, actions, and click consumer.
     *
     * @param slot          The slot for the component.
     * @param data          The data for the component.
     * @param actions       The list of actions to perform when the component is clicked.
     * @param clickConsumer The consumer to handle click events for this component.
     * @return A new ClickableComponent instance.
     */
    public <T extends ClickableComponent<T>> ClickableComponent<?> createComponent(SlotCompound slot, ComponentData data, List<ClickAction> actions, Consumer<ClickViewContext> clickConsumer) {
        Validate.notNull(actions);
        Validate.notNull(clickConsumer);
        // The anonymous component maps every given action to the same click consumer. It shows no
        // extra display lines and reports the given action list as its display actions. Both
        // actions and clickConsumer must be non-null.
        ClickableComponent<T> component = new ClickableComponent<T>(slot, data) {
            {
                actions.forEach(action -> this.clickActions.put(action, (__, context) -> clickConsumer.accept(context)));
            }

            @Override
            public List<String> getRenderDisplay(RenderViewContext context) {
                return new ArrayList<>();
            }

            @Override
            public List<ClickAction> getDisplayActions() {
                return actions;
            }
        };
        return component;
    }

    protected String[] t(String key, Object... arguments) {
        return translationProvider.translate(Translatable.key(key, arguments));
    }

    protected String[] t(Translatable key) {
        return translationProvider.translate(key);
    }

    /**
     * Returns the first line of the translated yes or no label.
     */
    protected String t(boolean state) {
        String key = state ? "labels.yes-word" : "labels.no-word";
        return translationProvider.translate(Translatable.key(key))[0];
    }

    /**
     * Adds a displayable component to the view.
     * The component is assigned a unique ID based on the layout's ID and a counter.
     *
     * @param view      The container view to which the component will be added.
     * @param component The displayable component to add.
     */
    public void addComponent(ContainerView view, DisplayableComponent component) {
        // Ids combine the layout id with a per-view counter, for example "3.1", "3.2". The counter
        // is written back as persistent metadata, so it survives updateView. Ids therefore stay
        // unique per view unless a key of the same form is passed to the keyed overload.
        int counter = view.getMetadata(DISPLAYABLE_COMPONENTS_COUNTER_KEY, 1);
        String id = this.id + "." + (counter++);
        view.setMetadata(DISPLAYABLE_COMPONENTS_COUNTER_KEY, counter, true);
        component.linkView(view, id);
        this.getComponents(view).put(id, component);
    }

    /**
     * Adds a displayable component to the view with a specified ID.
     *
     * @param view      The container view to which the component will be added.
     * @param key       The unique identifier for the component.
     * @param component The displayable component to add.
     */
    public void addComponent(ContainerView view, String key, DisplayableComponent component) {
        // An existing component under the same key is replaced in the map.
        component.linkView(view, key);
        this.getComponents(view).put(key, component);
    }

    /**
     * Retrieves the map of displayable components associated with the given container view.
     * If the components list does not exist, it initializes an empty one.
     *
     * @param view The container view from which to retrieve the components.
     * @return A map of component IDs to their corresponding displayable components.
     */
    public Map<String, DisplayableComponent> getComponents(ContainerView view) {
        // The map is created lazily when missing, for example when components are added before
        // onInitialize. onInitialize will still replace it with a fresh one.
        Map<String, DisplayableComponent> rawMap = view.getMetadataOrNull(DISPLAYABLE_COMPONENTS_LIST_KEY, Map.class);
        if (rawMap == null) {
            rawMap = Collections.synchronizedMap(new LinkedHashMap<>());
            view.setMetadata(DISPLAYABLE_COMPONENTS_LIST_KEY, rawMap, true);
        }
        return rawMap;
    }

    private List<DisplayableComponent> getComponentsSnapshot(ContainerView view) {
        Map<String, DisplayableComponent> components = getComponents(view);
        // Copying must hold the map's own lock, because iterating a synchronized map's values is
        // not atomic by itself. Callers then work on the copy, so they can add or remove
        // components without concurrent-modification errors.
        synchronized (components) {
            return new ArrayList<>(components.values());
        }
    }

    /**
     * Retrieves a displayable component by its ID, or null if not found.
     *
     * @param view The container view from which to retrieve the component.
     * @param key  The unique identifier of the component to retrieve.
     * @return The displayable component associated with the given ID, or null if not found.
     */
    public DisplayableComponent getComponentOrNull(ContainerView view, String key) {
        return getComponents(view).get(key);
    }

    public ContainerViewWrapper withData(String key, Object value) {
        return new ContainerViewWrapper(this, Collections.singletonMap(key, value));
    }

    public ContainerViewWrapper withData(String key, Object value, String key2, Object value2) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put(key, value);
        metadata.put(key2, value2);
        return new ContainerViewWrapper(this, metadata);
    }

    public ContainerViewWrapper withData(Map<String, Object> metadata) {
        Validate.notNull(metadata, "metadata cannot be null");
        return new ContainerViewWrapper(this, metadata);
    }

    /**
     * A wrapper class for ContainerLayout that allows setting metadata before opening a view.
     */
    public static class ContainerViewWrapper {
        private final ContainerLayout layout;
        private final Map<String, Object> metadata;

        public ContainerViewWrapper(ContainerLayout layout, Map<String, Object> metadata) {
            this.layout = layout;
            // The given metadata is copied, so later changes to the caller's map do not reach the
            // view.
            this.metadata = new LinkedHashMap<>(metadata);
        }

        public ContainerView open(Player player) {
            CustomLayoutView view = new CustomLayoutView(layout, player);
            for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                // Every entry is stored as persistent metadata on the fresh view before it opens.
                // This way it is available in onInitialize and survives updateView.
                view.setMetadata(entry.getKey(), entry.getValue(), true);
            }
            layout.open(view);
            return view;
        }
    }

    public static class CustomLayoutView extends ContainerView {
        public CustomLayoutView(ContainerLayout container, Player viewer) {
            super(container, viewer);
        }

        @Override
        public ContainerLayout getContainer() {
            // The cast holds because the constructor only accepts a ContainerLayout.
            return (ContainerLayout) super.getContainer();
        }
    }
}
