package com.norsavo.phoenixshop.sdk.api.plugin.addons;

/**
 * A check applied to addons before they are loaded.
 *
 * <p>Implementations can throw {@link AddonRefusedException} to refuse the load.</p>
 */
@FunctionalInterface
public interface AddonGate {

    /**
     * Vets an addon before it is loaded.
     *
     * @param name       the name being checked
     * @param addonClass the class being checked
     * @throws AddonRefusedException when the addon must not be loaded
     */
    void check(String name, Class<?> addonClass);
}
