/*
 * Renders a slot-bound inventory item and routes clicks on it to handlers stored per ClickAction.
 * The lore is built from the translated description with placeholder substitution, then attribute
 * lines from the subclass, then click-action hints, then error and warning messages whose
 * conditions are checked at render time. Adding an error also ORs its condition into the locked
 * predicate, so a component with an active error ignores clicks. onClick checks locked first, then
 * a DRAG_DROP handler, then a LEFT_AND_RIGHT handler, and last a handler for the specific click
 * type.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.Ui;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.bukkit.EditableItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.Pair;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;

/**
 * T is the concrete subclass; handlers and the locked predicate receive this component through the
 * unchecked (T) this casts.
 */
@Accessors(chain = true)
public abstract class ClickableComponent<T extends ClickableComponent<T>> extends DisplayableComponent {

    /**
     * The key set drives both getDisplayActions and the lore hints, and a value may be null (see
     * setClickAction(ClickAction)), so an action can be listed while clicking it does nothing.
     */
    @Getter
    @Deprecated
    protected Map<ClickAction, BiConsumer<T, ClickViewContext>> clickActions = new HashMap<>();
    /**
     * Tested with this component on each click; true suppresses every handler. setLocked replaces
     * the whole predicate, including conditions merged in by addError.
     */
    @Getter
    @Setter
    protected Predicate<T> locked = (t) -> false;
    /**
     * All warnings whose condition is true at render time are shown.
     */
    @Getter
    @Setter
    protected List<Pair<Supplier<Boolean>, Translatable>> warnings = new ArrayList<>();
    /**
     * Only the first error whose condition is true at render time is shown.
     */
    @Getter
    @Setter
    protected List<Pair<Supplier<Boolean>, Translatable>> errors = new ArrayList<>();

    /**
     * Insertion order fixes the order of substitution, and each supplier is called once per
     * description line per render; e.g. key "price" with supplier "5" turns "Cost %price%" into
     * "Cost 5".
     */
    @Getter
    protected final Map<String, Supplier<String>> placeholders = new LinkedHashMap<>();
    @Getter
    @Setter
    private boolean showAttributes = true;
    @Getter
    @Setter
    private boolean showClickActions = true;

    protected ClickableComponent(SlotCompound slot, ComponentData data) {
        super(slot, data);
    }

    @Override
    public void onInitialize(ContainerView view) {
    }


    @Override
    public void onPrepare(ContainerView view) {
    }


    @Override
    public void onRender(RenderViewContext context) {
        // A new item is built on every render, and only the first translated title line becomes
        // the display name.
        VirtualItem item = new VirtualItem();
        item
                .withFlag(ItemFlag.HIDE_ATTRIBUTES)
                .withItem(getData().getItem())
                .withDisplayName("§a" + _t(getData().getTitle())[0]);

        List<String> lore = new ArrayList<>();

        for (String line : _t(getData().getDescription())) {
            String ref = line;
            // Replacement runs entry by entry on the already-substituted text, so a value that
            // contains a later placeholder's %token% is replaced again.
            for (Map.Entry<String, Supplier<String>> entry : placeholders.entrySet()) {
                ref = ref.replace("%" + entry.getKey() + "%", entry.getValue().get());
            }
            lore.add("§7" + ref);
        }


        if (showAttributes) {
            List<String> display = getRenderDisplay(context);

            // The blank separator is added only when there are attribute lines to follow it.
            if (!display.isEmpty()) {
                lore.add("");
                lore.addAll(display);
            }
        }

        if (showClickActions) {
            // The facade returns the list to use, so its result replaces the lore rather than
            // being merged into it.
            lore = ClickActionsFacade.applyActions(getContainerLayout(), lore, clickActions.keySet());
        }

        for (Pair<Supplier<Boolean>, Translatable> entry : errors) {
            if (!entry.first.get()) {
                continue;
            }

            for (String line : _t(entry.second)) {
                lore.add("§c" + Ui.smallCaps(line));
            }
            // Stops after the first active error, so later errors stay hidden until it clears.
            break;
        }

        // No break here, so every active warning is appended, in the same red style as errors.
        for (Pair<Supplier<Boolean>, Translatable> entry : warnings) {
            if (!entry.first.get()) {
                continue;
            }

            for (String line : _t(entry.second)) {
                lore.add("§c" + Ui.smallCaps(line));
            }
        }

        item.withLore(lore);
        item.withSlots(getSlot());

        item.render(context);
    }

    /**
     * Lines shown between the description and the click hints; an empty list adds nothing, not
     * even the blank separator.
     */
    public abstract List<String> getRenderDisplay(RenderViewContext context);

    @Override
    public List<ClickAction> getDisplayActions() {
        return Lists.newArrayList(clickActions.keySet());
    }

    /**
     * Example: with a DRAG_DROP handler on a non-EditableItem and an empty cursor, the click is
     * dropped and no other handler runs; on an EditableItem with ignoreEmptyHand set and an empty
     * cursor, it falls through to the LEFT_AND_RIGHT or per-type handler.
     */
    public void onClick(ClickViewContext context) {
        if (locked.test((T) this)) {
            return;
        }

        // The lookup key is a freshly built ClickAction, so the match depends on how ClickAction
        // defines equality.
        BiConsumer<T, ClickViewContext> consumer = clickActions.get(new ClickAction(ClickAction.ClickType.DRAG_DROP));

        if (consumer != null) {

            // For components that are not EditableItem, a DRAG_DROP handler takes the click
            // exclusively: a null or AIR cursor ends the click, and anything else goes only to
            // that handler.
            if (!(this instanceof EditableItem)) {
                if (context.getCursor() == null || context.getCursor().getType() == Material.AIR) {
                    return;
                }

                consumer.accept((T) this, context);
                return;
            }

            boolean ignoreEmptyHand = ((EditableItem) this).isIgnoreEmptyHand();

            // An empty hand on an item that ignores it falls through to the regular click actions
            if (!ignoreEmptyHand || (context.getCursor() != null && context.getCursor().getType() != Material.AIR)) {
                consumer.accept((T) this, context);
                return;
            }
        }

        // A LEFT_AND_RIGHT handler takes priority over any handler for the specific click type.
        consumer = clickActions.get(new ClickAction(ClickAction.ClickType.LEFT_AND_RIGHT));

        if (consumer == null) {
            consumer = clickActions.get(new ClickAction(ClickAction.ClickType.from(context.getClick())));
        }

        if (consumer != null) {
            consumer.accept((T) this, context);
        }
    }


