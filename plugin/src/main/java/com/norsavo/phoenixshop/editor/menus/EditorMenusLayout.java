/*
 * Builds a six-row editor screen that pages through the menus of one shop and opens the layout
 * editor on the one clicked. The list takes its items from matching, which reads the filter kept
 * in the view's metadata, so the filter option only has to store a new value and refresh the view.
 * A name that matches one of the shop's categories is shown with that category's icon and colored
 * display name. Any other name gets an icon from a fixed table and a humanized name. A click hands
 * a ShopMenuTarget for the shop and that name to the layout editor.
 */
package com.norsavo.phoenixshop.editor.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.LayoutElements;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Shop menus overview layout.
 *
 * <p>Lists the menus of one shop: the fixed menus like "main", "buy", "sell", "sell-menu",
 * "bulk-buy", "bulk-sell", "confirm" and "confirm-sell", and the menus named after the shop's
 * categories. A filter narrows the list to either kind.
 */
public class EditorMenusLayout extends EditorFacade.EditorLayout {

    /**
     * The editor filter metadata key.
     */
    private static final String FILTER = "menus-filter";

    /**
     * The menu filters.
     */
    private enum Filter {
        /**
         * ALL keeps every name, MAIN keeps names with no category of that name, and CATEGORY keeps
         * only names that are categories; matching applies this.
         */
        ALL, MAIN, CATEGORY;

        /**
         * The filter title.
         */
        Translatable title() {
            // Lower-casing with Locale.ROOT keeps the key the same under any server locale, so
            // CATEGORY always maps to editor.menus.filters.category.
            return Translatable.key("editor.menus.filters." + name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * The shop.
     */
    private final Shop model;

    /**
     * Constructs the shop menus layout.
     *
     * @param plugin the plugin instance
     * @param model  the shop
     * @param parent the parent container layout
     */
    public EditorMenusLayout(PhoenixShop plugin, Shop model, ContainerLayout parent) {
        // The shop identifier is substituted for %shop% in the title key.
        super(plugin, Translatable.key("editor.titles.menus", "%shop%", model.getIdentifier()), parent);
        this.model = model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int rows() {
        return 6;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepare(ContainerView menu) {
        // The option starts from the filter already stored in the view's metadata, or ALL when
        // none is stored, so the choice it shows agrees with what matching filters by after a
        // refresh.
        addComponent(menu, new MenusList());
        addComponent(menu, new EditableListOption<>(SlotCompound.from(8, 6),
                createData(Material.HOPPER, title("menus", "filter"), description("menus", "filter")),
                Arrays.asList(Filter.values()), menu.getMetadata(FILTER, Filter.ALL))
                .setItemFormatter(Filter::title)
                .setOnOptionChange(changed -> {
                    // matching reads the filter from this metadata key. updateView then redraws
                    // the list with the new choice; without it, the old set would stay on screen
                    // until some other redraw.
                    menu.setMetadata(FILTER, changed, true);
                    menu.updateView();
                })
                .setFixedPosition(true));
    }

    /**
     * The menus matching the current filter.
     */
    private List<String> matching(ContainerView menu) {
        // Falls back to ALL when no filter has been chosen in this view yet.
        Filter filter = menu.getMetadata(FILTER, Filter.ALL);
        List<String> found = new ArrayList<>();

        // A name counts as a category menu when the shop has a category under that exact name.
        for (String name : shop.getShopMenus().names(model)) {
            boolean category = model.getCategory(name) != null;
            // Skips a name when a filter other than ALL is set and the name is the wrong kind. For
            // example, with CATEGORY and the fixed menu "buy", true != false holds, so it is
            // skipped. With MAIN and "buy", false != false fails, so it is kept.
            if (filter != Filter.ALL && (filter == Filter.CATEGORY) != category) {
                continue;
            }

            found.add(name);
        }

        // Order follows names(model). The list is empty when the shop has no menus or none pass
        // the filter.
        return found;
    }

    /**
     * The icon for a fixed menu.
     */
    private Material iconOf(String name) {
        // Any name outside this table falls back to a chest. Category menus never reach this
        // table, because rendering uses the category's own icon.
        switch (name) {
            case "main":
                return Material.BOOKSHELF;
            case "buy":
                return Material.EMERALD;
            case "sell":
                return Material.GOLD_INGOT;
            case "bulk-buy":
                return Material.EMERALD_BLOCK;
            case "bulk-sell":
                return Material.GOLD_BLOCK;
            case "sell-menu":
                return Material.HOPPER;
            case "confirm":
                return Material.LIME_CONCRETE;
            case "confirm-sell":
                return Material.GREEN_CONCRETE;
            default:
                return Material.CHEST;
        }
    }

    /**
     * The display name for a menu: the category name for a category menu.
     */
    private String nameOf(String name) {
        Category category = model.getCategory(name);
        // A category's display name is colored with Text.color. Any other name is humanized from
        // the raw menu name.
        return category == null ? LayoutElements.humanize(name) : Text.color(category.getDisplayName());
    }

    /**
     * The list of menus.
     */
    private class MenusList extends SimplePaginatedList<String> {

        /**
         * Creates the list.
         */
        MenusList() {
            // Because the item source is matching, filtering happens before the names are split
            // into pages.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 3), SlotCompound.from(9, 3)),
                    EditorMenusLayout.this::matching);

            setOnItemRender((context, slot, item, name) -> {
                // A category menu shows the icon parsed from the category. Any other name uses
                // iconOf. The translated title takes only its first line ([0]).
                Category category = model.getCategory(name);
                item.withItem(category == null ? new ItemStack(iconOf(name)) : category.getIcon().parseItem())
                        .withDisplayName(Translations.t("editor.menus.menu.title",
                                "%name%", nameOf(name),
                                "%identifier%", name)[0])
                        .withLore(LoreBuilder.builder(EditorMenusLayout.this)
                                .description(Translatable.key("editor.menus.menu.description"))
                                .actions(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("menu")))
                                .build());
            });

            // Opens on any click type, with no check of the button, and passes this layout along
            // to the editor with the target.
            setOnItemClick((context, slot, name) -> shop.getLayoutEditor().open(
                    context.getViewer(), new ShopMenuTarget(shop, model, name), EditorMenusLayout.this));
        }
    }
}
