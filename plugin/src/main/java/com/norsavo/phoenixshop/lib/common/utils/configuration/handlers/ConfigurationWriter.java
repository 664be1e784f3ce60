package com.norsavo.phoenixshop.lib.common.utils.configuration.handlers;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.ConfigurationUtilities;
import com.norsavo.phoenixshop.lib.common.utils.configuration.ConfigurationUtilities.ConfigFieldHolder;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.AdaptersFactory;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter.WriterContext;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.Serializable;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.logger.BukkitYamlLogger;
import com.norsavo.phoenixshop.lib.common.utils.configuration.logger.ConfigYamlLogger;
import com.norsavo.phoenixshop.lib.common.utils.typeresolver.TypeResolver;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Turns a Configuration object into yaml path/value pairs and applies them to a YamlConfiguration,
 * removing stale keys.
 */
@RequiredArgsConstructor
public class ConfigurationWriter {
    @Getter
    private final Configuration configuration;
    @Getter
    private final AdaptersFactory adaptersFactory;
    @Getter
    @Setter
    public ConfigYamlLogger logger;
    @Getter
    private String cachedLoggedPath;

    public ConfigurationWriter(Configuration configuration) {
        this(configuration, new AdaptersFactory());
    }

    {
        // Runs before either constructor body, so a logger is present even when the generated
        // constructor is used.
        logger = new BukkitYamlLogger();
    }

    /**
     * Write the object data to the configuration.
     * @param yaml The configuration to write into
     */
    public void writeConfiguration(YamlConfiguration yaml) {
        // Only leaf paths are collected, because sections are skipped, so comparisons below are
        // between value keys.
        Set<String> yamlPaths = getYamlPaths(yaml);
        Set<String> toClear = new HashSet<>();
        Set<String> toClearPaths = new HashSet<>();
        Map<String, Object> toWrite = computeYamlPaths();
        // A null result means computing failed and was already logged; the yaml is left untouched.
        if(toWrite == null) return;
        // Check what need to be removed
        // Loop all to find what path need to be cleared
        for(String path : yamlPaths) {
            if(!toWrite.containsKey(path)) toClear.add(path);
        }
        // Loop all to remove those who we have something to replace
        Set<String> exceptions = new HashSet<>();
        // A stale path's whole parent section may be cleared only when no written path shares that
        // parent. For example, stale a.b.c with nothing written under a.b marks a.b for clearing.
        for(String path : new HashSet<>(toClear)) {
            boolean can = true;
            // getParentPath returns a top-level key unchanged, so stale top-level keys are
            // compared by their own name.
            for(String writePath : toWrite.keySet()) can &= !(getParentPath(writePath).equalsIgnoreCase(getParentPath(path)));
            if(can) toClearPaths.add(getParentPath(path));
            else exceptions.add(path);
        }
        // Clear safe paths but Check if parent exists in paths
        for(String path : new HashSet<>(exceptions)) {
            // A stale path that shares a parent with a written path must not lose an ancestor
            // section. The nearest marked ancestor is unmarked so the written sibling survives.
            int index;
            String current = path;
            while((index = current.lastIndexOf('.')) != -1) {
                current = current.substring(0, index);
                if(toClearPaths.contains(current)) {
                    toClearPaths.remove(current);
                    break;
                }
            }
        }
        // Transform removing paths to parent path if it exists
        for(String path : new HashSet<>(toClear)) {
            int index;
            String current = path;
            while((index = current.lastIndexOf('.')) != -1) {
                current = current.substring(0, index);
                if(toClearPaths.contains(current)) {
                    toClear.remove(path);
                    toClear.add(current);
                    break;
                }
            }
        }
        // Clear what should be removed
        toClear.forEach(path -> yaml.set(path, null));
        // Set all writable paths
        toWrite.entrySet().forEach(entry -> yaml.set(entry.getKey(), entry.getValue()));
    }

    /**
     * Get the parent path of a given path.
     * @param path The path to get the parent of
     * @return The parent path
     */
    private static String getParentPath(String path) {
        int index = path.lastIndexOf('.');
        if(index == -1) return path;
        return path.substring(0, index);
    }

    /**
     * Get all the paths from a YAML configuration.
     * @param yaml The YAML configuration
     * @return The Set of all paths in the YAML configuration
     */
    private Set<String> getYamlPaths(YamlConfiguration yaml) {
        Set<String> paths = new HashSet<>();
        // Assumes the root section exists for the empty path; getKeys(true) walks keys at every
        // depth.
        for(String path : yaml.getConfigurationSection("").getKeys(true)) {
            if(yaml.isConfigurationSection(path)) continue;
            paths.add(path);
        }
        return paths;
    }

