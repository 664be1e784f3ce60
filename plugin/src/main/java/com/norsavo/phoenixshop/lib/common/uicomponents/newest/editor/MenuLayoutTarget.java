package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;

/**
 * A menu whose layout the layout editor edits.
 */
public interface MenuLayoutTarget {

    /**
     * The name shown in the editor and used to keep two viewers off the same menu.
     */
    String getName();

    /**
     * A copy of the menu's configuration to edit, so the live menu is untouched until saved.
     */
    ContainerConfiguration copy();

    /**
     * Stores the edited configuration in place of the menu's own.
     */
    void save(ContainerConfiguration configuration);
}
