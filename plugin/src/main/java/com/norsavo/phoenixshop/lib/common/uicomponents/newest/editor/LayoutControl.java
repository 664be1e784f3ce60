/*
 * Defines the editor's toolbar icons, each with a slot, material, language key and a tool flag.
 * build renders an icon from translated name, lore and hint lines. Tools also get an on or off
 * state line, and the selected control glows. The constant's name is stored in an NBT tag, which
 * of() reads back to tell a clicked control apart from an ordinary icon. The slots used are 0 to
 * 4, 7 and 8.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Layout editor control icons with their slots. */
@Getter
public enum LayoutControl {
    REORDER(0, Material.REPEATER, "reorder", true),
    SLOTS(1, Material.LIME_STAINED_GLASS_PANE, "slots", true),
    CREATE(2, Material.NETHER_STAR, "create", true),
    ADD_ROW(3, Material.LIME_DYE, "add-row", false),
    REMOVE_ROW(4, Material.RED_DYE, "remove-row", false),
    TITLE(7, Material.NAME_TAG, "title", false),
    SETTINGS(8, Material.ITEM_FRAME, "settings", false);

    /**
     * NBT key linking a built icon to its constant.
     */
    private static final String TAG = "nexus-layout-control";
    private final int slot;
    private final Material material;
    private final String key;
    /**
     * Only tools show the on/off state line in their lore.
     */
    private final boolean tool;

    LayoutControl(final int slot, final Material material, final String key, final boolean tool) {
        this.slot = slot;
        this.material = material;
        this.key = key;
        this.tool = tool;
    }

    /** @param context active language @param selected active tool @return control icon */
    public ItemStack build(LayoutEditorContext context, LayoutControl selected) {
        String path = "layout-editor.controls." + key;
        // Lore order is the base lore, then the state line for tools, then the hint; each
        // translation may return several lines.
        List<String> lore = new ArrayList<>(Arrays.asList(context.t(path + ".lore")));
        if (tool) {
            lore.addAll(Arrays.asList(context.t(this == selected
                    ? "layout-editor.controls.state-on" : "layout-editor.controls.state-off")));
        }
        lore.addAll(Arrays.asList(context.t(path + ".hint")));
        VirtualItem item = new VirtualItem().withItem(material)
                .withDisplayName(context.t(path + ".name")[0]).withLore(lore);
        if (this == selected) {
            item.withGlow();
        }
        return item.getItemBuilder().setNbtTag(TAG, name()).build();
    }

    /** @param item clicked item @return layout control, or null for ordinary icons */
    public static LayoutControl of(ItemStack item) {
        // Null and air items are never controls.
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }
        String tag = ItemBuilder.wrap(item).getNbtTagString(TAG);
        if (tag == null) {
            return null;
        }
        // A tag matching no constant name returns null, like an untagged item.
        for (LayoutControl control : values()) {
            if (control.name().equals(tag)) {
                return control;
            }
        }
        return null;
    }
}
