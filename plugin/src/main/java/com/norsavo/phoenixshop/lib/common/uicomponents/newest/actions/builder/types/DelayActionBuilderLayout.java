/*
 * Builds a delay action whose single argument is a number of seconds kept in a Holder. The number
 * component edits the value and clamps it to zero or more. canCreate then needs the value to be
 * strictly positive.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

public class DelayActionBuilderLayout extends ActionTypeBuilderLayout<DelayActionBuilderLayout.Holder> {
    private static final Translatable LABEL = Translatable.key("layout.actions.builder.fields.delay.label");

    public DelayActionBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(builder, type);
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        addComponent(view, new EditableNumber<>(
                SlotCompound.from(5, 2),
                createData(XMaterial.CLOCK, Translatable.key("layout.actions.builder.fields.delay.title"), Translatable.key("layout.actions.builder.fields.delay.description", "%type%", typeName())),
                LABEL,
                Double.valueOf(holder.seconds)
        ).addModifier(value -> Math.max(0.0, value.doubleValue())).setOnValueChange(value -> holder.seconds = value.doubleValue()));
    }

    @Override
    public Holder createHolder() {
        return new Holder();
    }

    @Override
    public boolean canCreate(Holder holder) {
        return holder.seconds > 0;
    }

    @Override
    protected void fill(Holder holder, String[] arguments) {
        // Throws NumberFormatException on non-numeric text. A negative value is stored as is,
        // because fill does not clamp.
        holder.seconds = Double.parseDouble(arguments[0]);
    }

    @Override
    protected String[] arguments(Holder holder) {
        // A double always prints with a decimal part, so the default 1 is saved as "1.0", which
        // fill parses back.
        return new String[] { String.valueOf(holder.seconds) };
    }

    public static class Holder {
        private double seconds = 1;
    }
}
