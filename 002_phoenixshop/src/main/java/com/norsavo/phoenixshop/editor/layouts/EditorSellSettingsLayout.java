/*
 * Builds a five-row editor page for the sell settings. Each component reads its current value from
 * the shared SettingsConfiguration and, when a change is committed, writes the new value back and
 * queues a save through the platform's configuration worker. Both sound fields use isSound as
 * their validator and pass committed text through soundOf, so "none" is stored as the empty
 * string. The shop-order entry opens an EditorShopOrderLayout, giving it a getter for the current
 * list and a callback that stores the reordered identifiers.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.xseries.XMaterial;
import com.norsavo.phoenixshop.lib.xseries.XSound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;

/**
 * Sell settings, opened from the main settings page.
 * <p>
 * Covers the shops players may sell from, the deny/sold sounds, the sold title and message,
 * the title stay time and the shulker-box toggle. A blank or {@code "none"} sound disables it.
 */
public class EditorSellSettingsLayout extends EditorFacade.EditorLayout {
    /**
     * Key segment passed as the first argument to every title and description call on this page
     * and to the shop-order sub-page, so all of this page's texts share one key group.
     */
    private static final String SCREEN = "sell-settings";

    /**
     * Matched case-insensitively after trimming, so " None " also counts. It never reaches the
     * settings, because soundOf turns it into the empty string.
     */
    private static final String NONE = "none";

    public EditorSellSettingsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.sell-settings"), parent);
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The settings object is fetched once per prepare. Every callback below captures this
        // reference and writes to it.
        SettingsConfiguration settings = shop.getConfiguration();

        // Which shops players may sell from, in order.
        addComponent(view, new NavigableComponent(SlotCompound.from(2, 2),
                createData(XMaterial.CHEST, title(SCREEN, "shops"), description(SCREEN, "shops")),
                new EditorShopOrderLayout(shop, SCREEN, settings::getSellShops, identifiers -> {
                    // Copies the identifiers into a new ArrayList, so later changes to the list
                    // the sub-page hands over do not alter the stored settings.
                    settings.setSellShops(new ArrayList<>(identifiers));
                    // The save is queued only after the setter has run, so the queued save
                    // includes the new list.
                    save();
                }, this)));
        // Deny and sold sounds: blank or "none" = disabled; otherwise must parse as a sound name.
        addComponent(view, new EditableString(SlotCompound.from(3, 2),
                createData(XMaterial.NOTE_BLOCK, title(SCREEN, "deny-sound"), description(SCREEN, "deny-sound")),
                label("sound"), settings.getSellDenySound())
                .addValidator(EditorSellSettingsLayout::isSound, Translatable.key("editor.validation.not-a-sound-name"))
                .setOnValueChange(value -> { settings.setSellDenySound(soundOf(value)); save(); }));
        // The sold sound uses the same validator and the same normalisation as the deny sound.
        // Only the setter differs.
        addComponent(view, new EditableString(SlotCompound.from(5, 2),
                createData(XMaterial.JUKEBOX, title(SCREEN, "sold-sound"), description(SCREEN, "sold-sound")),
                label("sound"), settings.getSellSoldSound())
                .addValidator(EditorSellSettingsLayout::isSound, Translatable.key("editor.validation.not-a-sound-name"))
                .setOnValueChange(value -> { settings.setSellSoldSound(soundOf(value)); save(); }));
        // Sold title toggle.
        addComponent(view, new EditableBoolean(SlotCompound.from(7, 2),
                createData(XMaterial.OAK_SIGN, title(SCREEN, "sold-title"), description(SCREEN, "sold-title")),
                label("enabled"), settings.isSellSoldTitle())
                .setOnValueChange(value -> { settings.setSellSoldTitle(value); save(); }));
        // Sold message toggle.
        addComponent(view, new EditableBoolean(SlotCompound.from(8, 2),
                createData(XMaterial.PAPER, title(SCREEN, "sold-message"), description(SCREEN, "sold-message")),
                label("enabled"), settings.isSellSoldMessage())
                .setOnValueChange(value -> { settings.setSellSoldMessage(value); save(); }));
        // Sold title stay time, clamped 10..200.
        addComponent(view, new EditableNumber<>(SlotCompound.from(8, 3),
                createData(XMaterial.CLOCK, title(SCREEN, "title-stay"), description(SCREEN, "title-stay")),
                label("time"), settings.getSellTitleStay())
                .addModifier(ObjectModifiers.CLAMP(10, 200))
                .setOnValueChange(value -> { settings.setSellTitleStay(value); save(); }));
        // Sell-in-shulker-boxes toggle.
        addComponent(view, new EditableBoolean(SlotCompound.from(2, 3),
                createData(XMaterial.SHULKER_BOX, title(SCREEN, "shulker-boxes"), description(SCREEN, "shulker-boxes")),
                label("enabled"), settings.isSellInShulkers())
                .setOnValueChange(value -> { settings.setSellInShulkers(value); save(); }));
    }

    /** {@code true} when {@code value} is blank, {@link #NONE}, or names a known sound. */
    private static boolean isSound(String value) {
        // The null check comes first so trim is never called on null. null, "", "   " and "NONE"
        // are all accepted without consulting XSound.
        if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase(NONE)) return true;
        try {
            // Parses the trimmed text, so "  Abc " is checked as "Abc". Any non-null result counts
            // as a valid sound.
            return XSound.parse(value.trim()) != null;
        } catch (IllegalArgumentException ignored) {
            // An IllegalArgumentException from parsing means the value is invalid and the
            // not-a-sound-name message is shown. Other exceptions are not caught here.
            return false;
        }
    }

    /** Normalises a committed value so an intentional {@link #NONE} stores as the empty string. */
    private static String soundOf(String value) {
        // Trims before comparing and storing. For example, " None " becomes "" and " Abc " is
        // stored as "Abc".
        String trimmed = value.trim();
        return trimmed.equalsIgnoreCase(NONE) ? "" : trimmed;
    }

    /**
     * Called by every value-change callback on this page after its setter. It only queues the save
     * on the platform's configuration worker and does not write at once.
     */
    private void save() {
        shop.getPlatform().getConfigurationWorker().queueSave();
    }
}
