/*
 * Wraps a Bukkit AttributeInstance behind the plugin's Attribute interface. Modifiers are
 * converted both ways by copying the unique id, name, amount and operation, and operations are
 * matched by enum name. The wrapped instance may be null: writes then do nothing, reads return 0
 * or an empty list, and isValid reports false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.entity.attributes;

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
     * This single empty list is shared by every null-instance wrapper. It is unmodifiable, so
     * callers that try to add to it get UnsupportedOperationException.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if (instance == null)
            return 0;
        return instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double baseValue) {
        if (instance == null)
            return;
        instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (instance == null)
            return EMPTY_LIST;

        // A fresh list of converted copies is built on each call, so editing it does not change
        // the attribute; use addModifier and removeModifier instead. An operation name missing
        // from the plugin's enum makes valueOf throw.
        return instance.getModifiers().stream()
                .map(bukkitModifier -> new AttributeModifier(
                        bukkitModifier.getUniqueId(),
                        bukkitModifier.getName(),
                        bukkitModifier.getAmount(),
                        AttributeModifier.Operation.valueOf(bukkitModifier.getOperation().name())
                )).collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null)
            return;

        instance.addModifier(new org.bukkit.attribute.AttributeModifier(
                modifier.getUniqueId(),
                modifier.getName(),
                modifier.getValue(),
                org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())
        ));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null)
            return;

        // The match is by unique id rather than by the object passed in, because the instance
        // holds its own Bukkit modifier objects. Only the first match is removed, and no match is
        // a no-op.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers().stream()
                .filter(a -> a.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);

        if (bukkitModifier == null)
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
