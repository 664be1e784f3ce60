package com.norsavo.phoenixshop.lib.common.utils.typeresolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.AdaptersFactory;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TypeResolverTest {

    static class Holder<T extends Number> {
        List<String> list;
        T[] numbers;
        List<? extends CharSequence> texts;
    }

    /** Extends ConfigAdapter through another class, as the reader and writer must still see. */
    abstract static class TextAdapter<T> extends ConfigAdapter<T, String> {
    }

    static class ListAdapter extends TextAdapter<ArrayList<String>> {
    }

    static class RunnableAdapter extends TextAdapter<Runnable> {
    }

    @Test
    void rawClassOfGenericTypes() throws NoSuchFieldException {
        assertEquals(List.class, TypeResolver.resolveClass(Holder.class.getDeclaredField("list").getGenericType()));
        assertEquals(Number[].class, TypeResolver.resolveClass(Holder.class.getDeclaredField("numbers").getGenericType()));
        Type wildcard = ((ParameterizedType) Holder.class.getDeclaredField("texts").getGenericType()).getActualTypeArguments()[0];
        assertEquals(CharSequence.class, TypeResolver.resolveClass(wildcard));
    }

    @Test
    void adapterTypesThroughAnIntermediateClass() throws ErrorException {
        ParameterizedType adapter = (ParameterizedType) TypeResolver.reify(ConfigAdapter.class, ListAdapter.class);
        assertEquals("java.util.ArrayList<java.lang.String>", adapter.getActualTypeArguments()[0].getTypeName());
        assertEquals(String.class, adapter.getActualTypeArguments()[1]);

        AdaptersFactory factory = new AdaptersFactory().registerAdapter(new ListAdapter());
        ErrorException refused = assertThrows(ErrorException.class, () -> factory.registerAdapter(new RunnableAdapter()));
        assertEquals("Interfaces are not allowed, use abstract classes instead", refused.getMessage());
    }

    @Test
    void notASubclassIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> TypeResolver.reify(ConfigAdapter.class, String.class));
    }
}
