/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface and tolerates a null
 * instance. With no instance, reads give 0.0 or an empty list, writes do nothing and isValid is
 * false. Modifiers cross between the two APIs by copying UUID, name and amount into a new object
 * of the other type, with the operation mapped by enum constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.entity.attributes;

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
     * Shared by every null-backed wrapper; because it is unmodifiable, a caller that tries to add
     * to it gets UnsupportedOperationException instead of changing other wrappers' results.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if (this.instance == null) {
            return 0.0D;
        }
        return this.instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double baseValue) {
        if (this.instance == null) {
            return;
        }
        this.instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (this.instance == null) {
            return EMPTY_LIST;
        }
        // Builds a fresh list of converted copies on each call, so editing the list or its
        // elements does not change the instance. Operation.valueOf throws if a Bukkit operation
        // name has no plugin counterpart.
        return this.instance.getModifiers().stream()
                .map(bukkitModifier -> new AttributeModifier(bukkitModifier.getUniqueId(), bukkitModifier.getName(), bukkitModifier.getAmount(), AttributeModifier.Operation.valueOf(bukkitModifier.getOperation().name())))
                .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (this.instance == null) {
            return;
        }
        this.instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (this.instance == null) {
            return;
        }
        // The Bukkit modifier object is looked up by UUID because the argument is the plugin type;
        // name and amount are ignored, only the first match is removed, and an unknown UUID does
        // nothing.
        org.bukkit.attribute.AttributeModifier bukkitModifier = this.instance.getModifiers().stream()
                .filter(candidate -> candidate.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);
        if (bukkitModifier == null) {
            return;
        }
        this.instance.removeModifier(bukkitModifier);
    }

    @Override
    public double getValue() {
        // Returns 0.0 when unbacked, as getBaseValue does, so isValid is the way to tell a missing
        // attribute from a real zero.
        return this.instance == null ? 0.0D : this.instance.getValue();
    }

    @Override
    public boolean isValid() {
        return this.instance != null;
    }
}
