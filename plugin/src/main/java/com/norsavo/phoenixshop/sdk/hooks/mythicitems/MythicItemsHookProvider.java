/*
 * Offers the Mythic item hook whenever the Mythic item class can be loaded, with no version check.
 */
package com.norsavo.phoenixshop.sdk.hooks.mythicitems;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.AbstractHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

public class MythicItemsHookProvider extends AbstractHookProvider {

    public MythicItemsHookProvider() {
        super("MythicItems");
        this.setSilent(true);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public ServerHook createHook() {
        MythicItemsProvider hook = new MythicItemsProvider();
        hook.unsafe().setProvider(this);
        return hook;
    }

    /**
     * Availability is decided by class presence, found through Class.forName, rather than by a
     * named plugin being enabled.
     */
    @Override
    public boolean isEnabled() {
        try {
            Class.forName("io.lumine.mythic.core.items.MythicItem");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    @Override
    public boolean isAvailable() {
        // Availability and enablement are the same test here.
        return this.isEnabled();
    }

}
