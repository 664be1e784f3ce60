/*
 * Holds the settings every configurable container shares: a nested menu block with type, title,
 * row count, a refresh toggle and rate, and on-open actions, each a config field with a default.
 * DummyContainerConfiguration is a concrete subclass for cases that need an instance of the
 * abstract type.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
public abstract class ContainerConfiguration extends ContainerItemsConfiguration {

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SettingsConfigurationMenu {

        @ConfigField
        protected String type = "CUSTOM";

        @ConfigField
        protected String title = "Custom Menu";

        @ConfigField
        protected int rows = 3;

        /**
         * The dotted paths group this flag and refreshRate under one shared refresh section rather
         * than as separate top-level keys.
         */
        @ConfigField(path = "refresh.enabled")
        protected boolean refreshEnabled = false;

        @ConfigField(path = "refresh.rate")
        protected int refreshRate = 20*2;

        @ConfigField
        protected List<String> onOpenActions = new ArrayList<>();

    }

    @ConfigField
    protected SettingsConfigurationMenu settings = new SettingsConfigurationMenu();

    public static class DummyContainerConfiguration extends ContainerConfiguration {

        @Override
        public DummyContainerConfiguration clone() {
            // Copies nothing, so the clone carries the default settings, not this object's current
            // ones.
            return new DummyContainerConfiguration();
        }

    }

}
