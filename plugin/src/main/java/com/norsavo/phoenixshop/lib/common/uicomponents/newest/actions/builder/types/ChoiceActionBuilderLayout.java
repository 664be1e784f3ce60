/*
 * Offers one value picked from a fixed list of strings as the only argument of an action. A Holder
 * carries the picked value. createHolder seeds it with the first choice, and the single-option
 * list component writes each change back into it. fill restores it from saved arguments, and
 * arguments turns it back into a one-element array.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;

public class ChoiceActionBuilderLayout extends ActionTypeBuilderLayout<ChoiceActionBuilderLayout.Holder> {
    private final XMaterial icon;
    private final Translatable label;
    private final List<String> choices;

    public ChoiceActionBuilderLayout(ActionBuilderLayout builder, ActionType type, XMaterial icon, Translatable label, List<String> choices) {
        super(builder, type);
        this.icon = icon;
        this.label = label;
        // The list is copied, so later changes to the caller's list do not alter the options shown
        // or the values fill accepts.
        this.choices = new ArrayList<>(choices);
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        addComponent(view, new EditableListSingleOption<>(
                SlotCompound.from(5, 2),
                createData(icon, Translatable.key("layout.actions.builder.fields.choice.title", "%choice%", label), Translatable.key("layout.actions.builder.fields.choice.description", "%type%", typeName(), "%choice%", label)),
                choices, holder.choice
        ).setItemFormatter(value -> Translatable.literal(StringUtil.humanize(value))).setOnOptionChange(value -> holder.choice = value));
    }

    @Override
    public ChoiceActionBuilderLayout.Holder createHolder() {
        // The choice list must not be empty, because get(0) throws IndexOutOfBoundsException
        // otherwise.
        return new Holder(choices.get(0));
    }

    @Override
    public boolean canCreate(Holder holder) {
        return holder.choice != null;
    }

    @Override
    protected void fill(Holder holder, String[] arguments) {
        // A saved value that is not in the list is ignored, and the holder keeps its current
        // choice. The array must have at least one element.
        if (choices.contains(arguments[0]))
            holder.choice = arguments[0];
    }

    @Override
    protected String[] arguments(Holder holder) {
        return new String[]{ holder.choice };
    }

    /**
     * Mutable state shared by the option component's callback and the hooks of this layout.
     */
    public static class Holder {
        private String choice;

        public Holder(String value) {
            this.choice = value;
        }
    }
}
