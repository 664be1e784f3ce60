/*
 * Builds an EnumSet for a declared type that is a parameterized EnumSet, taking the enum class
 * from its first type argument. A List is read element by element by exact constant name, while a
 * String goes to deserializeLegacy, which splits it with ConfigurationTokenizer on the generic
 * serialization separator. Any unknown name turns the IllegalArgumentException from Enum.valueOf
 * into a WarningException and abandons the whole set. serialize always writes a list of names.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.collections;

import com.norsavo.phoenixshop.lib.common.utils.configuration.ConfigurationTokenizer;
import com.norsavo.phoenixshop.lib.common.utils.configuration.ConfigurationUtilities;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Loads an enumset from the config.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class EnumSetCollectionAdapter extends ConfigAdapter<EnumSet<?>, List<String>> {

    @Override
    public EnumSet<?> deserialize(ConfigurationReader reader, Type expectedType, Object object)
            throws ErrorException, WarningException {
        if (!(object instanceof String) && !(object instanceof List<?>)) {
            throw new WarningException(
                    "Expected \"String\" or \"List\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        if (!(expectedType instanceof ParameterizedType)) {
            throw new WarningException(
                    "Expected \"ParameterizedType\", founded \"" + expectedType.getTypeName() + "\"");
        }

        Type[] params = ((ParameterizedType) expectedType).getActualTypeArguments();
        // The first type argument is the element type; a wildcard or a type variable, as in
        // EnumSet<?>, fails the Class check below.
        Type enumType = params[0];

        if (!(enumType instanceof Class<?>)) {
            throw new WarningException(
                    "Expected \"Class\", founded \"" + enumType.getTypeName() + "\"");
        }

        Class<?> enumClass = (Class<?>) enumType;
        // Raw casts are needed because the enum type is known only at runtime.
        EnumSet enumSet = EnumSet.noneOf((Class) enumClass);

        if (object instanceof String) {
            return this.deserializeLegacy(reader, enumSet, enumClass, object);
        }

        for (Object rawElement : (List<?>) object) {
            // Elements are matched by their text through toString, and valueOf requires the exact,
            // case-sensitive constant name.
            String element = rawElement.toString();

            try {
                enumSet.add(Enum.valueOf((Class) enumClass, element));
            } catch (IllegalArgumentException e) {
                throw new WarningException(e.getMessage());
            }
        }

        return enumSet;
    }

    // Adds the tokens to the set it is given and returns that same set.
    public EnumSet<?> deserializeLegacy(ConfigurationReader reader, EnumSet enumSet, Class enumClass, Object object)
            throws ErrorException, WarningException {
        ConfigurationTokenizer tokenizer = new ConfigurationTokenizer(object.toString(),
                ConfigurationUtilities.GENERIC_SERIALIZATION.separator());

        while (tokenizer.hasToken()) {
            String token = tokenizer.nextToken();

            try {
                enumSet.add(Enum.valueOf(enumClass, token));
            } catch (IllegalArgumentException e) {
                throw new WarningException(e.getMessage());
            }
        }

        return enumSet;
    }

    @Override
    public List<String> serialize(ConfigurationWriter writer, EnumSet<?> collection)
            throws ErrorException {
        // EnumSet iterates in ordinal order, so the list follows enum declaration order rather
        // than the order that was read.
        return collection.stream().map(Enum::name).collect(Collectors.toList());
    }

}
