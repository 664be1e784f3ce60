/*
 * Reads a configuration list into a HashSet and writes a set back as an ArrayList. Non-list input
 * raises a WarningException. Duplicates collapse and order is not preserved, so a saved list can
 * come back in a different order; LinkedHashSetCollectionAdapter keeps order.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.collections;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads a set from the config.
 */
public class SetCollectionAdapter extends ConfigAdapter<Set<?>, ArrayList<?>> {

    @Override
    public Set<?> deserialize(ConfigurationReader reader, Type expectedType, Object object)
            throws ErrorException, WarningException {
        if (!(object instanceof List<?>)) {
            throw new WarningException(
                    "Expected \"List\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        // Elements are stored as read, with no conversion to the declared element type.
        return new HashSet<>((List<?>) object);
    }

    @Override
    public ArrayList<?> serialize(ConfigurationWriter writer, Set<?> collection) {
        // The list order is simply the set's iteration order.
        return new ArrayList<>(collection);
    }

}
