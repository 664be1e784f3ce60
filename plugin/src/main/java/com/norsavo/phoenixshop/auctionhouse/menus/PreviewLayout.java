/*
 * Shows up to 27 items in a menu that also has a back button. The items are either a list handed
 * in by the caller or the inventory stored in a shulker-box item's block state. The three-argument
 * constructor passes null contents, and in that case onRender reads the box. The title's %item%
 * comes from the box's name with colour codes removed. The back button reopens the parent layout
 * given at construction.
 */
package com.norsavo.phoenixshop.auctionhouse.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.RenderViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.others.VirtualItem;
import com.norsavo.phoenixshop.menus.ShopLayout;
import com.norsavo.phoenixshop.util.Text;

import java.util.List;

import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/**
 * Shows, read-only, either a given list of items or the contents of a shulker box.
 */
public class PreviewLayout extends ShopLayout<PreviewMenuConfiguration> {

    private static final String MENU = "auction-house/preview";
    /**
     * Caps how many items are copied into the menu; the configured menu has four rows, and its
     * fourth row (slots 27 to 35) holds the bar and the back button.
     */
    private static final int SLOTS = 27;

    private final ItemStack box;
    /** Already-parsed contents, when the caller has them — otherwise read off the box. */
    private final List<ItemStack> contents;
    private final ContainerLayout parent;

    public PreviewLayout(PhoenixShop plugin, ItemStack box, ContainerLayout parent) {
        this(plugin, box, null, parent);
    }

    public PreviewLayout(PhoenixShop plugin, ItemStack box, List<ItemStack> contents,
            ContainerLayout parent) {
        // The parent ShopLayout is given null for both the manager and its last argument; this
        // layout keeps its own parent field for the back button.
        super(plugin, null, plugin.getShopMenus().global(MENU, PreviewMenuConfiguration::new), null);
        this.box = box;
        this.contents = contents;
        this.parent = parent;
    }

    @Override
    protected Object[] placeholders(Player player) {
        return new Object[] {
                "%player%", player.getName(),
                // The item's name without colour codes.
                "%item%", Text.strip(Text.itemName(box))
        };
    }

    @Override
    public void onPrepare(ContainerView view) {}

    @Override
    public void onRender(RenderViewContext context) {
        super.onRender(context);

        if (contents != null) {
            // Math.min caps the loop: a list of 30 items shows only the first 27, and a list of 5
            // fills slots 0 to 4. Entries are not checked for null or air here, so the list must
            // not contain null.
            for (int slot = 0; slot < Math.min(SLOTS, contents.size()); slot++) {
                VirtualItem.from(contents.get(slot).clone()).withSlot(slot).render(context);
            }
        } else if (ListingsLayout.isShulker(box)) {
            ShulkerBox shulker = (ShulkerBox) ((BlockStateMeta) box.getItemMeta()).getBlockState();
            // This local array shadows the contents field inside the branch.
            ItemStack[] contents = shulker.getInventory().getContents();

            for (int slot = 0; slot < Math.min(SLOTS, contents.length); slot++) {
                // Empty slots are skipped but the index is not compacted, so each item keeps the
                // slot position it has in the box.
                if (contents[slot] == null || contents[slot].getType().isAir()) {
                    continue;
                }

                // Items are cloned before rendering, so the rendered copy is separate from the
                // box's own stack.
                VirtualItem.from(contents[slot].clone()).withSlot(slot).render(context);
            }
        }

        // parent is used without a null check, so a non-null parent is required for the back
        // button to work.
        render(context, config().getBack(), null, null, ctx -> {
            if (ctx.isLeftClick()) {
                parent.open(ctx.getViewer());
            }
        });
    }
}
