/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface. Modifiers are converted
 * between the plugin's and Bukkit's AttributeModifier types by copying id, name and amount and
 * matching the operation by enum name. The wrapped instance may be null: reads then return 0 or an
 * empty list, writes do nothing, and isValid reports false.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2.entity.attributes;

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
     * One shared unmodifiable list returned for every null instance, so callers must not add to
     * what getModifiers returns.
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
        // Builds a new list of converted modifiers on each call, so edits to the returned list
        // never reach the instance; Operation.valueOf needs a plugin constant named like each
        // Bukkit operation.
        return instance.getModifiers().stream().map(modifier ->
                new AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getAmount(), AttributeModifier.Operation.valueOf(modifier.getOperation().name()))
        ).collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) return;
        // The plugin modifier's getValue fills the Bukkit modifier's amount; the operation is
        // matched by name, so a name missing on the Bukkit side throws.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) return;
        // Matches on unique id only, ignoring name and amount, and takes the instance's own
        // modifier object so that exactly that object is removed.
        org.bukkit.attribute.AttributeModifier bukkitModifier = instance.getModifiers()
                .stream()
                .filter(m -> m.getUniqueId().equals(modifier.getUniqueId()))
                .findFirst()
                .orElse(null);
        // An id that is not present on the instance is ignored without error.
        if (bukkitModifier == null) return;

        instance.removeModifier(bukkitModifier);
    }

    @Override
    public double getValue() {
        // Unlike getBaseValue, this is the instance's value after its modifiers are applied.
        return instance == null ? 0 : instance.getValue();
    }

    @Override
    public boolean isValid() {
        return instance != null;
    }
}
