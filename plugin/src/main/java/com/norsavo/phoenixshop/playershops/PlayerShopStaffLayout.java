/*
 * Builds the staff menu for one player shop as a paginated list of staff ids, which are UUID
 * strings, each drawn as the member's head. The list also has an add button while the shop has
 * fewer than MAX_STAFF members, and an optional item that opens PlayerShopLogsLayout with the log
 * count. Adding prompts for a name, checks it, then updates model.getStaff(), saves through the
 * manager, records the edit and reopens the menu. Removing goes through a confirmation menu unless
 * that menu is disabled, and takes the same save-and-record steps.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.LoreBuilder;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerItemsConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.menus.ChestShopStaffMenuConfiguration;
import com.norsavo.phoenixshop.menus.ConfirmMenu;
import com.norsavo.phoenixshop.menus.RemoveStaffMenuConfiguration;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.metadata.MetadataValue;

/**
 * Manages a player shop's staff and links to the shop's staff log.
 */
public class PlayerShopStaffLayout extends ChestShopMenuLayout<ChestShopStaffMenuConfiguration> {

    public static final String MENU = "chest-shops/staff";
    private static final String LIST = "player-shop-staff-list";
    private static final String REMOVE_MENU = "chest-shops/remove-staff";

    /**
     * The cap is checked both when drawing the add button and again inside add().
     */
    private static final int MAX_STAFF = 7;

    private final PlayerShopsManager shops;
    private final PlayerShop model;

    public PlayerShopStaffLayout(PhoenixShop plugin, PlayerShop model, ContainerLayout parent) {
        super(plugin, plugin.getShopMenus().global(MENU, ChestShopStaffMenuConfiguration::new), parent);
        this.shops = plugin.getPlayerShopsManager();
        this.model = model;
    }

    @Override
    public void onPrepare(ContainerView view) {
        ContainerItemsConfiguration.ItemConfiguration logs = config.getLogs();
        addFillers(view);
        addBack(view, config.getBack());
        // The staff list is stored in the view's metadata under LIST and is created only when
        // absent.
        addComponent(view, view.computeMetadataIfAbsent(LIST, StaffList::new));
        if (shown(logs)) {
            // %count% is the log size at prepare time. The logs layout gets this layout as its
            // parent.
            addComponent(view, new NavigableComponent(logs.getSlot(),
                    data(logs, "%count%", model.getStaffLogs().size()),
                    new PlayerShopLogsLayout(shop, model, this)).setFixedPosition(true));
        }
    }

    private class StaffList extends SimplePaginatedList<String> {

