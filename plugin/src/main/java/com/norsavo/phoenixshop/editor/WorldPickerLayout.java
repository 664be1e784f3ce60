/*
 * Shows a six-row, paginated, multi-select list of world names. It reads the current selection
 * through a supplier and writes each change through a consumer. Items get an icon chosen from the
 * world's environment and a glow when selected. A left-click on an unselected name appends it, and
 * a right-click on a selected name asks for confirmation before removing it. After every write the
 * picker reopens, so the options and selection marks are computed again. The supplier's list is
 * iterated without a null check, so it must always return a list.
 */
package com.norsavo.phoenixshop.editor;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Multi-select picker for the {@code worlds} filtering lists: all loaded worlds plus any stale entry
 * already in the list are electable, so configured worlds can be found and removed either way.
 */
public class WorldPickerLayout extends EditorFacade.EditorLayout {

    /**
     * Read fresh on every call and never cached, so each check reflects the latest save.
     */
    private final Supplier<List<String>> selected;
    private final Consumer<List<String>> save;

    public WorldPickerLayout(PhoenixShop shop, Translatable title, Supplier<List<String>> selected, Consumer<List<String>> save, ContainerLayout parent) {
        super(shop, title, parent);
        this.selected = selected;
        this.save = save;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new WorldList());
    }

    /** Loaded worlds plus every stale entry already configured, deduplicated case-insensitively. */
    private List<String> options() {
        // The case-insensitive TreeSet both deduplicates and sorts. It keeps the first spelling
        // inserted, so a loaded world's name wins: a loaded "World" plus a configured " world "
        // yield one entry, "World".
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (World world : Bukkit.getWorlds()) names.add(world.getName());
        // Blank entries are skipped, and the rest are trimmed before being added.
        for (String chosen : selected.get()) if (chosen != null && !chosen.trim().isEmpty()) names.add(chosen.trim());
        return new ArrayList<>(names);
    }

    /**
     * Uses the same matching rule as WorldsSettings: each entry is trimmed and compared ignoring
     * case.
     */
    private boolean isSelected(String name) {
        for (String chosen : selected.get()) {
            if (chosen != null && chosen.trim().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * A name with no loaded world gets MAP. Any environment other than NETHER or THE_END gets
     * GRASS_BLOCK.
     */
    private static Material icon(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) return Material.MAP;
        switch (world.getEnvironment()) {
            case NETHER:
                return Material.NETHERRACK;
            case THE_END:
                return Material.END_STONE;
            default:
                return Material.GRASS_BLOCK;
        }
    }

    /**
     * Copies the list and appends to the copy, so the supplier's list is not edited in place and
     * the consumer decides what to store. Reopening then re-renders the new state.
     */
    private void add(Player viewer, String name) {
        List<String> names = new ArrayList<>(selected.get());
        names.add(name);
        save.accept(names);
        open(viewer);
    }

    /**
     * Confirming removes every entry that matches ignoring case and surrounding spaces, so both
     * "World" and "world " go at once. Cancelling just reopens the picker with nothing changed.
     */
    private void remove(Player viewer, String name) {
        new ConfirmLayout(
            shop, Translatable.key("editor.titles.confirm"),
            new ItemStack(icon(name)), Translatable.literal(name), Translatable.key("editor.confirm.remove-world"),
            () -> {
                List<String> names = new ArrayList<>(selected.get());
                names.removeIf(chosen -> chosen != null && chosen.trim().equalsIgnoreCase(name));
                save.accept(names);
                open(viewer);
            },
            () -> open(viewer)
        ).open(viewer);
    }

    /** The world list: left-click adds a world, right-click removes it. */
    private final class WorldList extends SimplePaginatedList<String> {
        WorldList() {
            // Pagination controls sit at (1,3) and (9,3). The options function ignores its
            // argument and rebuilds the list from loaded worlds and the current selection.
            super(SlotCompound.fromGrid(10, 3, 7), new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)), ignored -> WorldPickerLayout.this.options());
            setOnItemRender((context, index, virtual, name) -> {
                // Selection is checked at render time. It picks both the lore key and the single
                // click action shown: REMOVE on right-click for a selected name, ADD on left-click
                // otherwise.
                boolean chosen = WorldPickerLayout.this.isSelected(name);
                List<String> lore = new ArrayList<>(Arrays.asList(Translations.t("editor.world-picker.entry." + (chosen ? "selected" : "description"))));
                virtual.withItem(new ItemStack(icon(name)))
                    .withGlow(chosen)
                    .withDisplayName(Translations.t("editor.world-picker.entry.title", "%world%", name)[0])
                    .withLore(ClickActionsFacade.applyActions(
                        WorldPickerLayout.this, lore,
                        chosen ? ClickAction.REMOVE(ClickAction.ClickType.RIGHT, WorldPickerLayout.this.label("world")) : ClickAction.ADD(ClickAction.ClickType.LEFT, WorldPickerLayout.this.label("world"))
                    ));
            });
            setOnItemClick((context, index, name) -> {
                // Shift-clicks are ignored entirely.
                if (context.isShiftClick()) return;
                boolean chosen = WorldPickerLayout.this.isSelected(name);
                // Only the action shown in the lore is acted on. A left-click on a selected name
                // or a right-click on an unselected one does nothing.
                if (chosen && context.isRightClick()) WorldPickerLayout.this.remove(context.getViewer(), name);
                else if (!chosen && context.isLeftClick()) WorldPickerLayout.this.add(context.getViewer(), name);
            });
        }
    }

}
