/*
 * Fills Java objects from Bukkit YAML by reflection, either by building a new object
 * (readConfiguration, toComplexObject) or by filling an existing one (injectYamlSection). For each
 * annotated field, the code looks up the field's main path and then its legacy paths in the
 * section, and passes the first value found to readObject. readObject hands it to a registered
 * adapter, to toComplexObject for nested annotated classes, to readList or readMap for generic
 * collections, or to toPrimitiveObject for scalars. Classes marked Serializable are instead
 * rebuilt from one string by unserializeObject, which gives tokens to fields in order. Problems
 * travel as WarningException or ErrorException; warnings are logged and reading goes on, keeping
 * any partly built object carried by WarningMissingArgumentException. The mutable cachedLoggedPath
 * follows the walk, so each log line names the YAML key being read at that moment.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.handlers;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.ConfigurationTokenizer;
import com.norsavo.phoenixshop.lib.common.utils.configuration.ConfigurationUtilities;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.AdaptersFactory;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.Serializable;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningMissingArgumentException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.logger.BukkitYamlLogger;
import com.norsavo.phoenixshop.lib.common.utils.configuration.logger.ConfigYamlLogger;
import com.norsavo.phoenixshop.lib.common.utils.configuration.parser.ConfigurationFieldParser;
import com.norsavo.phoenixshop.lib.common.utils.typeresolver.TypeResolver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Stateful reader: the adapter factory, field parser, logger and last visited path live on the
 * instance and are shared by every nested call of one read.
 */
public class ConfigurationReader {

    /**
     * Consulted before any other rule in readObject, readMap and unserializeObject, so a
     * registered adapter overrides the default handling of annotated classes, lists, maps and
     * scalars.
     */
    @Getter
    private final AdaptersFactory adaptersFactory;
    /**
     * Post-processes every value that toPrimitiveObject returns, including enums and ItemStacks;
     * the default lambda returns its input unchanged.
     */
    @Getter
    @Setter
    private ConfigurationFieldParser fieldParser = data -> data;
    /**
     * Receives all warnings and errors; setSilent forwards to whichever logger is set at the time
     * of the call.
     */
    @Getter
    @Setter
    public ConfigYamlLogger logger = new BukkitYamlLogger();

    /**
     * Dotted absolute path of the YAML key currently being read, for example "shop.price" for key
     * "price" in section "shop". It is overwritten as the walk descends and is never reset, so
     * after a read it holds the last key visited.
     */
    @Getter
    private String cachedLoggedPath;

    /**
     * Create a config reader using a default adapters factory.
     */
    public ConfigurationReader() {
        // Delegates with a freshly built factory, so this reader starts with whatever adapters
        // that factory registers on its own.
        this(new AdaptersFactory());
    }

    /**
     * The factory is kept as given and is used for every lookup by this reader.
     */
    public ConfigurationReader(AdaptersFactory adaptersFactory) {
        this.adaptersFactory = adaptersFactory;
    }

    /**
     * Builds a new instance of clazz from the whole document, with no default value, so clazz
     * needs a public no-argument constructor. Failures never propagate: each is logged, and the
     * caller gets either the built object or null.
     */
    public <T extends Configuration> T readConfiguration(YamlConfiguration yaml, Class<T> clazz) {
        try {
            // rootObject is null here, so toComplexObject makes the new instance the root that
            // adapters see.
            return (T) toComplexObject(clazz, null, yaml.getConfigurationSection(""));
        } catch (WarningMissingArgumentException e) {
            logWarning(e);
            // A missing-argument warning at the top level still yields a usable result if the
            // partial object is a Configuration; otherwise the method falls through to null.
            if (e.getBuildedObject() instanceof Configuration)
                return (T) e.getBuildedObject();
        } catch (WarningException e) {
            logWarning(e);
        } catch (ErrorException e) {
            logger.errorAndFlush(cachedLoggedPath, e.getMessage());
        }

        // Reached on a plain warning, an error, or a partial object of the wrong type, so callers
        // must handle null.
        return null;
    }

