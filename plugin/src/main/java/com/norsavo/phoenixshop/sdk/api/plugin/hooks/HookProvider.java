package com.norsavo.phoenixshop.sdk.api.plugin.hooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HookProvider {

    /**
     * A factory that creates a Hook from this provider.
     */
    Hook createHook();

    String getName();

    /**
     * Getters and setters here are declared never null.
     */
    @NotNull
    String getDescription();
    void setDescription(@NotNull String description);

    @NotNull
    String getUrl();
    void setUrl(@NotNull String url);

    boolean isEnabled();

    /**
     * Is this hook available on the server.
     *
     * @return boolean
     */
    boolean isAvailable();

    /**
     * Is this hook compatible.
     *
     * @return boolean
     */
    boolean isCompatible();

    /**
     * Null until setRegistry is called.
     */
    @Nullable
    HookRegistry getRegistry();
    void setRegistry(@NotNull HookRegistry registry);
}
