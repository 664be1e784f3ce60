/*
 * Keeps a private copy of serialized action strings and shows it as a paginated grid of indexes;
 * every change (replace, swap, append, remove) edits that copy and then hands a fresh copy to the
 * onChange consumer. Editing and adding go through ActionBuilderLayout, whose result is serialized
 * by the registry's factory before it reaches replace or the list. The ActionList component holds
 * the reordering flag and the selected index and is stored in the view metadata under
 * "action-list", so the footer toggle and the item clicks share that state across re-renders.
 * Removal opens ConfirmRemoval, which runs the removal callback only from a green pane and reopens
 * the list afterwards.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.SimpleComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionType;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Editor de lista de ações serializadas: clique esquerdo reabre o builder daquela ação precarregada
 * para correção e o direito pede confirmação de exclusão. Suporta:
 * <ul>
 *   <li>adição via menu de tipos (reutilizando o {@link ActionBuilderLayout});</li>
 *   <li><b>reordenação</b>, ligável/desligável por um toggle fixo no rodapé — cada troca é
 *       propagada imediatamente;</li>
 *   <li><b>exclusão com confirmação</b>.</li>
 * </ul>
 * O estado transitório do editor (ação selecionada e o toggle) vive no componente da lista, que é
 * instanciado uma única vez por visualização e guardado nos metadados do {@link ContainerView}
 * ({@link ContainerView#computeMetadataIfAbsent(String, java.util.function.Supplier)}), de modo que
 * cada re-renderização reutilize a mesma instância.
 */
public class ActionListLayout extends ContainerLayout {

    /**
     * Shared with ActionTypeBuilderLayout and used as the label of the edit, remove and add click
     * hints.
     */
    private static final Translatable ACTION_LABEL = ActionTypeBuilderLayout.ACTION_LABEL;

    private final ActionBuilderRegistry registry;
    private final List<String> actions;
    private final Consumer<List<String>> onChange;

    public ActionListLayout(ContainerLayout lastLayout, ActionBuilderRegistry registry,
                                   List<String> actions, Consumer<List<String>> onChange) {
        super(lastLayout.getPlugin(), lastLayout.getTranslationProvider(),
                Translatable.key("layout.actions.list.title"), lastLayout);
        this.registry = registry;
        // Copied so that edits here never touch the caller's list; the caller only sees changes
        // through onChange.
        this.actions = new ArrayList<>(actions);
        this.onChange = onChange;
    }

    /** Propaga a mutação da lista ao pai assim que ela acontece (persistência imediata). */
    private void changed() {
        // A new copy on every call, so whatever the consumer does with the list it receives cannot
        // alter this editor's state.
        onChange.accept(new ArrayList<>(actions));
    }

