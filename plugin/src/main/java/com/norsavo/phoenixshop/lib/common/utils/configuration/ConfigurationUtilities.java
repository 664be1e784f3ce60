package com.norsavo.phoenixshop.lib.common.utils.configuration;

import com.google.common.primitives.Primitives;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.After;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.LoadFirst;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.Serializable;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang.Validate;

public class ConfigurationUtilities {
    @AllArgsConstructor
    @Getter
    public static final class ConfigFieldHolder {
        private final Object owner;
        private final Field field;
    }

    /**
     * Default serialization settings used where a type carries no Serializable annotation of its
     * own.
     */
    public static final Serializable GENERIC_SERIALIZATION = new Serializable() {
        @Override
        public String separator() {
            return ";";
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            return Serializable.class;
        }
    };

    private ConfigurationUtilities() {

    }

    public static boolean isConfigField(Field field) {
        return field.getAnnotation(ConfigField.class) != null;
    }

    public static ConfigField getFieldAnnotation(Field field) {
        Validate.isTrue(isConfigField(field), field.toString() + " is not a config field.");

        return field.getAnnotation(ConfigField.class);
    }

    public static boolean isSerializable(Type type) {
        return type instanceof Class && isSerializable((Class<?>)type);
    }

    public static boolean isSerializable(Class<?> clazz) {
        return clazz.getAnnotation(Serializable.class) != null;
    }

    public static Serializable getSerializableAnnotation(Class<?> clazz) {
        Validate.isTrue(isSerializable(clazz), clazz.getSimpleName() + " is not serializable.");
        return clazz.getAnnotation(Serializable.class);
    }
    public static boolean isPrimitiveType(Class<?> clazz) {
        // True for primitives, their wrappers and String.
        return Primitives.isWrapperType(Primitives.wrap(clazz)) || clazz.equals(String.class);
    }

    public static String extractFieldPath(Field field) {
        ConfigField f = ConfigurationUtilities.getFieldAnnotation(field);

        // A blank path falls back to the field name passed through camelToFixedString with "-" as
        // the joiner.
        return f.path().trim().length() == 0 ? normalizePath(field.getName()) : f.path();
    }

    public static String extractSafeSeparator(Serializable serializable) throws ErrorException {
        String separator = serializable.separator();
        // Commas are rejected as separators.
        if (separator.contains(",")) {
            throw new ErrorException("Separator \"" + separator + "\" not allowed for serialization");
        }

        return separator;
    }

    public static List<Field> getConfigFields(Class<?> clazz) {
        List<Class<?>> classHierarchy = new ArrayList<>();
        // Stops before Object, which has no config fields; the list is then reversed so superclass
        // fields come first.
        while (clazz.getSuperclass() != null) {
            classHierarchy.add(clazz);
            clazz = clazz.getSuperclass();
        }

        Collections.reverse(classHierarchy);

        List<Field> loadFirstFields = new ArrayList<>();
        List<Field> orderedFields = new ArrayList<>();

        for (Class<?> subClazz : classHierarchy) {
            for (Field field : subClazz.getDeclaredFields()) {
                if (ConfigurationUtilities.isConfigField(field)) {
                    if (field.getAnnotation(LoadFirst.class) != null) {
                        loadFirstFields.add(field);
                    } else {
                        orderedFields.add(field);
                    }
                }
            }
        }

        // Fields marked LoadFirst are moved ahead of all others, each group keeping
        // superclass-first declaration order.
        List<Field> finalFields = new ArrayList<>(loadFirstFields.size() + orderedFields.size());
        finalFields.addAll(loadFirstFields);
        finalFields.addAll(orderedFields);

        return finalFields;
    }

    public static List<ConfigFieldHolder> getConfigFieldHolders(Object object) {
        List<ConfigFieldHolder> orderedFields = new ArrayList<>();

        for (Field field : getConfigFields(object.getClass())) {
            orderedFields.add(new ConfigFieldHolder(object, field));
        }

        if (object instanceof Configuration) {
            Configuration configuration = (Configuration) object;

            // Module fields are appended after the owner's own fields and are bound to the module
            // instance.
            for (Configuration module : configuration.getRegisteredModules()) {
                for (Field field : getConfigFields(module.getClass())) {
                    orderedFields.add(new ConfigFieldHolder(module, field));
                }
            }
        }

        // Apply @After — one anchor per field, no recursion
        for (ConfigFieldHolder holder : new ArrayList<>(orderedFields)) {
            int i = orderedFields.indexOf(holder);
            After after = holder.getField().getAnnotation(After.class);
            if (after != null && after.value().trim().length() != 0) {
                // Anchors match by field name or config path, ignoring case, and the last match
                // wins; the moved field itself is excluded.
                int anchorIdx = findLastAnchorIndex(orderedFields, after.value(), holder);
                if (anchorIdx != -1) {
                    orderedFields.remove(i);
                    int targetIdx = anchorIdx + 1;
                    // Removing an earlier element shifts the anchor left by one; moving index 1
                    // after an anchor at 4 inserts at 4.
                    if (i < targetIdx) {
                        targetIdx--;
                    }
                    orderedFields.add(Math.min(targetIdx, orderedFields.size()), holder);
                }
            }
        }

        return orderedFields;
    }

