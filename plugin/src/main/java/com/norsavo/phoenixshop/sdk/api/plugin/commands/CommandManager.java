/*
 * Lifecycle-managed holder of a plugin's registered commands and their type-keyed argument
 * resolvers.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands;

import com.norsavo.phoenixshop.sdk.api.internal.LifecycleObject;
import com.norsavo.phoenixshop.sdk.api.locales.providers.TranslationsProvider;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.util.Collection;

public interface CommandManager extends LifecycleObject {
    Plugin getPlugin();

    Collection<? extends Command> getRegisteredCommands();
    CommandResolvers getResolvers();
    /**
     * Delegates to the owning plugin. It throws NullPointerException if getPlugin returns null.
     */
    default TranslationsProvider getTranslationsProvider() {
        return getPlugin().getTranslationsProvider();
    }
}
