// Stand-in for Cumulus' CustomFormResponse (org.geysermc.cumulus.response.CustomFormResponse).
package org.geysermc.cumulus.response;

import java.util.List;

/** Each read takes the answer of the next component (labels have none), in form order. */
public class CustomFormResponse {
    private final List<Object> values;
    private int next;

    public CustomFormResponse(List<Object> values) {
        this.values = values;
    }

    public String asInput() {
        return next(String.class);
    }

    public float asSlider() {
        return next(Float.class);
    }

    public boolean asToggle() {
        return next(Boolean.class);
    }

    public int asDropdown() {
        return next(Integer.class);
    }

    private <T> T next(Class<T> type) {
        if (next >= values.size()) throw new IllegalStateException("no component left to read");
        Object value = values.get(next++);
        if (!type.isInstance(value))
            throw new IllegalStateException("component " + next + " is not read as " + type.getSimpleName());
        return type.cast(value);
    }
}
