/*
 * Builds a sign-settings editor screen whose controls each write their new value straight into a
 * settings object and then queue a save. The player-shops toggle belongs to the chest-shop
 * settings and saves through the chest-shop settings worker. The cooldown and both sound controls,
 * plus the sounds toggle, write to the settings file and save through the settings worker. Sound
 * fields accept "none", which is stored as an empty string.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

/** Sign click cooldown, sign sounds and the player shops toggle. */
public class EditorSignSettingsLayout extends EditorFacade.EditorLayout {
    /**
     * Screen key passed to title and description to pick each control's translated texts.
     */
    private static final String SCREEN = "sign-settings";
    /**
     * Word a user types, in any letter case, to clear a sound.
     */
    private static final String NONE = "none";

    public EditorSignSettingsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.sign-settings"), parent);
    }

    @Override
    public void onPrepare(ContainerView view) {
        addStatus(view);
        // The cooldown is typed in chat and passes a clamp modifier bounded by 0 and 5000 before
        // the handler stores it.
        addComponent(view, new EditableNumber<>(SlotCompound.from(3, 2),
                createData(XMaterial.CLOCK, title(SCREEN, "cooldown"), description(SCREEN, "cooldown")),
                label("cooldown"), Integer.valueOf(shop.getSettingsFile().getSignClickCooldown()))
                .chatInput()
                .addModifier(ObjectModifiers.CLAMP(Integer.valueOf(0), Integer.valueOf(5000)))
                .setOnValueChange(value -> {
                    shop.getSettingsFile().setSignClickCooldown(value.intValue());
                    saveSettings();
                })
        );
        addComponent(view, new EditableString(SlotCompound.from(4, 2),
                createData(XMaterial.JUKEBOX, title(SCREEN, "success-sound"), description(SCREEN, "success-sound")),
                label("sound"), shop.getSettingsFile().getSignSuccessSound())
                .addValidator(EditorSignSettingsLayout::isSound, Translatable.key("editor.validation.not-a-sound"))
                .setOnValueChange(value -> {
                    // soundOf runs only on input that passed isSound; it maps "none" to an empty
                    // string and otherwise stores the trimmed text.
                    shop.getSettingsFile().setSignSuccessSound(soundOf(value));
                    saveSettings();
                })
        );
        addComponent(view, new EditableString(SlotCompound.from(6, 2),
                createData(XMaterial.NOTE_BLOCK, title(SCREEN, "failure-sound"), description(SCREEN, "failure-sound")),
                label("sound"), shop.getSettingsFile().getSignFailureSound())
                .addValidator(EditorSignSettingsLayout::isSound, Translatable.key("editor.validation.not-a-sound"))
                .setOnValueChange(value -> {
                    shop.getSettingsFile().setSignFailureSound(soundOf(value));
                    saveSettings();
                })
        );
        addComponent(view, new EditableBoolean(SlotCompound.from(7, 2),
                createData(XMaterial.BELL, title(SCREEN, "sounds"), description(SCREEN, "sounds")),
                label("status"), Boolean.valueOf(shop.getSettingsFile().isSignSoundsEnabled()))
                .setOnValueChange(value -> {
                    // The sounds toggle is saved through the settings worker, unlike the
                    // player-shops toggle.
                    shop.getSettingsFile().setSignSoundsEnabled(value);
                    saveSettings();
                })
        );
    }

    private void addStatus(ContainerView view) {
        // The icon colour is chosen from the state read when the component is built, which is why
        // the handler refreshes the view after a change.
        boolean enabled = shop.getChestShopSettings().isPlayerShopsEnabled();
        addComponent(view, new EditableBoolean(SlotCompound.from(3, 4),
                createData(enabled ? XMaterial.LIME_DYE : XMaterial.GRAY_DYE,
                        title(SCREEN, "status"), description(SCREEN, "status")),
                label("status"), Boolean.valueOf(enabled))
                .setOnValueChange(value -> {
                    shop.getChestShopSettings().setPlayerShopsEnabled(value);
                    // This value belongs to the chest-shop settings, so it goes through their
                    // worker, not the settings worker.
                    save();
                    refresh(view);
                })
                .setFixedPosition(true)
        );
    }

    /**
     * Accepts trimmed input that is "none" in any case, or made only of lowercase letters, digits
     * and the characters _ . : / -. For example, "minecraft:block.note_block.pling" passes, while
     * "BLOCK_NOTE" fails because of its uppercase letters.
     */
    private static boolean isSound(String value) {
        if (value == null) return false;
        String sound = value.trim();
        return sound.equalsIgnoreCase(NONE) || sound.matches("[a-z0-9_.:/-]+");
    }

    private static String soundOf(String value) {
        // No null check here, because this is only reached after isSound, which rejects null. For
        // example, " None " becomes "".
        String sound = value.trim();
        return sound.equalsIgnoreCase(NONE) ? "" : sound;
    }

    /**
     * Queues a save of the chest-shop settings only.
     */
    private void save() {
        shop.getChestShopSettingsWorker().queueSave();
    }

    /**
     * Queues a save of the general settings file only.
     */
    private void saveSettings() {
        shop.getSettingsWorker().queueSave();
    }
}