    /**
     * Get object data as yaml path values.
     * @return This object data as yaml path values.
     */
    public Map<String, Object> computeYamlPaths() {
        try {
            // The configuration object is also its own root, so adapters see it through
            // WriterContext.
            return computeYamlPaths("", configuration.getClass(), configuration, null, configuration);
        } catch (ErrorException | IllegalArgumentException | IllegalAccessException e) {
            // The message is logged against the last path being computed, which locates the
            // failure.
            logger.errorAndFlush(cachedLoggedPath, e.getMessage());
            return null;
        }
    }

    /**
     * Get object data as yaml path values by a specified type.
     * @param parentPath The parent path of the object.
     * @param type The type of the object.
     * @param object The object to compute.
     * @param annotation The config field annotation.
     * @return The object data as yaml path values.
     * @throws ErrorException If an error occurs.
     * @throws IllegalArgumentException If the argument is invalid.
     * @throws IllegalAccessException If the access is restricted.
     */
    public Map<String, Object> computeYamlPaths(String parentPath, @NonNull Type type, @NonNull Object object, ConfigField annotation) throws ErrorException, IllegalArgumentException, IllegalAccessException {
        return computeYamlPaths(parentPath, type, object, annotation, object);
    }

    /**
     * Get object data as yaml path values by a specified type.
     * @param parentPath The parent path of the object.
     * @param type The type of the object.
     * @param object The object to compute.
     * @param annotation The config field annotation.
     * @param rootObject The root object.
     * @return The object data as yaml path values.
     * @throws ErrorException If an error occurs.
     * @throws IllegalArgumentException If the argument is invalid.
     * @throws IllegalAccessException If the access is restricted.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Map<String, Object> computeYamlPaths(String parentPath, @NonNull Type type, @NonNull Object object, ConfigField annotation, Object rootObject) throws ErrorException, IllegalArgumentException, IllegalAccessException{
        // Recorded before any recursion so that an exception reports the deepest path reached.
        this.cachedLoggedPath = parentPath;
        Object effectiveRootObject = rootObject != null ? rootObject : object;
        Map<String, Object> cachedPaths = new LinkedHashMap<>();
        Class<?> clazz = object.getClass();
        if(List.class.isAssignableFrom(clazz)) {
            if(type instanceof ParameterizedType) {
                Type argumentType = ((ParameterizedType) type).getActualTypeArguments()[0];
                // With compact() set, a one-element list is written as that element itself instead
                // of a list.
                if(annotation != null && annotation.compact() && object instanceof Collection && ((Collection<?>)object).size() == 1)
                    cachedPaths.put(parentPath, simplifyObject(((Collection<?>)object).toArray()[0]));
                else {
                    Collection<?> collection = ((Collection<?>)object);
                    // An empty list is written as an empty list so the key still appears in the
                    // yaml.
                    if(collection.isEmpty()) cachedPaths.put(parentPath, Lists.newArrayList());
                    else {
                        // The first element is probed. If it maps to a single value at the same
                        // path, the elements are scalars and are collected into one yaml list;
                        // otherwise each element gets an index path such as items.0, items.1.
                        List<String> keys = new ArrayList<>(computeYamlPaths(parentPath, argumentType, collection.toArray()[0], annotation, effectiveRootObject).keySet());
                        if(!(argumentType instanceof ParameterizedType) && keys.size() == 1 && keys.get(0).equals(parentPath)) {
                            List<Object> list = new ArrayList<>(); 
                            for(Object l : collection) list.addAll(computeYamlPaths(parentPath, argumentType, l, annotation, effectiveRootObject).values());
                            cachedPaths.put(parentPath, list);
                        } else {
                            int i = 0;
                            for(Object l : collection) {
                                String targetPath = ConfigurationUtilities.joinPath(parentPath, String.valueOf(i++));
                                cachedPaths.putAll(computeYamlPaths(targetPath, argumentType, l, annotation, effectiveRootObject));
                            }
                        }
                    }
                }
            } else {
                // Raw-typed list: the element type is taken from the first element's runtime
                // class.
                if(annotation != null && annotation.compact() && object instanceof Collection && ((Collection<?>)object).size() == 1)
                    cachedPaths.put(parentPath, simplifyObject(((Collection<?>)object).toArray()[0]));
                else {
                    Collection<?> collection = ((Collection<?>)object);
                    Type argumentType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : getType(collection);
                    if(collection.isEmpty()) cachedPaths.put(parentPath, Lists.newArrayList());
                    else {
                        List<String> keys = new ArrayList<>(computeYamlPaths(parentPath, argumentType, collection.toArray()[0], annotation, effectiveRootObject).keySet());
                        if(!(argumentType instanceof ParameterizedType) && keys.size() == 1 && keys.get(0).equals(parentPath)) {
                            List<Object> list = new ArrayList<>();  
                            for(Object l : collection) list.addAll(computeYamlPaths(parentPath, argumentType, l, annotation, effectiveRootObject).values());
                            cachedPaths.put(parentPath, list);
                        } else {
                            int i = 0;
                            for(Object l : collection) {
                                String targetPath = ConfigurationUtilities.joinPath(parentPath, String.valueOf(i++));
                                cachedPaths.putAll(computeYamlPaths(targetPath, argumentType, l, annotation, effectiveRootObject));
                            }
                        }
                    }
                }
            }
        } else if(Map.class.isAssignableFrom(clazz)) {
            if(type instanceof ParameterizedType) {
                Type keyArgumentType = ((ParameterizedType) type).getActualTypeArguments()[0];
                Type valueArgumentType = ((ParameterizedType) type).getActualTypeArguments()[1];
                // Map keys become path segments, so only String, Integer or enum keys are
                // accepted; enum keys are lower-cased. For example, Color.RED becomes "red".
                if(!(keyArgumentType instanceof ParameterizedType)
                && keyArgumentType instanceof Class
                && (((Class<?>)keyArgumentType).equals(String.class) 
                    || ((Class<?>)keyArgumentType).equals(Integer.class) 
                    || Enum.class.isAssignableFrom(((Class<?>)keyArgumentType)))) {
                    Set<Entry<Object, Object>> entrySet = ((Map<Object, Object>) object).entrySet();
                    // An empty map is written as an empty section rather than being dropped.
                    if(entrySet.isEmpty()) cachedPaths.put(parentPath, new YamlConfiguration());
                    else {
                        for(Entry<Object, Object> entry : entrySet) {
                            String key = entry.getKey() instanceof Enum ? entry.getKey().toString().toLowerCase() : entry.getKey().toString();
                            String targetPath = ConfigurationUtilities.joinPath(parentPath, key);
                            cachedPaths.putAll(computeYamlPaths(targetPath, valueArgumentType, entry.getValue(), annotation, effectiveRootObject));
                        }
                    }
                } else throw new ErrorException("Expected \"String\", \"Integer\" or \"Enum\" key for a Map, found \"" + keyArgumentType.getTypeName() + "\"");
            } else {
                Set<Entry<Object, Object>> entrySet = ((Map<Object, Object>) object).entrySet();
                if(entrySet.isEmpty()) cachedPaths.put(parentPath, new YamlConfiguration());
                else {
                    for(Entry<Object, Object> entry : entrySet) {
                        String key = entry.getKey() instanceof Enum ? entry.getKey().toString().toLowerCase() : entry.getKey().toString();
                        String targetPath = ConfigurationUtilities.joinPath(parentPath, key);
                        // Raw map: each value's runtime class drives its conversion, and a null
                        // value fails on getClass().
                        cachedPaths.putAll(computeYamlPaths(targetPath, entry.getValue().getClass(), entry.getValue(), annotation, effectiveRootObject));
                    }
                }
            }
        } else {
            if(adaptersFactory.haveAdapter(type)) {
                ConfigAdapter adapter = adaptersFactory.getAdapter(type);
                Object adaptedResult = adapter.serialize(new WriterContext(this, type, object, effectiveRootObject));
                // An adapter that returns the same object declines to convert it, so the
                // field-based path below is used. Otherwise the result is converted again as the
                // adapter's second type argument.
                if(!adaptedResult.equals(object)) {
                    Type argument = TypeResolver.reify(ConfigAdapter.class, adapter.getClass());
                    Type argumentType = argument instanceof ParameterizedType ? ((ParameterizedType)argument).getActualTypeArguments()[1] : argument;
                    cachedPaths.putAll(computeYamlPaths(parentPath, argumentType, adaptedResult, annotation, effectiveRootObject));
                    return cachedPaths;
                }
            }
            List<ConfigFieldHolder> configFields = ConfigurationUtilities.getConfigFieldHolders(object);
            boolean serializable = ConfigurationUtilities.isSerializable(clazz);
            if(configFields.isEmpty()) {
                // A serializable class must have config fields to join; without them it is an
                // error, not a plain value.
                if(serializable) throw new ErrorException("\"" + clazz.getSimpleName() + "\" is serializable but don't have any configuration fields.");
                cachedPaths.put(parentPath, simplifyObject(object, effectiveRootObject));
            } else {
                if(serializable) {
                    String serialized = serializeObject(ConfigurationUtilities.getSerializableAnnotation(clazz), type, object, effectiveRootObject);
                    cachedPaths.put(parentPath, serialized);
                } else {
                    for(ConfigFieldHolder holder : configFields) {
                        Field field = holder.getField();
                        field.setAccessible(true);
                        // Fields still at their default are skipped, so only changed values reach
                        // the yaml.
                        if(ConfigurationUtilities.isAtDefault(holder.getOwner(), field)) continue;
                        String fieldPath = ConfigurationUtilities.joinPath(parentPath, ConfigurationUtilities.extractFieldPath(field));
                        Object fieldValue = field.get(holder.getOwner());
                        // Null field values produce no path; writeConfiguration then clears any
                        // old key for them.
                        if(fieldValue != null) cachedPaths.putAll(computeYamlPaths(fieldPath, field.getGenericType(), fieldValue, field.getAnnotation(ConfigField.class), effectiveRootObject));
                    }
                }
            }
        }
        return cachedPaths;
    }

    /**
     * Returns the type of the first element in the list, or Object if empty.
     * @param list the collection to check
     * @return the class type of the first element, or Object.class if empty
     */
    private Class<?> getType(Collection<?> list) {
        // Assumes a non-null first element; callers only pass non-empty collections here.
        return list.isEmpty() ? Object.class : Iterables.getFirst(list, null).getClass();
    }

