/*
 * Lists chest shops for one group in one of two modes, chosen by the assigning flag. In browse
 * mode it shows the members, with left click to teleport and right click to take a shop out after
 * confirmation. In assign mode it shows every shop outside the group, and a left click adds one.
 * Entries is a paginated list whose source calls shown() each time, so a membership change appears
 * once the view is updated or the screen is reopened. All membership writes go through
 * ChestShopGroups.assign, which saves new group names and reports the change to the shops manager.
 */
package com.norsavo.phoenixshop.playershops;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Browses the chest shops of a group, or assigns shops to it. The two are one screen:
 * members can be taken out or teleported to, while a non-member is added by a
 * single click.
 */
public class ChestShopGroupShopsLayout extends EditorFacade.EditorLayout {

    private final ChestShopGroups groups;
    private final String group;
    /**
     * Selects the title, the source list, the lore lines and the click handling.
     */
    private final boolean assigning;

    public ChestShopGroupShopsLayout(PhoenixShop plugin, ChestShopGroups groups, String group,
                                     boolean assigning, ContainerLayout parent) {
        // Each mode gets its own title key, with %group% filled in either way.
        super(plugin, Translatable.key(assigning ? "editor.titles.chest-shop-group-assign"
                : "editor.titles.chest-shop-group-shops", "%group%", group), parent);
        this.groups = groups;
        this.group = group;
        this.assigning = assigning;
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, new Entries());
    }

    /** The shops this screen offers: a group's members, or everything outside it. */
    private List<PlayerShop> shown() {
        // Browse mode uses the normalized comparison in members(), so it includes shops whose
        // stored group differs only by case or surrounding spaces.
        if (!assigning) return groups.members(group);
        List<PlayerShop> others = new ArrayList<>();
        for (PlayerShop shop : this.shop.getPlayerShopsManager().all()) {
            // Comparing normalized values keeps " Farm " out of the list for group "farm".
            // Ungrouped shops normalize to "" and are always offered.
            if (!group.equals(ChestShopGroups.normalize(shop.getGroup()))) others.add(shop);
        }
        return others;
    }

    private static ItemStack icon(PlayerShop shop) {
        ItemStack unit = shop.unit();
        // An AIR unit would leave an empty slot, so the entry falls back to a chest icon.
        return unit.getType() == Material.AIR ? new ItemStack(Material.CHEST) : unit;
    }

    /** Pulls a shop out of this group; it stays as it was. */
    private void takeOut(Player viewer, PlayerShop shop) {
        new ConfirmLayout(this.shop, Translatable.key("editor.titles.confirm"),
                icon(shop), Translatable.literal(shop.getItemName()),
                Translatable.key("editor.chest-shop-group.take-out", "%group%", group),
                () -> {
                    // NONE clears the shop's group. The screen reopens even if assign reports no
                    // change.
                    groups.assign(shop, ChestShopGroups.NONE);
                    // Reopening rebuilds the list through shown(), so the removed shop disappears.
                    open(viewer);
                }, () -> open(viewer)).open(viewer);
    }

    private final class Entries extends SimplePaginatedList<PlayerShop> {

        Entries() {
            // Paging controls sit at (1,3) and (9,3). The source lambda is called on each render
            // rather than captured once.
            super(SlotCompound.fromGrid(10, 3, 7),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT,
                            SlotCompound.from(1, 3),
                            SlotCompound.from(9, 3)),
                    view -> shown());

            setOnItemRender((context, index, virtual, shop) -> {
                LoreBuilder lore = LoreBuilder.builder(ChestShopGroupShopsLayout.this)
                        .attribute(label("owner"), shop.getOwnerLabel());
                // Shops already share a group when not offered for assignment, so the
                // membership line would only repeat the screen's own title.
                if (assigning) {
                    // Translations.t returns lines, and only the first line is used as the
                    // attribute value.
                    lore.attribute(label("group"), shop.hasGroup() ? shop.getGroup()
                            : Translations.t("labels.none")[0]);
                }
                lore.block(shop.getLocationLabel(), true);
                if (assigning) {
                    lore.actions(Lists.newArrayList(new ClickAction(ClickAction.ClickType.LEFT, label("add-to-group"))));
                } else {
                    lore.actions(Lists.newArrayList(
                            new ClickAction(ClickAction.ClickType.LEFT, label("teleport")),
                            new ClickAction(ClickAction.ClickType.RIGHT, label("take-out-of-group"))));
                }

                virtual.withItem(icon(shop))
                        .withDisplayName(Translations.t("editor.player-shops.entry.title", "%item%", shop.getItemName())[0])
                        .withLore(lore.build());
            });

            setOnItemClick((context, index, shop) -> {
                Player viewer = context.getViewer();
                if (assigning) {
                    if (context.isLeftClick()) {
                        // Any shop's group is overwritten, and an unknown group name would be
                        // created and saved by assign. Updating the view then drops the shop,
                        // because shown() now excludes it.
                        groups.assign(shop, group);
                        context.getContainerView().updateView();
                    }
                    // Clicks other than a left click do nothing in assign mode.
                    return;
                }
                // Right click asks before taking the shop out. Left click uses the admin layout's
                // shared teleport helper.
                if (context.isRightClick()) takeOut(viewer, shop);
                else if (context.isLeftClick()) PlayerShopsAdminLayout.teleport(ChestShopGroupShopsLayout.this.shop, viewer, shop);
            });
        }
    }
}
