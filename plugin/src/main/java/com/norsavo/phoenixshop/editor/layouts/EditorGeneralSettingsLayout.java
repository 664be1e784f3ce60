/*
 * Builds a four-row screen for server-wide options that are edited in place. Each control reads
 * its current value from either the plugin configuration or the settings file. Its change callback
 * writes the new value back to the same store and queues a save on the worker that owns that
 * store. Lite mode changes which controls appear: the join-reminder toggle exists only there, and
 * the locked-category option list is replaced by a teaser. Stored strings for the two option lists
 * go through choice, so an unknown value shows as the first option.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.configurations.SettingsFile;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableNumber;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.modifiers.ObjectModifiers;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

/** Root "general settings" screen. */
public class EditorGeneralSettingsLayout extends EditorFacade.EditorLayout {
    /**
     * Serves both as the title key suffix and as the section for every title and description
     * lookup, so changing it moves every translation key on this screen.
     */
    private static final String SCREEN = "general-settings";
    /**
     * The first entry of each list is what choice falls back to when the saved value is missing or
     * unknown, so the order of entries matters.
     */
    private static final List<String> FEEDBACK = Arrays.asList("CHAT", "ACTION_BAR", "NONE");
    private static final List<String> LOCKED = Arrays.asList("LOCKED", "HIDE");

    /**
     * Upper bound for history retention, in days. It is used both to clamp the loaded value and in
     * the CLAMP modifier that bounds edits.
     */
    private static final int MAX_DAYS = 3650;

    public EditorGeneralSettingsLayout(PhoenixShop shop, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles." + SCREEN), parent);
    }

    @Override protected int rows() { return 4; }

    @Override
    public void onPrepare(ContainerView view) {
        SettingsConfiguration config = shop.getConfiguration();
        SettingsFile settings = shop.getSettingsFile();

        // Only lite servers get the join-reminder toggle. Other servers get a filler pane in slot
        // (2,2) so the row keeps its shape.
        if (shop.isLite()) {
            addComponent(view, new EditableBoolean(SlotCompound.from(2, 2),
                    createData(Material.BELL, title(SCREEN, "join-reminder"), description(SCREEN, "join-reminder")),
                    label("enabled"), config.isJoinReminder())
                    .setOnValueChange(value -> { config.setJoinReminder(value); saveConfig(); }));
        } else {
            addFiller(view, SlotCompound.from(2, 2), Material.GRAY_STAINED_GLASS_PANE);
        }

        addComponent(view, new EditableBoolean(SlotCompound.from(3, 2),
                createData(Material.EXPERIENCE_BOTTLE, title(SCREEN, "update-notices"), description(SCREEN, "update-notices")),
                label("enabled"), config.isNotifyIfNewVersion())
                .setOnValueChange(value -> { config.setNotifyIfNewVersion(value); saveConfig(); }));

        // The starting value is clamped to 0..MAX_DAYS, so a stored 5000 shows as 3650 and a
        // stored -3 shows as 0. The config itself is only rewritten once the user edits. A normal
        // click steps by 1 and a shift-click by 30.
        addComponent(view, new EditableNumber<>(SlotCompound.from(5, 2),
                createData(Material.WRITABLE_BOOK, title(SCREEN, "history-days"), description(SCREEN, "history-days")),
                label("days"), Math.max(0, Math.min(MAX_DAYS, config.getHistoryKeepDays())))
                .setNormalStep(value -> 1)
                .setShiftStep(value -> 30)
                .addModifier(ObjectModifiers.CLAMP(0, MAX_DAYS))
                .setOnValueChange(value -> { config.setHistoryKeepDays(value); saveConfig(); }));

        // The formatter turns a mode into a translation key by lowercasing it and swapping
        // underscores for dashes, e.g. "ACTION_BAR" becomes
        // "editor.general-settings.feedback.modes.action-bar".
        addComponent(view, new EditableListSingleOption<>(SlotCompound.from(7, 2),
                createData(Material.PAPER, title(SCREEN, "feedback"), description(SCREEN, "feedback")),
                FEEDBACK, choice(FEEDBACK, settings.getTransactionFeedback()))
                .setItemFormatter(mode -> Translatable.key("editor." + SCREEN + ".feedback.modes."
                        + mode.toLowerCase(Locale.ROOT).replace('_', '-')))
                .setOnOptionChange(value -> { settings.setTransactionFeedback(value); saveSettings(); }));

        // In lite mode this slot holds a teaser built from a plain component and keyed
        // "category-conditions", so the locked-category display cannot be changed there.
        if (shop.isLite()) {
            addComponent(view, teaser(createComponent(SlotCompound.from(8, 2),
                    createData(Material.IRON_BARS, title(SCREEN, "locked-categories"), description(SCREEN, "locked-categories"))),
                    "category-conditions"));
        } else {
            // This formatter only lowercases, with no dash swap, e.g. "HIDE" becomes
            // "editor.general-settings.locked-categories.modes.hide".
            addComponent(view, new EditableListSingleOption<>(SlotCompound.from(8, 2),
                    createData(Material.IRON_BARS, title(SCREEN, "locked-categories"), description(SCREEN, "locked-categories")),
                    LOCKED, choice(LOCKED, settings.getCategoryLockedDisplay()))
                    .setItemFormatter(mode -> Translatable.key("editor." + SCREEN + ".locked-categories.modes." + mode.toLowerCase(Locale.ROOT)))
                    .setOnOptionChange(value -> { settings.setCategoryLockedDisplay(value); saveSettings(); }));
        }
    }

    /**
     * Compares case-insensitively against the trimmed saved value and returns the list's own
     * spelling, so " chat " gives "CHAT". A null or unmatched value such as "BOSSBAR" gives the
     * first option, "CHAT". The options list must not be empty, or get(0) throws.
     */
    private static String choice(List<String> options, String saved) {
        for (String option : options) if (option.equalsIgnoreCase(saved == null ? "" : saved.trim())) return option;
        return options.get(0);
    }

    /**
     * Config changes queue on the platform's configuration worker and settings-file changes on the
     * settings worker. Each callback must call the helper that matches the object it changed.
     */
    private void saveConfig() { shop.getPlatform().getConfigurationWorker().queueSave(); }
    private void saveSettings() { shop.getSettingsWorker().queueSave(); }
}
