/*
 * Contract for an attribute that keeps a base value and a modifier list, and reports a current
 * value and a validity flag.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes;

import java.util.List;

public interface Attribute {
    double getBaseValue();
    void setBaseValue(double baseValue);

    List<AttributeModifier> getModifiers();
    void addModifier(AttributeModifier modifier);
    void removeModifier(AttributeModifier modifier);

    double getValue();

    boolean isValid();
}
