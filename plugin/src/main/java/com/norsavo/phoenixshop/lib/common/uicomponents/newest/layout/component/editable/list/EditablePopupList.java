/*
 * Lets a player pick one value from a fixed list of options through a paginated popup menu. A left
 * click on the component runs every option through the parser to build ListItem entries, opens a
 * PopupSelectionMenu, and on a successful pick stores the value and reopens the parent layout. The
 * popup shows the items with paging, a back button and an optional hopper filter. The filter text
 * is kept as metadata on the container view under a key built from the component id, and matching
 * parts of titles are highlighted by highlightFilter.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.ContainerType;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.PaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.EditableObject;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.NonNull;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@Getter
public class EditablePopupList<T> extends EditableObject<T> {

    /**
     * Format for the filter metadata key; %s becomes the component id, so each component keeps its
     * own filter on a shared view.
     */
    private static final String FILTER_KEY = "components.%s.filter";
    /**
     * The constructor removes null entries from this list in place, so the list must be modifiable
     * and the caller's own list is changed too.
     */
    protected final List<T> options;
    /**
     * When false, onRender returns before drawing the hopper, so the popup offers no filter.
     */
    private boolean filterable = true;
    /**
     * Default parser: a paper icon titled with the value's toString and no lore. A parser may
     * return null to hide an option, since null items are skipped when the popup is built.
     */
    private Function<T, ListItem<T>> parser = value -> new ListItem<>(value, XMaterial.PAPER, value.toString(), Lists.newArrayList());

    public EditablePopupList<T> setFilterable(boolean filterable) {
        this.filterable = filterable;
        return this;
    }

    /**
     * Items are built from the parser at click time, so a new parser applies to every popup opened
     * after this call.
     */
    public EditablePopupList<T> setParser(Function<T, ListItem<T>> parser) {
        this.parser = parser;
        return this;
    }

    /**
     * @param displayType Value type that will be used to replace the %type% on translation keys
     */
    @Deprecated
    public EditablePopupList(ComponentData data, @NonNull Translatable displayType, List<T> options, Supplier<T> currentValue) {
        // Wraps the single slot into a SlotCompound and reads the supplier only once, here, so
        // later changes behind it are not seen.
        this(new SlotCompound(data.getSlot()), data, displayType, options, currentValue.get());
    }

    public EditablePopupList(SlotCompound slot, ComponentData data, @NonNull Translatable displayType, List<T> options, T currentValue) {
        super(slot, data, displayType, currentValue);
        this.options = options;
        this.options.removeIf(Objects::isNull);
        // The item list is rebuilt on each click, so current options and the current parser are
        // always used.
        setClickAction(ClickAction.CHOOSE(ClickAction.ClickType.LEFT, displayType), context -> {
            Player viewer = context.getViewer();
            List<ListItem<T>> items = Lists.newArrayList();
            for (T value : this.options) {
                ListItem<T> item = this.parser.apply(value);
                if (item == null) continue;
                items.add(item);
            }
            // Returns true when the value was stored and the parent reopened; on an exception the
            // player gets the message and false is returned, leaving the menu open for another
            // pick.
            PopupSelectionMenu selection = new PopupSelectionMenu(items, value -> {
                try {
                    setValue(value);
                    getContainerLayout().open(viewer);
                    return true;
                } catch (Exception e) {
                    viewer.sendMessage("§cAn error has occurred:", e.getMessage());
                    return false;
                }
            });
            selection.open(viewer);
        });
    }

    @Override
    public List<String> getRenderDisplay(RenderViewContext context) {
        // Renders one line in which %type% is the display type and %value% is the current value
        // passed through the formatter.
        return Arrays.asList(_t("layout.displays.value", "%type%", super.displayType, "%value%", super.formatter.apply(getValue().get())));
    }

    /**
     * Inner class, so it reads the enclosing component's id, displayType, filterable flag and
     * parent layout directly.
     */
    private class PopupSelectionMenu extends ContainerLayout {

        private final List<ListItem<T>> preservedItems;
        private final Function<T, Boolean> whenSelect;
        /**
         * selected blocks further picks after the first accepted one; ignoreNextInventoryClose is
         * set to true around each close and reopen step of the filter flow.
         */
        private boolean selected, ignoreNextInventoryClose;

        public PopupSelectionMenu(List<ListItem<T>> preservedItems, Function<T, Boolean> whenSelect) {
            super(EditablePopupList.this.getPlugin(), EditablePopupList.this.getContainerLayout().getTranslationProvider(), Translatable.key("layout.actions.description.select", "%value%", EditablePopupList.this.displayType), EditablePopupList.this.getContainerLayout());
            // Copied so that later changes to the passed list do not alter what this menu shows.
            this.preservedItems = new ArrayList<>(preservedItems);
            this.whenSelect = whenSelect;
        }

        @Override
        public void onPrepare(ContainerView view) {
            view.setContainerType(ContainerType.CONTAINER_9X6);
            super.addComponent(view, new PaginatedList<ListItem<T>>(SlotCompound.fromGrid(10, 3, 7), new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3))) {

                private int cachedMaxItems;

                @Override
                public List<ListItem<T>> onPrepareItems(RenderViewContext context, int startIndex, int endIndex) {
                    // Filtering is a case-insensitive substring match on the title, e.g. filter
                    // "dia" keeps "Diamond Sword" and drops "Iron Axe".
                    String filter = PopupSelectionMenu.this.getFilter(getContainerView());
                    List<ListItem<T>> list = new ArrayList<>(PopupSelectionMenu.this.preservedItems);
                    if (filter != null) list.removeIf(p -> !p.getTitle().toLowerCase().contains(filter.toLowerCase()));
                    // Stored before the empty check so countMaxItems reports 0 for an empty
                    // result; countMaxItems only matches the current filter after this method has
                    // run.
                    this.cachedMaxItems = list.size();
                    if (list.isEmpty()) return new ArrayList<>();
                    int min = Math.min(startIndex, endIndex);
                    int max = Math.max(startIndex, endIndex);
                    // Bounds are clamped to the filtered size: with 30 items and a range of 21 to
                    // 42 this returns items 21 to 29, and a start of 35 gives an empty subList(30,
                    // 30).
                    return list.subList(Math.min(Math.max(0, min), list.size()), Math.min(list.size(), max));
                }

                @Override
                public int countMaxItems() {
                    return this.cachedMaxItems;
                }

                @Override
                public void onRender(RenderViewContext context) {
                    // With nothing to show, a barrier with the no-data text replaces the list.
                    if (getPreparedItems().isEmpty()) {
                        context.setSlot(5, 3, ItemBuilder.of(XMaterial.BARRIER)
                                .setDisplayName(_t("layout.extras.no-data-found.title")[0])
                                .setLore(_t("layout.extras.no-data-found.description")));
                    } else {
                        super.onRender(context);
                    }
                    // Fills the bottom row, whose index comes from the container type, with black
                    // panes before the buttons are placed over them.
                    for (int x = 1; x <= 9; x++) {
                        context.setSlot(x, context.getContainerType().getRows(), ItemBuilder.of(XMaterial.BLACK_STAINED_GLASS_PANE).setDisplayName("§2"));
                    }
                    // The back button is only drawn when a parent layout exists.
                    if (EditablePopupList.this.getContainerLayout() != null) {
                        context.setSlot(5, context.getContainerType().getRows(), ItemBuilder.of(XMaterial.FEATHER).setDisplayName("§6" + _t("labels.go-back")[0]), click -> {
                            EditablePopupList.this.getContainerLayout().open(context.getViewer());
                        });
                    }
                    if (!EditablePopupList.this.filterable) return;
                    String filter = PopupSelectionMenu.this.getFilter(context.getContainerView());
                    // The hopper lore shows the current filter in quotes, or "None" when no filter
                    // is set.
                    context.setSlot(7, context.getContainerType().getRows(), ItemBuilder.of(XMaterial.HOPPER).setDisplayName(_t("layout.extras.filter.title")[0]).setLore(_t("layout.extras.filter.description", "%filter%", filter == null ? "None" : String.format("\"%s\"", filter))), click -> {
                        if (click.isLeftClick()) {
                            PopupSelectionMenu.this.ignoreNextInventoryClose = true;
                            Player player = context.getViewer();
                            Consumer<String> answer = input -> {
                                // The answer handler runs its work through the plugin scheduler
                                // for this player before changing the filter and reopening the
                                // view.
                                getPlugin().getScheduler().execute(player, () -> {
                                    // A null answer leaves the filter as it was but still reopens
                                    // the menu. Color codes are stripped and spaces trimmed, and a
                                    // blank result clears the filter, e.g. "  " becomes null.
                                    if (input != null) {
                                        String cleaned = ChatColor.stripColor(input).trim();
                                        PopupSelectionMenu.this.setFilter(context.getContainerView(), cleaned.isEmpty() ? null : cleaned);
                                    }
                                    PopupSelectionMenu.this.ignoreNextInventoryClose = true;
                                    PopupSelectionMenu.this.open(context.getContainerView());
                                    PopupSelectionMenu.this.ignoreNextInventoryClose = false;
                                });
                            };
                            // The inventory is closed first so the dialog or chat prompt is
                            // visible to the player.
                            player.closeInventory();
                            try {
                                DialogUtil.askForInput(player, _t("layout.extras.filter.title")[0], _t("layout.extras.filter.title")[0], String.format("Write part of a name to filter by."), filter, answer);
                            } catch (Throwable ignore) {
                                player.sendMessage(String.format("§eWrite the new %s in the chat.", "filter"));
                                TextReader.askForInput(player, answer);
                            }
                        } else if (click.isRightClick()) {
                            PopupSelectionMenu.this.setFilter(context.getContainerView(), null);
                            PopupSelectionMenu.this.ignoreNextInventoryClose = true;
                            PopupSelectionMenu.this.updateView(context.getContainerView());
                            PopupSelectionMenu.this.ignoreNextInventoryClose = false;
                        }
                    });
                }
            }.setOnItemRender((context, index, display, item) -> {
                String filter = getFilter(view);
                // Each item uses its own icon, a green title with matches highlighted and its lore
                // with the select action appended.
                display.withItem(item.getDisplay())
                        .withDisplayName("§a" + highlightFilter(item.getTitle(), filter, ChatColor.GREEN))
                        .withLore(ClickActionsFacade.applyActions(EditablePopupList.this.getContainerLayout(), item.getDescription(), ClickAction.SELECT(ClickAction.ClickType.LEFT, EditablePopupList.this.displayType)))
                        .whenClick(clickContext -> {
                            // selected is only set when whenSelect returns true, so a failed pick
                            // can be retried while a successful one ignores further clicks.
                            if (selected) return;
                            if (whenSelect.apply(item.getObject())) this.selected = true;
                        });
            }).setFallbackItem(ctx -> VirtualItem.from(XMaterial.GRAY_STAINED_GLASS_PANE.parseItem()).withDisplayName("§7")));
        }

        public String getFilter(ContainerView view) {
            return view.getMetadataOrNull(String.format(FILTER_KEY, EditablePopupList.this.id), String.class);
        }

        public void setFilter(ContainerView view, String filter) {
            // Writing null clears the filter, which getFilter then returns as null.
            view.setMetadata(String.format(FILTER_KEY, EditablePopupList.this.id), filter, true);
        }
    }

    /**
     * Wraps each case-insensitive, non-overlapping match of filter in text with §e and then the
     * reset color, keeping the original casing. E.g. "Diamond" with "dia" gives "§eDia", the reset
     * color, then "mond".
     */
    public static String highlightFilter(String text, String filter, ChatColor reset) {
        // An empty filter would never advance the loop below
        if (filter == null || filter.isEmpty()) return text;
        int filterLen = filter.length();
        // Capacity guess of the text length plus twice the filter length.
        StringBuilder highlighted = new StringBuilder(text.length() + (filterLen * 2));
        for (int i = 0; i < text.length(); i ++) {
            char c = text.charAt(i);
            // The bound check keeps substring inside the text near its end.
            if (i <= text.length() - filterLen && text.substring(i, i + filterLen).equalsIgnoreCase(filter)) {
                highlighted.append("§e");
                highlighted.append(text.substring(i, i + filterLen));
                highlighted.append(reset);
                // Skips the rest of the match; the loop's own increment moves past its last
                // character.
                i += filterLen - 1;
            } else {
                highlighted.append(c);
            }
        }
        return highlighted.toString();
    }

    @Getter
    public static class ListItem<T> {

        private final T object;
        private final ItemStack display;
        private final String title;
        private final List<String> description;

        public ListItem(T object, XMaterial material, String title, List<String> description) {
            this.object = object;
            // The material is turned into an ItemStack once, when the item is created.
            this.display = material.parseItem();
            this.title = title;
            this.description = description;
        }

        public ListItem(T object, ItemStack display, String title, List<String> description) {
            this.object = object;
            this.display = display;
            this.title = title;
            this.description = description;
        }

    }

}
