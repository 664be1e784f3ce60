/*
 * Holds one auction house category as configuration. Each ConfigField binds a field to a config
 * key, using the path given where one is set, and Lombok adds the getters, setters and no-argument
 * constructor. The static factory builds a category from a name, an icon and types, and clone
 * makes a copy that shares no lists with the original.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor
public class AuctionCategory extends Configuration {
    @ConfigField private boolean enabled = true;
    @ConfigField private String name = "";
    @ConfigField private String icon = "CHEST";
    @ConfigField private List<String> types = new ArrayList<>();
    @ConfigField private List<String> items = new ArrayList<>();
    @ConfigField(path = "name-contains") private List<String> nameContains = new ArrayList<>();
    @ConfigField(path = "data-keys") private List<String> dataKeys = new ArrayList<>();

    /**
     * Only name, icon and types are set here, so the item, name-contains and data-key lists stay
     * empty and enabled keeps its default of true.
     */
    public static AuctionCategory of(String name, String icon, String... types) {
        AuctionCategory category = new AuctionCategory();
        category.name = name;
        category.icon = icon;
        category.types = Lists.newArrayList(types);

        return category;
    }

    @Override
    public Configuration clone() {
        AuctionCategory copy = new AuctionCategory();
        copy.enabled = enabled;
        copy.name = name;
        copy.icon = icon;
        // Every list is copied into a new ArrayList, so later edits to the copy's lists cannot
        // change the original category's lists; the strings themselves are shared.
        copy.types = new ArrayList<>(types);
        copy.items = new ArrayList<>(items);
        copy.nameContains = new ArrayList<>(nameContains);
        copy.dataKeys = new ArrayList<>(dataKeys);

        return copy;
    }
}
