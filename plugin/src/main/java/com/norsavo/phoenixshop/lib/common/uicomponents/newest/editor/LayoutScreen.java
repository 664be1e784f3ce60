/*
 * Base class for the layout editor's screens. It takes the plugin and translations from the
 * editor's context and keeps the editor for subclasses to use. The data helper builds a component
 * at grid position (1, 1) showing an item of the given material. Its title and description use the
 * same translation key prefix and the same arguments.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.utils.utility.InventoryUtil;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Base for the layout editor's own screens.
 */
public abstract class LayoutScreen extends ContainerLayout {
    protected final MenuLayoutEditor editor;

    protected LayoutScreen(final MenuLayoutEditor editor, final Translatable title, final ContainerLayout parent) {
        super(editor.getContext().getPlugin(), editor.getContext().getTranslations(), title, parent);
        this.editor = editor;
    }

    /**
     * For example, the key "slots" resolves to layout-editor.slots.title and
     * layout-editor.slots.description.
     */
    protected ComponentData data(final Material material, final String key, final Object... arguments) {
        return new ComponentData(
                InventoryUtil.getPositionRaw(1, 1),
                new ItemStack(material),
                Translatable.key("layout-editor." + key + ".title", arguments),
                Translatable.key("layout-editor." + key + ".description", arguments)
        );
    }
}
