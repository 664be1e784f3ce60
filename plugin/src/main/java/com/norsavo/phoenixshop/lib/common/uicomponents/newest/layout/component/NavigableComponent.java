package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Getter;

import org.apache.commons.lang.Validate;

/**
 * Clickable component that opens another layout on a NAVIGATE click, passing its metadata along,
 * and renders its lore attributes as translated lines.
 */
public class NavigableComponent extends ClickableComponent<NavigableComponent> {

    @Getter
    private final ContainerLayout layoutTarget;

    /**
     * Kept in insertion order; getRenderDisplay emits one line per attribute in this order.
     */
    @Getter
    private List<LoreAttribute> attributes = new ArrayList<>();

    /**
     * LinkedHashMap keeps insertion order; this map is handed to the target layout via withData
     * when navigating.
     */
    @Getter
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    /**
     * @deprecated Should use {@link #NavigableComponent(SlotCompound, ComponentData, ContainerLayout)}  instead.
     */
    @Deprecated
    public NavigableComponent(ComponentData data, ContainerLayout layoutTarget) {
        // Wraps the single slot from data in a SlotCompound so both constructors share one code
        // path.
        this(
            new SlotCompound(data.getSlot()),
            data,
            layoutTarget
        );
    }

    /**
     * Constructor for the NavigableComponent.
     *
     * @param slot          component slots
     * @param data          component data
     * @param layoutTarget  target layout
     */
    public NavigableComponent(SlotCompound slot, ComponentData data, ContainerLayout layoutTarget) {
        super(slot, data);

        this.layoutTarget = layoutTarget;

        // The handler reads this.metadata at click time, so metadata added after construction is
        // still passed on.
        setClickAction(ClickAction.NAVIGATE, (component, context) -> {
            // A null target makes the NAVIGATE click do nothing instead of failing.
            if (this.layoutTarget != null) {
                this.layoutTarget.withData(this.metadata).open(context.getViewer());
            }
        });
    }

    /**
     * Clear all attributes.
     */
    public NavigableComponent clearAttributes() {
        this.attributes.clear();
        return this;
    }

    /**
     * Add a new attribute to the component.
     *
     * @param type  type of the attribute
     * @param value value of the attribute
     * @return self component
     */
    public NavigableComponent addAttribute(Translatable type, Object value) {
        this.attributes.add(new LoreAttribute(type, value, false));
        return this;
    }

    /**
     * Add a new attribute to the component.
     *
     * @param type      type of the attribute
     * @param value     value of the attribute
     * @param breakLine if true, a blank line will be added before the attribute
     * @return self component
     */
    public NavigableComponent addAttribute(Translatable type, Object value, boolean breakLine) {
        this.attributes.add(new LoreAttribute(type, value, breakLine));
        return this;
    }

    /**
     * Add arbitrary metadata to be used when navigating to the target layout.
     *
     * @param key   metadata key
     * @param value metadata value (null values are ignored and removed)
     * @return self component
     */
    public NavigableComponent withMetadata(String key, Object value) {
        // Null or blank keys are silently ignored rather than stored.
        if (key == null || key.trim().isEmpty()) {
            return this;
        }

        // A null value deletes the key, so the map never holds null values.
        if (value == null) {
            this.metadata.remove(key);
        } else {
            this.metadata.put(key, value);
        }

        return this;
    }

    /**
     * Get arbitrary metadata value by key.
     *
     * @param key metadata key
     * @return metadata value, or null
     */
    public Object getMetadata(String key) {
        return this.metadata.get(key);
    }

    /**
     * Get metadata value by key, casting to the provided type.
     *
     * <p>If the value is null, this returns null. If the value is not an instance of {@code clazz},
     * an {@link IllegalArgumentException} is thrown.</p>
     */
    public <T> T getMetadata(String key, Class<T> clazz) {
        Object value = this.metadata.get(key);
        if (value == null) {
            return null;
        }

        // Fails with IllegalArgumentException on a type mismatch instead of a ClassCastException
        // from cast.
        Validate.isTrue(
            clazz.isInstance(value), 
            String.format("Cannot cast %s to %s", value.getClass().getSimpleName(), clazz.getSimpleName())
        );

        return clazz.cast(value);
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        if (this.attributes.isEmpty())
            return new ArrayList<>();

        List<String> display = new ArrayList<>();
        for (LoreAttribute attr : this.attributes) {
            // The blank line goes before the attribute line, not after it.
            if (attr.breakLine) {
                display.add("");
            }

            // Boolean values use the state template with translated yes/no words; any other value
            // goes through the value template.
            if (attr.value instanceof Boolean) {
                boolean state = (boolean) attr.value;
                display.add(
                    _t("layout.displays.state",
                        "%type%", attr.type,
                        "%state%", state ? Translatable.key("labels.yes-word") : Translatable.key("labels.no-word")
                    )[0]
                );
            } else {
                display.add(
                    _t("layout.displays.value",
                        "%type%", attr.type,
                        "%value%", attr.value,
                        "%state%", attr.value
                    )[0]
                );
            }
        }

        return display;
    }

    @Override
    public ClickableComponent setClickAction(ClickAction action, Consumer<ClickViewContext> consumer) {
        // Adapts a context-only consumer to the two-argument form so all actions share one map
        // type.
        clickActions.put(action, (BiConsumer<NavigableComponent, ClickViewContext>) (object, context) -> consumer.accept(context));
        return this;
    }

    @Override
    public ClickableComponent setClickAction(ClickAction action, BiConsumer<NavigableComponent, ClickViewContext> consumer) {
        clickActions.put(action, consumer);
        return this;
    }

    @Override
    public ClickableComponent removeClickAction(ClickAction.ClickType clickType) {
        // Builds a lookup key with only the click type set; removal relies on ClickAction equality
        // matching on that type.
        ClickAction action = new ClickAction(clickType, null);
        clickActions.remove(action);
        return this;
    }

    /**
     * Updates only the first registered action whose click type matches; if none matches, nothing
     * changes.
     */
    public ClickableComponent setDisplayAction(ClickAction action) {
        for (ClickAction originalAction : clickActions.keySet()) {
            if (originalAction.getClickType() == action.getClickType()) {
                originalAction.setDisplayAction(action.getDisplayAction());
                break;
            }
        }
        return this;
    }

    @Getter
    public static class LoreAttribute {
        private Translatable type;
        private Object value;
        private boolean breakLine;

        public LoreAttribute(Translatable type, Object value, boolean breakLine) {
            this.type = type;
            this.value = value;
            this.breakLine = breakLine;
        }
    }

}
