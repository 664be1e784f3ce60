package com.norsavo.phoenixshop.managers.shop.requirements;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@CompactConfig
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Requirements {
    /**
     * Minimum number of checks that must pass to perform the action.
     */
    @ConfigField
    int minimum = 0;

    /**
     * Checks used to determine if the action may be executed.
     */
    @ConfigField(always = true)
    Map<String, Requirement> checks = new LinkedHashMap<>();

    /**
     * @return whether there are no checks to evaluate
     */
    public boolean isEmpty() {
        // A null map, as may come from config loading, is treated like an empty one.
        return checks == null || checks.isEmpty();
    }

    /**
     * Resolve the effective number of checks that must pass, honouring the minimum
     * threshold. A non-positive minimum requires every check; a larger one is
     * clamped to the number of checks.
     *
     * @param applicable number of checks present in the tree
     * @return checks required to allow the trade (0 means no checks are required)
     */
    public int required(int applicable) {
        // An empty tree requires nothing, whatever the minimum.
        if (applicable <= 0)
            return 0;
        if (minimum <= 0)
            return applicable;
        // Example: minimum 5 with 3 checks requires 3; minimum 2 with 3 checks requires 2.
        return Math.min(minimum, applicable);
    }

    /**
     * @return a deep copy of this tree
     */
    @Override
    public Requirements clone() {
        Requirements copy = new Requirements();
        copy.minimum = minimum;
        // A fresh map keeps insertion order and each entry is cloned, so edits to the copy never
        // reach this tree; it assumes checks and its values are non-null.
        copy.checks = new LinkedHashMap<>();
        for (Map.Entry<String, Requirement> entry : checks.entrySet())
            copy.checks.put(entry.getKey(), entry.getValue().clone());
        return copy;
    }
}
