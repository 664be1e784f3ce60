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
import com.norsavo.phoenixshop.util.PlayerNames;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Menu to manage the {@link PlayerShop} staff: adding and removing members and,
 * when the shop shares earnings, setting each member's share.
 *
 * <p>The menu is paginated; the configured {@code add} entry serves as the
 * insert control until the staff is full.
 */
public class PlayerShopStaffLayout extends ChestShopMenuLayout<ChestShopStaffMenuConfiguration> {

    /** Namespaced name of this menu in the global chest-shop menus configuration. */
    public static final String MENU = "chest-shops/staff";
    /** View metadata key holding the staff list. */
    private static final String LIST = "player-shop-staff-list";
    /** Namespaced name of the confirm menu guarding staff removal. */
    private static final String REMOVE_MENU = "chest-shops/remove-staff";
    /** Maximum number of staff a shop can hold. */
    private static final int MAX_STAFF = 7;

    private final PlayerShopsManager shops;
    private final PlayerShop model;

    /**
     * Creates the staff menu for a player shop.
     *
     * @param shop the plugin instance
     * @param model the shop being edited
     * @param parent the layout to return to
     */
    public PlayerShopStaffLayout(PhoenixShop shop, PlayerShop model, ContainerLayout parent) {
        super(shop, shop.getShopMenus().global(MENU, ChestShopStaffMenuConfiguration::new), parent);
        this.shops = shop.getPlayerShopsManager();
        this.model = model;
    }

    @Override
    public void onPrepare(ContainerView view) {
        ContainerItemsConfiguration.ItemConfiguration logs = config.getLogs();
        addFillers(view);
        addBack(view, config.getBack());
        addComponent(view, view.computeMetadataIfAbsent(LIST, StaffList::new));
        if (shown(logs)) {
            addComponent(view, new NavigableComponent(logs.getSlot(),
                    data(logs, "%count%", model.getStaffLogs().size()),
                    new PlayerShopLogsLayout(shop, model, this)).setFixedPosition(true));
        }
    }

    /** Prompts for a player name, then adds the staff member. */
    private void ask(Player viewer) {
        askText(viewer, Text.strip(fill(config.getAdd().getDisplayName())), "", input -> {
            // The reply can arrive after the viewer has left; reopening a menu for an offline
            // player is skipped.
            if (!viewer.isOnline()) {
                return;
            }
            // Blank or cancelled input adds nobody but still reopens the menu, so the owner
            // returns to the staff list either way.
            if (input != null && !input.trim().isEmpty()) {
                add(viewer, input.trim());
            }
            open(viewer);
        });
    }

    /** Resolves {@code name} to a player and adds them to the shop's staff. */
    private void add(Player viewer, String name) {
        OfflinePlayer member = resolve(name);
        if (member == null) {
            viewer.sendMessage(Translations.t("player-shops.staff-unknown", "%player%", name));
            return;
        }
        String id = member.getUniqueId().toString();
        String shown = nameOf(member, id);
        // Compares uuid text, so the owner and existing members are rejected no matter whether
        // they were typed by name or by uuid.
        if (id.equals(model.getOwner()) || model.getStaff().contains(id)) {
            viewer.sendMessage(Translations.t("player-shops.staff-already", "%player%", shown));
            return;
        }
        // Guards again at insert time: the add control hides at the limit, but a prompt opened
        // earlier can still finish after another member filled the last place.
        if (model.getStaff().size() >= MAX_STAFF) {
            return;
        }
        // Save first, then record the editor, so the edit is only logged once it has been stored.
        model.getStaff().add(id);
        shops.save(model);
        shops.editedBy(viewer, model);
        viewer.sendMessage(Translations.t("player-shops.staff-added", "%player%", shown));
    }

    /**
     * Resolves a typed staff value to a player: a uuid counts when that player is
     * online or has played before, otherwise the value is looked up as a known
     * player name.
     *
     * @param typed the name or uuid the owner typed
     * @return the player, or {@code null} when unknown
     */
    static OfflinePlayer resolve(String typed) {
        OfflinePlayer member;
        try {
            // Text that does not parse as a uuid throws here and falls through to a lookup by
            // name.
            member = Bukkit.getOfflinePlayer(UUID.fromString(typed));
        } catch (IllegalArgumentException notUuid) {
            return PlayerNames.known(typed);
        }
        // A well-formed uuid always yields a player object, even for an unknown id, so it counts
        // only when that player is online or has joined before.
        return member.isOnline() || member.hasPlayedBefore() ? member : null;
    }

    /** Removes a staff member, after the confirm menu unless that menu is disabled. */
    private void confirmRemove(Player viewer, String id) {
        OfflinePlayer member = Bukkit.getOfflinePlayer(UUID.fromString(id));
        RemoveStaffMenuConfiguration menu = shop.getShopMenus()
                .global(REMOVE_MENU, RemoveStaffMenuConfiguration::new);
        Runnable remove = () -> {
            // The share is reset along with membership, so a member who is added again later
            // starts at 0% instead of getting back an old share.
            model.getStaff().remove(id);
            model.setShare(id, 0);
            shops.save(model);
            shops.editedBy(viewer, model);
            open(viewer);
        };
        // With the confirm menu disabled, removal runs at once; the run reopens the staff menu
        // itself.
        if (menu.isDisable()) {
            remove.run();
            return;
        }
        new ConfirmMenu(shop, menu, head(member, null), new Object[]{"%player%", nameOf(member, id)},
                remove, () -> open(viewer)).open(viewer);
    }

    /** True when this shop shares earnings with its staff at all. */
    private boolean sharing() {
        // Sharing needs a currency that shares earnings and a shop that does not pay in items;
        // either one alone turns the share controls off.
        return PlayerShopTransactions.sharesEarnings(shop.getCurrencies().get(model.getCurrency()))
                && !model.paysInItems();
    }