    /**
     * True when the raw slot clicked belongs to this component's slot compound.
     */
    public boolean isClicking(ClickViewContext context) {
        return getSlot().contains(context.getRawSlot());
    }

    public ClickableComponent<T> addError(Translatable message) {
        return addError(() -> true, message);
    }

    public ClickableComponent<T> addError(String message) {
        return addError(() -> true, message);
    }

    /**
     * The boolean is captured when this is called, so this condition never changes afterwards.
     */
    public ClickableComponent<T> addError(boolean condition, Translatable message) {
        return addError(() -> condition, message);
    }

    public ClickableComponent<T> addError(boolean condition, String message) {
        return addError(() -> condition, message);
    }

    public ClickableComponent<T> addError(Supplier<Boolean> condition, String message) {
        return addError(condition, Translatable.literal(message));
    }

    /**
     * Every error overload ends here, so each error also makes the component locked while its
     * condition holds at click time.
     */
    public ClickableComponent<T> addError(Supplier<Boolean> condition, Translatable message) {
        errors.add(Pair.of(condition, message));
        mergeLockedCondition(condition);
        return this;
    }

    /**
     * Warnings are only shown and never affect locked.
     */
    public ClickableComponent<T> addWarning(Translatable message) {
        warnings.add(Pair.of(() -> true, message));
        return this;
    }

    public ClickableComponent<T> addWarning(String message) {
        warnings.add(Pair.of(() -> true, Translatable.literal(message)));
        return this;
    }

    public ClickableComponent<T> addWarning(boolean condition, Translatable message) {
        return addWarning(() -> condition, message);
    }

    public ClickableComponent<T> addWarning(boolean condition, String message) {
        return addWarning(() -> condition, message);
    }

    public ClickableComponent<T> addWarning(Supplier<Boolean> condition, Translatable message) {
        warnings.add(Pair.of(condition, message));
        return this;
    }

    public ClickableComponent<T> addWarning(Supplier<Boolean> condition, String message) {
        warnings.add(Pair.of(condition, Translatable.literal(message)));
        return this;
    }

    /**
     * Wraps the current predicate, treating null as never locked. Example: locked is false and the
     * condition returns true, so the new predicate returns true.
     */
    private void mergeLockedCondition(Supplier<Boolean> condition) {
        Predicate<T> currentLocked = locked == null ? (predicate) -> false : locked;
        setLocked(predicate -> currentLocked.test(predicate) || condition.get());
    }

    public ClickableComponent<T> removeClickAction(ClickAction.ClickType clickType) {
        // The key is built with a null display action, so removal finds the stored entry only if
        // ClickAction equality ignores that field.
        clickActions.remove(new ClickAction(clickType, null));
        return this;
    }

    /**
     * Registers the action with no handler: it appears in display actions and lore hints, but
     * clicks on it do nothing.
     */
    public ClickableComponent<T> setClickAction(ClickAction action) {
        removeClickAction(action.getClickType());

        clickActions.put(action, null);
        return this;
    }

    /**
     * The handler ignores the component argument. A null consumer leaves the click type with no
     * entry at all, because the old entry has already been removed.
     */
    public ClickableComponent<T> setClickAction(ClickAction action, Consumer<ClickViewContext> consumer) {
        removeClickAction(action.getClickType());

        if (consumer != null) {
            clickActions.put(action, (BiConsumer<T, ClickViewContext>) (object, context) -> consumer.accept(context));
        }
        return this;
    }

    public ClickableComponent<T> setClickAction(ClickAction action, BiConsumer<T, ClickViewContext> consumer) {
        removeClickAction(action.getClickType());

        if (consumer != null) {
            clickActions.put(action, consumer);
        }
        return this;
    }

    /**
     * Changes the display text of the stored key in place; does nothing if no action of that type
     * is registered.
     */
    public ClickableComponent<T> replaceDisplayAction(ClickAction.ClickType clickType, Translatable displayAction) {
        ClickAction action = getDisplayAction(clickType);
        if (action != null) {
            action.setDisplayAction(displayAction);
        }
        return this;
    }

    public ClickableComponent<T> replaceDisplayAction(ClickAction action) {
        ClickAction original = getDisplayAction(action.getClickType());
        if (original != null) {
            original.setDisplayAction(action.getDisplayAction());
        }
        return this;
    }

    /**
     * Returns the first key with a matching type, or null; the setClickAction methods keep at most
     * one entry per type when removal matches.
     */
    protected ClickAction getDisplayAction(ClickAction.ClickType clickType) {
        for (ClickAction original : clickActions.keySet()) {
            if (original.getClickType() != clickType) {
                continue;
            }
            return original;
        }

        return null;
    }

    /**
     * Reusing a name replaces the supplier but keeps its original place in the substitution order.
     */
    public ClickableComponent<T> addPlaceholder(String placeholder, Supplier<String> supplier) {
        placeholders.put(placeholder, supplier);
        return this;
    }
}