    /**
     * Serializes the given object to a string representation.
     * @param serializable the Serializable annotation
     * @param type the type of the object
     * @param object the object to serialize
     * @return the serialized string
     * @throws ErrorException if a map is given or a class cannot be serialized
     * @throws IllegalArgumentException if invalid argument
     * @throws IllegalAccessException if access is restricted
     */
    public String serializeObject(Serializable serializable, Type type, Object object) throws ErrorException, IllegalArgumentException, IllegalAccessException {
        return serializeObject(serializable, type, object, false, false, null);
    }

    /**
     * Serializes the given object to a string representation.
     * @param serializable the Serializable annotation
     * @param type the type of the object
     * @param object the object to serialize
     * @param rootObject the root object
     * @return the serialized string
     * @throws ErrorException if a map is given or a class cannot be serialized
     * @throws IllegalArgumentException if invalid argument
     * @throws IllegalAccessException if access is restricted
     */
    public String serializeObject(Serializable serializable, Type type, Object object, Object rootObject) throws ErrorException, IllegalArgumentException, IllegalAccessException {
        return serializeObject(serializable, type, object, false, false, rootObject);
    }

    /**
     * Serializes the given object to a string representation.
     * @param serializable the Serializable annotation
     * @param type the type of the object
     * @param object the object to serialize
     * @param includeSymbols whether to include symbols in the serialization
     * @param ignoreAdapters whether to ignore adapters
     * @return the serialized string
     * @throws ErrorException if a map is given or a class cannot be serialized
     * @throws IllegalArgumentException if invalid argument
     * @throws IllegalAccessException if access is restricted
     */
    public String serializeObject(Serializable serializable, Type type, Object object, boolean includeSymbols, boolean ignoreAdapters) throws ErrorException, IllegalArgumentException, IllegalAccessException {
        return serializeObject(serializable, type, object, includeSymbols, ignoreAdapters, null);
    }

