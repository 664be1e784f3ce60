/*
 * Adapts one global menu, named by a path such as chest-shops/list, to the layout editor. The
 * editor reads a copy of its configuration through ShopMenus and later hands an edited
 * configuration back to save under the same name.
 */
package com.norsavo.phoenixshop.editor.menus;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.LayoutElements;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor.MenuLayoutTarget;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

/**
 * The editor target for a global menu.
 */
@AllArgsConstructor
public class GlobalMenuTarget implements MenuLayoutTarget {

    /**
     * The plugin instance.
     */
    private final PhoenixShop plugin;

    /**
     * The menu name.
     */
    private final String menu;

    /**
     * The built-in defaults supplier.
     */
    private final Supplier<? extends ContainerConfiguration> defaults;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Only the part after the last slash is humanized, so chest-shops/list shows as humanized
        // "list". A name with no slash is used whole, since lastIndexOf returns -1 and substring
        // then starts at 0.
        return LayoutElements.humanize(menu.substring(menu.lastIndexOf('/') + 1));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContainerConfiguration copy() {
        // The defaults supplier goes along with the name, so copyGlobal has the built-in defaults
        // for this menu.
        return plugin.getShopMenus().copyGlobal(menu, defaults);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(ContainerConfiguration configuration) {
        plugin.getShopMenus().replaceGlobal(menu, configuration);
    }
}
