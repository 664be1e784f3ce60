/*
 * Supplies tab-completion suggestions for a context.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands.components;

import com.norsavo.phoenixshop.sdk.api.plugin.commands.contexts.InvocationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface TabCompletion<T extends InvocationContext> {
    List<String> tabComplete(T context);

    /**
     * Returns a deferred completion that copies this one's result into a new list and appends
     * join, leaving the original list untouched.
     */
    default TabCompletion<T> and(List<String> join) {
        return context -> {
            List<String> result = new ArrayList<>(tabComplete(context));
            result.addAll(join);
            return result;
        };
    }

    /**
     * For example, and("a", "b") on a completion yielding [x] yields [x, a, b].
     */
    default TabCompletion<T> and(String... join) {
        return and(Arrays.asList(join));
    }
}
