/*
 * Adapts a possibly null Bukkit AttributeInstance to the plugin's Attribute interface, so callers
 * can read and change the base value and modifiers without first checking for a missing attribute.
 * Every method tests the instance first: reads then give 0 or an empty list, writes do nothing,
 * and isValid reports which case applies. Modifiers are converted in both directions by copying
 * id, name and amount and matching Operation constants by name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6.entity.attributes;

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
     * Shared and unmodifiable, and returned only when there is no instance, so callers must not
     * add to it.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());

    private final AttributeInstance instance;

    public AttributeImpl(final AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if (this.instance == null)
            return 0;
        return this.instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double value) {
        if (this.instance == null)
            return;
        this.instance.setBaseValue(value);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (this.instance == null)
            return AttributeImpl.EMPTY_LIST;
        // Builds new plugin modifiers on each call, so edits to the returned list never reach the
        // instance; an Operation name with no plugin-side match throws IllegalArgumentException.
        return instance.getModifiers().stream().map(m -> new AttributeModifier(m.getUniqueId(), m.getName(), m.getAmount(), AttributeModifier.Operation.valueOf(m.getOperation().name()))).collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (this.instance == null)
            return;
        this.instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (this.instance == null)
            return;
        // Matches on unique id only and takes the first hit, so name and amount need not agree;
        // when nothing matches, the method returns without change.
        org.bukkit.attribute.AttributeModifier mod = this.instance.getModifiers().stream().filter(m -> m.getUniqueId().equals(modifier.getUniqueId())).findFirst().orElse(null);
        if (mod == null)
            return;
        this.instance.removeModifier(mod);
    }

    @Override
    public double getValue() {
        if (this.instance == null)
            return 0;
        return this.instance.getValue();
    }

    @Override
    public boolean isValid() {
        return this.instance != null;
    }
}
