/*
 * Builds a four-row editor screen offering three actions on one shop item: clone it into its own
 * category, copy it into another category, or move it into another category. Every action first
 * goes through confirm, which opens a confirmation screen and hands it a callback that reopens
 * this layout. Once accepted, the action calls the model's copyItem or moveItem, saves each
 * category it touched through the shops manager, records the change via changed and messages the
 * viewer. The copy and move pickers come from one builder and differ only in slot, icon, key and
 * the moving flag. After a clone the new item's editor opens, after a copy this screen reopens,
 * and after a move the item list opens.
 */
package com.norsavo.phoenixshop.editor.layouts;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.list.EditablePopupList;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Clones an item within its category, or copies or moves it into another
 * category of the same shop.
 */
public class EditorItemCopyLayout extends EditorFacade.EditorLayout {

    /**
     * The shop that owns the item; every category lookup and every copy or move goes through it.
     */
    private final Shop model;
    private final ShopItem item;
    /**
     * The item list layout, opened after a move and handed to the clone's editor.
     */
    private final ContainerLayout list;

    public EditorItemCopyLayout(PhoenixShop shop, Shop model, ShopItem item,
                                ContainerLayout list, ContainerLayout parent) {
        super(shop, Translatable.key("editor.titles.item-copy", "%item%", item.getIdentifier()), parent);
        this.model = model;
        this.item = item;
        this.list = list;
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        // Resolved once per preparation and captured by all three actions, so they act on the
        // category the item had when the screen was built.
        Category current = model.getCategoryOf(item);
        // Nothing to offer once the item no longer sits in a category.
        if (current == null) return;

        addComponent(view, createComponent(SlotCompound.from(3, 2),
                createData(Material.OAK_SIGN,
                        title("item-copy", "clone"), description("item-copy", "clone")),
                Lists.newArrayList(ClickAction.CREATE(ClickAction.ClickType.LEFT, label("copy"))),
                context -> confirm(context.getViewer(),
                        Translatable.key("editor.titles.clone", "%id%", item.getIdentifier()),
                        Translatable.key("editor.confirm.clone-item"),
                        () -> {
                            // Only current is saved, since the clone is added to that same
                            // category.
                            ShopItem copy = model.copyItem(item, current);
                            shop.getShopsManager().save(current);
                            changed(view, current, copy, "cloned", item.getIdentifier());
                            context.getViewer().sendMessage(Translations.t(
                                    "editor.cloned", "%from%", item.getIdentifier(), "%id%", copy.getIdentifier()));
                            // Open the clone for editing.
                            new EditorItemLayout(shop, model, copy, list).open(context.getViewer());
                        })));

        addComponent(view, picker(view, SlotCompound.from(5, 2), Material.CHEST_MINECART, "copy-to", current, false));
        addComponent(view, picker(view, SlotCompound.from(7, 2), Material.MINECART, "move-to", current, true));
    }

    /**
     * Pops up the shop's other categories to copy or move the item into.
     */
    private EditablePopupList<String> picker(ContainerView view, SlotCompound slot, Material icon, String key,
                                             Category current, boolean moving) {
        // The current category is excluded by reference, so a shop with a single category yields
        // an empty list and the error below.
        List<String> choices = new ArrayList<>();
        for (Category other : model.getCategories())
            if (other != current) choices.add(other.getIdentifier());

        EditablePopupList<String> picker = new EditablePopupList<>(slot,
                createData(icon, title("item-copy", key), description("item-copy", key)),
                label("category"), choices, current.getIdentifier());
        // The filter appears only above 21 choices: 22 other categories enable it, while 21 leave
        // it off.
        picker.setFilterable(choices.size() > 21);
        // Values are category identifiers, turned into entries and display names through the
        // EditorCategoryLayout helpers.
        picker.setParser(id -> EditorCategoryLayout.entry(model, id));
        picker.setFormatter(id -> Translatable.literal(EditorCategoryLayout.nameOf(model, id)));

        if (choices.isEmpty())
            picker.addError(Translatable.key("editor.item-copy.no-other-category"));

        picker.setOnValueChange(id -> {
            Player viewer = view.getViewer();
            Category target = model.getCategory(id);
            // The target is looked up again by identifier at selection time, so an unknown
            // identifier or the current category does nothing.
            if (target == null || target == current) return;

            // Confirmation opens on the main thread one tick later.
            shop.getScheduler().runSync(viewer, () -> confirm(viewer,
                    Translatable.key(moving ? "editor.titles.move-item" : "editor.titles.copy-item",
                            "%id%", item.getIdentifier(), "%category%", target.getIdentifier()),
                    Translatable.key(moving ? "editor.confirm.move-item" : "editor.confirm.copy-item",
                            "%category%", target.getIdentifier()),
                    () -> {
                        // moving was fixed when this picker was built, so each picker always
                        // performs the same action.
                        if (moving) move(view, viewer, current, target);
                        else copy(view, viewer, current, target);
                    }), 1L);
        });
        return picker;
    }

    private void copy(ContainerView view, Player viewer, Category current, Category target) {
        // The target is checked again on acceptance, because the shop's categories may have
        // changed while the confirmation was open; if it is gone, the screen reopens and nothing
        // is copied.
        if (!model.getCategories().contains(target)) {
            open(viewer);
            return;
        }

        ShopItem copy = model.copyItem(item, target);
        shop.getShopsManager().save(target);
        // Logged against the category that received the copy.
        changed(view, target, copy, "copied", current.getIdentifier() + ":" + item.getIdentifier());
        viewer.sendMessage(Translations.t("editor.item-copy.copied",
                "%item%", item.getIdentifier(), "%category%", target.getIdentifier(), "%id%", copy.getIdentifier()));
        open(viewer);
    }

    private void move(ContainerView view, Player viewer, Category current, Category target) {
        // The identifier is kept from before moveItem, so the log and the message can show the old
        // identifier next to the current one.
        String was = item.getIdentifier();
        // When moveItem returns false, nothing is saved or logged and this screen simply reopens.
        if (!model.moveItem(item, target)) {
            open(viewer);
            return;
        }

        // Both categories are saved, since the item left one and entered the other.
        shop.getShopsManager().save(current);
        shop.getShopsManager().save(target);
        // Logged against the category the item moved into.
        changed(view, target, item, "moved", current.getIdentifier() + ":" + was);
        viewer.sendMessage(Translations.t("editor.item-copy.moved",
                "%item%", was, "%category%", target.getIdentifier(), "%id%", item.getIdentifier()));

        // The item has left this category, so go back to the list.
        list.open(viewer);
    }

    /**
     * item.build() supplies both the icon and the display name shown on the confirmation screen.
     */
    private void confirm(Player viewer, Translatable question, Translatable lore, Runnable accepted) {
        new ConfirmLayout(shop, question,
                item.build(), Translatable.literal(Text.itemName(item.build())), lore, accepted,
                () -> open(viewer)).open(viewer);
    }

    private void changed(ContainerView view, Category category, ShopItem item, String change, Object value) {
        // Adds the shop and category identifiers, so each logged change names where it happened.
        edited(view, model.getIdentifier(), category.getIdentifier(), item.getIdentifier(), change, value);
    }
}
