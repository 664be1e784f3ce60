/*
 * Holds the settings shared by container menus in one nested settings block. That block covers the
 * menu type, title, row count, refresh toggle and rate, and the actions run on open. Each field is
 * bound through @ConfigField. Subclasses add their own fields, and the nested dummy subclass gives
 * a concrete instance with defaults only.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
public abstract class ContainerConfiguration extends ContainerItemsConfiguration {

    @ConfigField
    protected SettingsConfigurationMenu settings = new SettingsConfigurationMenu();

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SettingsConfigurationMenu {

        @ConfigField
        protected String type = "CUSTOM";

        @ConfigField
        protected String title = "Custom Menu";

        @ConfigField
        protected int rows = 3;

        /**
         * Both refresh fields are read from a nested "refresh" section instead of their own names.
         */
        @ConfigField(path = "refresh.enabled")
        protected boolean refreshEnabled = false;

        @ConfigField(path = "refresh.rate")
        protected int refreshRate = 40;

        @ConfigField
        protected List<String> onOpenActions = new ArrayList<>();

    }

    public static class DummyContainerConfiguration extends ContainerConfiguration {

        @Override
        public DummyContainerConfiguration clone() {
            // Builds a new instance rather than copying this one's settings, so the clone holds
            // the initializer defaults.
            return new DummyContainerConfiguration();
        }

    }

}