    /**
     * Prompts for {@code id}'s share of the earnings, capped at what the other
     * shares leave of 100%.
     *
     * @param viewer the owner
     * @param id uuid of the staff member
     */
    private void askShare(Player viewer, String id) {
        String name = nameOf(Bukkit.getOfflinePlayer(UUID.fromString(id)), id);
        // The ceiling leaves out this member's own current share. For example, with others holding
        // 30% and 45%, the ceiling is 25 whatever this member holds now.
        int max = 100 - model.sharedPercent(id);
        askText(viewer, Text.strip(Translations.t("player-shops.share-prompt", "%player%", name,
                "%max%", String.valueOf(max))[0]), String.valueOf(model.shareOf(id)), input -> {
            if (!viewer.isOnline()) {
                return;
            }
            if (input != null && !input.trim().isEmpty()) {
                setShare(viewer, id, name, input.trim(), max);
            }
            open(viewer);
        });
    }

    /** Validates and stores a staff member's share from the input typed. */
    private void setShare(Player viewer, String id, String name, String input, int max) {
        int percent;
        try {
            // One trailing percent sign is accepted, so "25%" and "25" both give 25.
            percent = Integer.parseInt(input.endsWith("%") ? input.substring(0, input.length() - 1) : input);
        } catch (NumberFormatException ex) {
            viewer.sendMessage(Translations.t("player-shops.share-invalid", "%max%", String.valueOf(max)));
            return;
        }
        // Membership and sharing are checked again because either can change while the prompt is
        // open.
        if (percent < 0 || percent > max || !model.getStaff().contains(id) || !sharing()) {
            viewer.sendMessage(Translations.t("player-shops.share-invalid", "%max%", String.valueOf(max)));
            return;
        }
        model.setShare(id, percent);
        shops.save(model);
        shops.editedBy(viewer, model);
        viewer.sendMessage(Translations.t("player-shops.share-set", "%player%", name,
                "%share%", String.valueOf(percent)));
    }

    /** Display name of a staff member, falling back to the uuid text. */
    private static String nameOf(OfflinePlayer member, String id) {
        // A player who has never joined may have no cached name; the uuid text is shown instead.
        return member.getName() == null ? id : member.getName();
    }

    /**
     * Skins a player head item as {@code member}.
     *
     * @param member the player whose head to show
     * @param icon the item to skin, or {@code null} for a fresh head
     * @return the item, unchanged when it is not a player head
     */
    private static ItemStack head(OfflinePlayer member, ItemStack icon) {
        ItemStack item = icon == null ? new ItemStack(Material.PLAYER_HEAD) : icon;
        // A configured icon that is not a player head is returned with its meta untouched.
        if (item != null && item.getItemMeta() instanceof SkullMeta) {
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            meta.setOwningPlayer(member);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Paginated list of the shop's staff plus the add control. */
    private class StaffList extends SimplePaginatedList<String> {

        StaffList() {
            // The list is built from a copy of the staff, so adding or removing while a page
            // renders does not change the list being paged.
            super(config.getPagination().getSlots(), paging(config.getPagination()), metadata -> new ArrayList<>(model.getStaff()));
            setOnItemRender((context, index, virtual, id) -> {
                OfflinePlayer member = Bukkit.getOfflinePlayer(UUID.fromString(id));
                ContainerItemsConfiguration.NonSlotItemConfiguration entry = config.getEntry();
                String name = nameOf(member, id);
                // Read once per render so the lore line and the right-click action always agree.
                boolean sharing = sharing();
                List<String> description = new ArrayList<>(lines(entry.getLore(), "%player%", name));
                if (sharing) {
                    description.add(fill(config.getShareLine(), "%share%", model.shareOf(id)));
                }
                ClickAction remove = ClickAction.REMOVE(ClickAction.ClickType.LEFT, label("staff"));
                LoreBuilder lore = LoreBuilder.builder(PlayerShopStaffLayout.this)
                        .description(description)
                        .actions(sharing
                                ? new ClickAction[]{remove,
                                        new ClickAction(ClickAction.ClickType.RIGHT, label("set-share"))}
                                : new ClickAction[]{remove});
                virtual.withItem(head(member, icon(entry)))
                        .withDisplayName(fill(entry.getDisplayName(), "%player%", name))
                        .withLore(lore.build());
            });
            setOnItemClick((context, index, id) -> {
                if (context.isLeftClick()) {
                    confirmRemove(context.getViewer(), id);
                } else if (context.isRightClick() && sharing()) {
                    askShare(context.getViewer(), id);
                }
            });
        }

        @Override
        public VirtualItem onPrepareAddItem(RenderViewContext context) {
            // Air in place of the add control is how the menu shows that the staff is full.
            if (model.getStaff().size() >= MAX_STAFF) {
                return VirtualItem.air();
            }
            ContainerItemsConfiguration.NonSlotItemConfiguration add = config.getAdd();
            ItemStack item = icon(add);
            // A missing add icon hides the control, so staff can then only be added once an icon
            // is configured.
            if (item == null) {
                return VirtualItem.air();
            }
            return VirtualItem.from(item)
                    .withDisplayName(fill(add.getDisplayName()))
                    .withLore(LoreBuilder.builder(PlayerShopStaffLayout.this)
                            .description(lines(add.getLore()))
                            .actions(ClickAction.ADD(ClickAction.ClickType.LEFT, label("staff")))
                            .build())
                    .whenClick(click -> {
                        if (click.isLeftClick()) {
                            ask(click.getViewer());
                        }
                    });
        }
    }
}
