/*
 * Maps argument types to resolvers that turn the next token of a command into a typed value. The
 * constructor fills the map with resolvers for strings, numbers and booleans. Each of them pops
 * exactly one token, and the numeric ones report a parse failure as a ParameterParsingException
 * with the MUST_BE_A_NUMBER key and the token as %num%. registerResolver and getClassResolver both
 * key by the wrapped class, so a primitive type and its boxed type share one entry.
 */
package com.norsavo.phoenixshop.sdk.core.internal;

import com.norsavo.phoenixshop.sdk.api.exceptions.ParameterParsingException;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.CommandResolvers;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.ObjectResolver;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;
import com.norsavo.phoenixshop.sdk.core.commands.CommandTranslationKeys;
import com.norsavo.phoenixshop.sdk.core.commands.PluginCommandManager;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.ParameterInvocationContext;
import com.norsavo.phoenixshop.sdk.utilities.Objects;
import com.norsavo.phoenixshop.sdk.utilities.Parsers;
import com.google.common.primitives.Primitives;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.NotNull;

/**
 * Our default implementation for the CommandsResolvers interface.
 * Handles class resolvers for different objects in-game.
 */
@Getter
public class DefaultCommandResolvers implements CommandResolvers {

    protected final PluginCommandManager manager;
    /**
     * Keyed by boxed class; HashMap keeps no order, and a second registration for the same class
     * replaces the first.
     */
    protected final Map<Class<?>, ObjectResolver<? extends InvocationContext, ?>> resolverMap = new HashMap<>();

    @Override
    public Map<Class<?>, ObjectResolver<? extends InvocationContext, ?>> getResolverMap() {
        // Read-only view, so additions must go through registerResolver, where the key is wrapped.
        return Collections.unmodifiableMap(resolverMap);
    }

    public DefaultCommandResolvers(PluginCommandManager manager) {
        this.manager = manager;

        // Strings are returned as the popped token with no parsing, so any token succeeds.
        registerResolver(String.class, (c, stack) -> stack.pop());

        registerResolver(Short.class, (c, stack) -> {
            final String number = stack.pop();
            try {
                // The parsed value is checked against the short range before it is narrowed.
                return parseNumber(number, c, Short.MIN_VALUE, Short.MAX_VALUE).shortValue();
            } catch (NumberFormatException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", number);
            }
        });
        // An out-of-range value throws ParameterParsingException from parseNumber directly, since
        // the catch only handles NumberFormatException; both paths use the same message key, so
        // "3000000000" and "abc" give the same error for Integer.
        registerResolver(Integer.class, (c, stack) -> {
            final String number = stack.pop();
            try {
                return parseNumber(number, c, Integer.MIN_VALUE, Integer.MAX_VALUE).intValue();
            } catch (NumberFormatException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", number);
            }
        });
        registerResolver(Long.class, (c, stack) -> {
            final String number = stack.pop();
            try {
                return parseNumber(number, c, Long.MIN_VALUE, Long.MAX_VALUE).longValue();
            } catch (NumberFormatException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", number);
            }
        });
        registerResolver(Float.class, (c, stack) -> {
            final String number = stack.pop();
            try {
                // Float, Double and Number skip the range check and take the parsed value as given
                // through floatValue or doubleValue.
                return Parsers.parseNumber(number).floatValue();
            } catch (NumberFormatException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", number);
            }
        });
        registerResolver(Double.class, (c, stack) -> {
            final String number = stack.pop();
            try {
                return Parsers.parseNumber(number).doubleValue();
            } catch (NumberFormatException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", number);
            }
        });
        registerResolver(Number.class, (c, stack) -> {
            final String number = stack.pop();
            try {
                return Parsers.parseNumber(number);
            } catch (NumberFormatException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", number);
            }
        });
        registerResolver(BigDecimal.class, (c, stack) -> {
            String numberStr = stack.pop();
            try {
                // Uses BigDecimal's own constructor rather than Parsers, so the token must be in
                // that constructor's format, such as "1.50" or "1E3".
                return new BigDecimal(numberStr);
            } catch (NumberFormatException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", numberStr);
            }
        });
        registerResolver(BigInteger.class, (c, stack) -> {
            String numberStr = stack.pop();
            try {
                BigDecimal number = new BigDecimal(numberStr);
                // toBigIntegerExact throws ArithmeticException when there is a fractional part,
                // for example "2.5", whereas "2.0" gives 2.
                return number.toBigIntegerExact();
            } catch (NumberFormatException | ArithmeticException e) {
                throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", numberStr);
            }
        });
        registerResolver(Boolean.class, (c, stack) -> Objects.isTruthy(stack.pop()));
    }

    @NotNull
    private static Number parseNumber(String number, InvocationContext c, Number minValue, Number maxValue) throws ParameterParsingException {
        Number val = Parsers.parseNumber(number);
        // Bounds are compared as doubles: for Short, "40000" gives 40000.0, which is above 32767.0
        // and is rejected, while "-32768" passes.
        if (val.doubleValue() < minValue.doubleValue() || val.doubleValue() > maxValue.doubleValue()) {
            throw new ParameterParsingException(CommandTranslationKeys.MUST_BE_A_NUMBER, "%num%", number);
        }
        return val;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> ObjectResolver<ParameterInvocationContext, T> getClassResolver(Class<T> type) {
        // Wrapping makes int.class find the Integer resolver. The scan requires an exact key
        // match, so Integer never falls back to the Number resolver, and a type with no entry
        // returns null.
        Class<?> wrappedType = Primitives.wrap(type);
        for (Map.Entry<Class<?>, ObjectResolver<? extends InvocationContext, ?>> entry : resolverMap.entrySet()) {
            if (entry.getKey().equals(wrappedType)) {
                return (ObjectResolver<ParameterInvocationContext, T>) entry.getValue();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> void registerResolver(@NonNull Class<T> context, @NonNull ObjectResolver<ParameterInvocationContext, T> resolver) {
        // Because the key is wrapped, registering int.class replaces the built-in Integer
        // resolver, since both map to Integer.class.
        resolverMap.put(Primitives.wrap(context), resolver);
    }
}
