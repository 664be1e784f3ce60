/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface. Modifiers are converted
 * in both directions by copying the unique id, name and amount and mapping the operation by enum
 * constant name. The wrapped instance may be null: reads then return 0 or an empty list, writes do
 * nothing, and isValid reports false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.entity.attributes;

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
     * Shared, unmodifiable list returned when there is no instance, so callers cannot add to it.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    private final AttributeInstance instance;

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

        // A new list is built on every call, so editing it does not change the attribute; use
        // addModifier and removeModifier instead. If an operation name has no match in the
        // plugin's enum, valueOf throws IllegalArgumentException.
        return instance.getModifiers().stream()
                .map(a -> new AttributeModifier(
                        a.getUniqueId(),
                        a.getName(),
                        a.getAmount(),
                        AttributeModifier.Operation.valueOf(a.getOperation().name())
                ))
                .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) return;

        // The plugin modifier's value becomes the Bukkit amount; the operation is mapped by name,
        // as in getModifiers.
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

        // Matching uses the unique id only, so name and amount are ignored, and only the first
        // match is removed.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers()
                .stream()
                .filter(t -> t.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);

        // An id that is not present leaves the attribute unchanged.
        if (bukkitModifier == null) return;

        instance.removeModifier(bukkitModifier);
    }

    @Override
    public double getValue() {
        // Unlike getBaseValue, this is the value Bukkit computes after applying all modifiers.
        return instance == null ? 0 : instance.getValue();
    }

    @Override
    public boolean isValid() {
        return instance != null;
    }

}
