/*
 * Builds a four-row editor screen for a WorldsSettings object. The screen has a single-option
 * selector for the filter mode and two book buttons, each of which opens a WorldPickerLayout for
 * the whitelist or the blacklist. Every change is written into the shared settings object before
 * the save callback runs. A mode change also refreshes the view, so the books' inactive flags
 * follow the new mode. Mode labels come from translation keys built from the enum constant's name.
 */
package com.norsavo.phoenixshop.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.WorldsSettings;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.ClickableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListSingleOption;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Material;

/**
 * Editor for world filtering settings.
 */
public class EditorWorldsLayout extends EditorFacade.EditorLayout {

    /**
     * Used as a key segment for titles and descriptions, including the lore key
     * "editor.worlds.<list>.description".
     */
    private static final String SCREEN = "worlds";

    /**
     * Kept so that book can build each picker's title key by appending "-whitelist" or
     * "-blacklist".
     */
    private final String titleKey;
    private final WorldsSettings settings;
    private final Runnable save;

    public EditorWorldsLayout(PhoenixShop shop, String titleKey, WorldsSettings settings, Runnable save, ContainerLayout parent) {
        super(shop, Translatable.key(titleKey), parent);
        this.titleKey = titleKey;
        this.settings = settings;
        this.save = save;
    }

    public static Translatable modeName(WorldsSettings.Mode mode) {
        return Translatable.key(modeKey(mode));
    }

    /**
     * Returns only the first line of the mode's translated text.
     */
    public static String modeText(WorldsSettings.Mode mode) {
        return Translations.t(modeKey(mode))[0];
    }

    /**
     * A null mode is treated as OFF. The key ends in the lowercased constant name, so BLACKLIST
     * gives "editor.worlds.filtering.options.blacklist". Locale.ROOT keeps the lowercasing
     * independent of the server's default locale.
     */
    private static String modeKey(WorldsSettings.Mode mode) {
        return "editor.worlds.filtering.options." + ((mode == null ? WorldsSettings.Mode.OFF : mode).name().toLowerCase(Locale.ROOT));
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The selector at (4,2) offers every Mode in declaration order and preselects the current
        // mode, or OFF when none is set.
        addComponent(view, new EditableListSingleOption<>(
            SlotCompound.from(4, 2),
            createData(
                Material.COMPARATOR,
                title(SCREEN, "filtering"),
                description(SCREEN, "filtering")
            ),
            Arrays.asList(WorldsSettings.Mode.values()),
            settings.getMode() == null ? WorldsSettings.Mode.OFF : settings.getMode()
        ).setItemFormatter(EditorWorldsLayout::modeName).setOnOptionChange(mode -> {
            // Order matters here: the mode is stored, then persisted, then the view is refreshed,
            // so the books' error conditions are checked against the new mode.
            settings.setMode(mode);
            save.run();
            refresh(view);
        }));
        // The two books share row 2 with the selector, at x 5 and 6.
        addComponent(view, book(5, "whitelist", WorldsSettings.Mode.WHITELIST, settings::getWhitelist, settings::setWhitelist));
        addComponent(view, book(6, "blacklist", WorldsSettings.Mode.BLACKLIST, settings::getBlacklist, settings::setBlacklist));
    }

    // Book that opens the world picker for one list; its lore shows the linked worlds
    // and it is flagged as inactive while another mode is selected.
    private ClickableComponent<?> book(int x, String list, WorldsSettings.Mode mode, Supplier<List<String>> worlds, Consumer<List<String>> setter) {
        // The lore is a snapshot taken when book runs. It holds the translated description lines,
        // a blank line, the "linked" heading, and then one line per world, or a single "none" line
        // when the list is empty.
        List<String> lore = new ArrayList<>(Arrays.asList(Translations.t("editor." + SCREEN + "." + list + ".description")));

        // A null list is shown as empty here, so the lore falls back to the "none" line.
        List<String> chosen = worlds.get() == null ? new ArrayList<>() : worlds.get();
        lore.add("");
        lore.add(Translations.t("editor.worlds.linked")[0]);
        if (chosen.isEmpty()) {
            lore.add("§8- §7" + Translations.t("editor.worlds.none")[0]);
        } else {
            for (String world : chosen) lore.add("§8- §7" + world);
        }

        return new NavigableComponent(
            SlotCompound.from(x, 2),
            createData(Material.BOOK, title(SCREEN, list), Translatable.literal(lore.toArray(new String[0]))),
            new WorldPickerLayout(shop, Translatable.key(titleKey + "-" + list), () -> worlds.get() == null ? new ArrayList<>() : worlds.get(), changed -> {
                // The setter runs before save, so the new list is in the settings object before it
                // is persisted.
                setter.accept(changed);
                save.run();
            }, this)
        ).addError(() -> settings.getMode() != mode, Translatable.key("editor.worlds." + list + ".inactive"));
    }

}
