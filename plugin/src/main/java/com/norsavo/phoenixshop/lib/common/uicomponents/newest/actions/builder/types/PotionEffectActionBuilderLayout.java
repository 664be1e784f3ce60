/*
 * Builds the editor for a potion effect action with three fields: an effect chosen from a popup
 * list, a duration in seconds and an amplifier. Each field's value-change callback writes into the
 * shared Holder, which starts with no effect, a duration of 60 and an amplifier of 1. canCreate
 * needs only an effect. fill and arguments convert the holder to and from a three-element array
 * ordered effect name, duration, amplifier.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.XPotion;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PotionEffectActionBuilderLayout extends ActionTypeBuilderLayout<PotionEffectActionBuilderLayout.Holder> {

    public PotionEffectActionBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(builder, type);
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        // The choice list is rebuilt by getAvailablePotions each time the view is prepared, and
        // each item shows a book icon and the humanized enum name.
        this.addComponent(view, new EditablePopupList<>(SlotCompound.from(3, 2),
                this.createData(XMaterial.POTION, Translatable.key("layout.actions.builder.fields.potion.title"), Translatable.key("layout.actions.builder.fields.potion.description", "%type%", this.typeName())),
                Translatable.key("layout.actions.builder.fields.potion.label"),
                getAvailablePotions(),
                holder.potion
        ).setParser(potion -> new EditablePopupList.ListItem<>(
                potion,
                XMaterial.BOOK,
                StringUtil.humanize(potion.name()),
                new ArrayList<>()
        )).setFormatter(potion -> potion == null ? Translatable.key("labels.none") : Translatable.literal(StringUtil.humanize(potion.name())))
        .setOnValueChange(potion -> holder.potion = potion));

        // Negative durations show the infinite label and other values get an s suffix, so the
        // default 60 reads as 60s. The modifier lifts any value below -1, such as -5, to -1, which
        // leaves -1 as the only infinite value.
        this.addComponent(view, new EditableNumber<>(SlotCompound.from(5, 2),
                this.createData(XMaterial.CLOCK, Translatable.key("layout.actions.builder.fields.duration.title"), Translatable.key("layout.actions.builder.fields.duration.description", "%type%", this.typeName())),
                Translatable.key("layout.actions.builder.fields.duration.label"),
                holder.duration
        ).setFormatter(duration -> duration < 0 ? Translatable.key("layout.actions.builder.fields.duration.infinite") : Translatable.literal(duration + "s"))
        .addModifier(duration -> Math.max(-1, duration))
        .setOnValueChange(duration -> holder.duration = duration));

        // The modifier lifts negative amplifiers to 0, so -3 becomes 0 while 0 and above pass
        // unchanged.
        this.addComponent(view, new EditableNumber<>(SlotCompound.from(7, 2),
                this.createData(XMaterial.GUNPOWDER, Translatable.key("layout.actions.builder.fields.amplifier.title"), Translatable.key("layout.actions.builder.fields.amplifier.description", "%type%", this.typeName())),
                Translatable.key("layout.actions.builder.fields.amplifier.label"),
                holder.amplifier
        ).addModifier(amplifier -> Math.max(0, amplifier))
        .setOnValueChange(amplifier -> holder.amplifier = amplifier));
    }

    /**
     * Collects the XPotion constants that report a non-null potion effect type and skips the rest.
     * It then sorts them alphabetically by enum name, so the popup order does not follow
     * declaration order.
     */
    private static List<XPotion> getAvailablePotions() {
        List<XPotion> potions = Lists.newArrayList();
        for (XPotion potion : XPotion.values()) {
            if (potion.getPotionEffectType() == null) continue;
            potions.add(potion);
        }
        potions.sort(Comparator.comparing(Enum::name));
        return potions;
    }

    @Override
    public PotionEffectActionBuilderLayout.Holder createHolder() {
        return new PotionEffectActionBuilderLayout.Holder();
    }

    @Override
    public boolean canCreate(Holder holder) {
        return holder.potion != null;
    }

    @Override
    protected void fill(Holder holder, String[] arguments) {
        // An unknown name becomes null through orElse, which leaves canCreate false. A non-numeric
        // duration or amplifier makes Integer.parseInt throw NumberFormatException.
        holder.potion = XPotion.of(arguments[0]).orElse(null);
        holder.duration = Integer.parseInt(arguments[1]);
        holder.amplifier = Integer.parseInt(arguments[2]);
    }

    @Override
    protected String[] arguments(Holder holder) {
        // Dereferences potion, the field canCreate requires to be non-null. The order here must
        // match the indices fill reads.
        return new String[] {
                holder.potion.name(),
                String.valueOf(holder.duration),
                String.valueOf(holder.amplifier)
        };
    }

    public static class Holder {
        private XPotion potion;
        private int duration = 60;
        private int amplifier = 1;
    }
}
