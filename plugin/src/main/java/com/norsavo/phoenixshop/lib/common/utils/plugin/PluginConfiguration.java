package com.norsavo.phoenixshop.lib.common.utils.plugin;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.Getter;

/**
 * Abstract class representing the configuration for a Phoenix plugin.
 * This class extends the {@link Configuration} class and provides a structure for plugin-specific settings,
 * such as product licensing information. Subclasses of this class are expected to define their own configuration
 * settings and structure while inheriting common fields such as the product license.
 */
public abstract class PluginConfiguration extends Configuration {

    /**
     * The product license field used to store the plugin's license information.
     * It is marked with the {@link ConfigField} annotation as a configuration field.
     */
    @Getter
    @ConfigField
    protected String productLicense;
}
