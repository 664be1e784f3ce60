/*
 * Adapts one menu of one shop to the layout editor. It reads a copy of the menu's configuration
 * through ShopMenus and writes the edited configuration back under the same shop and menu name.
 */
package com.norsavo.phoenixshop.editor.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.LayoutElements;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.MenuLayoutTarget;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.util.Text;

import lombok.AllArgsConstructor;

/**
 * The editor target for one shop menu.
 */
@AllArgsConstructor
public class ShopMenuTarget implements MenuLayoutTarget {

    /**
     * The plugin instance.
     */
    private final PhoenixShop plugin;

    /**
     * The shop.
     */
    private final Shop shop;

    /**
     * The menu name.
     */
    private final String menu;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // The name is the colored shop display name, then " > ", then either the category's
        // colored display name or the humanized menu name. For a shop shown as Tools and menu
        // "buy", that gives "Tools > " followed by humanized "buy".
        Category category = shop.getCategory(menu);
        return Text.color(shop.getDisplayName()) + " > "
                + (category == null ? LayoutElements.humanize(menu) : Text.color(category.getDisplayName()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContainerConfiguration copy() {
        // copy and save are both keyed by this shop and menu name, so an edit is written back to
        // the same menu it was read from.
        return plugin.getShopMenus().copy(shop, menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(ContainerConfiguration configuration) {
        plugin.getShopMenus().replace(shop, menu, configuration);
    }
}
