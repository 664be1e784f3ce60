/*
 * Adapts a Bukkit AttributeInstance to the plugin's own Attribute type, copying modifiers across
 * in both directions by UUID, name, amount and operation name. The wrapped instance may be null;
 * each method then does nothing or returns 0 or an empty list, and isValid reports which case
 * applies.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5.entity.attributes;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.attribute.AttributeInstance;

@Getter
public class AttributeImpl implements Attribute {

    /**
     * Shared unmodifiable list returned when there is no instance; a caller adding to it gets
     * UnsupportedOperationException.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());

    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if (instance == null) {
            return 0;
        }

        return instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double baseValue) {
        if (instance == null) {
            return;
        }
        instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (instance == null) {
            return EMPTY_LIST;
        }

        // Builds a new list on each call, so edits to it do not reach the instance;
        // Operation.valueOf throws if the plugin's enum lacks a constant named like Bukkit's.
        return instance.getModifiers().stream()
                .map(mod -> new AttributeModifier(
                        mod.getUniqueId(),
                        mod.getName(),
                        mod.getAmount(),
                        AttributeModifier.Operation.valueOf(mod.getOperation().name())
                ))
                .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }

        // The plugin modifier's getValue becomes the Bukkit amount, and its operation is matched
        // by constant name.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(
                modifier.getUniqueId(),
                modifier.getName(),
                modifier.getValue(),
                org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())
        ));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }

        // Bukkit modifiers are matched on UUID alone, so a plugin modifier with the same UUID but
        // a different name or amount still removes the first match; no match leaves the instance
        // unchanged.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers()
                .stream()
                .filter(mod -> mod.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);

        if (bukkitModifier == null) {
            return;
        }

        instance.removeModifier(bukkitModifier);
    }

    @Override
    public double getValue() {
        return instance == null ? 0 : instance.getValue();
    }

    @Override
    public boolean isValid() {
        return instance != null;
    }
}
