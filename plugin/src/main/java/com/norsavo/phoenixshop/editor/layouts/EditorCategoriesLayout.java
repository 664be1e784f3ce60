/*
 * Lists a shop's categories in a paginated grid, with a filter button that narrows the list and an
 * add slot that creates a new category. The filter choice lives in the view metadata, and
 * updateView re-runs matching to rebuild the list. Creating a category picks an unused identifier
 * through freeId, registers it with the shops manager and opens the category editor. A right click
 * asks for confirmation through ConfirmLayout before deleting, and a left click opens the editor.
 * After a change, this layout is reopened or kept as the parent so the viewer comes back to the
 * list.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickActionsFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditableListOption;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The shop's categories: a filterable paginated list with create/edit/delete. Each category opens
 * {@link EditorCategoryLayout} for editing.
 */
public class EditorCategoriesLayout extends EditorFacade.EditorLayout {

    /**
     * Metadata key under which the chosen Filter is stored on the view.
     */
    private static final String FILTER = "categories-filter";

    /** How the categories list is narrowed. */
    private enum Filter {
        ALL, ENABLED, DISABLED, SHOWN, HIDDEN, SUBCATEGORIES;

        Translatable title() {
            return Translatable.key("editor.categories.filters." + name().toLowerCase(Locale.ROOT));
        }

        /**
         * ALL falls through to the default branch and matches every category. SUBCATEGORIES needs
         * a parent value that is both non-null and non-empty.
         */
        boolean matches(Category category) {
            switch (this) {
                case ENABLED: return category.isEnabled();
                case DISABLED: return !category.isEnabled();
                case SHOWN: return !category.isHidden();
                case HIDDEN: return category.isHidden();
                case SUBCATEGORIES: return category.getParent() != null && !category.getParent().isEmpty();
                default: return true;
            }
        }
    }

    /**
     * The shop whose categories are listed; created categories are registered to it and deleted
     * ones removed from it.
     */
    private final Shop model;

    public EditorCategoriesLayout(PhoenixShop shop, Shop model, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.categories", "%shop%", model.getIdentifier()), parent);
        this.model = model;
    }

