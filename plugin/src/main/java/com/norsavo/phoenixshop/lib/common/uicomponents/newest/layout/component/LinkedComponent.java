/*
 * For each view, the delegate is resolved once and linked to that view under the id "<own
 * id>.linked" if it has no view yet. It is then forced onto this component's slot and cached in a
 * weak map keyed by the view. onInitialize and onPrepare always resolve again, while pre-render,
 * render and click reuse the cached delegate. Keys are trimmed and lower-cased both when
 * registering and when looking up.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang.Validate;

/**
 * A clickable delegate component that renders/behaves based on a linked component bound to a runtime key.
 * <p>
 * When a provider is registered for the given linked key, this component delegates lifecycle/render/click
 * to the provided component. If not, it falls back to its own clickable component behavior.
 */
public class LinkedComponent extends ClickableComponent<LinkedComponent> {
    /**
     * Static and concurrent, so providers are shared by every LinkedComponent; registering a
     * provider later does not change a view's cached delegate until that view is resolved again.
     */
    private static final Map<String, BiFunction<ContainerView, LinkedComponent, DisplayableComponent>> PROVIDERS = new ConcurrentHashMap<>();

    private final String linkedKey;

    private List<LoreAttribute> attributes = new ArrayList<>();

    /**
     * Weak keys let the cached delegate go once a view is no longer referenced elsewhere; the map
     * is synchronized because it may be read and written from more than one thread.
     */
    private final Map<ContainerView, DisplayableComponent> resolvedPerView = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    public LinkedComponent(SlotCompound slot, ComponentData data, String linkedKey) {
        super(slot, data);
        Validate.notNull(linkedKey, "linkedKey cannot be null");
        this.linkedKey = normalize(linkedKey);
        // Checked at click time against the registry. It only matters on the fallback path,
        // because onClick reads locked only through super.onClick.
        setLocked(value -> !hasProvider(this.linkedKey));
    }

    public static void register(String key, BiFunction<ContainerView, LinkedComponent, DisplayableComponent> provider) {
        Validate.notNull(key, "key cannot be null");
        Validate.notNull(provider, "provider cannot be null");
        // Replaces any provider already registered under the same normalized key; for example "
        // Shop " and "shop" refer to the same entry.
        PROVIDERS.put(normalize(key), provider);
    }

    public static void unregister(String key) {
        if (key == null) {
            return;
        }
        PROVIDERS.remove(normalize(key));
    }

    public static boolean hasProvider(String key) {
        if (key == null) {
            return false;
        }
        return PROVIDERS.containsKey(normalize(key));
    }

    public static void clearProviders() {
        PROVIDERS.clear();
    }

    public LinkedComponent setFallbackError(Translatable message) {
        // Through addError, this message is shown and the component is locked only while no
        // provider exists; a null message makes the condition false.
        addError(() -> message != null && !hasProvider(linkedKey), message);
        return this;
    }

    public LinkedComponent withMetadata(String key, Object value) {
        // Blank keys are ignored, and a null value removes the entry instead of storing it.
        if (key == null || key.trim().isEmpty()) {
            return this;
        }
        if (value == null) {
            metadata.remove(key);
        } else {
            metadata.put(key, value);
        }
        return this;
    }

    public LinkedComponent clearAttributes() {
        attributes.clear();
        return this;
    }

    public LinkedComponent addAttribute(Translatable type, Object value) {
        attributes.add(new LoreAttribute(type, value, false));
        return this;
    }

