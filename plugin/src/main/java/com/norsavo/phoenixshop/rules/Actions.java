/*
 * Builds one shared ActionsFactory and ActionBuilderRegistry in a static initializer when the
 * class loads, so every caller sees the same types, icons and builders. Action types are
 * registered first; the registry is then created over the factory and given a builder for each
 * type name.
 */
package com.norsavo.phoenixshop.rules;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.ActionBuilderRegistry;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types.DelayActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types.MessageActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types.SoundActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.actions.builder.types.TitleActionBuilderLayout;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFactory;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.ActionBarAction;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.ActionPlaceholders;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.CloseInventoryAction;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.SoundAction;
import com.norsavo.phoenixshop.lib.common.utils.actions.common.TitleAction;
import com.norsavo.phoenixshop.util.Text;

import org.bukkit.Material;

/**
 * The shop-wide ActionsFactory with its built-in action types, the builder
 * registry for the action list editor, and the shared placeholder resolver,
 * which only applies color codes.
 */
public final class Actions {
    /**
     * The player argument is ignored, and text only passes through Text.color.
     */
    private static final ActionPlaceholders PLACEHOLDERS = (text, player) -> Text.color(text);

    private static final ActionsFactory FACTORY = new ActionsFactory();
    private static final ActionBuilderRegistry BUILDERS;

    static {
        FACTORY.registerAction("ACTION_BAR", arguments -> new ActionBarAction(arguments, PLACEHOLDERS)).icon(Material.NAME_TAG);
        FACTORY.registerAction("CLOSE_INVENTORY", arguments -> new CloseInventoryAction()).icon(Material.BARRIER);
        // SOUND gets no placeholder resolver, unlike ACTION_BAR and TITLE, so its arguments are
        // not colored.
        FACTORY.registerAction("SOUND", SoundAction::new).icon(Material.NOTE_BLOCK);
        FACTORY.registerAction("TITLE", arguments -> new TitleAction(arguments, PLACEHOLDERS)).icon(Material.OAK_SIGN);
        // DELAY is not registered here, and the lookup's result is dereferenced directly, so this
        // line depends on ActionsFactory already knowing that name.
        FACTORY.getTypeByNameOrNull("DELAY").icon(Material.CLOCK);

        BUILDERS = new ActionBuilderRegistry(FACTORY);
        BUILDERS.register("ACTION_BAR", MessageActionBuilderLayout::new);
        BUILDERS.register("DELAY", DelayActionBuilderLayout::new);
        BUILDERS.register("SOUND", SoundActionBuilderLayout::new);
        BUILDERS.register("TITLE", TitleActionBuilderLayout::new);
        // CLOSE_INVENTORY's constructor ignores its arguments, so the type gets no builder layout
        // and is registered as instant instead.
        BUILDERS.registerInstant("CLOSE_INVENTORY");
    }

    /**
     * Private so that only the static members are used.
     */
    private Actions() {
    }

    public static ActionsFactory getFactory() {
        return FACTORY;
    }

    public static ActionBuilderRegistry getBuilders() {
        return BUILDERS;
    }
}
