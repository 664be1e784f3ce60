/*
 * Factories for ParameterValidation checks that throw ParameterValidationException carrying the
 * given translation. ServerCommand.execute turns that exception into a translated error sent to
 * the sender.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.commands;

import com.norsavo.phoenixshop.sdk.api.exceptions.ParameterValidationException;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translation;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.ParameterValidation;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

public class Validations {

    public static ParameterValidation<NodeInvocationContext, ?> failIfPresent(Translation otherwise) {
        return (context, object) -> {
            if (object != null) {
                throw new ParameterValidationException(otherwise);
            }
        };
    }

    /**
     * Pairs with resolvers that return null, such as the Player and Players resolvers given an
     * unknown name.
     */
    public static ParameterValidation<NodeInvocationContext, ?> failIfNull(Translation otherwise) {
        return (context, object) -> {
            if (object == null) {
                throw new ParameterValidationException(otherwise);
            }
        };
    }

}
