/*
 * Keeps an editable value of type T for a clickable container component, held in a MutableData
 * whose optional key mirrors it into the view's metadata under "components.value.<key>".
 * onInitialize restores the value from that metadata, or seeds the metadata from the current
 * value, when the view opens. setValue runs a new value through the modifiers list, stores it via
 * setRawValue and fires onValueChange only when the result differs. safeSetValue wraps that path
 * and rolls back to the previous value when a modifier or listener throws. Validators are
 * modifiers that throw, and click actions are looked up and removed by building a ClickAction from
 * only a click type.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.MutableData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectValueModifier;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.limbo.ObjectValidationException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bukkit.entity.Player;

@Accessors(chain = true)
public abstract class EditableObject<T> extends ClickableComponent<EditableObject<T>> {

    /**
     * The MutableData key decides syncing: with a null key the value lives only in this component
     * and metadata is never read or written.
     */
    @Getter private MutableData<T> value;
    @Getter @Setter protected Consumer<T> onValueChange;
    /**
     * Defaults to wrapping the value in a literal Translatable; subclasses or callers can replace
     * it.
     */
    @Getter @Setter protected Function<T, Translatable> formatter = Translatable::literal;
    /**
     * Modifiers and validators share this list and run in insertion order, so a validator added
     * after a modifier checks the modified value.
     */
    @Getter protected List<ObjectValueModifier<T>> modifiers = new ArrayList<>();
    /**
     * Stored colorless; null is kept as null.
     */
    @Getter protected final Translatable displayType;

    protected EditableObject(SlotCompound slot, ComponentData data, Translatable displayType, T value) {
        super(slot, data);
        this.displayType = displayType == null ? null : displayType.colorless();
        // A MutableData with a null key, so values given this way are never mirrored into
        // metadata.
        this.value = new MutableData<>(null, value);
    }

    protected EditableObject(SlotCompound slot, ComponentData data, Translatable displayType, MutableData<T> value) {
        super(slot, data);
        this.displayType = displayType == null ? null : displayType.colorless();
        this.value = value;
    }

    @Override
    public void onInitialize(ContainerView view) {
        if(value.getKey() != null) {
            // Unchecked cast; the metadata holds whatever setRawValue last stored for this key.
            T object = (T) view.getMetadata("components.value." + value.getKey());
            // When metadata is empty but the component has an initial value, that value is written
            // to metadata so the two agree from the start.
            if(object == null && value.get() != null) {
                object = value.get();
                getContainerView().setMetadata("components.value." + value.getKey(), object, true);
            }

            // A value found in metadata replaces the component's own value.
            if(object != null || value.get() == null) {
                value.set(object);
            }
        }
    }

    /**
     * Stores without running modifiers or onValueChange, and mirrors the value (null included)
     * into metadata when a key is set.
     */
    public void setRawValue(T value) {
        this.value.set(value);
        if(this.value.getKey() != null) {
            getContainerView().setMetadata("components.value." + this.value.getKey(), value, true);
        }
    }

    public void setValue(T object) throws Exception {
        setValue(object, true);
    }

    /**
     * Modifiers run before the comparison, so validators fire even when the value is unchanged. If
     * the current value is null the new one is always stored and the listener fires, even for
     * null. Example: current "a", new "a" stores nothing and fires nothing. A throwing modifier
     * stops before storing; a throwing listener throws after the value is stored.
     */
    public void setValue(T object, boolean applyModifiers) throws Exception {
        T processedObject = applyModifiers ? applyValueModifiers(object) : object;
        if(value.get() == null || !value.get().equals(processedObject)) {
            setRawValue(processedObject);

            if(onValueChange != null) {
                onValueChange.accept(value.get());
            }
        }
    }

    public void safeSetValue(ContainerView view, T object, boolean updateView) {
        safeSetValue(view, object, updateView, true);
    }

    /**
     * The previous value is captured first so a failure can put it back raw, without modifiers or
     * the listener. On failure the view is refreshed whatever updateView says.
     */
    public void safeSetValue(ContainerView view, T object, boolean updateView, boolean applyModifiers) {
        T previous = value.get();
        try {
            setValue(object, applyModifiers);
            if(updateView) view.updateView();
        } catch(Exception ex) {
            setRawValue(previous);
            sendUpdateFailed(view, ex);
            view.updateView();
        }
    }

    private void sendUpdateFailed(ContainerView view, Exception ex) {
        // The field name is the first line of the translated colorless title.
        String field = _t(getData().getTitle().colorless())[0];
        String reason = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        // Validation failures are expected input errors and only reach the viewer; any other
        // exception is also logged with its stack trace.
        if(!(ex instanceof ObjectValidationException)) {
            view.getPlugin().getLogger().warn("Could not update editor field \"" + field + "\"", ex);
        }

        sendTranslatedOrFallback(
                view.getViewer(),
                "layout.messages.update-failed",
                String.format("§c%s could not be updated: %s", field, reason),
                "%field%", field,
                "%reason%", reason
        );
    }

    /**
     * Each non-null modifier receives the previous modifier's output; null entries are skipped and
     * any modifier may throw.
     */
    protected T applyValueModifiers(T value) {
        T copy = value;
        for(ObjectValueModifier<T> modifier : modifiers) {
            if(modifier != null) copy = modifier.process(copy);
        }
        return copy;
    }

    /**
     * Wraps the consumer so each accepted value is handed to the plugin scheduler's execute for
     * the given viewer.
     */
    protected <V> Consumer<V> onViewerThread(Player viewer, Consumer<V> consumer) {
        return value -> getPlugin().getScheduler().execute(viewer, () -> consumer.accept(value));
    }

    protected void sendFieldUpdated(Player player, Object value) {
        String field = _t(getData().getTitle().colorless())[0];
        String stored = String.valueOf(value);
        sendTranslatedOrFallback(
                player,
                "layout.messages.field-updated",
                String.format("§a%s successfully updated to \"%s§a\"!", field, stored),
                "%field%", field,
                "%value%", stored
        );
    }

    protected void sendTranslatedOrFallback(Player player, String key, String fallback, Object... arguments) {
        PluginTranslationsProvider provider = this.getContainerLayout().getTranslationProvider();
        String[] prefix = provider.translateOrNull(Translatable.key("plugin-prefix"));
        // Arguments are placeholder/value pairs; a %prefix% pair is appended, using the first line
        // of "plugin-prefix" or an empty string if that key has no translation.
        arguments = Arrays.copyOf(arguments, arguments.length + 2);
        arguments[arguments.length - 2] = "%prefix%";
        arguments[arguments.length - 1] = prefix == null || prefix.length == 0 ? "" : prefix[0];

        String[] message = provider.translateOrNull(Translatable.key(key, arguments));
        // A null translation means the key is missing, so the hard-coded fallback is sent instead;
        // the fallback carries no prefix.
        if(message == null) {
            player.sendMessage(fallback);
            return;
        }

        player.sendMessage(message);
    }

    public EditableObject<T> addModifier(ObjectValueModifier<T> processor) {
        modifiers.add(processor);
        return this;
    }

    /**
     * A validation result of false makes the modifier throw ObjectValidationException with the
     * first line of the translated error; true passes the value through unchanged.
     */
    public EditableObject<T> addValidator(Function<T, Boolean> validation, Translatable error) {
        modifiers.add(value -> {
            boolean result = !validation.apply(value);
            if(result) throw new ObjectValidationException(_t(error)[0]);
            return value;
        });
        return this;
    }

    // Click Actions ===================================================================================================

    public EditableObject<T> swapClickAction(ClickAction.ClickType fromClickType, ClickAction.ClickType toClickType) {
        // Both actions and their consumers are read before either is removed, because removal
        // drops the map entries. Example: if only the left click has an action, it moves to the
        // right click and the left is left empty.
        ClickAction from = getDisplayAction(fromClickType);
        BiConsumer<EditableObject<T>, ClickViewContext> consumerFrom = this.clickActions.get(new ClickAction(fromClickType, null));

        ClickAction to = getDisplayAction(toClickType);
        BiConsumer<EditableObject<T>, ClickViewContext> consumerTo = this.clickActions.get(new ClickAction(toClickType, null));

        if(to != null) removeClickAction(toClickType);
        if(from != null) removeClickAction(fromClickType);

        if(from != null) {
            // The action is mutated only after its old entry was removed, then re-inserted under
            // its new click type.
            from.setClickType(toClickType);
            this.clickActions.put(from, consumerFrom);
        }

        if(to != null) {
            to.setClickType(fromClickType);
            this.clickActions.put(to, consumerTo);
        }

        return this;
    }

    @Override
    public EditableObject<T> setClickAction(ClickAction action) {
        // Replaces any existing action for that click type.
        removeClickAction(action.getClickType());
        // Registers the action with a no-op handler.
        this.clickActions.put(action, (item, ctx) -> {});
        return this;
    }

    @Override
    public EditableObject<T> setClickAction(ClickAction action, Consumer<ClickViewContext> consumer) {
        removeClickAction(action.getClickType());
        // A null consumer leaves that click type with no action after the removal.
        if(consumer != null) this.clickActions.put(action, (item, ctx) -> consumer.accept(ctx));
        return this;
    }

    @Override
    public EditableObject<T> setClickAction(ClickAction action, BiConsumer<EditableObject<T>, ClickViewContext> consumer) {
        removeClickAction(action.getClickType());
        if(consumer != null) this.clickActions.put(action, consumer);
        return this;
    }

    @Override
    public EditableObject<T> removeClickAction(ClickAction.ClickType clickType) {
        this.clickActions.remove(new ClickAction(clickType, null));
        return this;
    }
}