    @Override
    protected int rows() {
        // Six rows: the grid uses rows 2–4, and row 6 holds the paging arrows and the filter.
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new CategoriesList());
        // The filter sits at (8,6) between the paging arrows at (1,6) and (9,6). Its starting
        // value comes from the view metadata, so a re-render keeps the selection.
        addComponent(view, new EditableListOption<Filter>(SlotCompound.from(8, 6),
                createData(XMaterial.HOPPER, title("categories", "filter"), description("categories", "filter")),
                Arrays.asList(Filter.values()), view.getMetadata(FILTER, Filter.ALL))
                .setItemFormatter(Filter::title)
                .setOnOptionChange(value -> {
                    // Stores the choice, then re-renders, so matching sees the new filter.
                    view.setMetadata(FILTER, value, true);
                    view.updateView();
                })
                .setFixedPosition(true));
    }

    /**
     * Keeps the model's category order and drops categories the filter rejects.
     */
    private List<Category> matching(ContainerView view) {
        Filter filter = view.getMetadata(FILTER, Filter.ALL);
        List<Category> found = new ArrayList<>();
        for (Category category : model.getCategories()) {
            if (filter.matches(category)) {
                found.add(category);
            }
        }
        return found;
    }

    /** The lowest unused {@code category_N} identifier, so a new category never collides. */
    private String freeId() {
        // The search starts at one past the current count and steps up until the model has no
        // category with that name. For example, with 3 categories and "category_4" already used,
        // it returns "category_5".
        int next = model.getCategories().size() + 1;
        while (model.getCategory("category_" + next) != null) {
            next++;
        }
        return "category_" + next;
    }

    /** The categories list: add new, edit on left click, delete on right click (with confirmation). */
    private class CategoriesList extends SimplePaginatedList<Category> {

        /**
         * The add slot renders as a lime pane whose lore lists a left-click create action.
         */
        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            return VirtualItem.from(XMaterial.LIME_STAINED_GLASS_PANE.get())
                    .withDisplayName(Translations.t("editor.categories.new.title")[0])
                    .withLore(ClickActionsFacade.applyActions(EditorCategoriesLayout.this,
                            Arrays.asList(Translations.t("editor.categories.new.description")),
                            Lists.newArrayList(ClickAction.CREATE(ClickAction.ClickType.LEFT, label("category"))))
                    ).whenClick(click -> {
                        // A new category gets only its identifier here; every other field keeps
                        // the Category defaults.
                        Category category = new Category();
                        category.setIdentifier(freeId());
                        try {
                            // Registration comes before the edit record, so a failed register logs
                            // no "created" entry.
                            shop.getShopsManager().register(model, category);
                            edited(click.getContainerView(), model.getIdentifier(), category.getIdentifier(), null, "created", null);
                        } catch (Exception ex) {
                            // String.valueOf turns a null exception message into the text "null"
                            // instead of failing; the return keeps the editor from opening on a
                            // category that was not registered.
                            click.getViewer().sendMessage(Translations.t("editor.create-failed", "%message%", String.valueOf(ex.getMessage())));
                            return;
                        }
                        // This layout is passed as the parent, so leaving the category editor
                        // returns to this list.
                        new EditorCategoryLayout(shop, model, category, EditorCategoriesLayout.this)
                                .open(click.getViewer());
                    });
        }

        CategoriesList() {
            // The grid starts at slot 10, and matching supplies the items on each render.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 6), SlotCompound.from(9, 6)),
                    EditorCategoriesLayout.this::matching);
            setOnItemRender((context, index, virtual, category) -> {
                // The item count always shows, while the parent line is added only when the model
                // finds a parent for the category.
                LoreBuilder lore = LoreBuilder.builder(EditorCategoriesLayout.this)
                        .description(Translatable.key("editor.categories.category.description"))
                        .attribute(label("Items"), category.getItems().size());
                Category parent = model.getParent(category);
                if (parent != null) {
                    lore.attribute(label("Parent"), Translations.t("editor.categories.category.parent",
                            "%name%", Text.color(parent.getDisplayName()), "%identifier%", parent.getIdentifier())[0]);
                }
                // Text.color is applied to the display name before it is placed into the title
                // key.
                virtual.withItem(category.getIcon().parseItem())
                        .withDisplayName(Translations.t("editor.categories.category.title",
                                "%name%", Text.color(category.getDisplayName()), "%identifier%", category.getIdentifier())[0])
                        .withLore(lore
                                .attribute(label("Enabled"), category.isEnabled())
                                .actions(ClickAction.EDIT(ClickAction.ClickType.LEFT, label("category")),
                                         ClickAction.DELETE(ClickAction.ClickType.RIGHT, label("category")))
                                .build());
            });
            setOnItemClick((context, index, category) -> {
                // Right clicks are checked first and return early, so one click never both deletes
                // and opens the editor.
                if (context.isRightClick()) {
                    ConfirmLayout confirm = new ConfirmLayout(shop, Translatable.key("editor.titles.confirm"),
                            category.getIcon().parseItem(), Translatable.literal(category.getIdentifier()),
                            Translatable.key("editor.confirm.delete-category"),
                            () -> {
                                // On confirm, the category is deleted, the deletion is recorded
                                // and this list is reopened. Cancel only reopens the list.
                                shop.getShopsManager().delete(model, category);
                                edited(context.getContainerView(), model.getIdentifier(), category.getIdentifier(), null, "deleted", null);
                                open(context.getViewer());
                            },
                            () -> open(context.getViewer()));
                    confirm.open(context.getViewer());
                    return;
                }
                // A left click opens the category editor with this list as its parent.
                if (context.isLeftClick()) {
                    new EditorCategoryLayout(shop, model, category, EditorCategoriesLayout.this).open(context.getViewer());
                }
            });
        }
    }
}
