/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface and tolerates a null
 * instance: every method then returns 0 or an empty list or does nothing, and isValid reports
 * false. Modifiers cross between the two models by copying id, name and amount and by matching
 * Operation constants by name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7.entity.attributes;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.Attribute;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes.AttributeModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.attribute.AttributeInstance;

@AllArgsConstructor
@Getter
public class AttributeImpl implements Attribute {
    /**
     * Shared unmodifiable list returned for a null instance, so callers cannot add to it.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());

    private final org.bukkit.attribute.AttributeInstance instance;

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
        // Builds fresh plugin-side copies on each call; changing the returned list or its entries
        // does not touch the instance.
        return instance.getModifiers().stream().map(internal -> new AttributeModifier(
                internal.getUniqueId(),
                internal.getName(),
                internal.getAmount(),
                AttributeModifier.Operation.valueOf(internal.getOperation().name())
        )).collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) return;
        // Operation is mapped by constant name, so a plugin operation with no Bukkit constant of
        // the same name throws IllegalArgumentException.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) return;
        // Removal goes by unique id only: the first live modifier with that id is removed even if
        // its name or amount differ, and no match means no change.
        org.bukkit.attribute.AttributeModifier internal = instance.getModifiers().stream().filter(m -> m.getUniqueId().equals(modifier.getUniqueId())).findFirst().orElse(null);
        if (internal == null) return;
        instance.removeModifier(internal);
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
