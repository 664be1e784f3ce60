package com.norsavo.phoenixshop.managers.shop.requirements;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * One check of a {@link Requirements} tree. The {@link #type} says which check it is, and the
 * fields that type reads hold its values; the others stay empty.
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@CompactConfig
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Requirement {
    /**
     * permission, world, gamemode, holding, enchantment, platform, compare, region, world-time or
     * playtime.
     */
    @ConfigField(always = true)
    String type = "";

    /**
     * Whether the check passes when its condition is not met.
     */
    @ConfigField
    boolean negate;

    @ConfigField
    String permission = "";

    @ConfigField
    String world = "";

    @ConfigField
    String region = "";

    /**
     * A range of the world's time of day, e.g. 08:00-14:45.
     */
    @ConfigField
    String time = "";

    /**
     * The least time played, e.g. 5d 12h.
     */
    @ConfigField
    String playtime = "";

    @ConfigField
    String gamemode = "";

    /**
     * BEDROCK or JAVA.
     */
    @ConfigField
    String platform = "";

    /**
     * The material, or the hook id, of the item to hold; empty for any item.
     */
    @ConfigField
    String material = "";

    /**
     * The name of the item to hold; empty for any name.
     */
    @ConfigField
    String name = "";

    /**
     * Whether the item may be anywhere in the inventory rather than in the main hand.
     */
    @ConfigField(path = "whole-inventory")
    boolean wholeInventory;

    @ConfigField
    String enchantment = "";

    /**
     * The left side of a comparison, placeholders allowed.
     */
    @ConfigField
    String input = "";

    /**
     * A number operator (&gt;, &gt;=, ==, !=, &lt;, &lt;=) or a text one (equals, equals ignorecase,
     * contains, not contains).
     */
    @ConfigField
    String operator = "";

    /**
     * The right side of a comparison, placeholders allowed.
     */
    @ConfigField
    String output = "";

    /**
     * Which side of a trade the check gates.
     */
    @ConfigField(path = "applies-to")
    RequirementScope appliesTo = RequirementScope.BOTH;

    /**
     * Actions run when the check fails and the trade is refused.
     */
    @ConfigField(path = "deny-actions")
    List<String> denyActions = new ArrayList<>();

    /**
     * @return a copy of this check; the deny actions are copied too
     */
    @Override
    public Requirement clone() {
        Requirement copy = new Requirement();
        copy.type = type;
        copy.negate = negate;
        copy.permission = permission;
        copy.world = world;
        copy.region = region;
        copy.time = time;
        copy.playtime = playtime;
        copy.gamemode = gamemode;
        copy.platform = platform;
        copy.material = material;
        copy.name = name;
        copy.wholeInventory = wholeInventory;
        copy.enchantment = enchantment;
        copy.input = input;
        copy.operator = operator;
        copy.output = output;
        copy.appliesTo = appliesTo;
        copy.denyActions = denyActions == null ? null : new ArrayList<>(denyActions);
        return copy;
    }
}