    /**
     * Serializes the given object to a string representation.
     * @param serializable the Serializable annotation
     * @param type the type of the object
     * @param object the object to serialize
     * @param includeSymbols whether to include symbols in the serialization
     * @param ignoreAdapters whether to ignore adapters
     * @param rootObject the root object
     * @return the serialized string
     * @throws ErrorException if a map is given or a class cannot be serialized
     * @throws IllegalArgumentException if invalid argument
     * @throws IllegalAccessException if access is restricted
     */
    public String serializeObject(Serializable serializable, Type type, Object object, boolean includeSymbols, boolean ignoreAdapters, Object rootObject) throws ErrorException, IllegalArgumentException, IllegalAccessException {
        Object effectiveRootObject = rootObject != null ? rootObject : object;
        Class<?> clazz = TypeResolver.resolveClass(type);
        // Maps have no order-free single-string form, so they are rejected.
        if(Map.class.isInstance(object)) throw new ErrorException("Map not allowed for serialization \"" + object.getClass().getSimpleName() + "\"");
        String separator = ConfigurationUtilities.extractSafeSeparator(serializable);
        if(!ignoreAdapters && adaptersFactory.haveAdapter(type)) {
            ConfigAdapter adapter = adaptersFactory.getAdapter(clazz);
            Object result = adapter.serialize(new WriterContext(this, type, object, effectiveRootObject));
            // A changed adapter result is serialized by its own runtime class with adapters
            // re-enabled, so adapters can chain.
            if(!result.equals(object)) return serializeObject(serializable, result.getClass(), result, false, false, effectiveRootObject);
            return simplifyObject(result, effectiveRootObject).toString();
        } else if(Collection.class.isInstance(object)) {
            Collection<String> listInString = new ArrayList<>();
            // Nested elements are wrapped in [] or {} via includeSymbols=true, so the nesting
            // survives inside the joined string.
            for(Object element : (Collection<?>)object) listInString.add(serializeObject(serializable, element.getClass(), element, true, false, effectiveRootObject).toString());
            String serializedList = String.join(separator, listInString);
            return includeSymbols ? String.format("[%s]", serializedList) : serializedList;
        } else {
            List<Field> configFields = ConfigurationUtilities.getConfigFields(clazz);
            // If it's a POJO
            if(ConfigurationUtilities.isAbstractClass(clazz) || configFields.size() > 0) {
                StringBuilder builder = new StringBuilder();
                if(includeSymbols) builder.append("{");
                // A null field still appends the separator, keeping positions stable. For example,
                // with ";", fields (1, null, 3) give "1;;3".
                if(configFields.size() > 0) {
                    for(Field field : configFields) {
                        field.setAccessible(true);
                        Object fieldValue = field.get(object);
                        if(fieldValue != null) builder.append(serializeObject(serializable, field.getGenericType(), fieldValue, true, false, effectiveRootObject));
                        builder.append(separator);
                    }
                    // Drops the trailing separator added after the last field.
                    if(builder.length() > 0) builder.setLength(builder.length() - separator.length());
                }
                if(includeSymbols) builder.append("}");
                return builder.toString();
            }
            // Otherwise a plain value
            return simplifyObject(object, effectiveRootObject).toString();
        }
    }

