package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.Arrays;
import java.util.function.Supplier;

import lombok.Getter;

import org.bukkit.entity.Player;

/** Shared services and language for visual layout editing in one plugin. */
public class LayoutEditorContext {

    @Getter
    private final ServerPlugin plugin;
    @Getter
    private final PluginTranslationsProvider translations;
    @Getter
    private final LayoutSessions sessions;
    private final Supplier<String> prefix;

    /**
     * @param plugin owning plugin @param translations language catalogue @param prefix message prefix
     */
    public LayoutEditorContext(ServerPlugin plugin, PluginTranslationsProvider translations, Supplier<String> prefix) {
        this.plugin = plugin;
        this.translations = translations;
        this.prefix = prefix;
        // The sessions object is created here but is only listened to after enable().
        sessions = new LayoutSessions(this);
    }

    /** Registers the session listener. */
    public void enable() {
        plugin.getEventBus().registerListener(sessions);
    }

    /** Ends all sessions and unregisters the session listener. */
    public void disable() {
        // Sessions are ended before the listener is removed, so events fired while ending can
        // still be handled.
        sessions.endAll();
        plugin.getEventBus().unregisterListener(sessions);
    }

    /**
     * Opens an editor on a copy of the target's configuration; does nothing when no copy is available.
     *
     * @param viewer editing player @param target configuration document @param returnTo menu after closing
     */
    public void open(Player viewer, MenuLayoutTarget target, ContainerLayout returnTo) {
        // The editor works on a copy, so the target is left unchanged until the editor writes
        // back.
        ContainerConfiguration copy = target.copy();
        if (copy != null) {
            new MenuLayoutEditor(this, target, copy, returnTo).start(viewer);
        }
    }

    /**
     * @param key nested language key @param arguments translation placeholders
     * @return translated message lines
     */
    public String[] t(String key, Object... arguments) {
        // Adds "%prefix%" and its value after the caller's arguments. For ("a",1) the arguments
        // become ("a",1,"%prefix%",prefix). The prefix is read again on every call.
        Object[] all = Arrays.copyOf(arguments, arguments.length + 2);
        all[arguments.length] = "%prefix%";
        all[arguments.length + 1] = prefix.get();
        return translations.translate(Translatable.key(key, all));
    }

    /**
     * @param viewer player to notify @param key nested language key
     * @param arguments translation placeholders
     */
    public void message(Player viewer, String key, Object... arguments) {
        viewer.sendMessage(t(key, arguments));
    }
}
