/*
 * Supplies the fallback vanish hook. It is offered only when no plugin named "Essentials" is
 * registered, it reports itself enabled and compatible unconditionally, and each call to
 * createHook builds a new MetadataVanishHook linked back to this provider.
 */
package com.norsavo.phoenixshop.sdk.hooks.vanish;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.AbstractHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import org.bukkit.Bukkit;

/**
 * Provides the generic metadata vanish hook. It is only available when
 * Essentials is not installed.
 */
public class MetadataVanishHookProvider extends AbstractHookProvider {

    public MetadataVanishHookProvider() {
        super("MetadataVanish");
        setDescription("Generic vanish detection via the \"vanished\" metadata convention shared by PremiumVanish, SuperVanish, VanishNoPacket, CMI and others.");
        setSilent(true);
    }

    @Override
    public boolean isAvailable() {
        // A null lookup means Essentials is absent, so the metadata hook is offered. Otherwise the
        // Essentials hook covers vanish instead.
        return Bukkit.getPluginManager().getPlugin("Essentials") == null;
    }

    @Override
    public boolean isEnabled() {
        // No setting is consulted here, so isAvailable is the only condition this provider
        // applies.
        return true;
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        MetadataVanishHook hook = new MetadataVanishHook();
        // Linking the hook to its provider lets it be traced back to this provider.
        hook.unsafe().setProvider(this);
        return hook;
    }
}
