/*
 * Builds a four-row editor screen for one chest-shop group: a rename field, two buttons that open
 * ChestShopGroupShopsLayout in browse mode and in assign mode, an on/off toggle for all its shops,
 * and a remove button. Every action hands off to ChestShopGroups, which owns the group names and
 * the membership. This class only holds the group name it was opened with. Because of that, a
 * rename opens a new instance under the new name, and removal goes through a ConfirmLayout that
 * reopens this screen whether it is accepted or cancelled.
 */
package com.norsavo.phoenixshop.playershops;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.editor.layouts.ConfirmLayout;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.NavigableComponent;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableBoolean;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.editable.primitive.EditableString;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The detail screen of a chest-shop group. From here it can be renamed, its shops
 * browsed or new ones assigned, its shops switched on or off together, or its shops
 * removed altogether.
 */
public class ChestShopGroupLayout extends EditorFacade.EditorLayout {

    /**
     * Key prefix passed to title() and description(), so every button reads its texts from the
     * same screen section.
     */
    private static final String SCREEN = "chest-shop-group";

    private final ChestShopGroups groups;
    /**
     * Fixed for the life of this instance; a rename replaces the whole layout instead of changing
     * this value.
     */
    private final String group;

    public ChestShopGroupLayout(PhoenixShop plugin, ChestShopGroups groups, String group, ContainerLayout parent) {
        super(plugin, Translatable.key("editor.titles.chest-shop-group", "%group%", group), parent);
        this.groups = groups;
        this.group = group;
    }

    @Override
    protected int rows() {
        // The toggle and the remove button are placed on row rows(), so changing this moves them
        // as well.
        return 4;
    }

    @Override
    public void onPrepare(ContainerView view) {
        List<PlayerShop> members = groups.members(group);
        // An empty group counts as not enabled, so the toggle starts off with a grey dye. Example:
        // 3 members with 2 not frozen gives 2 != 3, so false.
        boolean allEnabled = !members.isEmpty() && ChestShopGroups.enabledCount(members) == members.size();

        addComponent(view, new EditableString(SlotCompound.from(3, 2),
                        createData(Material.NAME_TAG, title(SCREEN, "identifier"), description(SCREEN, "identifier")), label("identifier"), group)
                .addValidator(value -> {
                    String name = ChestShopGroups.normalize(value);
                    // The unchanged name passes, so that saving the current value is not rejected
                    // as taken. Example: " Farm " normalizes to "farm" and equals the group. Any
                    // other name must match the allowed pattern, must not be "none" and must not
                    // exist yet.
                    return name.equals(group) || (ChestShopGroups.isValid(name) && !groups.exists(name));
                }, Translatable.key("editor.chest-shop-groups.invalid-name"))
                .setOnValueChange(value -> {
                    String name = ChestShopGroups.normalize(value);
                    // Returns silently when nothing changed or the rename is refused, for example
                    // when the target name was created after validation.
                    if (name.equals(group) || !groups.rename(group, name)) return;
                    view.getViewer().sendMessage(Translations.t("player-shops.groups.renamed", "%group%", name));
                    // The layout's group is fixed, so re-enter it under the new name.
                    shop.getScheduler().runSync(view.getViewer(), () ->
                            new ChestShopGroupLayout(shop, groups, name, getParent()).open(view.getViewer()));
                }));

        // Browse mode (false) lists the members. Passing this as the parent brings the viewer back
        // here.
        addComponent(view, new NavigableComponent(SlotCompound.from(5, 2),
                createData(Material.BARREL, title(SCREEN, "shops"), description(SCREEN, "shops")),
                new ChestShopGroupShopsLayout(shop, groups, group, false, this)));

        // Same layout class in assign mode (true), which lists every shop outside the group.
        addComponent(view, new NavigableComponent(SlotCompound.from(7, 2),
                createData(Material.HOPPER, title(SCREEN, "assign"), description(SCREEN, "assign")),
                new ChestShopGroupShopsLayout(shop, groups, group, true, this)));

        addComponent(view, new EditableBoolean(SlotCompound.from(2, rows()),
                        createData(allEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                                title(SCREEN, "enabled"), description(SCREEN, "enabled")),
                        label("enabled"), allEnabled)
                .setOnValueChange(value -> {
                    // Counts only shops whose frozen state actually flipped, so %count% can be
                    // smaller than the group size.
                    int changed = groups.setEnabled(group, value);
                    view.getViewer().sendMessage(Translations.t(value
                            ? "player-shops.groups.enabled" : "player-shops.groups.disabled",
                            "%group%", group, "%count%", String.valueOf(changed)));
                    // Refreshes after the change so the view matches the new enabled state.
                    refresh(view);
                })
                .setFixedPosition(true));

        // Clicking runs remove(), which asks for confirmation before anything is discarded.
        addComponent(view, createComponent(SlotCompound.from(8, rows()),
                        createData(Material.LAVA_BUCKET, title(SCREEN, "remove"), description(SCREEN, "remove")),
                        Lists.newArrayList(ClickAction.DELETE(ClickAction.ClickType.LEFT, label("shops"))),
                        context -> remove(context.getViewer()))
                .setFixedPosition(true));
    }

    private void remove(Player viewer) {
        // Taken before confirming, only for the prompt text. The number reported afterwards comes
        // from the removal itself.
        int count = groups.members(group).size();
        if (count == 0) {
            viewer.sendMessage(Translations.t("player-shops.groups.empty", "%group%", group));
            return;
        }
        new ConfirmLayout(shop, Translatable.key("editor.titles.remove-chest-shop-group", "%group%", group),
                new ItemStack(Material.LAVA_BUCKET), Translatable.literal(group),
                Translatable.key("editor.chest-shop-group.remove-confirm", "%count%", String.valueOf(count)),
                () -> {
                    // Discards every member shop, which cannot be undone. The group name itself
                    // stays known, so the group remains as an empty one.
                    int removed = groups.remove(group);
                    viewer.sendMessage(Translations.t("player-shops.cleanup.removed", "%count%", String.valueOf(removed)));
                    // Reopens this screen after the removal, just as the cancel branch does.
                    open(viewer);
                }, () -> open(viewer)).open(viewer);
    }
}
