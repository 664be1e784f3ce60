/*
 * Builds the edit screen for a title action and moves its settings to and from a string array.
 * Five editable fields write straight into a Holder as the user types. canCreate allows creation
 * only when the title and subtitle are both non-blank. fill and arguments use one fixed argument
 * order: title, subtitle, fade-in, stay, fade-out. The indices in fill must stay in step with the
 * array built in arguments.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.DisplayableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.function.IntConsumer;

import org.bukkit.Material;

public class TitleActionBuilderLayout extends ActionTypeBuilderLayout<TitleActionBuilderLayout.Holder> {

    public TitleActionBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(builder, type);
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        // The title and subtitle editors sit at slots (3,2) and (4,2). Each change callback
        // assigns the new text into the holder, so the holder carries the latest input without a
        // separate save step.
        addComponent(view, new EditableString(SlotCompound.from(3, 2),
                createData(Material.PAPER,
                        Translatable.key("layout.actions.builder.fields.title-text.title"),
                        Translatable.key("layout.actions.builder.fields.title-text.description", "%type%", typeName())
                ),
                Translatable.key("layout.actions.builder.fields.title-text.label"), holder.title)
                .setOnValueChange(value -> holder.title = value));
        addComponent(view, new EditableString(SlotCompound.from(4, 2),
                createData(Material.PAPER,
                        Translatable.key("layout.actions.builder.fields.subtitle.title"),
                        Translatable.key("layout.actions.builder.fields.subtitle.description", "%type%", typeName())
                ),
                Translatable.key("layout.actions.builder.fields.subtitle.label"), holder.subtitle)
                .setOnValueChange(value -> holder.subtitle = value));

        // The three timing editors differ only by slot, translation key segment and the holder
        // field that their setter lambda assigns, so they share ticks().
        addComponent(view, ticks(SlotCompound.from(5, 2), "fade-in", holder.fadeIn,
                value -> holder.fadeIn = value));
        addComponent(view, ticks(SlotCompound.from(6, 2), "stay", holder.stay, value -> holder.stay = value));
        addComponent(view, ticks(SlotCompound.from(7, 2), "fade-out", holder.fadeOut, value -> holder.fadeOut = value));
    }

    /**
     * Builds a clock-icon number editor whose translation keys are assembled from field. For
     * example, "stay" yields layout.actions.builder.fields.stay.title, .description and .label.
     * The modifier clamps negatives, so an entry of -5 becomes 0. The value is narrowed with
     * intValue before it reaches the setter.
     */
    private DisplayableComponent ticks(SlotCompound slot, String field, int value, IntConsumer setter) {
        return new EditableNumber<>(slot, createData(Material.CLOCK,
                Translatable.key("layout.actions.builder.fields." + field + ".title"),
                Translatable.key("layout.actions.builder.fields." + field + ".description", "%type%", typeName())
        ), Translatable.key("layout.actions.builder.fields." + field + ".label"), value)
                .addModifier(input -> Math.max(0, input))
                .setOnValueChange(input -> setter.accept(input.intValue()));
    }

    @Override
    public Holder createHolder() {
        return new Holder();
    }

    /**
     * trim makes whitespace-only text count as empty, so a title of "   " blocks creation.
     */
    @Override
    public boolean canCreate(Holder holder) {
        return !holder.title.trim().isEmpty() && !holder.subtitle.trim().isEmpty();
    }

    @Override
    protected void fill(Holder holder, String[] arguments) {
        holder.title = arguments[0];
        holder.subtitle = arguments[1];
        holder.fadeIn = Integer.parseInt(arguments[2]);
        holder.stay = Integer.parseInt(arguments[3]);
        holder.fadeOut = Integer.parseInt(arguments[4]);
    }

    @Override
    protected String[] arguments(Holder holder) {
        return new String[]{holder.title, holder.subtitle,
                String.valueOf(holder.fadeIn), String.valueOf(holder.stay), String.valueOf(holder.fadeOut)};
    }

    /**
     * Mutable state for one edit session. The outer class's lambdas read and write the private
     * fields directly, which Java allows for a nested class. Timings default to 10, 20 and 10
     * until edited or filled.
     */
    public static class Holder {
        private String title = "";
        private String subtitle = "";
        private int fadeIn = 10;
        private int stay = 20;
        private int fadeOut = 10;
    }
}
