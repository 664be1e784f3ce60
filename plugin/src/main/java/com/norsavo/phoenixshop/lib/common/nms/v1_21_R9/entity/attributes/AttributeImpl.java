/*
 * Adapts a Bukkit AttributeInstance to the plugin's Attribute interface and tolerates a null
 * instance. With no instance, reads return 0.0 or an empty list, writes do nothing, and isValid is
 * false. Modifiers are converted both ways by copying the id, name and amount, and by mapping the
 * operation through its enum constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9.entity.attributes;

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
public class AttributeImpl implements Attribute {
    /**
     * A shared read-only empty list for the no-instance case, so callers cannot add to it.
     */
    private static final List<AttributeModifier> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    @Getter
    private final AttributeInstance instance;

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

        instance.setBaseValue(baseValue);
    }

    @Override
    public List<AttributeModifier> getModifiers() {
        if (instance == null) {
            return EMPTY_LIST;
        }

        // Builds a new list of converted copies on each call, so changing the result does not
        // touch the instance; the operation names must match in both enums.
        return instance.getModifiers().stream().map(i -> new AttributeModifier(i.getUniqueId(), i.getName(), i.getAmount(), AttributeModifier.Operation.valueOf(i.getOperation().name()))).collect(Collectors.toList());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }

        // A new Bukkit modifier is built from the plugin modifier's id, name, value and operation
        // name.
        instance.addModifier(new org.bukkit.attribute.AttributeModifier(modifier.getUniqueId(), modifier.getName(), modifier.getValue(), org.bukkit.attribute.AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (instance == null) {
            return;
        }

        org.bukkit.attribute.AttributeModifier modifierCandidate = null;

        // Only the unique id is compared, not the name or amount, so a modifier rebuilt elsewhere
        // with the same id removes the one stored on the instance; the first match wins.
        for (org.bukkit.attribute.AttributeModifier modifierTmp : instance.getModifiers()) {
            if (modifierTmp.getUniqueId().equals(modifier.getUniqueId())) {
                modifierCandidate = modifierTmp;
                break;
            }
        }

        // An id that is not on the instance is a silent no-op.
        if (modifierCandidate == null) {
            return;
        }

        instance.removeModifier(modifierCandidate);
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