    public LinkedComponent addAttribute(Translatable type, Object value, boolean breakLine) {
        attributes.add(new LoreAttribute(type, value, breakLine));
        return this;
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    public <T> T getMetadata(String key, Class<T> clazz) {
        Object value = metadata.get(key);
        if (value == null) {
            return null;
        }
        // A missing key gives null; a value of the wrong type fails validation rather than
        // throwing a ClassCastException.
        Validate.isTrue(clazz.isInstance(value), String.format("Cannot cast %s to %s", value.getClass().getSimpleName(), clazz.getSimpleName()));
        return clazz.cast(value);
    }

    @Override
    public void onInitialize(ContainerView view) {
        DisplayableComponent resolved = resolveAndLink(view);
        if (resolved != this) {
            resolved.onInitialize(view);
        }
    }

    @Override
    public void onPrepare(ContainerView view) {
        DisplayableComponent resolved = resolveAndLink(view);
        if (resolved != this) {
            resolved.onPrepare(view);
        }
    }

    @Override
    public void onPreRender(RenderViewContext context) {
        // Uses the cached delegate, or resolves it when none is cached. The slot is copied again
        // in case this component's slot changed since resolution.
        DisplayableComponent resolved = getResolved(context.getContainerView());
        if (resolved != this) {
            ensureLinkedSlot(resolved);
            resolved.onPreRender(context);
        }
    }

    @Override
    public void onRender(RenderViewContext context) {
        DisplayableComponent resolved = getResolved(context.getContainerView());
        if (resolved == this) {
            super.onRender(context);
            return;
        }

        ensureLinkedSlot(resolved);
        resolved.onRender(context);
    }

    @Override
    public void onClick(ClickViewContext context) {
        DisplayableComponent resolved = getResolved(context.getContainerView());
        if (resolved == this) {
            super.onClick(context);
            return;
        }

        ensureLinkedSlot(resolved);
        // A delegate that is not a ClickableComponent receives no click, so the click is dropped.
        if (resolved instanceof ClickableComponent) {
            ((ClickableComponent<?>) resolved).onClick(context);
        }
    }

    @Override
    public boolean isClicking(ClickViewContext context) {
        // Uses this component's slot, which the delegate shares because ensureLinkedSlot copies
        // it.
        return getSlot().contains(context.getRawSlot());
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        if (attributes.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> display = new ArrayList<>();

        // A breakLine attribute adds a blank line before itself. Booleans use the state key with a
        // yes or no label, and other values use the value key, where the same value fills both
        // %value% and %state%.
        for (LoreAttribute attr : attributes) {
            if (attr.breakLine) {
                display.add("");
            }

            if (attr.value instanceof Boolean) {
                display.add(_t("layout.displays.state", "%type%", attr.type, "%state%", (boolean) attr.value ? Translatable.key("labels.yes-word") : Translatable.key("labels.no-word"))[0]);
                continue;
            }

            display.add(_t("layout.displays.value", "%type%", attr.type, "%value%", attr.value, "%state%", attr.value)[0]);
        }

        return display;
    }

    private DisplayableComponent getResolved(ContainerView view) {
        DisplayableComponent resolved = resolvedPerView.get(view);
        if (resolved == null) {
            resolved = resolveAndLink(view);
        }
        return resolved;
    }

    private DisplayableComponent resolveAndLink(ContainerView view) {
        // Resolve, then link the view, then copy the slot, then cache: the delegate must have a
        // view before it is stored and rendered.
        DisplayableComponent resolved = resolveDelegate(view);

        ensureLinkedView(view, resolved);
        ensureLinkedSlot(resolved);
        resolvedPerView.put(view, resolved);
        return resolved;
    }

    private DisplayableComponent resolveDelegate(ContainerView view) {
        BiFunction<ContainerView, LinkedComponent, DisplayableComponent> provider = PROVIDERS.get(linkedKey);
        if (provider == null) {
            return this;
        }

        try {
            DisplayableComponent resolved = provider.apply(view, this);
            return resolved == null ? this : resolved;
        } catch (Exception ignored) {
            return this;
        }
    }

    private void ensureLinkedView(ContainerView view, DisplayableComponent resolved) {
        if (resolved == null || resolved == this) {
            return;
        }

        try {
            // getContainerView throws when the delegate is unlinked, which is what triggers
            // linkView. linkView itself fails if the view's container is not a ContainerLayout.
            resolved.getContainerView();
        } catch (Exception ignored) {
            resolved.linkView(view, this.getId() + ".linked");
        }
    }

    private void ensureLinkedSlot(DisplayableComponent resolved) {
        if (resolved == null || resolved == this) {
            return;
        }
        // The delegate always takes this component's slot, overriding whatever slot the provider
        // gave it.
        resolved.setSlot(getSlot());
    }

    private static String normalize(String key) {
        return key.trim().toLowerCase();
    }

    /**
     * One lore attribute line: a translatable label, a value to show, and whether a blank line
     * goes before it.
     */
    @Getter
    @AllArgsConstructor
    public static class LoreAttribute {

        private Translatable type;
        private Object value;
        private boolean breakLine;

    }
}
