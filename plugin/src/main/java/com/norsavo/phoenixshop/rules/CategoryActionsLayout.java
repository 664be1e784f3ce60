/*
 * Editor screen that shows one action list button per event, in one of two modes chosen by the
 * constructor: category mode edits eight lists on the category, and shop mode edits ten lists on
 * the shop. Each button starts from the model's current list. When the player changes it, the
 * button hands the new list to the matching setter, records the edit and saves. Translation keys
 * combine the screen name, actions or shop-actions, with each list's name.
 */
package com.norsavo.phoenixshop.rules;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionListComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;

/**
 * Configures the actions of a category, or of the whole shop when no category is given.
 */
public class CategoryActionsLayout extends EditorFacade.EditorLayout {
    /**
     * These screen names match the keys of EditorScreen.ACTIONS and EditorScreen.SHOP_ACTIONS.
     */
    private static final String SCREEN = "actions";
    private static final String SHOP_SCREEN = "shop-actions";

    private final Shop model;
    private final Category category;

    /**
     * The category must be non-null here because its identifier fills the %category% placeholder;
     * shop mode uses the other constructor.
     */
    public CategoryActionsLayout(PhoenixShop shop, Shop model, Category category, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.actions", "%category%", category.getIdentifier()), parent);
        this.model = model;
        this.category = category;
    }

    public CategoryActionsLayout(PhoenixShop shop, Shop model, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.shop-actions", "%shop%", model.getIdentifier()), parent);
        this.model = model;
        this.category = null;
    }

    @Override
    protected int rows() {
        // Shop mode is one row taller: its add, remove and fill lists sit at y=4, while category
        // lists stop at y=3.
        return category == null ? 6 : 5;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // The null category set by the shop constructor is what selects shop mode.
        if (category == null) {
            prepareShop(view);
            return;
        }
        // Open and close exist only in category mode, and the slot (3,3) used for open here holds
        // click in shop mode.
        addList(view, SCREEN, 3, 3, Material.LIME_DYE, "open", category.getOpenActions(), category::setOpenActions);
        addList(view, SCREEN, 4, 3, Material.RED_DYE, "close", category.getCloseActions(), category::setCloseActions);
        addList(view, SCREEN, 4, 2, Material.EMERALD, "buy", category.getBuyActions(), category::setBuyActions);
        addList(view, SCREEN, 5, 2, Material.GOLD_INGOT, "sell", category.getSellActions(), category::setSellActions);
        addList(view, SCREEN, 6, 2, Material.BARRIER, "deny", category.getDenyActions(), category::setDenyActions);
        addList(view, SCREEN, 5, 3, Material.STONE_BUTTON, "click", category.getClickActions(), category::setClickActions);
        addList(view, SCREEN, 6, 3, Material.ARROW, "previous-page", category.getPreviousPageActions(), category::setPreviousPageActions);
        addList(view, SCREEN, 7, 3, Material.SPECTRAL_ARROW, "next-page", category.getNextPageActions(), category::setNextPageActions);
    }

    private void prepareShop(ContainerView view) {
        addList(view, SHOP_SCREEN, 4, 2, Material.EMERALD, "buy", model.getBuyActions(), model::setBuyActions);
        addList(view, SHOP_SCREEN, 5, 2, Material.GOLD_INGOT, "sell", model.getSellActions(), model::setSellActions);
        addList(view, SHOP_SCREEN, 6, 2, Material.BARRIER, "deny", model.getDenyActions(), model::setDenyActions);
        addList(view, SHOP_SCREEN, 3, 3, Material.STONE_BUTTON, "click", model.getClickActions(), model::setClickActions);
        addList(view, SHOP_SCREEN, 6, 3, Material.ARROW, "previous-page", model.getPreviousPageActions(), model::setPreviousPageActions);
        addList(view, SHOP_SCREEN, 7, 3, Material.SPECTRAL_ARROW, "next-page", model.getNextPageActions(), model::setNextPageActions);
        addList(view, SHOP_SCREEN, 4, 4, Material.LIME_STAINED_GLASS_PANE, "add", model.getAddActions(), model::setAddActions);
        addList(view, SHOP_SCREEN, 5, 4, Material.RED_STAINED_GLASS_PANE, "remove", model.getRemoveActions(), model::setRemoveActions);
        addList(view, SHOP_SCREEN, 6, 4, Material.CHEST, "fill", model.getFillActions(), model::setFillActions);
        // Back is shop-only and takes (4,3), the slot that category mode gives to close.
        addList(view, SHOP_SCREEN, 4, 3, Material.OAK_DOOR, "back", model.getBackActions(), model::setBackActions);
    }

    /**
     * The name serves twice: with the screen it forms the title and description keys, and with
     * -actions appended it names the recorded change, for example buy-actions.
     */
    private void addList(ContainerView view, String screen, int x, int y, Material icon, String name,
                         List<String> actions, Consumer<List<String>> setter) {
        addComponent(view, new ActionListComponent(
                SlotCompound.from(x, y),
                createData(icon, title(screen, name), description(screen, name)),
                Actions.getBuilders(),
                actions
        ).setOnValueChange(value -> {
            // The setter runs before save, so the saved model already holds the new list.
            setter.accept(value);
            changed(view, name + "-actions", null);
            save();
        }));
    }

    /**
     * The item argument is null on this screen, the category identifier is null in shop mode, and
     * the only caller passes a null value.
     */
    private void changed(ContainerView view, String change, Object value) {
        edited(view, model.getIdentifier(), category == null ? null : category.getIdentifier(), null, change, value);
    }

    /**
     * Saves whichever object the lists were written to: the shop in shop mode, otherwise only the
     * category.
     */
    private void save() {
        if (category == null) {
            shop.getShopsManager().save(model);
            return;
        }
        shop.getShopsManager().save(category);
    }
}
