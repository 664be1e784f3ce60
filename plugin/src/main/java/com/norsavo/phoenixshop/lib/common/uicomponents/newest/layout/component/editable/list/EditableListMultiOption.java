/*
 * Lets the user pick several entries from a fixed option list, storing the picked positions as a
 * list of indices. A per-view cursor is kept in the container view's metadata under a key built
 * from the component id. A left click moves the cursor forward past options that itemSelection
 * rejects. A right click adds or removes the cursor's index in the value. setValue fires
 * onValueChange and onOptionChange, and getRenderDisplay draws one lore line per option from the
 * cursor and the value.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.MathUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.Validate;

@Getter
@Setter
@Accessors(chain = true)
public class EditableListMultiOption<T> extends EditableObject<List<Integer>> {
    private static final String SELECTED_INDEX_KEY = "components.%s.selected-index";

    protected final List<T> options;

    protected Consumer<List<T>> onOptionChange;

    protected Function<T, Translatable> itemFormatter = o -> Translatable.literal(o.toString());
    protected Function<T, Boolean> itemSelection = o -> true;

    /**
     * Default options are turned into their positions with indexOf and duplicates are dropped.
     * Java requires the super call first, so this mapping runs before the non-empty check below.
     */
    public EditableListMultiOption(SlotCompound slot, ComponentData data, List<T> options, Collection<T> defaultOptions) {
        super(slot, data, null, defaultOptions.stream().map(options::indexOf).distinct().collect(Collectors.toList()));
        // Rejects an empty option list with IllegalArgumentException; normalizeIndex depends on
        // this, since with a size of zero its loops would never end.
        Validate.isTrue(!options.isEmpty(), "Options need to atleast have 1 element");

        this.options = new ArrayList<>(options);

        setClickAction(new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("labels.swap-option")), context -> {
            int selectedIndex = this.getSelectedIndex(context.getContainerView());
            // Move the cursor to the next selectable option, wrapping around at most once
            int index = normalizeIndex(selectedIndex + 1);
            // limit counts rejected steps, so at most size positions are tested, starting after
            // the cursor and ending on the cursor itself. Example: 3 options, cursor 2, option 0
            // rejected: index 0 is skipped, index 1 is accepted, and the cursor becomes 1.
            int limit = 0;
            while (limit < this.options.size() && !itemSelection.apply(this.options.get(index))) {
                index = normalizeIndex(index + 1);
                limit++;
            }

            // Every option was rejected, so the cursor stays where it was and the view is not
            // redrawn.
            if (limit == this.options.size()) return;
            this.setSelectedIndex(context.getContainerView(), index);
            context.getContainerView().updateView();
        });

        setClickAction(ClickAction.SELECT(ClickAction.ClickType.RIGHT, Translatable.key("labels.option")), context -> {
            // Boxed Integer so value.remove removes the matching element rather than the element
            // at that position; with an int, remove(2) on [0, 2] would look up position 2 and
            // throw.
            Integer selectedIndex = this.normalizeIndex(this.getSelectedIndex(context.getContainerView()));
            // A new list is built and handed to setValue, which compares it with the current value
            // and fires callbacks only when they differ.
            List<Integer> value = new ArrayList<>(getValue().get());
            if (value.contains(selectedIndex)) value.remove(selectedIndex);
            else value.add(selectedIndex);

            this.setValue(value);
            context.getContainerView().updateView();
        });
    }

    /**
     * Because the cursor lives in view metadata, each container view keeps its own cursor; with
     * nothing stored it starts at 0.
     */
    public int getSelectedIndex(ContainerView view) {
        Integer index = view.getMetadataOrNull(String.format(SELECTED_INDEX_KEY, this.id), Integer.class);
        return index == null ? 0 : index;
    }

    public void setSelectedIndex(ContainerView view, Integer selectedIndex) {
        view.setMetadata(String.format(SELECTED_INDEX_KEY, this.id), selectedIndex, true);
    }

    /**
     * Wraps an index into 0..size-1 by repeatedly adding or subtracting the size. With 3 options,
     * -1 becomes 2 and 4 becomes 1.
     */
    protected int normalizeIndex(int index) {
        while (index < 0) index += this.options.size();
        while (index > this.options.size() - 1) index -= this.options.size();
        return index;
    }

    /**
     * Each stored index is clamped into range before lookup, so an index of -1 yields the first
     * option.
     */
    public List<T> getCurrentOption() {
        return getValue().get().stream().map(o -> this.options.get(MathUtil.clamp(o, 0, options.size() - 1))).collect(Collectors.toList());
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        List<String> lore = new ArrayList<>();

        int selectedIndex = this.normalizeIndex(this.getSelectedIndex(context.getContainerView()));

        int index = 0;
        for (T target : this.options) {
            // Java binds each else to the nearest if, giving three cases. A selectable option
            // under the cursor gets §a ✔ or §c ❌, a selectable option elsewhere gets §2 ✔ or §4 ❌,
            // and an option rejected by itemSelection gets §8. ✔ means its index is in the value.
            if (itemSelection.apply(target))
                if (selectedIndex == index) if (getValue().get().contains(index))
                    lore.add(String.format("§a✔ %s", getFormattedOption(target, true)));
                else lore.add(String.format("§c❌ %s", getFormattedOption(target, false)));
                else if (getValue().get().contains(index))
                    lore.add(String.format("§2✔ %s", getFormattedOption(target, true)));
                else lore.add(String.format("§4❌ %s", getFormattedOption(target, false)));

            else if (getValue().get().contains(index))
                lore.add(String.format("§8✔ %s", getFormattedOption(target, true)));
            else lore.add(String.format("§8❌ %s", getFormattedOption(target, false)));
            index++;
        }

        return lore;
    }

    /**
     * Uses the first element of the _t result; for options not in the value, §7 and §a codes in
     * that text become §8 and §2.
     */
    protected String getFormattedOption(T object, boolean selected) {
        return selected ? _t(itemFormatter.apply(object))[0] : _t(itemFormatter.apply(object))[0].replace("§7", "§8").replace("§a", "§2");
    }

    @Override
    public void setValue(List<Integer> object) {
        // A change counts only when the current value is null or not equal; setting an equal list
        // fires no callbacks.
        if (getValue().get() == null || !getValue().get().equals(object)) {
            // The raw value is stored before the callbacks, so onOptionChange receives options
            // mapped from the new indices.
            setRawValue(object);
            if (onValueChange != null) onValueChange.accept(getValue().get());
            if (onOptionChange != null) onOptionChange.accept(getCurrentOption());
        }
    }

    /**
     * A whole-value formatter is not supported, because rows are formatted one option at a time
     * through itemFormatter; both formatter accessors throw NotImplementedException.
     */
    @Override
    public Function<List<Integer>, Translatable> getFormatter() {
        throw new NotImplementedException("Not supported");
    }

    @Override
    public EditableListMultiOption<T> setFormatter(Function<List<Integer>, Translatable> formatter) {
        throw new NotImplementedException("Not supported");
    }
}
