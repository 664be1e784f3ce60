/*
 * Wraps a Bukkit AttributeInstance behind the plugin's Attribute interface. Modifiers are
 * converted both ways, with operations matched by enum constant name. A null instance is accepted:
 * reads return 0 or an empty list, writes do nothing, and isValid reports false, so callers can
 * check isValid before relying on values.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.entity.attributes;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.attribute.AttributeInstance;

/**
 * A Bukkit implementation of Attribute
 */
public class AttributeImpl implements Attribute {

    /**
     * Shared, unmodifiable result for a null instance, so callers that try to add to it get an
     * exception rather than a silent change.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());

    @Getter
    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if(instance == null)
            return 0;

        return instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double baseValue) {
        if(instance == null)
            return;

        instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if(instance == null)
            return EMPTY_LIST;

        // Each call builds a new list of new plugin modifiers, so editing the result does not
        // touch the instance. A Bukkit operation with no plugin constant of the same name throws
        // IllegalArgumentException.
        return instance.getModifiers().stream()
                .map(a -> new AttributeModifier(a.getUniqueId(), a.getName(), a.getAmount(),
                        AttributeModifier.Operation.valueOf(a.getOperation().name())))
                .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if(instance == null)
            return;

        // The plugin modifier's getValue becomes the Bukkit modifier's amount, and its operation
        // is mapped by name as in getModifiers.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(),
                modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if(instance == null)
            return;

        // The match is by unique id, since the plugin modifier is a different type from Bukkit's.
        // Only the first match is removed, and an id with no match leaves the instance unchanged.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers().stream()
                .filter(t -> t.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst().orElse(null);

        if(bukkitModifier == null)
            return;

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
