/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface and converts modifiers
 * between the two modifier types in both directions. The wrapped instance may be null. In that
 * case each method becomes a no-op, returns an empty list or returns 0.0, and isValid reports
 * false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10.entity.attributes;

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
     * A shared read-only list, returned by getModifiers when no instance is wrapped.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if (instance == null) {
            return 0.0D;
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
        // Each Bukkit modifier becomes a new AttributeModifier with the same UUID, name, amount
        // and operation. The operation is matched by enum constant name, so both Operation enums
        // must share names. The list is built fresh on each call.
        return instance.getModifiers().stream().map(bukkitModifier -> new AttributeModifier(bukkitModifier.getUniqueId(), bukkitModifier.getName(), bukkitModifier.getAmount(), AttributeModifier.Operation.valueOf(bukkitModifier.getOperation().name()))).collect(Collectors.toList());

    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }
        // Builds a Bukkit modifier from the wrapper's UUID, name, value and operation name, the
        // reverse of the mapping in getModifiers.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }
        // The wrapper cannot be handed to the Bukkit instance directly, so the matching Bukkit
        // modifier is found by UUID alone. Name, amount and operation are not compared. If several
        // modifiers share a UUID, only the first is removed.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers().stream()
                .filter(candidate -> candidate.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);
        // If no modifier has that UUID, there is nothing to remove.
        if (bukkitModifier == null) {
            return;
        }
        instance.removeModifier(bukkitModifier);
    }

    @Override
    public double getValue() {
        return instance == null ? 0.0 : instance.getValue();
    }

    @Override
    public boolean isValid() {
        return instance != null;
    }
}