        StaffList() {
            super(config.getPagination().getSlots(), paging(config.getPagination()),
                    view -> new ArrayList<>(model.getStaff()));
            setOnItemRender((context, slot, item, id) -> {
                // Staff entries must be UUID strings, because UUID.fromString throws
                // IllegalArgumentException on anything else. add() stores them in that form.
                OfflinePlayer member = Bukkit.getOfflinePlayer(UUID.fromString(id));
                ContainerItemsConfiguration.NonSlotItemConfiguration entry = config.getEntry();
                String name = nameOf(member, id);
                item.withItem(head(member, icon(entry)))
                        .withDisplayName(fill(entry.getDisplayName(), "%player%", name))
                        .withLore(LoreBuilder.builder(PlayerShopStaffLayout.this)
                                .description(lines(entry.getLore(), "%player%", name))
                                .actions(ClickAction.REMOVE(ClickAction.ClickType.LEFT, label("staff")))
                                .build());
            });
            // Only a left click acts, and it goes through confirmRemove rather than removing at
            // once.
            setOnItemClick((context, slot, id) -> {
                if (context.isLeftClick()) confirmRemove(context.getViewer(), id);
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // At the cap the add button becomes air: with 7 staff, 7 >= 7 hides it.
            if (model.getStaff().size() >= MAX_STAFF) return VirtualItem.air();
            ContainerItemsConfiguration.NonSlotItemConfiguration add = config.getAdd();
            ItemStack item = icon(add);
            // With no configured icon the add button is also air.
            if (item == null) return VirtualItem.air();
            return VirtualItem.from(item)
                    .withDisplayName(fill(add.getDisplayName()))
                    .withLore(LoreBuilder.builder(PlayerShopStaffLayout.this)
                            .description(lines(add.getLore()))
                            .actions(ClickAction.ADD(ClickAction.ClickType.LEFT, label("staff")))
                            .build())
                    .whenClick(click -> {
                        if (click.isLeftClick()) ask(click.getViewer());
                    });
        }
    }

    /**
     * Prompts the viewer for the name of a player to add as staff, then
     * reopens this menu if the viewer is still online.
     */
    private void ask(Player viewer) {
        // The prompt title is the add button's filled display name with formatting stripped, and
        // the input starts empty.
        askText(viewer, Text.strip(fill(config.getAdd().getDisplayName())), "", text -> {
            // The reply can arrive after the viewer has left, so nothing is added or reopened for
            // an offline viewer.
            if (!viewer.isOnline()) return;
            // Blank or whitespace-only input adds nothing, but the menu still reopens.
            if (text != null && !text.trim().isEmpty()) add(viewer, text.trim());
            open(viewer);
        });
    }

    /**
     * Only online players the viewer can see and who are not vanished can be
     * added; a player the viewer cannot see is reported as offline.
     */
    private void add(Player viewer, String name) {
        // getPlayerExact matches the whole name, not a prefix, and only finds online players.
        Player member = Bukkit.getPlayerExact(name);
        if (member == null || !viewer.canSee(member) || vanished(member)) {
            viewer.sendMessage(Translations.t("player-shops.staff-offline", "%player%", name));
            return;
        }
        // The owner and existing staff are rejected by name, so no duplicate id enters the staff
        // list.
        if (model.isOwner(member) || model.isStaff(member)) {
            viewer.sendMessage(Translations.t("player-shops.staff-already", "%player%", member.getName()));
            return;
        }
        // The cap is checked again because staff may have been added while the prompt was open. At
        // the cap this returns without a message.
        if (model.getStaff().size() >= MAX_STAFF) return;
        // The UUID string stored here is the form StaffList and confirmRemove parse back.
        model.getStaff().add(member.getUniqueId().toString());
        shops.save(model);
        shops.editedBy(viewer, model);
        viewer.sendMessage(Translations.t("player-shops.staff-added", "%player%", member.getName()));
    }

    private void confirmRemove(Player viewer, String id) {
        // The member is looked up by UUID, so an entry still resolves after the player changes
        // name or goes offline.
        OfflinePlayer member = Bukkit.getOfflinePlayer(UUID.fromString(id));
        RemoveStaffMenuConfiguration menu = shop.getShopMenus()
                .global(REMOVE_MENU, RemoveStaffMenuConfiguration::new);
        // List.remove(Object) drops the first equal id string, and the viewer's menu is then
        // reopened to show the change.
        Runnable remove = () -> {
            model.getStaff().remove(id);
            shops.save(model);
            shops.editedBy(viewer, model);
            open(viewer);
        };
        // A disabled confirmation menu makes a left click remove the member immediately.
        if (menu.isDisable()) {
            remove.run();
            return;
        }
        // A null icon gives a plain player head for the confirmation item. Confirming runs remove,
        // and cancelling just reopens this menu.
        new ConfirmMenu(shop, menu, head(member, null), new Object[] { "%player%", nameOf(member, id) },
                remove, () -> open(viewer)).open(viewer);
    }

    private static boolean vanished(Player player) {
        // Any metadata value named vanished that reads as true counts, whichever plugin set it.
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) return true;
        }
        return false;
    }

    /**
     * The name to show for a staff member: their recorded name, or the raw
     * id when the name is unknown. Never null.
     */
    private static String nameOf(OfflinePlayer member, String id) {
        return member.getName() == null ? id : member.getName();
    }

    /**
     * The configured icon dressed as the member's own head. A null
     * {@code icon} uses a plain player head.
     */
    private static ItemStack head(OfflinePlayer member, ItemStack icon) {
        ItemStack item = icon == null ? new ItemStack(Material.PLAYER_HEAD) : icon;
        // Ownership is set only on skull items. A configured icon of another material is returned
        // unchanged.
        if (item != null && item.getItemMeta() instanceof SkullMeta) {
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            meta.setOwningPlayer(member);
            item.setItemMeta(meta);
        }
        return item;
    }
}
