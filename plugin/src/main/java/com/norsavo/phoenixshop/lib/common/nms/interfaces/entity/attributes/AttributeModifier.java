/*
 * Immutable modifier pairing an id, a name, a numeric amount and one of three operation kinds,
 * with a Lombok getter for each field.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes;

import java.util.UUID;

import lombok.Getter;

@Getter
public class AttributeModifier {
    private final UUID uniqueId;
    private final String name;
    private final double value;
    private final Operation operation;
    public AttributeModifier(UUID uniqueId, String name, double value, Operation operation) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.value = value;
        this.operation = operation;
    }
    /**
     * Declares the operation kinds only; nothing in this class applies them.
     */
    public enum Operation {
        ADD_NUMBER,

        ADD_SCALAR,

        MULTIPLY_SCALAR_1;
    }
}
