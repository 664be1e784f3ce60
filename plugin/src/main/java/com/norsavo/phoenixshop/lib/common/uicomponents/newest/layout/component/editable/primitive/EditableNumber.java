/*
 * Provides an editable numeric field for a container view whose value changes either by step
 * clicks or by typed input. The constructor fills a missing value with zero, installs the number
 * formatter and picks default steps from the value's class. On each prepare, createClickActions
 * registers either one text-input action or four step actions, then click types that callers
 * removed are removed again. Clicks go through sum or subtract, then normalize and convert, before
 * setValue; typed input is parsed as a double in acceptInput and converted to the current value's
 * class.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.MutableData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.limbo.ObjectValidationException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.lib.common.utils.utility.Validate;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;

import org.bukkit.entity.Player;

public class EditableNumber<T extends Number> extends EditableObject<T> {

    /**
     * Shared by every instance; keeps at most two fraction digits and drops trailing zeros, so
     * 3.14159 shows as 3.14 and 1.0 as 1.
     */
    private static DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#.##");

    // Steps are plain numbers; sum/subtract convert them to the current value's type
    @Getter private Function<EditableNumber<T>, Number> normalStep;
    @Getter private Function<EditableNumber<T>, Number> shiftStep;
    @Getter private Runnable inputTypeSetup;
    /**
     * When true the field asks for typed text instead of offering step clicks, and the step
     * setters refuse to run.
     */
    @Getter private boolean chatBasedInput;

    /**
     * Click types that callers removed, kept so onPrepare can remove them again after rebuilding
     * every click action; setting an action of a type takes it out again.
     */
    @Getter private final Set<ClickAction.ClickType> removedClickTypes;

    /**
     * Reads the supplier once, at construction.
     */
    @Deprecated
    public EditableNumber(ComponentData identifier, Supplier<T> object) {
        this(new SlotCompound(identifier.getSlot()), identifier, identifier.getTitle(), object.get());
    }

    public EditableNumber(SlotCompound slot, ComponentData identifier, T object) {
        this(slot, identifier, new MutableData<>(null, object));
    }

    public EditableNumber(SlotCompound slot, ComponentData identifier, Translatable displayType, T object) {
        this(slot, identifier, displayType, new MutableData<>(null, object));
    }

    public EditableNumber(SlotCompound slot, ComponentData identifier, MutableData<T> mutableData) {
        this(slot, identifier, identifier.getTitle(), mutableData);
    }

    public EditableNumber(SlotCompound slot, ComponentData identifier, Translatable displayType, MutableData<T> object) {
        super(slot, identifier, displayType, object);
        defaultInput();
        removedClickTypes = EnumSet.noneOf(ClickAction.ClickType.class);

        // A null value becomes Integer zero before the steps are chosen below, so such a field
        // gets the whole-number steps 1 and 10.
        if (getValue().get() == null) {
            object.set(zero());
        }

        setFormatter(this::formatNumber);

        // Double and Float values step by 0.1, or 1.0 with shift; every other class steps by 1, or
        // 10 with shift. These default step functions ignore their argument.
        if (isClassDecimal(getValue().get())) {
            this.normalStep = (dummy) -> 0.1D;
            this.shiftStep = (dummy) -> 1.0D;
        } else {
            this.normalStep = (dummy) -> 1.0D;
            this.shiftStep = (dummy) -> 10.0D;
        }
    }

    /**
     * Both mode setters only set the flag; it is read when onPrepare builds click actions and by
     * the step setters.
     */
    public EditableNumber<T> defaultInput() {
        this.chatBasedInput = false;
        return this;
    }

    public EditableNumber<T> chatInput() {
        this.chatBasedInput = true;
        return this;
    }

    @Override
    public void onPrepare(ContainerView view) {
        super.onPrepare(view);
        // We need to move removed clicks to a temp object
        // That way they aren't cleaned up
        Set<ClickAction.ClickType> removed = EnumSet.noneOf(ClickAction.ClickType.class);
        // The copy is needed because createClickActions goes through the overridden
        // setClickAction, which drops each type it registers from removedClickTypes; without it a
        // removed LEFT action would return on every prepare.
        removed.addAll(removedClickTypes);
        createClickActions();

        for (ClickAction.ClickType type : removed) {
            // Calls the parent directly so the set is not changed while it is restored below.
            super.removeClickAction(type);
        }

        this.removedClickTypes.clear();
        this.removedClickTypes.addAll(removed);
    }

    @Override
    public EditableObject<T> removeClickAction(ClickAction.ClickType clickType) {
        // Recorded first so the removal outlives the next onPrepare rebuild.
        removedClickTypes.add(clickType);
        return super.removeClickAction(clickType);
    }

    @Override
    public EditableObject<T> setClickAction(ClickAction action) {
        super.setClickAction(action);
        // Setting an action of a type cancels any earlier removal of that type; the two overloads
        // below do the same.
        removedClickTypes.remove(action.getClickType());
        return this;
    }

    @Override
    public EditableObject<T> setClickAction(ClickAction action, Consumer<ClickViewContext> consumer) {
        super.setClickAction(action, consumer);
        removedClickTypes.remove(action.getClickType());
        return this;
    }

    @Override
    public EditableObject<T> setClickAction(ClickAction action, BiConsumer<EditableObject<T>, ClickViewContext> consumer) {
        super.setClickAction(action, consumer);
        removedClickTypes.remove(action.getClickType());
        return this;
    }

    public EditableNumber<T> setNormalStep(Function<EditableNumber<T>, Number> normalStep) {
        // Steps apply only to click input, so this fails while chat input is on.
        Validate.isTrue(!this.chatBasedInput, "Chat base input doesn't support steps");
        this.normalStep = normalStep;
        // Replace the display actions
        Number computedStep = normalStep.apply(this);
        // Only the labels come from the step computed here; each click calls the function again.
        replaceDisplayAction(ClickAction.ADD(ClickAction.ClickType.LEFT, formatNumber(computedStep)));
        replaceDisplayAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, formatNumber(computedStep)));
        return this;
    }

    public EditableNumber<T> setShiftStep(Function<EditableNumber<T>, Number> shiftStep) {
        Validate.isTrue(!this.chatBasedInput, "Chat base input doesn't support steps");
        this.shiftStep = shiftStep;
        // Replace the display actions
        Number computedStep = shiftStep.apply(this);
        replaceDisplayAction(ClickAction.ADD(ClickAction.ClickType.SHIFT_LEFT, formatNumber(computedStep)));
        replaceDisplayAction(ClickAction.REMOVE(ClickAction.ClickType.SHIFT_RIGHT, formatNumber(computedStep)));
        return this;
    }

    private void createClickActions() {
        // Chat mode registers a single LEFT action that closes the inventory and asks for text; no
        // other click type gets an action.
        if (this.chatBasedInput) {
            setClickAction(
                    ClickAction.CHANGE(ClickAction.ClickType.LEFT, this.displayType),
                    (context) -> {
                        Player player = context.getViewer();
                        String dataTitle = _t(getData().getTitle().colorless())[0];
                        String dialogTitle = "<color:#99969e>" +
                                _t(((ContainerLayout) context.getContainerView().getContainer()).getTitle().colorless())[0] +
                                " > " + StringUtil.humanize(dataTitle);
                        String dialogPrompt = "<white>Enter the <green>" + dataTitle.toLowerCase() + "<white>.";
                        Number current = getValue().get();
                        // Prefills the prompt: decimals through the two-digit formatter, whole
                        // numbers through toString, so Integer 42 gives "42".
                        String initial = current == null
                                ? null
                                : isDecimal(current)
                                        ? DECIMAL_FORMATTER.format(current)
                                        : current.toString();
                        // The answer runs on the viewer's thread; a null answer skips parsing, and
                        // input that acceptInput rejects returns before the view is refreshed.
                        Consumer<String> answer = onViewerThread(player, input -> {
                            if (input != null && !acceptInput(player, input)) {
                                return;
                            }
                            context.getContainerView().updateView();
                        });

                        player.closeInventory();

                        // Tries the dialog API first, then a Bedrock form; only when
                        // BedrockClicks.ask returns false does it fall back to a chat prompt read
                        // by TextReader.
                        if (VersionUtils.isDialogApiAvailable()) {
                            DialogUtil.askForInput(
                                    player,
                                    dialogTitle,
                                    dataTitle,
                                    dialogPrompt,
                                    initial,
                                    answer);
                        } else if (!BedrockClicks.ask(player, dialogTitle, dataTitle, dialogPrompt, initial == null ? "" : initial, answer)) {
                            player.sendMessage(String.format("§eWrite the new %s in the chat.", _t(getData().getTitle())[0].toLowerCase()));
                            TextReader.askForInput(player, answer);
                        }
                    }
            );

        } else {
            // One handler serves all four click types: shift picks the shift step, left adds and
            // right subtracts, with steps recomputed on each click. Integer 7 with shift-right and
            // default steps gives 7 - 10 = -3.
            Consumer<ClickViewContext> consumer = (context) -> {
                Number normalStep = this.normalStep.apply(this);
                Number shiftStep = this.shiftStep.apply(this);
                Number step = (context.isShiftClick()) ? shiftStep : normalStep;

                if (context.isLeftClick()) {
                    updateValue(
                            context.getContainerView(),
                            normalize(sum(getValue().get(), step)));
                } else if (context.isRightClick()) {
                    updateValue(
                            context.getContainerView(),
                            normalize(subtract(getValue().get(), step)));
                }

                context.getContainerView().updateView();
            };

            Number normalStep = this.normalStep.apply(this);
            Number shiftStep = this.shiftStep.apply(this);
            setClickAction(ClickAction.ADD(ClickAction.ClickType.LEFT, formatNumber(normalStep)), consumer);
            setClickAction(ClickAction.REMOVE(ClickAction.ClickType.RIGHT, formatNumber(normalStep)), consumer);
            setClickAction(ClickAction.ADD(ClickAction.ClickType.SHIFT_LEFT, formatNumber(shiftStep)), consumer);
            setClickAction(ClickAction.REMOVE(ClickAction.ClickType.SHIFT_RIGHT, formatNumber(shiftStep)), consumer);
        }
    }

    private boolean acceptInput(Player player, String input) {
        try {
            try {
                Number oldValue = getValue().get();
                // Input is parsed as a double, then converted to the old value's class, so "12.7"
                // typed into an Integer field stores 12 because intValue truncates.
                Double newValue = Double.parseDouble(input.trim());
                setValue(convert(oldValue.getClass(), newValue));
                sendFieldUpdated(player, _t(formatNumber(getValue().get()))[0]);
            } catch (NumberFormatException ex) {
                // Rewrapping the parse error sends it to the validation catch below.
                throw new ObjectValidationException("§cInvalid number!");
            }
        } catch (ObjectValidationException e) {
            // Validation failures are reported and still return true, so the caller refreshes the
            // view; any other exception returns false and the refresh is skipped.
            player.sendMessage(e.getMessage());
        } catch (Exception e) {
            player.sendMessage("§cAn error has occurred:", e.getMessage());
            return false;
        }
        return true;
    }

    private void updateValue(ContainerView view, Number newValue) {
        try {
            // newValue already has the current value's type, since sum and subtract use the type
            // of their first operand; failures are reported to the viewer instead of leaving the
            // click handler.
            setValue(convert(newValue.getClass(), newValue));
        } catch (Exception e) {
            view.getViewer().sendMessage("§cAn error has occurred:", e.getMessage());
        }
    }

    /**
     * The value as the given class, which is Integer, Long, Double or Float.
     */
    @SuppressWarnings("unchecked")
    private T convert(Class<?> type, Number value) {
        // Any other class, such as Short or BigDecimal, throws IllegalStateException.
        if (type.equals(Integer.class)) return (T) Integer.valueOf(value.intValue());
        else if (type.equals(Long.class)) return (T) Long.valueOf(value.longValue());
        else if (type.equals(Double.class)) return (T) Double.valueOf(value.doubleValue());
        else if (type.equals(Float.class)) return (T) Float.valueOf(value.floatValue());
        else throw new IllegalStateException("Unknown field type");
    }

    /**
     * Returns Integer 0 whatever T is, so a field that starts empty then takes the int branches of
     * sum and subtract and the Integer branch of convert.
     */
    @SuppressWarnings("unchecked")
    private T zero() {
        return (T) Integer.valueOf(0);
    }

    @Override
    public MutableData<T> getValue() {
        // Resets a null value to zero on every access, so callers in this class can call get() on
        // the result without a null check.
        if (super.getValue().get() == null) super.getValue().set(zero());
        return super.getValue();
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        // Uses the formatter field, which the constructor sets to formatNumber.
        return Arrays.asList(_t(Translatable.key("layout.displays.value", "%type%", displayType, "%value%", this.formatter.apply(getValue().get()))));
    }

    private boolean isDecimal(Number value) {
        // Also true for a whole-number class holding a fraction; Double 2.0 is decimal by class,
        // Integer 2 is not.
        return value != null && (isClassDecimal(value) || value.doubleValue() % 1 != 0);
    }

    private boolean isClassDecimal(Number value) {
        return value != null && (value.getClass().equals(Double.class) || value.getClass().equals(Float.class));
    }

    private Translatable formatNumber(Number value) {
        // Null shows as 0; decimals use the two-digit formatter and whole numbers their full
        // toString.
        return value == null ? Translatable.literal("0") : Translatable.literal(isDecimal(value) ? DECIMAL_FORMATTER.format(value) : value.toString());
    }

    private static Number sum(Number main, Number addition) {
        // The first operand's type picks the arithmetic and the step is narrowed to it, so a step
        // of 1.0 becomes int 1 for an Integer value.
        if(main instanceof Double) return main.doubleValue() + addition.doubleValue();
        else if(main instanceof Float) return main.floatValue() + addition.floatValue();
        else if(main instanceof Long) return main.longValue() + addition.longValue();
        else return main.intValue() + addition.intValue();
    }

    private static Number subtract(Number main, Number subtraction) {
        if(main instanceof Double) return main.doubleValue() - subtraction.doubleValue();
        else if(main instanceof Float) return main.floatValue() - subtraction.floatValue();
        else if(main instanceof Long) return main.longValue() - subtraction.longValue();
        else return main.intValue() - subtraction.intValue();
    }

    private static Number normalize(Number n) {
        if (n instanceof Double) {
            // Rounds to ten decimal places to hide binary error, so 0.1 + 0.2 =
            // 0.30000000000000004 becomes 0.3.
            double d = Math.round(n.doubleValue() * 1e10) / 1e10;
            // Any result smaller in size than 1e-10 is set to exactly 0.0.
            if (Math.abs(d) < 1e-10) d = 0.0;
            return d;
        } else if (n instanceof Float) {
            // Floats keep six decimal places, computed in double before narrowing back to float.
            float f = (float) (Math.rint(n.floatValue() * 1e6d) / 1e6d);
            if (Math.abs(f) < 1e-6f) f = 0.0f;
            return f;
        }
        // Integer and Long results need no correction and pass through unchanged.
        return n;
    }
}