    /**
     * Fills an existing object in place from a section, using the same per-field path lookup as
     * toComplexObject but without creating an instance. The object itself is passed as rootObject
     * to nested reads. An ErrorException or reflection failure stops the loop and is only logged;
     * fields set before it keep their new values, and the same object is returned.
     */
    public <T> T injectYamlSection(ConfigurationSection section, T object) {
        final Class<?> clazz = object.getClass();

        // Field holders pair each field with its owner object, so a field can be read and written
        // on an owner other than object itself.
        final List<ConfigurationUtilities.ConfigFieldHolder> fields = ConfigurationUtilities.getConfigFieldHolders(object);
        // An object with no config fields is returned untouched after a warning rather than
        // treated as an error.
        if (fields.isEmpty()) {
            this.logger.warningAndFlush(this.cachedLoggedPath, "Expected \"Complex Object\", founded \"" + clazz.getSimpleName() + "\".");
            return object;
        }
        try {
            for (ConfigurationUtilities.ConfigFieldHolder holder : fields) {
                final Field field = holder.getField();
                field.setAccessible(true);
                // The current value serves two purposes: it decides whether a missing key deserves
                // a warning, and it is passed as the default so nested objects are filled in
                // place.
                final Object fieldValue = field.get(holder.getOwner());
                final String fieldPath = ConfigurationUtilities.extractFieldPath(field);
                final ConfigField annotation = ConfigurationUtilities.getFieldAnnotation(field);
                // Lookup order is the main path first, then the legacy paths in declared order.
                // Example: main "price" with legacy ["cost"] and only "cost" present gives a
                // missing-key warning for "price", then reads "cost" with a legacy-path warning.
                final List<String> paths = Lists.newArrayList(annotation.legacyPaths());
                paths.add(0, fieldPath);
                for (String relativePath : paths) {
                    final Object sectionYamlValue = section.get(relativePath);
                    // Only the main path updates the logged path, so warnings about legacy keys
                    // are reported under the main path's location.
                    if (relativePath.equalsIgnoreCase(fieldPath)) {
                        this.cachedLoggedPath = this.getAbsolutePath(section, relativePath);
                    }

                    if (sectionYamlValue == null) {
                        // A missing key is silent when the field is null or still at its declared
                        // default; only a changed predefined value is reported.
                        if (fieldValue == null || ConfigurationUtilities.isAtDefault(holder.getOwner(), field)) continue;
                        // A single entry means no legacy paths exist, so the predefined value is
                        // kept and the loop ends.
                        if (paths.size() == 1) {
                            this.logger.warningAndFlush(this.cachedLoggedPath, "Can't find yaml for \"" + fieldPath + "\". Ignoring yaml value and using predefined value.");
                            continue;
                        }
                        this.logger.warningAndFlush(this.cachedLoggedPath, "Can't find yaml for \"" + relativePath + "\". Looking for legacy paths. " + (annotation.legacyPaths().length == 0 ? "" : Arrays.toString(annotation.legacyPaths())));
                        continue;
                    }
                    if (!relativePath.equalsIgnoreCase(fieldPath)) {
                        this.logger.warningAndFlush(this.cachedLoggedPath, "Founded legacy path \"" + relativePath + "\". Using as \"" + fieldPath + "\".");
                    }
                    try {
                        // The break makes the first successful path final; later legacy paths are
                        // not read.
                        field.set(holder.getOwner(), this.readObject(annotation, field.getGenericType(), fieldValue, sectionYamlValue, object));
                        break;
                    } catch (WarningMissingArgumentException ex) {
                        this.logWarning(ex);
                        // A missing-argument warning without a partial object counts as a failed
                        // path, so the next legacy path is tried.
                        if (ex.getBuildedObject() == null) continue;
                        field.set(holder.getOwner(), ex.getBuildedObject());
                        break;
                    }
                    catch (WarningException ex) {
                        // No break here, so a plain warning also moves on to the next path; if
                        // none succeed, the field keeps its previous value.
                        this.logWarning(ex);
                    }
                }
            }
        } catch (ErrorException | IllegalArgumentException | IllegalAccessException e) {
            this.logger.errorAndFlush(this.cachedLoggedPath, e.getMessage());
        }
        return object;
    }

    /**
     * Converts one YAML value to the given generic type. The branch order decides precedence:
     * adapter, annotated class, List, Map, then scalar. For example, a List field whose exact type
     * has an adapter never reaches readList.
     */
    private Object readObject(ConfigField configField, @NonNull Type type, Object defaultValue, @NonNull Object yamlValue, Object rootObject) throws WarningException, ErrorException {
        // The raw class is used for the instanceof-style checks below, while the full type is kept
        // for adapters and generics.
        final Class<?> clazz = TypeResolver.resolveClass(type);

        if (adaptersFactory.haveAdapter(type)) {
            try {
                // The reader passes itself in the context, so an adapter can call back into this
                // reader for nested values.
                return adaptersFactory.getAdapter(type).deserialize(new ConfigAdapter.ReaderContext(this, type, yamlValue, rootObject));
            } catch (WarningMissingArgumentException e) {
                // Each rethrow prefixes the adapter's class name and keeps the exception kind; the
                // missing-argument variant also keeps the partial object.
                throw new WarningMissingArgumentException("When using \"" + clazz.getSimpleName() + "\" adapter. " + e.getMessage(), e.getBuildedObject());
            } catch (WarningException e) {
                throw new WarningException("When using \"" + clazz.getSimpleName() + "\" adapter. " + e.getMessage());
            } catch (ErrorException e) {
                throw new ErrorException("When using \"" + clazz.getSimpleName() + "\" adapter. " + e.getMessage());
            }
        } else if (ConfigurationUtilities.containsConfigFields(clazz)) {
            // The current field value is passed as the default, so an existing nested object is
            // updated rather than replaced.
            return toComplexObject(type, defaultValue, yamlValue, rootObject);
        } else if (List.class.isAssignableFrom(clazz)) {
            // A raw List has no element type to convert to, so this is an error rather than a
            // warning.
            if (!(type instanceof ParameterizedType))
                throw new ErrorException("Expected ParameterizedType for class \"" + clazz.getSimpleName() + "\"");

            return readList(configField, (ParameterizedType) type, yamlValue, rootObject);
        } else if (Map.class.isAssignableFrom(clazz)) {
            if (!(type instanceof ParameterizedType))
                throw new ErrorException("Expected ParameterizedType for class \"" + clazz.getSimpleName() + "\"");

            return readMap(configField, (ParameterizedType) type, yamlValue, rootObject);
        } else if (yamlValue instanceof ConfigurationSection) {
            throw new WarningException("Expected \"" + clazz.getSimpleName() + "\", founded \"Yaml Section\"");
        }

        // Anything left, such as enums, numbers, strings and ItemStacks, goes to scalar
        // conversion.
        return toPrimitiveObject(clazz, yamlValue);
    }

