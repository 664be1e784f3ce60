/*
 * Reads a configuration list into a LinkedHashSet, dropping repeated elements while keeping
 * first-occurrence order, and writes it back as an ArrayList in that same order. Only List input
 * is accepted, and anything else raises a WarningException. Elements are not converted, so the set
 * holds whatever objects the reader supplied.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.collections;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Loads a linked hash set from the config.
 */
public class LinkedHashSetCollectionAdapter extends ConfigAdapter<LinkedHashSet<?>, ArrayList<?>> {

    @Override
    public LinkedHashSet<?> deserialize(ConfigurationReader reader, Type expectedType, Object object)
            throws ErrorException, WarningException {
        if (!(object instanceof List<?>)) {
            throw new WarningException(
                    "Expected \"List\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        // Duplicates collapse to their first occurrence, so [a, b, a, c] becomes {a, b, c}.
        return new LinkedHashSet<>((List<?>) object);
    }

    @Override
    public ArrayList<?> serialize(ConfigurationWriter writer, LinkedHashSet<?> collection) {
        // The list follows the set's insertion order, so reading it back gives the same sequence.
        return new ArrayList<>(collection);
    }

}