    public static int countConfigFields(Class<?> clazz) {
        int amount = 0;

        // Counts fields through the whole hierarchy except Object, matching getConfigFields.
        while (clazz.getSuperclass() != null) {
            for (Field field : clazz.getDeclaredFields()) {
                if (ConfigurationUtilities.isConfigField(field)) {
                    amount++;
                }
            }

            clazz = clazz.getSuperclass();
        }

        return amount;
    }

    public static boolean containsConfigFields(Type type) {
        return type instanceof Class && containsConfigFields((Class<?>)type);
    }

    public static boolean containsConfigFields(Class<?> clazz) {
        return countConfigFields(clazz) > 0;
    }

    public static String joinPath(String first, String second) {
        if (first == null || first.length() == 0) {
            return second;
        }
        if (second == null || second.length() == 0) {
            return first;
        }

        return first + "." + second;
    }

    public static String normalizePath(String path) {
        return StringUtil.camelToFixedString(path, "-");
    }

    public static boolean isAbstractClass(Class<?> clazz) {
        // Enums, primitives, wrappers and String count as concrete; any other class is abstract
        // only if it is itself declared abstract, whatever its superclasses are.
        if (clazz.isEnum() || Primitives.unwrap(clazz).isPrimitive() || clazz.equals(String.class)) {
            return false;
        }

        final boolean isAbstractClass = Modifier.isAbstract(clazz.getModifiers());
        return isAbstractClass;
    }

    public static boolean matchesAnchor(Field field, String anchor) {
        if (field == null || anchor == null) {
            return false;
        }

        final String normalizedAnchor = anchor.trim();
        if (normalizedAnchor.length() == 0) {
            return false;
        }

        final String fieldName = field.getName();
        final String fieldPath = extractFieldPath(field);

        return fieldName.equalsIgnoreCase(normalizedAnchor)
                || fieldPath.equalsIgnoreCase(normalizedAnchor);
    }

    public static int findLastAnchorIndex(List<Field> fields, String anchor) {
        return findLastAnchorIndex(fields, anchor, null);
    }

    public static int findLastAnchorIndex(List<Field> fields, String anchor, Field excludedField) {
        if (fields == null || anchor == null) {
            return -1;
        }

        final String normalizedAnchor = anchor.trim();
        if (normalizedAnchor.length() == 0) {
            return -1;
        }

        int lastIndex = -1;
        for (int index = 0; index < fields.size(); index++) {
            Field field = fields.get(index);
            if (excludedField != null && field == excludedField) {
                continue;
            }
            if (matchesAnchor(field, normalizedAnchor)) {
                lastIndex = index;
            }
        }

        return lastIndex;
    }

    private static int findLastAnchorIndex(List<ConfigFieldHolder> fields, String anchor, ConfigFieldHolder excludedHolder) {
        Field excludedField = excludedHolder != null ? excludedHolder.getField() : null;
        return findLastAnchorIndex(extractFields(fields), anchor, excludedField);
    }

    private static List<Field> extractFields(List<ConfigFieldHolder> holders) {
        List<Field> fields = new ArrayList<>(holders.size());
        for (ConfigFieldHolder holder : holders) {
            fields.add(holder.getField());
        }

        return fields;
    }

    private static final Map<Class<?>, Object> PRISTINE_INSTANCES = new ConcurrentHashMap<>();
    private static final Object NO_PRISTINE = new Object();

    public static boolean isCompact(Class<?> clazz) {
        return clazz != null && clazz.isAnnotationPresent(CompactConfig.class);
    }

    public static Object getPristineInstance(Class<?> clazz) {
        if (clazz == null) return null;
        // One pristine instance per class, made with the no-arg constructor; a failure is cached
        // as NO_PRISTINE so construction is not retried.
        Object pristine = PRISTINE_INSTANCES.computeIfAbsent(clazz, c -> {
            try {
                Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            } catch (Throwable ignored) {
                return NO_PRISTINE;
            }
        });
        return pristine == NO_PRISTINE ? null : pristine;
    }

    /**
     * True only for CompactConfig classes whose field equals the pristine instance's value; fields
     * marked always, or classes without a pristine instance, are never at default.
     */
    public static boolean isAtDefault(Object owner, Field field) {
        if (owner == null || field == null) return false;
        if (!isCompact(owner.getClass())) return false;
        final ConfigField cf = field.getAnnotation(ConfigField.class);
        if (cf != null && cf.always()) return false;
        Object pristine = getPristineInstance(owner.getClass());
        if (pristine == null) return false;
        try {
            field.setAccessible(true);
            return Objects.equals(field.get(owner), field.get(pristine));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
