/*
 * Builds the six-row editor screen for the global sell settings. onPrepare reads each value from
 * the shop's settings configuration and adds one component per setting, whose change handler
 * writes the value back and queues a save. The shop-order slot opens a nested
 * EditorShopOrderLayout that works on the sell shop list through a getter and a store callback.
 * Sound inputs pass through isSound for validation and soundOf for storage, so typing "none"
 * stores an empty string. addSellEverything runs last and chooses between a Lite teaser and a link
 * to the sell-everything screen.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.compat.Sounds;

import java.util.ArrayList;

import org.bukkit.Material;

/**
 * The "Sell Settings" screen &mdash; global settings for selling items into
 * shops: sell shop order, sounds, sold title/message, sell on close and
 * shulker boxes.
 * <p>
 * Sell-everything is not editable in the Lite edition; its slot shows a
 * teaser instead.
 */
public class EditorSellSettingsLayout extends EditorFacade.EditorLayout {

    /**
     * First argument of every title and description lookup here, and part of the screen title key.
     */
    private static final String SCREEN = "sell-settings";
    /**
     * The word a user may type, in any letter case, to clear a sound; soundOf stores it as an
     * empty string.
     */
    private static final String NONE = "none";
    /**
     * Serves as the translation key for the sell-everything slot and as the teaser key in the Lite
     * edition.
     */
    private static final String SELL_EVERYTHING = "sell-everything";

    public EditorSellSettingsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles." + SCREEN), parent);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        SettingsConfiguration settings = shop.getConfiguration();

        // The order layout gets the getter to read the current list. Its callback copies the
        // identifiers into a new ArrayList before storing them, so the settings never hold the
        // list object the layout passed in.
        addComponent(view, new NavigableComponent(SlotCompound.from(2, 2),
                createData(Material.CHEST, title(SCREEN, "shops"), description(SCREEN, "shops")),
                new EditorShopOrderLayout(shop, SCREEN, settings::getSellShops, identifiers -> {
                    settings.setSellShops(new ArrayList<>(identifiers));
                    save();
                }, this)));

        // The validator accepts null, blank text, "none" or a name Sounds.isRecord recognises. The
        // handler stores soundOf(value), so an input of " None " is stored as "" and " X " is
        // stored trimmed as "X".
        addComponent(view, new EditableString(SlotCompound.from(3, 2),
                createData(Material.NOTE_BLOCK, title(SCREEN, "deny-sound"), description(SCREEN, "deny-sound")),
                label("sound"), settings.getSellDenySound())
                .addValidator(EditorSellSettingsLayout::isSound, Translatable.key("editor.validation.not-a-sound-name"))
                .setOnValueChange(value -> {
                    settings.setSellDenySound(soundOf(value));
                    save();
                }));
        addComponent(view, new EditableString(SlotCompound.from(5, 2),
                createData(Material.JUKEBOX, title(SCREEN, "sold-sound"), description(SCREEN, "sold-sound")),
                label("sound"), settings.getSellSoldSound())
                .addValidator(EditorSellSettingsLayout::isSound, Translatable.key("editor.validation.not-a-sound-name"))
                .setOnValueChange(value -> {
                    settings.setSellSoldSound(soundOf(value));
                    save();
                }));

