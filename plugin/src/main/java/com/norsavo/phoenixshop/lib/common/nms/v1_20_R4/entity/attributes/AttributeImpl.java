/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface and converts modifiers
 * between the two types. Operation values are matched between the two enums by constant name. A
 * null instance makes the wrapper inert: reads give 0 or an empty list, writes do nothing, and
 * isValid reports false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.entity.attributes;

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
     * Returned for a missing instance; it is unmodifiable, so callers that try to add to it get
     * UnsupportedOperationException.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());

    @Getter
    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if(instance == null) return 0;
        return instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double value) {
        if(instance == null) return;
        instance.setBaseValue(value);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if(instance == null) return EMPTY_LIST;
        // Each call builds fresh AttributeModifier objects, so editing the returned list or its
        // entries leaves the instance unchanged.
        return instance.getModifiers().stream()
                .map(mod -> new AttributeModifier(mod.getUniqueId(), mod.getName(), mod.getAmount(), AttributeModifier.Operation.valueOf(mod.getOperation().name())))
                .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if(instance == null) return;
        // The plugin modifier's getValue becomes the Bukkit amount, and the operation is mapped by
        // its enum name.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if(instance == null) return;
        // Modifiers are matched by UUID alone, so name and amount may differ from the stored one;
        // only the first match is removed.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers().stream()
                .filter(m -> m.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst().orElse(null);
        if(bukkitModifier == null) return;
        instance.removeModifier(bukkitModifier);
    }

    @Override
    public double getValue() {
        // Bukkit's getValue is the value after modifiers are applied, unlike getBaseValue.
        return instance == null ? 0 : instance.getValue();
    }

    @Override
    public boolean isValid() {
        return instance != null;
    }
}
