// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeModifier): a named change to an attribute value.
package org.bukkit.attribute;

import java.util.Objects;
import java.util.UUID;

public class AttributeModifier {

    private final UUID uuid;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this.uuid = Objects.requireNonNull(uuid, "UUID cannot be null");
        this.name = name;
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "Operation cannot be null");
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeModifier && ((AttributeModifier) other).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }
}
