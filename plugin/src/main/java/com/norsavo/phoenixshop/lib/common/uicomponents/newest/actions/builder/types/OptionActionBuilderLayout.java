/*
 * Builds the editor for an action whose single argument is one string picked from a list the
 * caller supplies. onPrepareBuilder places one popup list, and its changes write into a Holder.
 * canCreate accepts the holder once a non-empty option is chosen. fill and arguments convert
 * between the holder and a one-element argument array at index 0.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class OptionActionBuilderLayout extends ActionTypeBuilderLayout<OptionActionBuilderLayout.Holder> {

    private final XMaterial icon;
    private final Translatable label;
    /**
     * The supplier is read on every onPrepareBuilder call and copied into a new list, so the
     * choices match what it returns when the view is prepared, not when the layout is constructed.
     */
    private final Supplier<List<String>> options;

    public OptionActionBuilderLayout(ActionBuilderLayout builder, ActionType type, XMaterial icon, Translatable label, Supplier<List<String>> options) {
        super(builder, type);
        this.icon = icon;
        this.label = label;
        this.options = options;
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        // The same label fills the %option% placeholder in both the title and description keys,
        // and %type% takes typeName(). The formatter shows labels.none for both null and the empty
        // string, which matches canCreate rejecting both.
        this.addComponent(view, new EditablePopupList<>(SlotCompound.from(5, 2),
                this.createData(this.icon, Translatable.key("layout.actions.builder.fields.option.title", "%option%", this.label), Translatable.key("layout.actions.builder.fields.option.description", "%type%", this.typeName(), "%option%", this.label)),
                this.label,
                new ArrayList<>(this.options.get()),
                holder.option
        ).setParser(option -> new EditablePopupList.ListItem<>(
                option,
                this.icon,
                StringUtil.humanize(option),
                new ArrayList<>()
        )).setFormatter(option -> option == null || option.isEmpty() ? Translatable.key("labels.none") : Translatable.literal(option))
                .setOnValueChange(option -> holder.option = option));
    }

    @Override
    public OptionActionBuilderLayout.Holder createHolder() {
        return new OptionActionBuilderLayout.Holder();
    }

    @Override
    public boolean canCreate(Holder holder) {
        return holder.option != null && !holder.option.isEmpty();
    }

    @Override
    protected void fill(Holder holder, String[] arguments) {
        // Only the first argument is read; an empty array throws ArrayIndexOutOfBoundsException.
        holder.option = arguments[0];
    }

    @Override
    protected String[] arguments(Holder holder) {
        return new String[] {
                holder.option
        };
    }

    public static class Holder {
        /**
         * Starts as null, so a fresh holder fails canCreate until a value is picked in the list or
         * set by fill.
         */
        private String option;
    }
}
