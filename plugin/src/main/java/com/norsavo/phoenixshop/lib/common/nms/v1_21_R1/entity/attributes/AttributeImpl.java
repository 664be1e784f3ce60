/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface. Modifiers are converted
 * both ways by copying the unique id, name, amount and operation, and operations are matched by
 * enum constant name. The wrapped instance may be null. In that case getters return 0 or an empty
 * list, mutators do nothing and isValid reports false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1.entity.attributes;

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
     * One shared unmodifiable list is returned for a null instance, so callers that try to add to
     * it get UnsupportedOperationException.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    @Getter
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

        // Each call builds a new list of plugin modifiers. Changing that list does not touch the
        // instance, and an operation name missing from the plugin enum throws
        // IllegalArgumentException.
        return instance.getModifiers().stream().map(attributeModifier ->
                new AttributeModifier(attributeModifier.getUniqueId(), attributeModifier.getName(), attributeModifier.getAmount(), AttributeModifier.Operation.valueOf(attributeModifier.getOperation().name()))).collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }

        // The plugin modifier's value becomes the Bukkit amount. Adding it twice relies on
        // Bukkit's own handling of duplicate modifiers.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));

    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }

        // The plugin modifier is not a Bukkit object, so the matching Bukkit modifier is found by
        // unique id. Only the first one with that id is removed.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers().stream().filter(attributeModifier -> attributeModifier.getUniqueId().equals(modifier.getUniqueId())).findFirst().orElse(null);
        // An id the instance does not hold makes removal a no-op.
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