        addComponent(view, new EditableBoolean(SlotCompound.from(7, 2),
                createData(Material.OAK_SIGN, title(SCREEN, "sold-title"), description(SCREEN, "sold-title")),
                label("enabled"), settings.isSellSoldTitle())
                .setOnValueChange(value -> {
                    settings.setSellSoldTitle(value);
                    save();
                }));
        addComponent(view, new EditableBoolean(SlotCompound.from(8, 2),
                createData(Material.PAPER, title(SCREEN, "sold-message"), description(SCREEN, "sold-message")),
                label("enabled"), settings.isSellSoldMessage())
                .setOnValueChange(value -> {
                    settings.setSellSoldMessage(value);
                    save();
                }));
        // ObjectModifiers.CLAMP is given 10 to 200 for the stay time, while both fade times below
        // get 0 to 100. intValue converts the editor's number into the int the setter takes.
        addComponent(view, new EditableNumber<>(SlotCompound.from(7, 3),
                createData(Material.CLOCK, title(SCREEN, "title-stay"), description(SCREEN, "title-stay")),
                label("time"), settings.getSellTitleStay())
                .addModifier(ObjectModifiers.CLAMP(10, 200))
                .setOnValueChange(value -> {
                    settings.setSellTitleStay(value.intValue());
                    save();
                }));
        addComponent(view, new EditableNumber<>(SlotCompound.from(5, 3),
                createData(Material.GLOWSTONE_DUST, title(SCREEN, "title-fade-in"), description(SCREEN, "title-fade-in")),
                label("time"), settings.getSellTitleFadeIn())
                .addModifier(ObjectModifiers.CLAMP(0, 100))
                .setOnValueChange(value -> {
                    settings.setSellTitleFadeIn(value.intValue());
                    save();
                }));
        addComponent(view, new EditableNumber<>(SlotCompound.from(8, 3),
                createData(Material.GUNPOWDER, title(SCREEN, "title-fade-out"), description(SCREEN, "title-fade-out")),
                label("time"), settings.getSellTitleFadeOut())
                .addModifier(ObjectModifiers.CLAMP(0, 100))
                .setOnValueChange(value -> {
                    settings.setSellTitleFadeOut(value.intValue());
                    save();
                }));

        addComponent(view, new EditableBoolean(SlotCompound.from(3, 3),
                createData(Material.BARREL, title(SCREEN, "sell-on-close"), description(SCREEN, "sell-on-close")),
                label("enabled"), settings.isSellOnClose())
                .setOnValueChange(value -> {
                    settings.setSellOnClose(value);
                    save();
                }));
        addComponent(view, new EditableBoolean(SlotCompound.from(2, 3),
                createData(Material.SHULKER_BOX, title(SCREEN, "shulker-boxes"), description(SCREEN, "shulker-boxes")),
                label("enabled"), settings.isSellInShulkers())
                .setOnValueChange(value -> {
                    settings.setSellInShulkers(value);
                    save();
                }));

        // Added after all the other components, and its slot at y 4 sits below the rows filled
        // above.
        addSellEverything(view);
    }

    private void addSellEverything(ContainerView view) {
        SlotCompound slot = SlotCompound.from(5, 4);
        ComponentData data = createData(Material.HOPPER_MINECART,
                title(SCREEN, SELL_EVERYTHING), description(SCREEN, SELL_EVERYTHING));
        // In Lite, a plain component built from the same slot and data is wrapped as a teaser. The
        // early return means the nested sell-everything layout is never constructed.
        if (shop.isLite()) {
            addComponent(view, teaser(createComponent(slot, data), SELL_EVERYTHING));
            return;
        }
        addComponent(view, new NavigableComponent(slot, data, new EditorSellEverythingLayout(shop, this)));
    }

    /**
     * Trimming is used only for the blank and "none" checks; Sounds.isRecord receives the
     * untrimmed value. " none " is accepted through the trimmed comparison.
     */
    private static boolean isSound(String value) {
        return value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase(NONE)
                || Sounds.isRecord(value);
    }

    /**
     * Expects a non-null value because it trims directly; the result is the trimmed text, or ""
     * when that text equals NONE in any letter case.
     */
    private static String soundOf(String value) {
        String trimmed = value.trim();
        return trimmed.equalsIgnoreCase(NONE) ? "" : trimmed;
    }

    /**
     * Same queued save as on the sell-everything screen; each change handler calls it after the
     * setter.
     */
    private void save() {
        shop.getPlatform().getConfigurationWorker().queueSave();
    }
}
