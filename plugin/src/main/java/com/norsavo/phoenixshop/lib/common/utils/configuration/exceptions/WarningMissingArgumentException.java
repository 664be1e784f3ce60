/*
 * Warning that carries a message plus an optional buildedObject, exposed by a Lombok-generated
 * getter.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions;

import lombok.Getter;

public class WarningMissingArgumentException extends WarningException {
    @Getter
    private final Object buildedObject;

    public WarningMissingArgumentException(String message, Object buildedObject) {
        super(message);
        this.buildedObject = buildedObject;
    }

    public WarningMissingArgumentException(String message) {
        // Delegates with a null buildedObject, so getBuildedObject returns null.
        this(message, null);
    }
}
