/*
 * Shows two editable values, each a String or a Boolean, as one clickable inventory item: a left
 * click edits the first value and a right click the second. The constructor checks the value
 * types, then sets up a formatter and a click handler for each side. A String side asks the viewer
 * for chat input through TextReader, and a Boolean side flips its value. Each new value runs
 * through that side's modifier list, where validators can reject it by throwing, and only a
 * changed result is stored and passed to that side's change callback. onRender draws the item from
 * the component data, both formatted values, the click hints and any active warnings.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.complex;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectValueModifier;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.Pair;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bukkit.entity.Player;

@Deprecated
@Accessors(chain = true)
public class EditablePair<T, U> extends ClickableComponent<EditablePair<T,U>> {

    /* General Properties */
    @Getter @Setter private Translatable leftDisplayType;
    @Getter @Setter private Translatable rightDisplayType;
    @Getter private T leftValue;
    @Getter private U rightValue;
    /**
     * Called with the open view and the new left value, only after the value has passed all left
     * modifiers and differs from the old one.
     */
    @Getter @Setter protected BiConsumer<ContainerView, T> onLeftValueChange;
    @Getter @Setter protected BiConsumer<ContainerView, U> onRightValueChange;
    /**
     * The default literal formatter is replaced in setupLeftValue by a String or a Boolean
     * formatter, because the constructor allows only those two types.
     */
    @Getter @Setter protected Function<T, Translatable> leftFormatter = Translatable::literal;
    @Getter @Setter protected Function<U, Translatable> rightFormatter = Translatable::literal;
    /**
     * Modifiers and validators share this list and run in the order they were added, so a
     * validator added after a modifier sees the modified value.
     */
    @Getter protected List<ObjectValueModifier<T>> leftModifiers = new ArrayList<>();
    @Getter protected List<ObjectValueModifier<U>> rightModifiers = new ArrayList<>();
    /**
     * Keyed by ClickAction; putting a second handler under an equal key replaces the first.
     */
    @Getter protected Map<ClickAction, BiConsumer<EditablePair<T,U>, ClickViewContext>> clickActions = new HashMap<>();

    public EditablePair(SlotCompound slot, ComponentData data, Translatable leftDisplayType, @NonNull T leftValue, Translatable rightDisplayType, @NonNull U rightValue) {
        super(slot, data);
        // Throws unless both sides are String or Boolean: (String, Boolean) passes, (Integer,
        // String) throws. Lombok's @NonNull has already rejected null values, so the setup methods
        // can call getClass() on both.
        if (!((leftValue instanceof Boolean) || leftValue instanceof String) || !(rightValue instanceof Boolean || rightValue instanceof String)) {
            throw new IllegalArgumentException("Invalid types for left value and right value (Only allowed String or Boolean)");
        }
        this.leftDisplayType = leftDisplayType;
        this.rightDisplayType = rightDisplayType;
        this.leftValue = leftValue;
        this.rightValue = rightValue;
        // Setup must run after the fields are assigned, since it picks the branch from the runtime
        // class of each value.
        setupLeftValue();
        setupRightValue();
    }

    /*
        Rendering and event handling
     */

    @Deprecated
    private void setupLeftValue() {
        if (leftValue.getClass() == String.class) {
            setLeftFormatter(value -> value != null && !((String) value).isEmpty() ? Translatable.literal(value) : Translatable.key("labels.empty"));
            // The handler is keyed by a left click, so the left mouse button always edits the left
            // value.
            setClickAction(ClickAction.CHANGE(ClickAction.ClickType.LEFT, leftDisplayType), context -> {
                Player player = context.getViewer();
                player.sendMessage(String.format("§eWrite the new %s in the chat.", _t(leftDisplayType)[0].toLowerCase()));
                // The inventory is closed so the player can type in chat; the view is only
                // refreshed again from inside the input callback.
                player.closeInventory();
                TextReader.askForInput(player, input -> {
                    if (input != null) {
                        try {
                            // setLeftValue runs the left modifiers, so a validator that fails
                            // throws here; the player sees the error and the early return skips
                            // the view update.
                            setLeftValue(context.getContainerView(), (T) input);
                            player.sendMessage(String.format("§a%s updated successfully.", StringUtil.humanize(_t(leftDisplayType)[0])));
                        } catch (Exception exception) {
                            player.sendMessage("§cAn error has occurred:", exception.getMessage());
                            return;
                        }
                    }
                    // Reached after a successful update or when the input is null, so the view is
                    // refreshed in both cases.
                    context.getContainerView().updateView();
                });
            });
        } else if (leftValue.getClass() == Boolean.class) {
            setLeftFormatter(value -> ((Boolean) value) ? Translatable.key("labels.yes-word") : Translatable.key("labels.no-word"));
            setClickAction(new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("labels.switch-state")), context -> {
                try {
                    // Flips the stored value: true becomes false. The new value still passes
                    // through the left modifiers, so a validator can block the flip.
                    setLeftValue(context.getContainerView(), (T) Boolean.valueOf(!((Boolean) getLeftValue())));
                } catch (Exception exception) {
                    context.getViewer().sendMessage("§cAn error has occurred:", exception.getMessage());
                }
                context.getContainerView().updateView();
            });
        }
    }

    @Deprecated
    private void setupRightValue() {
        if (rightValue.getClass() == String.class) {
            setRightFormatter(value -> value != null && !((String) value).isEmpty() ? Translatable.literal(value) : Translatable.key("labels.empty"));
            // Mirrors the left side but is keyed by a right click, so the two handlers never
            // overwrite each other in clickActions.
            setClickAction(ClickAction.CHANGE(ClickAction.ClickType.RIGHT, rightDisplayType), context -> {
                Player player = context.getViewer();
                player.sendMessage(String.format("§eWrite the new %s in the chat.", _t(rightDisplayType)[0].toLowerCase()));
                player.closeInventory();
                TextReader.askForInput(player, input -> {
                    if (input != null) {
                        try {
                            // Validator failures are handled the same way as on the left side: the
                            // player gets the error message and the view is not refreshed.
                            setRightValue(context.getContainerView(), (U) input);
                            player.sendMessage(String.format("§a%s updated successfully.", StringUtil.humanize(_t(rightDisplayType)[0])));
                        } catch (Exception exception) {
                            player.sendMessage("§cAn error has occurred:", exception.getMessage());
                            return;
                        }
                    }
                    context.getContainerView().updateView();
                });
            });
        } else if (rightValue.getClass() == Boolean.class) {
            setRightFormatter(value -> ((Boolean) value) ? Translatable.key("labels.yes-word") : Translatable.key("labels.no-word"));
            setClickAction(new ClickAction(ClickAction.ClickType.RIGHT, Translatable.key("labels.switch-state")), context -> {
                try {
                    setRightValue(context.getContainerView(), (U) Boolean.valueOf(!((Boolean) getRightValue())));
                } catch (Exception exception) {
                    context.getViewer().sendMessage("§cAn error has occurred:", exception.getMessage());
                }
                context.getContainerView().updateView();
            });
        }
    }

    @Override
    public void onPrepare(ContainerView container) { }

    @Override
    public void onRender(RenderViewContext context) {
        VirtualItem item = new VirtualItem();
        item.withItem(getData().getItem())
                .withDisplayName("§a" + _t(getData().getTitle())[0]);
        List<String> lore = new ArrayList<>();
        for (String descriptionLine : _t(getData().getDescription())) {
            lore.add("§7" + descriptionLine);
        }

        // getRenderDisplay always returns two lines, so a blank separator line and both values are
        // always added.
        List<String> display = getRenderDisplay(context);
        if (!display.isEmpty()) {
            lore.add("");
            lore.addAll(display);
        }

        // The click hints are built from the registered actions, so a display text changed through
        // setDisplayAction shows up here.
        lore = ClickActionsFacade.applyActions(getContainerLayout(), lore, clickActions.keySet());

        // warnings is inherited; each entry whose supplier returns true at render time adds one
        // red line with its first translated line.
        if (warnings != null) {
            for (Pair<Supplier<Boolean>, Translatable> entry : warnings) {
                if (entry.first.get()) {
                    lore.add(String.format("§c%s", _t(entry.second)[0]));
                }
            }
        }

        item.withLore(lore);
        item.withSlots(getSlot());
        item.render(context);
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        // Fills the same "layout.displays.value" template once per side, with the display type and
        // the formatted value. An empty String renders as the "labels.empty" key, and a Boolean as
        // the yes or no word.
        return Arrays.asList(
                _t("layout.displays.value", "%type%", leftDisplayType, "%value%", leftFormatter.apply(leftValue))[0],
                _t("layout.displays.value", "%type%", rightDisplayType, "%value%", rightFormatter.apply(rightValue))[0]
        );
    }

    @Override
    public final void onClick(ClickViewContext context) {
        // The lookup key is built only from the click type of the event, so the matching handler
        // is the one registered for LEFT or RIGHT.
        BiConsumer<EditablePair<T,U>, ClickViewContext> consumer = clickActions.get(new ClickAction(ClickAction.ClickType.from(context.getClick())));
        if (consumer != null) {
            consumer.accept(this, context);
        }
    }

    /*
        General actions
     */

    public void setLeftValue(ContainerView view, T object) throws Exception {
        // Modifiers run before the comparison, so an input that normalises to the current value
        // changes nothing and fires no callback.
        T processedObject = applyLeftValueModifiers(object);
        // When a modifier throws, the exception leaves this method before the assignment, so the
        // old value stays.
        if (leftValue == null || !leftValue.equals(processedObject)) {
            this.leftValue = processedObject;
            if (onLeftValueChange != null) {
                onLeftValueChange.accept(view, this.leftValue);
            }
        }
    }

    private T applyLeftValueModifiers(T value) {
        T copy = value;
        // Each modifier gets the previous one's output; null entries are skipped. With a trim
        // modifier and then a non-empty validator, " a " becomes "a" and then passes.
        for (ObjectValueModifier<T> modifier : leftModifiers) {
            if (modifier != null) {
                copy = modifier.process(copy);
            }
        }
        return copy;
    }

    public EditablePair<T,U> addLeftModifier(ObjectValueModifier<T> processor) {
        this.leftModifiers.add(processor);
        return this;
    }

    /**
     * Wraps the check as a modifier that passes the value through unchanged; a false result throws
     * with the first line of the translated error.
     */
    public EditablePair<T,U> addLeftValidator(Function<T, Boolean> validation, Translatable error) {
        leftModifiers.add(value -> {
            boolean result = !validation.apply(value);
            if (result) {
                throw new IllegalArgumentException(_t(error)[0]);
            }
            return value;
        });
        return this;
    }

    public void setRightValue(ContainerView view, U object) throws Exception {
        U processedObject = applyRightValueModifiers(object);
        // The same change rule as the left side: the callback runs only when the processed value
        // differs from the stored one.
        if (rightValue == null || !rightValue.equals(processedObject)) {
            this.rightValue = processedObject;
            if (onRightValueChange != null) {
                onRightValueChange.accept(view, rightValue);
            }
        }
    }

    private U applyRightValueModifiers(U value) {
        U copy = value;
        for (ObjectValueModifier<U> modifier : rightModifiers) {
            if (modifier != null) {
                copy = modifier.process(copy);
            }
        }
        return copy;
    }

    public EditablePair<T,U> addRightModifier(ObjectValueModifier<U> processor) {
        this.rightModifiers.add(processor);
        return this;
    }

    /**
     * Works like addLeftValidator: the check is appended to rightModifiers and runs after any
     * modifiers added before it.
     */
    public EditablePair<T,U> addRightValidator(Function<U, Boolean> validation, Translatable error) {
        rightModifiers.add(value -> {
            boolean result = !validation.apply(value);
            if (result) {
                throw new IllegalArgumentException(_t(error)[0]);
            }
            return value;
        });
        return this;
    }

    @Override
    public EditablePair<T,U> setClickAction(ClickAction action, Consumer<ClickViewContext> consumer) {
        // Adapts a handler that takes only the context by ignoring the component argument, so both
        // overloads store the same map value type.
        clickActions.put(action, (object, context) -> consumer.accept(context));
        return this;
    }

    @Override
    public EditablePair<T,U> setClickAction(ClickAction action, BiConsumer<EditablePair<T,U>, ClickViewContext> consumer) {
        clickActions.put(action, consumer);
        return this;
    }

    public EditablePair<T,U> setDisplayAction(ClickAction action) {
        // Only the first registered action with the same click type is changed, and its display
        // text is updated in place; when none matches, nothing changes.
        for (ClickAction original : clickActions.keySet()) {
            if (original.getClickType() == action.getClickType()) {
                original.setDisplayAction(action.getDisplayAction());
                break;
            }
        }
        return this;
    }
}
