/*
 * Narrows a collection or stream of strings to those that start with a given prefix, ignoring
 * case, and collects the result into a list.
 */
package com.norsavo.phoenixshop.sdk.core.internal;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Filters {

    public static List<String> filter(Collection<String> inputs, String filter) {
        return filter(inputs.stream(), filter);
    }

    public static List<String> filter(Stream<String> stream, String filter) {
        // An empty filter keeps every entry in its original order; otherwise "ab" keeps "Abc" and
        // "ABD" but drops "cab".
        if (!filter.isEmpty()) {
            stream = stream
                    .filter(name -> name.toLowerCase().startsWith(filter.toLowerCase()))
                    .sorted(Comparator.comparing(name -> name.toLowerCase().indexOf(filter.toLowerCase())));
        }
        return stream.collect(Collectors.toList());
    }

}
