/*
 * Edits a numeric value in a container view, either by clicking to step it up and down or by
 * typing a new value. The constructor picks default step functions from the value's type.
 * onPrepare turns the chosen input mode into click actions, so chatInput or defaultInput must be
 * called before the view is prepared. Stepping adds or subtracts in the current value's own type
 * and rounds floating results. Typed input is parsed as a double and narrowed to that type.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.BedrockClicks;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction.ClickType;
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
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
public class EditableNumber extends EditableObject<Number> {
    /**
     * Shared pattern with at most two fraction digits and no trailing zeros, so 3.14159 shows as
     * 3.14 and 2.50 as 2.5. It is used for button labels and the typed-input default, never for
     * the stored value.
     */
    private static DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("#.##");

    /**
     * Step functions receive this component and are evaluated again on every click, so a step can
     * depend on current state. The returned number is converted to the value's type when it is
     * added or subtracted.
     */
    private Function<EditableNumber, Number> normalStep;
    private Function<EditableNumber, Number> shiftStep;
    private Runnable inputTypeSetup;

    /**
     * The supplier is read once here, so later changes behind it are not seen. The slot is taken
     * from the data's own slot.
     */
    @Deprecated
    public EditableNumber(ComponentData data, Supplier<Number> object) {
        this(new SlotCompound(data.getSlot()), data, data.getTitle(), object.get());
    }

    public EditableNumber(SlotCompound slot, ComponentData data, Number object) {
        this(slot, data, new MutableData<>(null, object));
    }

    public EditableNumber(SlotCompound slot, ComponentData data, Translatable displayType, Number object) {
        this(slot, data, displayType, new MutableData<>(null, object));
    }

    public EditableNumber(SlotCompound slot, ComponentData data, MutableData<Number> mutableData) {
        this(slot, data, data.getTitle(), mutableData);
    }

    /**
     * A null value is replaced by Integer 0 before the type check, so a null start gets integer
     * steps of 1 and 10. A Double or Float start gets 0.1 and 1. The steps are written as doubles,
     * but sum and subtract convert them to the value's type.
     */
    public EditableNumber(SlotCompound slot, ComponentData data, Translatable displayType, MutableData<Number> object) {
        super(slot, data, displayType, object);
        defaultInput();
        if (getValue().get() == null)
            object.set(0);
        setFormatter(this::formatNumber);
        if (isClassDecimal(getValue().get())) {
            normalStep = dummy -> 0.1;
            shiftStep = dummy -> 1d;
        } else {
            normalStep = dummy -> 1d;
            shiftStep = dummy -> 10d;
        }
    }

    // Setup
    private boolean chatBasedInput;

    /**
     * Only sets the flag. createClickActions reads it in onPrepare, so switching modes takes
     * effect at the next preparation.
     */
    public EditableNumber defaultInput() {
        this.chatBasedInput = false;
        return this;
    }

    public EditableNumber chatInput() {
        this.chatBasedInput = true;
        return this;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Click actions are built here rather than in the constructor so the input mode chosen
        // after construction is honoured.
        super.onPrepare(view);
        createClickActions();
    }

    /**
     * Rejected in chat mode. The function is evaluated once here only to refresh the left and
     * right button labels; the click handler evaluates it again on each click.
     */
    public EditableNumber setNormalStep(Function<EditableNumber, Number> normalStep) {
        Validate.isTrue(!chatBasedInput, "Chat base input doesn't support steps");
        this.normalStep = normalStep;
        Number computedStep = normalStep.apply(this);
        replaceDisplayAction(ClickAction.ADD(ClickType.LEFT, formatNumber(computedStep)));
        replaceDisplayAction(ClickAction.REMOVE(ClickType.RIGHT, formatNumber(computedStep)));
        return this;
    }

    /**
     * Same as setNormalStep, for the shift-left and shift-right labels.
     */
    public EditableNumber setShiftStep(Function<EditableNumber, Number> shiftStep) {
        Validate.isTrue(!chatBasedInput, "Chat base input doesn't support steps");
        this.shiftStep = shiftStep;
        Number computedStep = shiftStep.apply(this);
        replaceDisplayAction(ClickAction.ADD(ClickType.SHIFT_LEFT, formatNumber(computedStep)));
        replaceDisplayAction(ClickAction.REMOVE(ClickType.SHIFT_RIGHT, formatNumber(computedStep)));
        return this;
    }

    private void createClickActions() {
        // Chat mode registers a single left-click change action. Step mode registers four labelled
        // actions that share one consumer.
        if (chatBasedInput) {
            setClickAction(ClickAction.CHANGE(ClickType.LEFT, displayType), context -> {
                Player player = context.getViewer();

                // The field title without colours serves as the dialog label and, lowercased, in
                // the prompt text.
                String dataTitle = _t(getData().getTitle().colorless())[0];
                // The dialog header reads as container title > humanized field title. The cast
                // expects the view's container to be a ContainerLayout.
                String dialogTitle = "<color:#99969e>" + _t(((ContainerLayout) context.getContainerView().getContainer())
                        .getTitle().colorless())[0] + " > " + StringUtil.humanize(dataTitle);
                String dialogPrompt = "<white>Enter the <green>" + dataTitle.toLowerCase() + "<white>.";
                Number current = getValue().get();
                // Prefilled text: a Double 2.5 becomes "2.5" and an Integer 5 becomes "5". null
                // leaves the dialog field empty and gives the Bedrock form "".
                String initial = current == null ? null : isDecimal(current)
                        ? DECIMAL_FORMATTER.format(current)
                        : current.toString();

                // One callback serves all three input routes. A null answer skips parsing and only
                // refreshes the view; a typed answer refreshes it only when acceptInput returns
                // true.
                Consumer<String> answer = onViewerThread(player, input -> {
                    if (input == null || acceptInput(player, input))
                        context.getContainerView().updateView();
                });
                player.closeInventory();
                // Routes are tried in order: the native dialog when its API exists, then a Bedrock
                // form when BedrockClicks.ask reports it handled the player, else a chat prompt
                // read by TextReader.
                if (VersionUtils.isDialogApiAvailable()) {
                    DialogUtil.askForInput(player, dialogTitle, dataTitle, dialogPrompt, initial, answer);
                    return;
                }
                if (BedrockClicks.ask(player, dialogTitle, dataTitle, dialogPrompt,
                        initial == null ? "" : initial, answer))
                    return;
                player.sendMessage(String.format("§eWrite the new %s in the chat.",
                        _t(getData().getTitle())[0].toLowerCase()));
                TextReader.askForInput(player, answer);
            });
        } else {
            Consumer<ClickViewContext> consumer = context -> {
                // Both steps are computed per click so a step function that reads the current
                // value stays up to date.
                Number normalDelta = normalStep.apply(this);
                Number shiftDelta = shiftStep.apply(this);
                Number delta = context.isShiftClick() ? shiftDelta : normalDelta;

                // Example: an Integer 5 shift-right-clicked with a shift step of 10d gives
                // subtract(5, 10d) = 5 - 10 = -5. A Double 0.2 left-clicked with 0.1 gives
                // 0.30000000000000004, which normalize turns into 0.3.
                if (context.isLeftClick()) {
                    updateValue(context.getContainerView(), normalize(sum(getValue().get(), delta)));
                } else if (context.isRightClick()) {
                    updateValue(context.getContainerView(), normalize(subtract(getValue().get(), delta)));
                }

                // The refresh runs for every click, including click types that change nothing.
                context.getContainerView().updateView();
            };
            // Labels show the steps as they are at preparation time; setNormalStep and
            // setShiftStep replace them later.
            Number normalStep = this.normalStep.apply(this);
            Number shiftStep = this.shiftStep.apply(this);
            setClickAction(ClickAction.ADD(ClickType.LEFT, formatNumber(normalStep)), consumer);
            setClickAction(ClickAction.REMOVE(ClickType.RIGHT, formatNumber(normalStep)), consumer);
            setClickAction(ClickAction.ADD(ClickType.SHIFT_LEFT, formatNumber(shiftStep)), consumer);
            setClickAction(ClickAction.REMOVE(ClickType.SHIFT_RIGHT, formatNumber(shiftStep)), consumer);
        }
    }

    /**
     * Parses the text as a double and narrows it to the current value's type, so "7.9" stores 7
     * for an Integer field and "1e3" stores 1000 for a Long. Returns false only for unexpected
     * errors. An ObjectValidationException, including the one raised for unparsable text, sends
     * its message and still returns true so the view refreshes.
     */
    private boolean acceptInput(Player player, String input) {
        try {
            try {
                Number oldValue = getValue().get();

                Double newValue = Double.parseDouble(input.trim());
                // Uses class equality, not instanceof, so only these four exact boxed types are
                // handled. Any other type reaches the IllegalStateException and the generic
                // handler.
                if (oldValue.getClass().equals(Integer.class)) {
                    setValue(newValue.intValue());
                } else if (oldValue.getClass().equals(Long.class)) {
                    setValue(newValue.longValue());
                } else if (oldValue.getClass().equals(Double.class)) {
                    setValue(newValue);
                } else if (oldValue.getClass().equals(Float.class)) {
                    setValue(newValue.floatValue());
                } else {
                    throw new IllegalStateException("Unknown field type");
                }
                sendFieldUpdated(player, _t(formatNumber(getValue().get()))[0]);
            } catch (NumberFormatException ex) {
                // Unparsable text becomes a validation error so the player sees a short message
                // instead of the generic one.
                throw new ObjectValidationException("§cInvalid number!");
            }
        } catch (ObjectValidationException e) {
            player.sendMessage(e.getMessage());
        } catch (Exception e) {
            player.sendMessage("§cAn error has occurred:", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Re-boxes the result into its own exact type before calling setValue. Any exception,
     * including one for an unknown type, is reported to the viewer rather than thrown.
     */
    private void updateValue(ContainerView view, Number newValue) {
        try {
            if (newValue.getClass().equals(Integer.class)) {
                setValue(newValue.intValue());
            } else if (newValue.getClass().equals(Long.class)) {
                setValue(newValue.longValue());
            } else if (newValue.getClass().equals(Double.class)) {
                setValue(newValue.doubleValue());
            } else if (newValue.getClass().equals(Float.class)) {
                setValue(newValue.floatValue());
            } else {
                throw new IllegalStateException("Unknown field type");
            }
        } catch (Exception e) {
            view.getViewer().sendMessage("§cAn error has occurred:", e.getMessage());
        }
    }

    @Override
    public MutableData<Number> getValue() {
        if (super.getValue().get() == null)
            super.getValue().set(0);
        return super.getValue();
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        return Arrays.asList(_t(Translatable.key("layout.displays.value",
                "%type%", displayType,
                "%value%", formatter.apply(getValue().get())
        )));
    }

    // Utilities
    private boolean isDecimal(Number value) {
        // Also true for a value of another Number type that has a fraction, for example a
        // BigDecimal 2.5. A Double 2.0 counts as decimal by its class alone.
        return value != null && (isClassDecimal(value) || value.doubleValue() % 1 != 0);
    }

    private boolean isClassDecimal(Number value) {
        // Only the exact Double and Float classes count. This is what picks the default steps in
        // the constructor.
        return value != null && (value.getClass().equals(Double.class) || value.getClass().equals(Float.class));
    }

    private Translatable formatNumber(Number value) {
        // null shows "0". A Double 2.0 goes through the pattern and shows "2", while an Integer 12
        // uses toString.
        return value == null ? Translatable.literal("0") : Translatable.literal(isDecimal(value) ? DECIMAL_FORMATTER.format(value) : value.toString());
    }

    private static Number sum(Number main, Number addition) {
        // The type of main decides the arithmetic and the addition is converted to it, so an
        // Integer 5 plus a step of 1.5 gives 6. Anything that is not a Double, Float or Long is
        // treated as an int.
        if (main instanceof Double) return main.doubleValue() + addition.doubleValue();
        if (main instanceof Float) return main.floatValue() + addition.floatValue();
        if (main instanceof Long) return main.longValue() + addition.longValue();
        return main.intValue() + addition.intValue();
    }

    private static Number subtract(Number main, Number subtraction) {
        // Mirrors sum with the same type rules.
        if (main instanceof Double) return main.doubleValue() - subtraction.doubleValue();
        if (main instanceof Float) return main.floatValue() - subtraction.floatValue();
        if (main instanceof Long) return main.longValue() - subtraction.longValue();
        return main.intValue() - subtraction.intValue();
    }

    private static Number normalize(Number n) {
        // Doubles are rounded to ten decimal places to drop binary error, for example
        // 0.30000000000000004 becomes 0.3. Results smaller in magnitude than 1e-10 are set to
        // exactly 0.
        if (n instanceof Double) {
            double d = Math.round(n.doubleValue() * 1_0_000_000_000d) / 1_0_000_000_000d;
            if (Math.abs(d) < 0.0_000_000_001)
                d = 0;
            return d;
        }
        if (n instanceof Float) {
            // Floats keep six decimal places; the rounding is computed in double and cast back.
            float f = (float) (Math.round(n.floatValue() * 1_000_000d) / 1_000_000d);
            if (Math.abs(f) < 0.000001f)
                f = 0;
            return f;
        }
        return n; // Integers/Longs don't need rounding
    }
}
