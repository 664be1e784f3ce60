/*
 * Exposes a Bukkit AttributeInstance through the plugin's Attribute interface and tolerates a null
 * instance. With a null instance, writes do nothing, reads return 0.0 or an empty read-only list,
 * and isValid reports false. Modifiers are converted in both directions by copying the unique id,
 * name and amount. The operation enum is matched by constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.entity.attributes;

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
     * Shared read-only empty list returned when the instance is null, so callers cannot add to it.
     */
    private static final List<AttributeModifier> EMPTY_LIST;

    static {
        EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    }

    @Getter
    private final AttributeInstance instance;

    public AttributeImpl(AttributeInstance instance) {
        this.instance = instance;
    }

    @Override
    public double getBaseValue() {
        if (instance == null) {
            return 0.0;
        }
        return instance.getBaseValue();
    }

    @Override
    public void setBaseValue(double baseValue) {
        if (instance == null) {
            return;
        }
        this.instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (instance == null) {
            return EMPTY_LIST;
        }
        // Builds a new list of plugin-side modifiers on every call, so changing the returned list
        // does not touch the instance.
        return instance.getModifiers().stream().map(GameAttribute ->
                new AttributeModifier(
                    GameAttribute.getUniqueId(),
                    GameAttribute.getName(),
                    GameAttribute.getAmount(),
                    AttributeModifier.Operation.valueOf(GameAttribute.getOperation().name())))
                 .collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }
        // The operation is mapped by name. A plugin operation with no Bukkit constant of the same
        // name makes valueOf throw IllegalArgumentException.
        this.instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }
        // Matching uses only the unique id, and only the first match is removed. An id that is not
        // present leaves the instance unchanged.
        org.bukkit.attribute.AttributeModifier bukkitModifager = this.instance.getModifiers()
                .stream()
                .filter(GameAttribute -> GameAttribute.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst().orElse(null);

        if (bukkitModifager == null) {
            return;
        }

        this.instance.removeModifier(bukkitModifager);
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
