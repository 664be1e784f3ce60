/*
 * Maps a reflective Type to the ConfigAdapter that converts values of that type to and from their
 * configuration form. getAdapter first looks for an @Adaptable annotation on a plain class and
 * builds that adapter, then scans the registered adapters in insertion order and returns the first
 * one whose handled type (its first generic argument) accepts the requested type. The constructor
 * installs the built-in adapters, and registerAdapter appends more after them, so built-ins are
 * tried first. Lookups and registration both lock on the adapters set.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.BukkitColorAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.BukkitItemStackAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.BukkitLocationAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.BukkitPotionEffectTypeAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.BukkitVectorAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.BukkitWorldAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.ComplexMaterialAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.JavaColorAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.MaterialAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.RichItemAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.SlotCompoundAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.collections.EnumSetCollectionAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.collections.LinkedHashSetCollectionAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults.collections.SetCollectionAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.typeresolver.TypeResolver;
import com.norsavo.phoenixshop.lib.common.utils.typeresolver.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

@Getter
public class AdaptersFactory {

    /**
     * Insertion order sets match priority during the scan; adding an instance that is already
     * present leaves it at its first position.
     */
    private Set<ConfigAdapter<?, ?>> adapters = new LinkedHashSet<>();

    /**
     * The narrower set adapters (EnumSet, LinkedHashSet) are added ahead of the general Set
     * adapter so the scan reaches them first.
     */
    public AdaptersFactory() {
        adapters.add(new SlotCompoundAdapter());
        adapters.add(new MaterialAdapter());
        adapters.add(new ComplexMaterialAdapter());
        adapters.add(new RichItemAdapter());
        adapters.add(new JavaColorAdapter());
        adapters.add(new BukkitColorAdapter());
        adapters.add(new BukkitItemStackAdapter());
        adapters.add(new BukkitLocationAdapter());
        adapters.add(new BukkitWorldAdapter());
        adapters.add(new BukkitVectorAdapter());
        adapters.add(new BukkitPotionEffectTypeAdapter());
        adapters.add(new EnumSetCollectionAdapter());
        adapters.add(new LinkedHashSetCollectionAdapter());
        adapters.add(new SetCollectionAdapter());
    }

    /**
     * Runs the full lookup, so for an annotated class an adapter instance is created only to be
     * discarded.
     */
    public boolean haveAdapter(Type type) {
        return getAdapter(type) != null;
    }

    /**
     * Returns null when neither the annotation nor any registered adapter applies; callers must
     * check before using the result.
     */
    public ConfigAdapter getAdapter(Type type) {
        //First check by default adapter of the object.
        if (type instanceof Class<?>) {
            // Only raw Class types are checked for the annotation; a parameterized type such as
            // Set<String> goes straight to the scan.
            Class<?> clazz = (Class<?>) type;
            Adaptable adaptableAnnotation = clazz.getAnnotation(Adaptable.class);
            if (adaptableAnnotation != null) {
                Class<? extends ConfigAdapter> adapterClass = adaptableAnnotation.adapter();
                try {
                    // A new adapter is built on every call and is not cached or added to the set;
                    // the class needs a no-argument constructor reachable from here.
                    return adapterClass.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    // A construction failure is only printed, and the lookup then falls through to
                    // the registered adapters instead of propagating.
                    e.printStackTrace();
                }
            }
        }

        // Shares its lock with registerAdapter, so a scan never sees the set while an adapter is
        // being appended.
        synchronized (adapters) {
            //Then check if any adapter is compatible
            for (ConfigAdapter<?, ?> adapter : adapters) {
                // The handled type is resolved for each adapter on each lookup, and nothing is
                // cached; the cast assumes the resolved ConfigAdapter type is parameterized.
                ParameterizedType adapterType = (ParameterizedType) TypeResolver.reify(ConfigAdapter.class, adapter.getClass());
                Type firstArg = adapterType.getActualTypeArguments()[0];
                // The first adapter in order that accepts the type wins, even if a later one fits
                // more closely.
                if (TypeToken.isAssignableFrom(firstArg, type)) {
                    return adapter;
                }
            }
            return null;
        }
    }

    /**
     * Returns this so registrations can be chained; a new adapter loses to any earlier adapter
     * that already accepts the same type.
     */
    public AdaptersFactory registerAdapter(ConfigAdapter<?, ?> adapter) throws ErrorException {
        ParameterizedType adapterType = (ParameterizedType) TypeResolver.reify(ConfigAdapter.class, adapter.getClass());
        Type firstArg = adapterType.getActualTypeArguments()[0];

        // Only a raw Class argument is tested, so a parameterized handled type skips the interface
        // check, and built-ins added in the constructor never reach it.
        if (firstArg instanceof Class<?>) {
            if (((Class<?>) firstArg).isInterface()) {
                throw new ErrorException("Interfaces are not allowed, use abstract classes instead");
            }
        }

        // Takes the same lock as the scan in getAdapter.
        synchronized (adapters) {
            adapters.add(adapter);
        }
        return this;
    }

}
