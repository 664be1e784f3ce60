/*
 * Validates a value of type O within an invocation context.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands.components;

import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;

public interface ParameterValidation<T extends InvocationContext, O> {
    void validate(T context, O object);

    /**
     * Runs this validation and then other on the same context and value. If the first throws,
     * other never runs.
     */
    default ParameterValidation<T, O> and(ParameterValidation<T, O> other) {
        return (context, o) -> {
            validate(context, o);
            other.validate(context, o);
        };
    }
}