    /**
     * @param type the type of list (ex: From "Map<String, List<String>>" only take the "List<String>")
     * @param yamlValue the object to parse into list
     * @return the list converted
     */
    private List<Object> readList(ConfigField configField, @NonNull ParameterizedType type, @NonNull Object yamlValue, Object rootObject) throws WarningException, ErrorException {
        // Elements are appended in YAML order. A failed element is dropped, or replaced by its
        // partial object, so the result can be shorter than the input.
        final List<Object> list = new ArrayList<>();

        // Only the first type argument is read; it is the element type.
        final Type argumentType = type.getActualTypeArguments()[0];

        if (argumentType instanceof ParameterizedType) {
            // This block only gets executed when a List contains another list or map
            if (!(yamlValue instanceof ConfigurationSection))
                throw new WarningException("Expected \"Yaml Section\", founded \"" + yamlValue.getClass().getSimpleName() + "\"");

            ConfigurationSection section = (ConfigurationSection) yamlValue;
            final ParameterizedType paramArgType = (ParameterizedType) argumentType;
            // The nested argument's raw type decides whether each entry becomes a list or a map.
            final Class<?> paramArgClazz = (Class<?>) paramArgType.getRawType();

            // Each section key yields one inner list in key order; the key names themselves are
            // not kept.
            if (List.class.isAssignableFrom(paramArgClazz)) {
                for (String key : section.getKeys(false)) {
                    this.cachedLoggedPath = this.getAbsolutePath(section, key);
                    final Object keyYamlValue = section.get(key);
                    try {
                        // Recursion passes paramArgType, so deeper nesting such as
                        // List<List<List<String>>> is handled one level per call.
                        list.add(Objects.requireNonNull(readList(configField, paramArgType, keyYamlValue, rootObject)));
                    } catch (WarningMissingArgumentException ex) {
                        // As in every loop here, a partial object is kept and a plain warning
                        // drops only this element.
                        logWarning(ex);
                        if (ex.getBuildedObject() != null) list.add(ex.getBuildedObject());
                    } catch (WarningException ex) {
                        logWarning(ex);
                    }
                }
            } else if (Map.class.isAssignableFrom(paramArgClazz)) {
                for (String key : section.getKeys(false)) {
                    this.cachedLoggedPath = this.getAbsolutePath(section, key);
                    final Object keyYamlValue = section.get(key);
                    try {
                        list.add(Objects.requireNonNull(readMap(configField, paramArgType, keyYamlValue, rootObject)));
                    } catch (WarningMissingArgumentException ex) {
                        logWarning(ex);
                        if (ex.getBuildedObject() != null) list.add(ex.getBuildedObject());
                    } catch (WarningException ex) {
                        logWarning(ex);
                    }
                }
            } else {
                throw new ErrorException("Expected \"List\" or \"Map\" as ParameterizedType, founded \"" + paramArgClazz.getSimpleName() + "\"");
            }

        } else if (configField != null && configField.compact() && !(yamlValue instanceof Collection) && !(yamlValue instanceof MemorySection)) {
            if (!(yamlValue instanceof String))
                throw new WarningException("Expected \"String\" for compacted list, founded \"" + yamlValue.getClass().getSimpleName() + "\"");

            // A compacted list is a single string that becomes one element
            final Object simplifiedObject = toPrimitiveObject(argumentType, yamlValue);

            // With discardEmptyLines set, an empty compact string gives an empty list instead of a
            // list holding one "".
            if (configField.discardEmptyLines() && simplifiedObject instanceof String && ((String) simplifiedObject).length() == 0) return list;
            list.add(simplifiedObject);
        } else if (yamlValue instanceof ConfigurationSection) {
            // Reads a list written as a yaml section, like:
            // List:
            //    one: Whatever
            //    two: whatever
            final ConfigurationSection section = (ConfigurationSection) yamlValue;
            // Keys are read in section order and only their values become elements.
            for (String key : section.getKeys(false)) {
                this.cachedLoggedPath = this.getAbsolutePath(section, key);
                final Object keyYamlValue = section.get(key);
                try {
                    final Object keyObject = Objects.requireNonNull(readObject(configField, argumentType, null, keyYamlValue, rootObject));
                    // Empty strings are dropped only after conversion, so fieldParser output
                    // decides what counts as empty.
                    if (configField.discardEmptyLines() && keyObject instanceof String && ((String) keyObject).length() == 0) continue;
                    list.add(keyObject);
                } catch (WarningMissingArgumentException ex) {
                    logWarning(ex);
                    if (ex.getBuildedObject() != null) list.add(ex.getBuildedObject());
                } catch (WarningException ex) {
                    logWarning(ex);
                }
            }
        } else if (!(yamlValue instanceof Collection)) {
            // A plain scalar for a non-compact list is rejected as a warning, and the caller keeps
            // its predefined value.
            throw new WarningException("Expected \"Yaml Section\" or \"Yaml List\", founded \"" + yamlValue.getClass().getSimpleName() + "\"");
        } else {
            // Elements of a YAML sequence are read with a null default, so complex elements are
            // always newly constructed.
            for (Object object : (Collection<?>) yamlValue) {
                // Element might be a list or anything.
                try {
                    // Mapping elements of a sequence arrive as plain Maps; readObject and
                    // toComplexObject turn them into sections.
                    final Object keyObject = Objects.requireNonNull(readObject(configField, argumentType, null, object, rootObject));
                    if (configField.discardEmptyLines() && keyObject instanceof String && ((String) keyObject).length() == 0) continue;
                    list.add(keyObject);
                } catch (WarningMissingArgumentException ex) {
                    logWarning(ex);
                    if (ex.getBuildedObject() != null) list.add(ex.getBuildedObject());
                } catch (WarningException ex) {
                    logWarning(ex);
                }
            }
        }

        return list;
    }

