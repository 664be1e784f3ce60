// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance): only the members PhoenixShop calls.
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {

    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);

    double getValue();
}
