package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A named list of text lines of a menu, read and written through the given
 * functions.
 */
@RequiredArgsConstructor
public class LayoutText {

    @Getter
    private final String name;
    private final Supplier<List<String>> reader;
    private final Consumer<List<String>> writer;

    /**
     * Each call asks the reader again, so the value reflects the current configuration.
     */
    public List<String> get() {
        return reader.get();
    }

    public void set(List<String> value) {
        writer.accept(value);
    }
}
