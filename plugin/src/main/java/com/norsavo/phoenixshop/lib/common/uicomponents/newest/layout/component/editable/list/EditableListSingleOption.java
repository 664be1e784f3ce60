/*
 * Lets the user choose one entry from a fixed option list, with the chosen position stored as an
 * Integer. Clicks step through the options, left forward and others back, wrapping around and
 * skipping any option that itemSelection rejects. Each real change goes through setValue, which
 * notifies onValueChange with the index and onOptionChange with the option. getRenderDisplay marks
 * the chosen option and, from 15 options up, shows only a 15-row slice around it.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.Validate;

@Getter
@Accessors(chain = true)
public class EditableListSingleOption<T> extends EditableObject<Integer> {
    protected List<T> options;

    @Setter
    protected Consumer<T> onOptionChange;

    @Setter
    protected Function<T, Translatable> itemFormatter = o -> Translatable.literal(o.toString());
    @Setter
    protected Function<T, Boolean> itemSelection = o -> true;

    /**
     * Calls the supplier once for the default and derives the slot from the component data.
     */
    @Deprecated
    public EditableListSingleOption(ComponentData data, List<T> options, Supplier<T> defaultOption) {
        this(new SlotCompound(data.getSlot()), data, options, defaultOption.get());
    }

    public EditableListSingleOption(SlotCompound slot, ComponentData data, List<T> options, T defaultOption) {
        // A default missing from the list gives indexOf -1, which Math.max raises to 0, selecting
        // the first option.
        super(slot, data, null, Math.max(0, options.indexOf(defaultOption)));
        // Non-empty options are required, since normalizeIndex never finishes with a size of zero.
        Validate.isTrue(!options.isEmpty(), "Options need to atleast have 1 element");

        this.options = new ArrayList<>(options);

        setClickAction(new ClickAction(ClickAction.ClickType.LEFT_AND_RIGHT, Translatable.key("labels.swap-option")), context -> {
            // Left click steps forward, and every other click steps backward.
            int inc = context.isLeftClick() ? 1 : -1;
            // Step to the next selectable option in the click direction, wrapping around at most once
            int index = normalizeIndex(getValue().get() + inc);
            // The loop checks at most size positions, ending on the current value. Example: 5
            // options, value 4, and a left click give index 0 first; if option 0 is rejected, 1 is
            // tried.
            int limit = 0;
            while (limit < this.options.size() && !itemSelection.apply(this.options.get(index))) {
                index = normalizeIndex(index + inc);
                limit++;
            }

            // Nothing is selectable, so no value change and no redraw happen.
            if (limit == this.options.size()) return;
            this.setValue(index);
            context.getContainerView().updateView();
        });
    }

    /**
     * Brings any index into 0..size-1; with 5 options, -2 becomes 3 and 7 becomes 2.
     */
    protected int normalizeIndex(int index) {
        while (index < 0) index += this.options.size();
        while (index > this.options.size() - 1) index -= this.options.size();
        return index;
    }

    public T getCurrentOption() {
        // The stored index is clamped so the lookup stays in range.
        return options.get(MathUtil.clamp(getValue().get(), 0, options.size() - 1));
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        List<String> lore = new ArrayList<>();

        int currentValueIndex = getValue().get();
        if (options.size() >= 15) {
            // The slice begins 5 rows before the current value. Example: 40 options with value 20
            // shows rows 15 to 29, with "..." above and below.
            int minRange = currentValueIndex - 5;
            if (minRange < 0) minRange = 0;

            // This "..." depends on the start before the end adjustment below.
            if (minRange > 0) lore.add("§8...");
            int maxRange = minRange + 15;
            // Past the end the slice is pulled back to 15 rows. Example: 18 options with value 10
            // gives an end of 20, cut to 18, and a start of 3.
            if (maxRange > options.size()) {
                maxRange = options.size();
                minRange = options.size() - 15;
            }

            // index begins at minRange, so it is compared with the current value as an absolute
            // position.
            int index = minRange;
            for (T target : this.options.subList(minRange, maxRange)) {
                // Each else pairs with the nearest if: selectable options show §a when chosen and
                // §7 otherwise, and rejected ones show §8.
                if (itemSelection.apply(target))
                    if (index == currentValueIndex) {
                        lore.add(String.format("§a▪ %s", getFormattedOption(target, true)));
                    } else {
                        lore.add(String.format("§7▪ %s", getFormattedOption(target, false)));
                    }
                else if (index == currentValueIndex) {
                    lore.add(String.format("§8▪ %s", getFormattedOption(target, true)));
                } else {
                    lore.add(String.format("§8▪ %s", getFormattedOption(target, false)));
                }
                index++;
            }

            if (maxRange < options.size()) lore.add("§8...");
        } else {
            int index = 0;
            for (T target : this.options) {
                if (itemSelection.apply(target))
                    if (index == currentValueIndex) {
                        lore.add(String.format("§a▪ %s", getFormattedOption(target, true)));
                    } else {
                        lore.add(String.format("§7▪ %s", getFormattedOption(target, false)));
                    }
                else if (index == currentValueIndex) {
                    lore.add(String.format("§8▪ %s", getFormattedOption(target, true)));
                } else {
                    lore.add(String.format("§8▪ %s", getFormattedOption(target, false)));
                }
                index++;
            }
        }

        return lore;
    }

    protected String getFormattedOption(T object, boolean selected) {
        // Uses the first string of the _t result; options other than the chosen one get §7 and §a
        // replaced by §8 and §2.
        return selected ? _t(itemFormatter.apply(object))[0] : _t(itemFormatter.apply(object))[0].replace("§7", "§8").replace("§a", "§2");
    }

    @Override
    public void setValue(Integer object) {
        // Equal values are ignored, so callbacks run only for a null current value or a new index.
        if (getValue().get() == null || !getValue().get().equals(object)) {
            // Setting the raw value first lets onOptionChange see the option for the new index.
            setRawValue(object);
            if (onValueChange != null) onValueChange.accept(getValue().get());
            if (onOptionChange != null) onOptionChange.accept(getCurrentOption());
        }
    }

    /**
     * Options are formatted individually through itemFormatter, so both whole-value formatter
     * accessors throw NotImplementedException.
     */
    @Override
    public Function<Integer, Translatable> getFormatter() {
        throw new NotImplementedException("Not supported");
    }

    @Override
    public EditableListSingleOption<Integer> setFormatter(Function<Integer, Translatable> formatter) {
        throw new NotImplementedException("Not supported");
    }
}
