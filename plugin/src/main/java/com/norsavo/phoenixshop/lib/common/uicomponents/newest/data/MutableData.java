/*
 * Holds a keyed value that sync binds to an entry in a view's metadata.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.data;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes only the key and leaves data null.
 */
@RequiredArgsConstructor
public class MutableData<T> {
    @Getter private final String key;

    private T data;

    public T get() {
        return data;
    }

    public void set(T data) {
        this.data = data;
    }

    public static <T> MutableData<T> syncData(ContainerView view, String key, T data) {
        return new MutableData<T>(key, data).sync(view);
    }

    @Deprecated
    public MutableData(String key, T data) {
        this.key = key;
        this.data = data;
    }

    /**
     * For key amount the entry is components.value.amount. A value already stored in the view
     * replaces the local one; otherwise a non-null local value is written as persistent, and a
     * null one writes nothing.
     */
    public MutableData<T> sync(ContainerView view) {
        String metadataKey = "components.value." + key;
        Object data = view.getMetadata(metadataKey);
        if(data != null) {
            this.data = (T) data;
        } else if(this.data != null){
            view.setMetadata("components.value." + key, this.data, true);
        }

        return this;
    }
}