    /**
     * Builds the logged path. A section whose current path has length zero yields the bare key,
     * for example "title"; section "shop.items" with key "sword" yields "shop.items.sword".
     */
    private String getAbsolutePath(ConfigurationSection section, String relative) {
        return section.getCurrentPath().length() == 0 ? relative : section.getCurrentPath() + "." + relative;
    }

    /**
     * Reads a YAML section into a LinkedHashMap, so entries keep the section's key order. Keys can
     * be String, Integer or enum only; any other key type, including a generic one, is an
     * ErrorException before any entry is read.
     */
    private Map<Object, Object> readMap(ConfigField configField, @NonNull ParameterizedType type, @NonNull Object yamlValue, Object rootObject) throws ErrorException, WarningException {
        final Map<Object, Object> map = new LinkedHashMap<>();

        final Type keyArgumentType = type.getActualTypeArguments()[0];
        // The declared value type is kept separately because valueArgumentType may be replaced by
        // the adapter's serialized type below, while the non-generic branch needs the declared
        // type.
        final Type originalValueArgumentType = type.getActualTypeArguments()[1];
        Type valueArgumentType = type.getActualTypeArguments()[1];

        if (keyArgumentType instanceof ParameterizedType || !(keyArgumentType instanceof Class)
                || (!((Class<?>) keyArgumentType).equals(String.class) && !((Class<?>) keyArgumentType).equals(Integer.class) && !Enum.class.isAssignableFrom((Class<?>) keyArgumentType)))
            throw new ErrorException("Expected \"String\", \"Integer\" or \"Enum\" key for a Map, founded \"" + keyArgumentType.getTypeName() + "\"");

        // When the value type has an adapter, the adapter's type argument at index 1 decides which
        // branch reads the YAML. For example, an adapter whose serialization type is a
        // parameterized List sends every entry through the list branch.
        ConfigAdapter adapter = adaptersFactory.getAdapter(valueArgumentType);
        if (adapter != null) {
            final ParameterizedType adapterType = (ParameterizedType) TypeResolver.reify(ConfigAdapter.class, adapter.getClass());
            final Type serializationType = adapterType.getActualTypeArguments()[1];
            valueArgumentType = serializationType;
        }

        // Generic value types need a section whose keys become map keys and whose values are the
        // nested collections.
        if (valueArgumentType instanceof ParameterizedType) {
            if (!(yamlValue instanceof ConfigurationSection))
                throw new WarningException("Expected \"Yaml Section\", founded \"" + yamlValue.getClass().getSimpleName() + "\"");

            ConfigurationSection section = (ConfigurationSection) yamlValue;
            final ParameterizedType paramArgType = (ParameterizedType) valueArgumentType;
            final Class<?> paramArgClazz = (Class<?>) paramArgType.getRawType();

            if (List.class.isAssignableFrom(paramArgClazz)) {
                for (String key : section.getKeys(false)) {
                    this.cachedLoggedPath = this.getAbsolutePath(section, key);
                    final Object keyYamlValue = section.get(key);
                    try {
                        // With an adapter, the adapter gets the raw YAML value and the
                        // serialization type; without one, the value is read as a nested list.
                        Object keyObject = Objects.requireNonNull(adapter != null ? adapter.deserialize(new ConfigAdapter.ReaderContext(this, valueArgumentType, keyYamlValue, rootObject))
                                : readList(configField, paramArgType, keyYamlValue, rootObject));
                        Object keyForMap;
                        final Class<?> keyArgumentClazz = (Class<?>) keyArgumentType;
                        if (Enum.class.isAssignableFrom(keyArgumentClazz)) {
                            // Enum keys are upper-cased first, so yaml key "diamond" maps to
                            // constant DIAMOND. An unknown name throws IllegalArgumentException
                            // from Enum.valueOf. That exception is logged as a warning below and
                            // the entry is skipped.
                            keyForMap = Enum.valueOf((Class) keyArgumentType, key.toUpperCase());
                        } else if (keyArgumentClazz.equals(Integer.class)) {
                            // A non-numeric key such as "a" throws NumberFormatException, which
                            // is handled the same way.
                            keyForMap = Integer.valueOf(key);
                        } else {
                            keyForMap = key;
                        }
                        // A later key that converts to the same map key, such as "diamond" and
                        // "DIAMOND" for an enum key, overwrites the earlier entry.
                        map.put(keyForMap, keyObject);
                    } catch (WarningMissingArgumentException ex) {
                        logWarning(ex);
                        if (ex.getBuildedObject() != null) map.put(key, ex.getBuildedObject());
                    } catch (WarningException ex) {
                        logWarning(ex);
                    } catch (IllegalArgumentException ex) {
                        logWarning(new WarningException("Invalid key \"" + key + "\" for \"" + keyArgumentType.getTypeName() + "\""));
                    }
                }
            } else if (Map.class.isAssignableFrom(paramArgClazz)) {
                for (String key : section.getKeys(false)) {
                    this.cachedLoggedPath = this.getAbsolutePath(section, key);
                    final Object keyYamlValue = section.get(key);
                    try {
                        // This branch always reads the nested map with readMap, whether or not an
                        // adapter was found.
                        Object keyObject = Objects.requireNonNull(readMap(configField, paramArgType, keyYamlValue, rootObject));
                        Object keyForMap;
                        final Class<?> keyArgumentClazz = (Class<?>) keyArgumentType;
                        if (Enum.class.isAssignableFrom(keyArgumentClazz)) {
                            keyForMap = Enum.valueOf((Class) keyArgumentType, key.toUpperCase());
                        } else if (keyArgumentClazz.equals(Integer.class)) {
                            keyForMap = Integer.valueOf(key);
                        } else {
                            keyForMap = key;
                        }
                        map.put(keyForMap, keyObject);
                    } catch (WarningMissingArgumentException ex) {
                        logWarning(ex);
                        if (ex.getBuildedObject() != null) map.put(key, ex.getBuildedObject());
                    } catch (WarningException ex) {
                        logWarning(ex);
                    } catch (IllegalArgumentException ex) {
                        logWarning(new WarningException("Invalid key \"" + key + "\" for \"" + keyArgumentType.getTypeName() + "\""));
                    }
                }
            } else {
                throw new ErrorException("Expected \"List\" or \"Map\" as ParameterizedType, founded \"" + paramArgClazz.getSimpleName() + "\"");
            }

        } else if (!(yamlValue instanceof ConfigurationSection)) {
            // Non-generic map values still need a section; a scalar or sequence is a warning.
            throw new WarningException("Expected \"Yaml Section\", founded \"" + yamlValue.getClass().getSimpleName() + "\"");
        } else {
            final ConfigurationSection section = (ConfigurationSection) yamlValue;
            for (String key : section.getKeys(false)) {
                this.cachedLoggedPath = this.getAbsolutePath(section, key);
                final Object keyYamlValue = section.get(key);
                try {
                    // The declared value type is passed, so readObject chooses the adapter itself
                    // when one exists.
                    Object keyObject = Objects.requireNonNull(readObject(configField, originalValueArgumentType, null, keyYamlValue, rootObject));
                    Object keyForMap;
                    final Class<?> keyArgumentClazz = (Class<?>) keyArgumentType;
                    if (Enum.class.isAssignableFrom(keyArgumentClazz)) {
                        keyForMap = Enum.valueOf((Class) keyArgumentType, key.toUpperCase());
                    } else if (keyArgumentClazz.equals(Integer.class)) {
                        keyForMap = Integer.valueOf(key);
                    } else {
                        keyForMap = key;
                    }
                    map.put(keyForMap, keyObject);
                } catch (WarningMissingArgumentException ex) {
                    logWarning(ex);
                    if (ex.getBuildedObject() != null) map.put(key, ex.getBuildedObject());
                } catch (WarningException ex) {
                    logWarning(ex);
                } catch (IllegalArgumentException ex) {
                    logWarning(new WarningException("Invalid key \"" + key + "\" for \"" + keyArgumentType.getTypeName() + "\""));
                }
            }
        }

        // A map that is empty or missing failed entries is returned rather than treated as a
        // failure.
        return map;
    }

