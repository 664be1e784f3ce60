/*
 * Shows a read-only editor preview of one screen from a PreviewSnapshot for an addon the viewer
 * lacks. Rendering walks the screen's entries. Entries that resolve to another screen open a
 * nested preview with this layout as parent, decorations are shown as they are, and all other
 * entries get extra lore and answer clicks with a message. A fixed emerald button at the addon
 * button slot also only sends a message. Items are rebuilt from their serialized form where
 * possible and otherwise from material, name and lore.
 */
package com.norsavo.phoenixshop.editor.previews;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.Ui;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.ClickAction;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PreviewLayout extends EditorFacade.EditorLayout {

    private final PreviewSnapshot snapshot;
    private final PreviewSnapshot.Screen screen;
    private final String addon;
    /**
     * Cached slot of the addon button; render skips entries on it so they cannot cover the button.
     */
    private final int button;

    public PreviewLayout(PhoenixShop shop,
                         PreviewSnapshot snapshot,
                         PreviewSnapshot.Screen screen,
                         String addon,
                         ContainerLayout parent) {
        super(shop, Translatable.literal(screen.getTitle()), parent);
        this.snapshot = snapshot;
        this.screen = screen;
        this.addon = addon;
        this.button = screen.getAddonButtonSlot();
    }

    @Override
    protected int rows() {
        return screen.getRows();
    }

    @Override
    public void onPrepare(ContainerView view) {
        addComponent(view, createComponent(new SlotCompound(button),
                        createData(XMaterial.EMERALD, title("addon-preview", "get"),
                                description("addon-preview", "get", "%addon%", addon)),
                        Lists.newArrayList(new ClickAction(ClickAction.ClickType.LEFT, label("get-addon"))),
                        context -> context.getViewer().sendMessage(Translations.t("addon-preview.get", "%addon%", addon)))
                .setFixedPosition(true));
    }

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);

        // With a parent, the slot given by getPositionRaw is left to the parent layout's
        // rendering; without one, -1 is used and no entry is skipped for it.
        int back = getParent() == null ? -1 : InventoryUtil.getPositionRaw(5, rows());

        for (PreviewSnapshot.Entry entry : screen.getItems().values()) {
            if (entry.getSlot() == back || entry.getSlot() == button) {
                continue;
            }

            // A non-null target means the entry links to another screen of the same snapshot.
            PreviewSnapshot.Screen target = snapshot.resolve(entry);
            if (target != null) {
                // The nested layout gets this as parent, so its own render also leaves that
                // reserved slot free.
                context.setSlot(entry.getSlot(), build(entry), click ->
                        new PreviewLayout(shop, snapshot, target, addon, this).open(click.getViewer()));
            } else if (entry.isDecoration()) {
                context.setSlot(entry.getSlot(), build(entry));
            } else {
                context.setSlot(entry.getSlot(), locked(build(entry)), click ->
                        click.getViewer().sendMessage(Translations.t("addon-preview.locked", "%addon%", addon)));
            }
        }
    }

    private ItemStack locked(ItemStack item) {
        // Appends red small-caps lines after any existing lore; a stack without meta is returned
        // unchanged.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        for (String line : Translations.t("editor.addon-required", "%addon%", addon)) {
            lore.add(ChatColor.RED + Ui.smallCaps(line));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack build(PreviewSnapshot.Entry entry) {
        if (entry.getItem() != null) {
            try {
                // Only a revived non-air ItemStack is used; a failed deserialization is logged
                // when debug is on, and the code falls through to the name-and-lore fallback.
                Object revived = revive(entry.getItem());
                if (revived instanceof ItemStack && ((ItemStack) revived).getType() != Material.AIR) {
                    return (ItemStack) revived;
                }
            } catch (RuntimeException ex) {
                if (shop.isDebugEnabled()) {
                    shop.getLogger().warn("The preview item at slot " + entry.getSlot() + " of "
                            + screen.getId() + " is shown from its name and lore: " + ex.getMessage());
                }
            }
        }

        // An unknown material or one that is not an item becomes a barrier.
        Material material = Material.matchMaterial(entry.getMaterial());
        ItemStack item = new ItemStack(material != null && material.isItem() ? material : Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // An empty name keeps the material's default name.
        if (!entry.getName().isEmpty()) {
            meta.setDisplayName(Text.color(entry.getName()));
        }

        List<String> lore = new ArrayList<>();
        for (String line : entry.getLore()) {
            lore.add(Text.color(line));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static Object revive(Object value) {
        // Maps become string-keyed LinkedHashMaps with children revived first, so nested
        // serialized objects exist before their parent is built; a map holding the "==" key is
        // turned into an object by ConfigurationSerialization. Lists are revived element by
        // element, and other values are returned as they are.
        if (value instanceof Map) {
            LinkedHashMap<String, Object> section = new LinkedHashMap<>();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                section.put(String.valueOf(child.getKey()), revive(child.getValue()));
            }
            return section.containsKey("==")
                    ? ConfigurationSerialization.deserializeObject(section)
                    : section;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object child : (List<?>) value) {
                list.add(revive(child));
            }
            return list;
        }
        return value;
    }

}
