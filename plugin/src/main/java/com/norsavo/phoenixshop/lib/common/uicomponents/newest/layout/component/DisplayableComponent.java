/*
 * Base for components placed in a ContainerLayout view. It holds the slot, the data, an id and the
 * visibility flags, plus lifecycle hooks that callers run in the order onInitialize, onPrepare,
 * onPreRender, onRender. A component must be bound through linkView before getContainerLayout,
 * getPlugin or any _r/_t helper is used, because translation and placeholder resolution go through
 * the linked view.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.PlaceholderUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.Validate;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public abstract class DisplayableComponent {
    /**
     * Shared by all instances: each new component takes the next value as its default id until
     * linkView assigns another.
     */
    public static AtomicInteger DEFAULT_INCREMENT = new AtomicInteger();

    @Getter
    protected String id = String.valueOf(DEFAULT_INCREMENT.getAndIncrement());
    private ContainerView view;
    @Getter
    @Setter
    private SlotCompound slot;

    @Getter
    @Setter
    private ComponentData data;

    @Getter
    @Setter
    private boolean fixedPosition;
    @Getter
    @Setter
    private boolean visible = true;


    protected DisplayableComponent(SlotCompound slot, ComponentData data) {
        this.slot = slot;
        this.data = data;
    }

    /**
     * Relinking to an equal view is allowed and overwrites the id; linking to a different view, or
     * to a view whose container is not a ContainerLayout, fails validation.
     */
    public void linkView(ContainerView view, String id) {
        Validate.isTrue(this.view == null || this.view.equals(view), "View already linked");
        Validate.isTrue(view.getContainer() instanceof ContainerLayout, "The view is not suitable for dealing with displayable components. (Expected container ContainerLayout)");
        this.view = view;
        this.id = id;
    }

    /**
     * Throws a NullPointerException with this message until linkView has run.
     */
    public ContainerView getContainerView() {
        return Objects.requireNonNull(view, "Container View is not linked");
    }

    public ContainerLayout getContainerLayout() {
        Validate.isTrue(getContainerView().getContainer() instanceof ContainerLayout, "The container view is not suitable for dealing with displayable components. (Expected ContainerLayout)");
        return (ContainerLayout) view.getContainer();
    }

    /**
     * Reads the field directly rather than through getContainerView, so an unlinked component
     * throws without the "not linked" message.
     */
    public ServerPlugin getPlugin() {
        return view.getPlugin();
    }

    public abstract void onInitialize(ContainerView view);

    public abstract void onPrepare(ContainerView view);

    /**
     * No-op by default; subclasses override it to run just before onRender.
     */
    public void onPreRender(RenderViewContext context) {

    }

    public abstract void onRender(RenderViewContext context);

    public abstract List<ClickAction> getDisplayActions();

    /**
     * Replaces placeholders and colours using the linked view's plugin.
     */
    @Deprecated
    protected String _r(String message, Object... values) {
        return PlaceholderUtil.replacePlaceholdersAndColors(getPlugin(), message, values);
    }

    @Deprecated
    protected List<String> _r(List<String> message, Object... values) {
        return PlaceholderUtil.replacePlaceholdersAndColors(getPlugin(), message, values);
    }

    /**
     * Translations return one string per line; callers needing a single line take index 0.
     */
    @Deprecated
    protected String[] _t(String key, Object... arguments) {
        return getContainerLayout().getTranslationProvider().translate(Translatable.key(key, arguments));
    }

    @Deprecated
    protected String[] _t(Translatable key, Object... arguments) {
        return getContainerLayout().getTranslationProvider().translate(key.arguments(arguments));
    }

    @Deprecated
    protected String[] _t(Translatable key) {
        return getContainerLayout().getTranslationProvider().translate(key);
    }

    /**
     * Returns only the first line of the translated yes or no label.
     */
    @Deprecated
    protected String _t(boolean state) {
        String key = state ? "labels.yes-word" : "labels.no-word";
        return getContainerLayout().getTranslationProvider().translate(Translatable.key(key))[0];
    }
}
