/*
 * Builds the editor for a sound action: a sound picked from a popup list, plus volume and pitch
 * numbers. The volume and pitch fields share the level helper, which derives their translation
 * keys from a field name and clamps input at zero. Every field writes its changes into the Holder.
 * canCreate needs only a sound, and fill and arguments move the holder to and from a three-element
 * array ordered sound name, volume, pitch.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionTypeBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.DisplayableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.XSound;
import com.cryptomorin.xseries.base.XModule;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SoundActionBuilderLayout extends ActionTypeBuilderLayout<SoundActionBuilderLayout.Holder> {

    public SoundActionBuilderLayout(ActionBuilderLayout builder, ActionType type) {
        super(builder, type);
    }

    @Override
    public void onPrepareBuilder(ContainerView view, Holder holder) {
        // The sound list is rebuilt through getAvailableSounds on each preparation, and each entry
        // shows a book icon and the humanized constant name.
        this.addComponent(view, new EditablePopupList<>(SlotCompound.from(3, 2),
                this.createData(XMaterial.NOTE_BLOCK, Translatable.key("layout.actions.builder.fields.sound.title"), Translatable.key("layout.actions.builder.fields.sound.description", "%type%", this.typeName())),
                Translatable.key("layout.actions.builder.fields.sound.label"),
                getAvailableSounds(),
                holder.sound
        ).setParser(sound -> new EditablePopupList.ListItem<>(
                sound,
                XMaterial.BOOK,
                StringUtil.humanize(sound.name()),
                new ArrayList<>()
        )).setFormatter(sound -> sound == null ? Translatable.key("labels.none") : Translatable.literal(StringUtil.humanize(sound.name())))
        .setOnValueChange(sound -> holder.sound = sound));
        // These lambdas capture this holder, so edits in the volume and pitch fields land in its
        // float fields through FloatConsumer.
        this.addComponent(view, level(SlotCompound.from(5, 2), XMaterial.GUNPOWDER, "volume", holder.volume, value -> holder.volume = value));
        this.addComponent(view, level(SlotCompound.from(7, 2), XMaterial.GLOWSTONE_DUST, "pitch", holder.pitch, value -> holder.pitch = value));
    }

    /**
     * Builds keys by inserting field into the key path, so "volume" gives
     * layout.actions.builder.fields.volume.title, .description and .label. The modifier raises
     * negative input to 0.0, so -0.5 becomes 0.0.
     */
    private DisplayableComponent level(SlotCompound slot, XMaterial icon, String field, float value, FloatConsumer setter) {
        return new EditableNumber<>(slot,
                this.createData(icon, Translatable.key("layout.actions.builder.fields." + field + ".title"), Translatable.key("layout.actions.builder.fields." + field + ".description", "%type%", this.typeName())),
                Translatable.key("layout.actions.builder.fields." + field + ".label"),
                value
        ).addModifier(input -> Math.max(0.0F, input))
        .setOnValueChange(input -> setter.accept(input));
    }

    /**
     * Keeps only the XSound entries whose get() returns non-null and sorts them by name through
     * XModule::name, which gives an alphabetical popup.
     */
    private static List<XSound> getAvailableSounds() {
        List<XSound> sounds = Lists.newArrayList();
        for (XSound sound : XSound.getValues()) {
            if (sound.get() == null) continue;
            sounds.add(sound);
        }

        sounds.sort(Comparator.comparing(XModule::name));
        return sounds;
    }

    @Override
    public SoundActionBuilderLayout.Holder createHolder() {
        return new SoundActionBuilderLayout.Holder();
    }

    @Override
    public boolean canCreate(Holder holder) {
        return holder.sound != null;
    }

    @Override
    protected void fill(Holder holder, String[] arguments) {
        // An unknown name becomes null and fails canCreate. Float.parseFloat throws
        // NumberFormatException on a non-numeric volume or pitch.
        holder.sound = XSound.of(arguments[0]).orElse(null);
        holder.volume = Float.parseFloat(arguments[1]);
        holder.pitch = Float.parseFloat(arguments[2]);
    }

    @Override
    protected String[] arguments(Holder holder) {
        // sound.name() is the value fill passes back to XSound.of. String.valueOf on a float
        // writes forms such as 1.0, which Float.parseFloat reads back.
        return new String[] {
                holder.sound.name(),
                String.valueOf(holder.volume),
                String.valueOf(holder.pitch)
        };
    }

    @FunctionalInterface
    private interface FloatConsumer {
        void accept(float value);
    }

    public static class Holder {
        private XSound sound;
        private float volume = 1.0F;
        private float pitch = 1.0F;
    }
}