    /**
     * Converts a yaml value to a complex object without a root object.
     */
    public Object toComplexObject(Type type, Object defaultValue, Object yamlValue) throws WarningException, ErrorException {
        return toComplexObject(type, defaultValue, yamlValue, null);
    }

    /**
     * Builds or fills an annotated class from YAML. The type must be a plain Class. The first
     * non-null rootObject in a chain of calls is passed down unchanged, so adapters at any depth
     * see the outermost object being built.
     */
    public Object toComplexObject(Type type, Object defaultValue, Object yamlValue, Object rootObject) throws WarningException, ErrorException {
        if (type instanceof ParameterizedType)
            throw new ErrorException("Expected \"Variable Type\", founded \"" + type.getTypeName() + "\"");

        final Class<?> clazz = (Class<?>) type;
        try {
            // Serializable classes take precedence over section reading and must be given a single
            // string.
            if (ConfigurationUtilities.isSerializable(clazz)) {
                if (!(yamlValue instanceof String))
                    throw new WarningException("Expected \"String\" for serialization, founded \"" + yamlValue.getClass().getSimpleName() + "\"");

                final Serializable serializableAnnotation = ConfigurationUtilities.getSerializableAnnotation(clazz);
                return unserializeObject(serializableAnnotation, type, new ConfigurationTokenizer((String) yamlValue, ConfigurationUtilities.extractSafeSeparator(serializableAnnotation)), rootObject);
            }

            // An existing default is filled in place; otherwise a public no-argument constructor
            // is required.
            final Object instance = defaultValue == null ? clazz.getConstructor().newInstance() : defaultValue;
            // With no root supplied, this instance becomes the root for its nested reads.
            final Object effectiveRootObject = rootObject != null ? rootObject : instance;

            final List<ConfigurationUtilities.ConfigFieldHolder> fields = ConfigurationUtilities.getConfigFieldHolders(instance);
            if (fields.size() == 0)
                throw new ErrorException("Expected \"Complex Object\", founded \"" + yamlValue.getClass().getSimpleName() + "\"");

            // A plain Map, as found for mapping elements inside a YAML list, is wrapped into a
            // section first. Its paths then start at the wrapped map, so logged paths for its
            // fields are bare keys.
            if (yamlValue instanceof Map)
                yamlValue = toSection((Map<?, ?>) yamlValue);

            if (!(yamlValue instanceof ConfigurationSection))
                throw new WarningException("Expected \"Yaml Section\" for \"Complex Object\", founded \"" + yamlValue.getClass().getSimpleName() + "\"");

            final ConfigurationSection section = (ConfigurationSection) yamlValue;

            // Same path lookup as injectYamlSection: main path, then legacy paths, first success
            // wins, and warnings move on to the next path.
            for (ConfigurationUtilities.ConfigFieldHolder holder : fields) {
                final Field field = holder.getField();
                field.setAccessible(true);

                final Object fieldValue = field.get(holder.getOwner());
                final String fieldPath = ConfigurationUtilities.extractFieldPath(field);
                final ConfigField annotation = ConfigurationUtilities.getFieldAnnotation(field);
                final List<String> paths = Lists.newArrayList(annotation.legacyPaths());
                paths.add(0, fieldPath);

                for (String relativePath : paths) {
                    final Object sectionYamlValue = section.get(relativePath);

                    if (relativePath.equalsIgnoreCase(fieldPath))
                        cachedLoggedPath = getAbsolutePath(section, relativePath);

                    if (sectionYamlValue == null) {
                        // Missing yaml is only reported for fields holding a non-default value
                        if (fieldValue == null || ConfigurationUtilities.isAtDefault(holder.getOwner(), field)) continue;

                        if (paths.size() == 1) {
                            logger.warningAndFlush(cachedLoggedPath, "Can't find yaml for \"" + fieldPath + "\". Ignoring yaml value and using predefined value.");
                        } else {
                            logger.warningAndFlush(cachedLoggedPath, "Can't find yaml for \"" + relativePath + "\". Looking for legacy paths. " + (annotation.legacyPaths().length == 0 ? "" : Arrays.toString(annotation.legacyPaths())));
                        }
                        continue;
                    }

                    if (!relativePath.equalsIgnoreCase(fieldPath))
                        logger.warningAndFlush(cachedLoggedPath, "Founded legacy path \"" + relativePath + "\". Using as \"" + fieldPath + "\".");

                    try {
                        // The effective root is passed instead of rootObject, so top-level calls
                        // still hand a root object to adapters.
                        field.set(holder.getOwner(), readObject(annotation, field.getGenericType(), fieldValue, sectionYamlValue, effectiveRootObject));
                        break;
                    } catch (WarningMissingArgumentException ex) {
                        logWarning(ex);
                        if (ex.getBuildedObject() == null) continue;
                        field.set(holder.getOwner(), ex.getBuildedObject());
                        break;
                    } catch (WarningException ex) {
                        logWarning(ex);
                    }
                }
            }

            return instance;

        }
        catch (InvocationTargetException | InstantiationException | NoSuchMethodException e) {
            throw new ErrorException("No default constructor was found for \"" + clazz.getSimpleName() + "\"");
        }
        catch (IllegalArgumentException | IllegalAccessException e) {
            // Reflection access or type-mismatch problems become errors, which stop the whole
            // object.
            throw new ErrorException(e.getMessage());
        }
    }