    /** Ícone do tipo de uma ação, resolvido a partir do prefixo {@code [TIPO]}. */
    private Material icon(String serialized) {
        // Parses a leading bracketed type name, e.g. "[send message] hi" gives close = 13 and
        // typeName "SEND_MESSAGE"; text without a leading "[", without "]" (close = -1) or with
        // "[]" (close = 1) skips the lookup.
        String text = serialized.trim();
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            if (close > 1) {
                String typeName = text.substring(1, close).trim().replace(' ', '_').toUpperCase();
                ActionType type = registry.getFactory().getTypeByNameOrNull(typeName);
                if (type != null && type.getIcon() != null) {
                    return type.getIcon();
                }
            }
        }
        // Fallback when the prefix is missing, the type is unknown or the type has no icon.
        return Material.PAPER;
    }

    /** Substitui a ação do índice, ignorando índices que já não existem. */
    private void replace(int index, String serialized) {
        // Indexes come from the 0..size-1 list, so only the upper bound can be stale, e.g. when
        // the list shrank after the index was captured.
        if (index >= actions.size()) {
            return;
        }
        actions.set(index, serialized);
        changed();
    }

    /** Troca duas ações de posição, se ambas ainda existirem e forem diferentes. */
    private void swap(int first, int second) {
        // Selecting and then clicking the same slot gives first == second, which changes nothing
        // and does not call changed().
        if (first != second && first < actions.size() && second < actions.size()) {
            String moved = actions.get(first);
            actions.set(first, actions.get(second));
            actions.set(second, moved);
            changed();
        }
    }

    @Override
    public void onPrepare(ContainerView containerView) {
        // Created only on the first prepare of this view; later prepares get the stored instance,
        // so the toggle and the selection survive updateView().
        ActionList actionList = containerView.computeMetadataIfAbsent("action-list", ActionList::new);
        addComponent(containerView, actionList);

        // Footer toggle at column 3, row 6, starting from the list's current flag and kept in
        // place regardless of paging.
        addComponent(containerView, new EditableBoolean(SlotCompound.from(3, 6), new ComponentData(0,
                ItemBuilder.of(new ItemStack(Material.REPEATER)).addItemFlags(ItemFlag.values()).build(),
                Translatable.key("layout.actions.list.reordering.title"),
                Translatable.key("layout.actions.list.reordering.description")
        ), Translatable.key("labels.enabled"), actionList.reordering)
                .setOnValueChange(value -> {
                    // Turning the mode off also drops any half-made selection; updateView then
                    // redraws items with the other click hints and shows or hides the add button.
                    actionList.setReordering(value);
                    containerView.updateView();
                })
                .setFixedPosition(true)
        );
    }

    /** Lista paginada dos índices das ações, com o modo de reordenação e a ação selecionada. */
    private class ActionList extends SimplePaginatedList<Integer> {

        private boolean reordering;
        /**
         * Index picked by the first left click in reordering mode, or null when nothing is waiting
         * for a swap partner.
         */
        private Integer selected;

        void setReordering(boolean reordering) {
            this.reordering = reordering;
            if (!reordering) {
                this.selected = null;
            }
        }

        ActionList() {
            // Items are indexes, not strings: the supplier rebuilds 0..size-1 from the current
            // actions on each call, so three actions give [0, 1, 2] and positions always match the
            // list after a swap or removal.
            super(SlotCompound.fromGrid(10, 3, 7), new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    $ -> {
                        List<Integer> indexes = new ArrayList<>();
                        for (int i = 0; i < actions.size(); i++) {
                            indexes.add(i);
                        }
                        return indexes;
                    });
            setOnItemRender((context, metadata, display, index) -> {
                // equals on the boxed index is false while selected is null, so only the chosen
                // slot shows the yellow pane.
                if (index.equals(selected)) {
                    display.withItem(new ItemStack(Material.YELLOW_STAINED_GLASS_PANE))
                            .withDisplayName(t("layout.actions.list.reordering.selected")[0]);
                    return;
                }
                // Colour codes written with '&' are turned into '§' so the action text shows
                // coloured in the lore; the title number is 1-based, so index 0 shows as 1.
                String action = actions.get(index);
                List<String> lore = new ArrayList<>(Arrays.asList(t("layout.actions.list.action.description",
                        "%action%", action.replace('&', '§'))));
                // The hints depend on the mode: one reorder hint on left click while reordering,
                // otherwise edit on left and remove on right.
                display.withItem(new ItemStack(ActionListLayout.this.icon(action))).withFlag(ItemFlag.values())
                        .withDisplayName(t("layout.actions.list.action.title", "%number%", String.valueOf(index + 1))[0])
                        .withLore(ClickActionsFacade.applyActions(ActionListLayout.this, lore,
                                reordering
                                        ? Arrays.asList(new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("layout.actions.list.reorder-label")))
                                        : Arrays.asList(
                                        ClickAction.EDIT(ClickAction.ClickType.LEFT, ACTION_LABEL),
                                        ClickAction.REMOVE(ClickAction.ClickType.RIGHT, ACTION_LABEL)
                                )
                        ));
            });
            setOnItemClick((context, metadata, index) -> {
                Player player = context.getViewer();
                if (reordering) {
                    // In reordering mode only left clicks count; the first picks a slot, the
                    // second swaps with it and clears the pick, e.g. clicking index 2 then 5 calls
                    // swap(2, 5).
                    if (!context.isLeftClick()) {
                        return;
                    }
                    if (selected == null) {
                        selected = index;
                    } else {
                        int first = selected;
                        selected = null;
                        ActionListLayout.this.swap(first, index);
                    }
                    context.getContainerView().updateView();
                    return;
                }
                // Guards against an index that is out of range for the current list.
                if (index >= actions.size()) {
                    return;
                }
                String action = actions.get(index);
                if (context.isLeftClick() && !context.isShiftClick()) {
                    // Plain left click reopens the builder preloaded with this action; its result
                    // replaces the entry at the same index. Shift clicks do nothing here.
                    builder(serialized -> ActionListLayout.this.replace(index, serialized)).edit(player, action);
                    return;
                }
                if (context.isRightClick() && !context.isShiftClick()) {
                    new ConfirmRemoval(ActionListLayout.this, action, icon(action), () -> {
                        // Checked again when confirmed: if the list changed while the dialog was
                        // open and this slot is gone or holds another string, nothing is removed.
                        if (index < actions.size() && actions.get(index).equals(action)) {
                            // The int cast selects remove(int index); with the boxed Integer,
                            // remove(Object) would be called and look for an equal element
                            // instead.
                            actions.remove((int) index);
                            changed();
                        }
                    }).open(player);
                }
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext renderContext) {
            // The add button is hidden while reordering, so the grid then holds only actions.
            if (reordering) {
                return VirtualItem.air();
            }
            return VirtualItem.from(ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE))
                    .withDisplayName(t("layout.actions.list.add.title")[0])
                    .withLore(ClickActionsFacade.applyActions(ActionListLayout.this, new ArrayList<>(Arrays.asList(t("layout.actions.list.add.description"))),
                            Arrays.asList(ClickAction.ADD(ClickAction.ClickType.LEFT, ACTION_LABEL))))
                    .whenClick(click -> {
                        if (!click.isLeftClick()) {
                            return;
                        }
                        // New actions are always appended at the end of the list.
                        builder(serialized -> {
                            actions.add(serialized);
                            changed();
                        }).open(click.getViewer());
                    });
        }
    }

    private ActionBuilderLayout builder(Consumer<String> consumer) {
        // Converts the built action to its string form with the factory, so this list only ever
        // stores serialized strings.
        return new ActionBuilderLayout(this, registry, action -> consumer.accept(registry.getFactory().serialize(action)));
    }

    /**
     * Sub-menu de confirmação de exclusão com 3 linhas: 9 panes vermelhos (cancelar, colunas 1-3),
     * 9 verdes (confirmar, colunas 7-9) e o ícone da ação sendo removida no centro.
     */
    private static final class ConfirmRemoval extends ContainerLayout {

        private final ActionListLayout list;
        private final Material icon;
        private final Runnable confirm;

        ConfirmRemoval(ActionListLayout list, String action, Material icon, Runnable confirm) {
            // No parent layout is passed; both buttons go back by calling list.open explicitly.
            super(list.getPlugin(), list.getTranslationProvider(),
                    Translatable.key("layout.actions.list.remove-confirm", "%action%", action), null);
            this.list = list;
            this.icon = icon;
            this.confirm = confirm;
        }

        @Override
        protected int getNeededRows(ContainerView containerView) {
            return 3;
        }

        private ComponentData pane(Material material, String title) {
            return new ComponentData(0, ItemBuilder.of(new ItemStack(material)).addItemFlags(ItemFlag.values()).build(),
                    Translatable.key(title), Translatable.literal(""));
        }

        @Override
        public void onPrepare(ContainerView containerView) {
            // Three rows by three columns: col runs 1 to 3 for red panes and col + 6 runs 7 to 9
            // for green ones, 9 of each.
            for (int row = 1; row <= 3; row++) {
                for (int col = 1; col <= 3; col++) {
                    addComponent(containerView, new SimpleComponent(SlotCompound.from(col, row),
                            pane(Material.RED_STAINED_GLASS_PANE, "layout.actions.list.cancel"))
                            .setShowClickActions(false)
                            .setClickAction(new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("layout.actions.list.cancel")),
                                    context -> list.open(context.getViewer())));
                    addComponent(containerView, new SimpleComponent(SlotCompound.from(col + 6, row),
                            pane(Material.LIME_STAINED_GLASS_PANE, "layout.actions.list.confirm"))
                            .setShowClickActions(false)
                            .setClickAction(new ClickAction(ClickAction.ClickType.LEFT, Translatable.key("layout.actions.list.confirm")),
                                    context -> {
                                        // The removal runs before reopening, so the list renders
                                        // without the removed action.
                                        confirm.run();
                                        list.open(context.getViewer());
                                    }));
                }
            }
            // Centre slot (column 5, row 2) shows the action's icon, with no click action.
            addComponent(containerView, new SimpleComponent(SlotCompound.from(5, 2),
                    new ComponentData(0, ItemBuilder.of(new ItemStack(icon)).addItemFlags(ItemFlag.values()).build(),
                            Translatable.key("layout.actions.list.remove-confirm-item"), Translatable.literal("")))
                    .setShowClickActions(false));
        }
    }
}
