/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface, converting modifiers in
 * both directions by copying their id, name, amount and operation. The wrapped instance may be
 * null; then reads give 0 or an empty list, writes do nothing, and isValid reports false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.entity.attributes;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.attribute.AttributeInstance;

public class AttributeImpl implements Attribute {
    /**
     * One shared read-only empty list, returned whenever there is no instance, so callers cannot
     * add to it.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());

    @Getter
    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        // A missing instance reads as a base value of 0.
        if (this.instance == null) return 0;
        return this.instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double baseValue) {
        if (this.instance == null) return;
        this.instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (instance == null) {
            return EMPTY_LIST;
        }
        // Builds a new list of copies on each call, so editing the result does not change the
        // instance; operations are mapped by enum name.
        return this.instance.getModifiers().stream()
                .map(modifier -> new AttributeModifier(
                        modifier.getUniqueId(),
                        modifier.getName(),
                        modifier.getAmount(),
                        AttributeModifier.Operation.valueOf(modifier.getOperation().name())))
                .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (this.instance == null) return;
        // Converts to a Bukkit modifier using the same id, name, value and operation name before
        // adding it.
        this.instance.addModifier(new org.bukkit.attribute.AttributeModifier(
                modifier.getUniqueId(),
                modifier.getName(),
                modifier.getValue(),
                org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (this.instance == null) return;

        // Matches by unique id only, so a modifier is found even when its name or amount differ;
        // only the first match is removed.
        org.bukkit.attribute.AttributeModifier bukkitModifier = this.instance.getModifiers().stream()
                .filter(attributeModifier -> attributeModifier.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);
        // Nothing is removed when no modifier has that id.
        if (bukkitModifier == null) return;
        this.instance.removeModifier(bukkitModifier);
    }

    @Override
    public double getValue() {
        // Like the base value, the computed value is 0 when there is no instance.
        return this.instance == null ? 0 : this.instance.getValue();
    }

    @Override
    public boolean isValid() {
        return this.instance != null;
    }
}
