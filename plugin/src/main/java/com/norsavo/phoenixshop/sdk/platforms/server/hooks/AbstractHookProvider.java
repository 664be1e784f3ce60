/*
 * Base class for hook providers. It holds the name, description, url and silent flag, exposed
 * through Lombok accessors, plus the registry it is attached to. The registry can be set only once
 * and only to a ServerHookRegistry, and getRegistry fails until then; subclasses supply
 * createHook.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.hooks;

import com.norsavo.phoenixshop.sdk.api.plugin.hooks.HookProvider;
import com.norsavo.phoenixshop.sdk.api.plugin.hooks.HookRegistry;
import com.norsavo.phoenixshop.sdk.api.utilities.Validate;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;

@Getter
public abstract class AbstractHookProvider implements HookProvider {

    protected final String name;
    protected @Setter String description = "";
    protected @Setter String url = "";
    private @Setter boolean silent;
    protected ServerHookRegistry registry;

    public AbstractHookProvider(String name) {
        this.name = name;
    }

    @Override
    public ServerHookRegistry getRegistry() {
        // Throws a NullPointerException with this message if setRegistry has not been called yet.
        return Objects.requireNonNull(registry, "Hook not registered");
    }

    @Override
    public void setRegistry(@NotNull HookRegistry registry) {
        Validate.isTrue(registry instanceof ServerHookRegistry, "Incompatible HookRegistry instance");
        // Rejects a second registration even with the same registry, so a provider belongs to one
        // registry only.
        Validate.isTrue(this.registry == null, "Hook already registered");
        this.registry = (ServerHookRegistry) registry;
    }

    @Override
    public abstract ServerHook createHook();
}
