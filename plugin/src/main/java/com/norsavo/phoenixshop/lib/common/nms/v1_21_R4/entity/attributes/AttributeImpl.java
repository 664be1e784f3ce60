/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface, copying modifiers between
 * the two modifier types field by field. Every method tolerates a null instance: reads return 0 or
 * an empty list, writes do nothing, and isValid reports false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4.entity.attributes;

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
     * This shared read-only list is returned when there is no instance, so callers cannot add to
     * it.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    @Getter private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if (instance == null) return 0;
        return instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double baseValue) {
        if (instance == null) return;
        instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (instance == null) return EMPTY_LIST;
        // Each call builds a new list. Operations are mapped by enum constant name, so both
        // Operation enums must share names or valueOf throws IllegalArgumentException.
        return instance.getModifiers().stream()
                .map(bukkitModifier -> new AttributeModifier(
                        bukkitModifier.getUniqueId(),
                        bukkitModifier.getName(),
                        bukkitModifier.getAmount(),
                        AttributeModifier.Operation.valueOf(bukkitModifier.getOperation().name())
                ))
                .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) return;
        // The plugin modifier's getValue becomes the Bukkit modifier's amount, mirroring getAmount
        // in getModifiers.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(
                modifier.getUniqueId(),
                modifier.getName(),
                modifier.getValue(),
                org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())
        ));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) return;
        // Matching is by unique id only. If several modifiers share the id, only the first found
        // is removed, and an id with no match leaves the instance unchanged.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers()
                .stream()
                .filter(m -> m.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);

        if (bukkitModifier == null) return;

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
