/*
 * A LifecycleObject that reports its enabled state, its registry and the provider it belongs to.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.hooks;

import com.norsavo.phoenixshop.sdk.api.internal.LifecycleObject;

public interface Hook extends LifecycleObject {

    HookRegistry getHookRegistry();
    HookProvider getProvider();

    boolean isEnabled();

}
