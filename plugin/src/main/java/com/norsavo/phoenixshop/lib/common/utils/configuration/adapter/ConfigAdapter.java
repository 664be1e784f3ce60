package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter;

import com.google.common.base.Preconditions;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Adapters are responsible for serializing and deserializing objects.
 * <p>
 * Adapter input types must not be interfaces.
 *
 * @param <T> The type of the object handled by the adapter.
 * @param <K> The type of the serialized form of the object.
 */
public abstract class ConfigAdapter<T, K> {

    /**
     * This is the entry point callers use. It forwards to the deprecated three-argument form and
     * drops rootObject, so a subclass must override at least one of the two.
     */
    public T deserialize(ReaderContext context) throws ErrorException, WarningException {
        return deserialize(context.getReader(), context.getType(), context.getObject());
    }

    @Deprecated
    public T deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        throw new UnsupportedOperationException("Missing deserialize implementation for adapter " + getClass().getName());
    }

    /**
     * This forwards to the deprecated two-argument form and drops type and rootObject. A subclass
     * must override one of the two or the call throws.
     */
    public K serialize(WriterContext<T> context) throws ErrorException {
        return serialize(context.getWriter(), context.getObject());
    }

    @Deprecated
    public K serialize(ConfigurationWriter writer, T object) throws ErrorException {
        throw new UnsupportedOperationException("Missing serialize implementation for adapter " + getClass().getName());
    }

    /**
     * This reads T from the direct superclass only, so it is valid only for classes that extend
     * ConfigAdapter<T, K> with concrete arguments. Otherwise the precondition throws
     * IllegalArgumentException.
     */
    public Type getInputType() {
        Type superclass = getClass().getGenericSuperclass();
        // Ensure the superclass is parameterized.
        Preconditions.checkArgument(superclass instanceof ParameterizedType, "%s isn't parameterized", superclass);
        // Cast to ParameterizedType for further processing.
        ParameterizedType parameterizedType = (ParameterizedType) superclass;
        // Retrieve the actual type arguments (generic types).
        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
        // The first type argument corresponds to the generic type 'T'.
        return actualTypeArguments[0];
    }

    public Type getOutputType() {
        // Get the generic superclass of the instance.
        Type superclass = getClass().getGenericSuperclass();
        // Ensure the superclass is parameterized.
        Preconditions.checkArgument(superclass instanceof ParameterizedType, "%s isn't parameterized", superclass);
        // Cast to ParameterizedType for further processing.
        ParameterizedType parameterizedType = (ParameterizedType) superclass;
        // Retrieve the actual type arguments (generic types).
        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
        // The second type argument corresponds to the generic type 'K'.
        return actualTypeArguments[1];
    }

    /**
     * This carries the raw config value (object) and the root object being read, for adapters that
     * need surrounding context.
     */
    @RequiredArgsConstructor
    @Getter
    public static class ReaderContext {
        private final ConfigurationReader reader;
        private final Type type;
        private final Object object;
        private final Object rootObject;
    }

    @RequiredArgsConstructor
    @Getter
    public static class WriterContext<T> {
        private final ConfigurationWriter writer;
        private final Type type;
        private final T object;
        private final Object rootObject;
    }

}