    /**
     * Simplifies the given object.
     * @param object the object to simplify
     * @return the simplified object
     * @throws ErrorException if the class is not allowed
     */
    public Object simplifyObject(Object object) throws ErrorException {
        return simplifyObject(object, null);
    }

    /**
     * Simplifies the given object.
     * @param object the object to simplify
     * @param rootObject the root object
     * @return the simplified object
     * @throws ErrorException if the class is not allowed
     */
    public Object simplifyObject(Object object, Object rootObject) throws ErrorException {
        Object effectiveRootObject = rootObject != null ? rootObject : object;
        Class<?> clazz = object.getClass();
        if(adaptersFactory.haveAdapter(clazz)) {
            ConfigAdapter adapter = adaptersFactory.getAdapter(clazz);
            Object result = adapter.serialize(new WriterContext(this, clazz, object, effectiveRootObject));
            // Adapter output is simplified again until an adapter returns its input unchanged.
            if(!result.equals(object)) return simplifyObject(result, effectiveRootObject);
            else object = result;
        }
        // These types are handed to the yaml as they are; the yaml writes them itself.
        if(ItemStack.class.isAssignableFrom(clazz)) return object;
        if(List.class.isAssignableFrom(clazz)) return object;
        if(Map.class.isAssignableFrom(clazz)) return object;
        // Turns to string
        if(Enum.class.isAssignableFrom(clazz)) return object.toString();
        if(ConfigurationUtilities.isPrimitiveType(clazz)) return object;
        // Anything not an item, list, map, enum or primitive-like type cannot be written as is.
        throw new ErrorException("Class \"" + clazz.getSimpleName() + "\" not allowed, missing config fields or perhaps need an adapter?");
    }

    /**
     * Sets the silent state of the logger.
     * @param state whether to enable silent mode
     */
    public void setSilent(boolean state) {
        // The logger is configured directly, so the silent state affects every later log from this
        // writer.
        logger.setSilent(state);
    }
}