    /**
     * Copies a plain map into a new in-memory section. Keys go through String.valueOf, so an
     * integer key 5 becomes "5".
     */
    private static ConfigurationSection toSection(Map<?, ?> map) {
        final MemoryConfiguration section = new MemoryConfiguration();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            final String key = String.valueOf(entry.getKey());
            // Nested maps become subsections so that they can be read as complex objects; every
            // other value is stored as it is.
            if (entry.getValue() instanceof Map)
                section.createSection(key, (Map<String, Object>) entry.getValue());
            else
                section.set(key, entry.getValue());
        }
        return section;
    }

    /**
     * Convenience overload with no root; the built instance becomes its own root.
     */
    public Object unserializeObject(Serializable serializableAnnotation, Type type, ConfigurationTokenizer tokenizer) throws WarningException, ErrorException {
        return unserializeObject(serializableAnnotation, type, tokenizer, null);
    }

    /**
     * Rebuilds an annotated class from tokens, one token per config field in the order returned by
     * getConfigFields. Missing tokens end the build with a WarningMissingArgumentException that
     * carries the partial instance; leftover tokens are not checked.
     */
    public Object unserializeObject(
            Serializable serializableAnnotation,
            Type type,
            ConfigurationTokenizer tokenizer,
            Object rootObject
    ) throws WarningException, ErrorException {
        final Class<?> clazz = (Class<?>) type;
        final List<Field> fields = ConfigurationUtilities.getConfigFields(clazz);

        // A class without config fields is converted from the tokenizer's whole string as a
        // scalar.
        if (fields.size() == 0)
            return toPrimitiveObject(type, tokenizer.getStr());
        try {
            // Always a fresh instance; unlike toComplexObject, no default value is reused.
            final Object instance = clazz.getConstructor().newInstance();
            final Object effectiveRootObject = rootObject != null ? rootObject : instance;
            int i = 0;
            for (Field field : fields) {
                // Non-config fields are skipped without consuming a token or counting toward i.
                if (!ConfigurationUtilities.isConfigField(field)) continue;

                field.setAccessible(true);

                // Example: two fields and one token. The first field is set and i becomes 1; the
                // second throws "Expected 2 arguments, founded 1 argument(s)" with the partial
                // instance.
                if (!tokenizer.hasToken()) {
                    throw new WarningMissingArgumentException("Expected " + fields.size() + " arguments, founded " + i + " argument(s)", instance);
                }

                // A generic field is read from a single token that is split again into its own
                // elements.
                if (field.getGenericType() instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
                    Type argumentType = parameterizedType.getActualTypeArguments()[0];

                    // Nested generics such as List<List<String>> are rejected because one token
                    // can hold only one level of elements.
                    if (argumentType instanceof ParameterizedType)
                        throw new ErrorException("Expected \"Variable Type\", founded \"Parameterized Type\"");

                    if (argumentType instanceof ParameterizedType && !List.class.isAssignableFrom((Class<?>) parameterizedType.getRawType()))
                        throw new ErrorException("Only allowed \"List\", founded \"" + parameterizedType.getRawType().getClass().getSimpleName() + "\"");

                    final ConfigAdapter adapter = adaptersFactory.getAdapter(argumentType);

                    final List<Object> list = new ArrayList<>();
                    // The inner tokenizer reuses the outer separator, and each element is taken
                    // from it until it is empty.
                    final ConfigurationTokenizer tokenizer2 = new ConfigurationTokenizer(tokenizer.nextTokenAsArray(), tokenizer.getSeparator());
                    while (tokenizer2.hasToken()) {
                        try {
                            if (adapter != null) {
                                // For adapter elements, the token is first rebuilt as the
                                // adapter's serialization type and then converted by the adapter.
                                final ParameterizedType adapterType = (ParameterizedType) TypeResolver.reify(ConfigAdapter.class, adapter.getClass());
                                final Type serializationType = adapterType.getActualTypeArguments()[1];
                                list.add(adapter.deserialize(new ConfigAdapter.ReaderContext(this, serializationType, unserializeObject(
                                        serializableAnnotation,
                                        serializationType,
                                        new ConfigurationTokenizer(tokenizer2.nextToken(), tokenizer.getSeparator()),
                                        effectiveRootObject
                                ), effectiveRootObject)));
                            } else if (ConfigurationUtilities.containsConfigFields(argumentType)) {
                                list.add(unserializeObject(serializableAnnotation, argumentType, new ConfigurationTokenizer(tokenizer2.nextTokenAsObject(), tokenizer.getSeparator()), effectiveRootObject));
                            } else {
                                list.add(toPrimitiveObject(argumentType, tokenizer2.nextToken()));
                            }
                        } catch (WarningMissingArgumentException ex) {
                            // A bad element is dropped or replaced by its partial object; the
                            // other elements are still read.
                            logWarning(ex);
                            if (ex.getBuildedObject() != null) list.add(ex.getBuildedObject());
                        } catch (WarningException ex) {
                            logWarning(ex);
                        }
                    }
                    // The list replaces the field's value as a whole, even when it is empty.
                    field.set(instance, list);
                } else {
                    try {
                        ConfigAdapter adapter;
                        // Non-generic fields check for an adapter on their exact generic type
                        // before anything else.
                        if ((adapter = adaptersFactory.getAdapter(field.getGenericType())) != null) {
                            final ParameterizedType adapterType = (ParameterizedType) TypeResolver.reify(ConfigAdapter.class, adapter.getClass());
                            final Type serializationType = adapterType.getActualTypeArguments()[1];

                            // The two calls differ only in how the token is taken:
                            // nextTokenAsObject when the serialization type has config fields, and
                            // nextToken otherwise.
                            if (ConfigurationUtilities.containsConfigFields(serializationType))
                                field.set(instance, adapter.deserialize(new ConfigAdapter.ReaderContext(
                                        this,
                                        serializationType,
                                        unserializeObject(
                                                serializableAnnotation,
                                                serializationType,
                                                new ConfigurationTokenizer(tokenizer.nextTokenAsObject(), tokenizer.getSeparator()),
                                                effectiveRootObject
                                        ),
                                        effectiveRootObject
                                )));
                            else
                                field.set(instance, adapter.deserialize(new ConfigAdapter.ReaderContext(
                                        this,
                                        serializationType,
                                        unserializeObject(
                                                serializableAnnotation,
                                                serializationType,
                                                new ConfigurationTokenizer(tokenizer.nextToken(), tokenizer.getSeparator()),
                                                effectiveRootObject
                                        ),
                                        effectiveRootObject
                                )));
                        } else {
                            // Annotated field types recurse with a tokenizer built from
                            // nextTokenAsObject; other types are converted from the next token as
                            // scalars.
                            if (ConfigurationUtilities.containsConfigFields(field.getGenericType()))
                                field.set(instance, unserializeObject(serializableAnnotation, field.getGenericType(), new ConfigurationTokenizer(tokenizer.nextTokenAsObject(), tokenizer.getSeparator()), effectiveRootObject));
                            else
                                field.set(instance, toPrimitiveObject(field.getGenericType(), tokenizer.nextToken()));
                        }
                    } catch (WarningMissingArgumentException ex) {
                        // A warning on one field leaves that field at its constructed value and
                        // does not stop the remaining fields.
                        logWarning(ex);
                        if (ex.getBuildedObject() != null) field.set(instance, ex.getBuildedObject());
                    } catch (WarningException ex) {
                        logWarning(ex);
                    }
                }
                // Counts the fields handled, including ones that failed with a warning, for the
                // missing-argument message.
                i++;
            }
            return instance;
        } catch (InvocationTargetException | InstantiationException | NoSuchMethodException e) {
            throw new ErrorException("No default constructor was found for \"" + clazz.getSimpleName() + "\"");
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new ErrorException(e.getMessage());
        }
    }

    /**
     * Converts a scalar YAML value to the target class, and every result passes through
     * fieldParser. A failed parse is a WarningException; a class with no rule here is an
     * ErrorException.
     */
    public Object toPrimitiveObject(Type type, Object object) throws ErrorException, WarningException {
        if (type instanceof ParameterizedType)
            throw new ErrorException("Expected \"Variable Type\", founded \"Parameterized Type\"");

        final Class<?> clazz = TypeResolver.resolveClass(type);

        if (ConfigurationUtilities.containsConfigFields(clazz)) {
            throw new ErrorException("Can't convert \"Complex Object\" to \"Primitive Type\"");
        } else if (Enum.class.isAssignableFrom(clazz)) {
            if (!(object instanceof String)) {
                throw new WarningException("Expected \"String\" for \"Enum\", founded \"" + clazz.getSimpleName() + "\"");
            }
            try {
                // Enum names must match exactly here; "diamond" does not give DIAMOND, unlike map
                // keys, which are upper-cased first.
                return fieldParser.parse(Enum.valueOf((Class) clazz, object.toString()));
            } catch (IllegalArgumentException e) {
                throw new WarningException("Unknown \"" + clazz.getSimpleName() + "\" value \"" + object + "\"");
            }
        } else if (ItemStack.class.isAssignableFrom(clazz)) {
            // ItemStack values are passed to fieldParser as they are, with no conversion.
            return fieldParser.parse(object);
        } else {
            try {
                if (Boolean.class.isAssignableFrom(clazz)) {
                    // Boolean.parseBoolean never fails: any text other than "true" in any case,
                    // for example "yes", gives false.
                    return fieldParser.parse(Boolean.parseBoolean(object.toString()));
                } else if (Integer.class.isAssignableFrom(clazz)) {
                    // A YAML number read as a Double is truncated, so 2.9 becomes 2; other values
                    // are parsed from their text.
                    if (object instanceof Double)
                        return fieldParser.parse((int) Double.parseDouble(object.toString()));
                    else
                        return fieldParser.parse(Integer.parseInt(object.toString()));
                } else if (Long.class.isAssignableFrom(clazz)) {
                    return fieldParser.parse(Long.parseLong(object.toString()));
                } else if (BigInteger.class.isAssignableFrom(clazz)) {
                    return fieldParser.parse(new BigInteger(object.toString()));
                } else if (Double.class.isAssignableFrom(clazz)) {
                    return fieldParser.parse(Double.parseDouble(object.toString()));
                } else if (Short.class.isAssignableFrom(clazz)) {
                    return fieldParser.parse(Short.parseShort(object.toString()));
                } else if (Float.class.isAssignableFrom(clazz)) {
                    return fieldParser.parse(Float.parseFloat(object.toString()));
                } else if (String.class.isAssignableFrom(clazz)) {
                    return fieldParser.parse(object.toString());
                }
            } catch (Exception e) {
                // Any exception during parsing, such as "abc" for an Integer, becomes a warning,
                // so the caller keeps its predefined value.
                throw new WarningException("Expected \"" + clazz.getSimpleName() + "\", founded \"" + object.getClass().getSimpleName() + "\"");
            }

            // Reached only when the class is none of the handled boxed types, BigInteger or
            // String.
            throw new ErrorException("Unknown object class \"" + clazz.getSimpleName() + "\", perhaps don't have any config fields or any adapter?");
        }
    }

    /**
     * Logs under the current cachedLoggedPath, so the path reflects the last key reached before
     * the exception was caught.
     */
    private void logWarning(WarningException ex) {
        // A partial object is announced as partly filled; any other warning says the predefined
        // value is kept.
        if (ex instanceof WarningMissingArgumentException)
            logger.warningAndFlush(this.cachedLoggedPath, ex.getMessage() + ". Filling the rest with predefined value.");
        else
            logger.warningAndFlush(this.cachedLoggedPath, ex.getMessage() + ". Ignoring yaml value and using predefined value.");
    }

    /**
     * Only affects the logger set at the time of the call; a logger set later keeps its own state.
     */
    public void setSilent(boolean state) {
        logger.setSilent(state);
    }
}
