// Stand-in for the Bukkit API (org.bukkit.plugin.java.PluginClassLoader): the class loader of one plug-in jar, which also sees the other plug-ins' classes (a stand-in plug-in's only while it is loaded).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;

public final class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    /** What the JavaPlugin being built takes for itself, set just around its constructor. */
    private static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    private final SimplePluginManager manager;
    private final String pluginName;
    private final JavaPlugin plugin;

    public PluginClassLoader(SimplePluginManager manager, ClassLoader parent, PluginDescriptionFile description, File dataFolder,
            File file) throws IOException, InvalidPluginException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.manager = manager;
        this.pluginName = description.getName();
        Class<?> mainClass;
        try {
            mainClass = Class.forName(description.getMain(), true, this);
        } catch (ClassNotFoundException e) {
            throw new InvalidPluginException("Cannot find main class `" + description.getMain() + "'", e);
        }
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new InvalidPluginException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        this.plugin = create(mainClass.asSubclass(JavaPlugin.class), description, dataFolder, file);
    }

    /** Builds a plug-in's main class, handing it its description, data folder and file while its constructor runs. */
    public static <T extends JavaPlugin> T create(Class<T> mainClass, PluginDescriptionFile description, File dataFolder, File file)
            throws InvalidPluginException {
        PENDING.set(new Object[] {description, dataFolder, file});
        try {
            java.lang.reflect.Constructor<T> constructor = mainClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new InvalidPluginException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new InvalidPluginException("Abnormal plugin type", e);
        } finally {
            PENDING.remove();
        }
    }

    static Object[] pending() {
        return PENDING.get();
    }

    /** The plugin.yml of a jar. */
    public static PluginDescriptionFile readDescription(File file) throws InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream stream = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(stream);
            }
        } catch (IOException e) {
            throw new InvalidDescriptionException(e, "Could not read " + file);
        }
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Enables or disables a plug-in for the plug-in manager (runs its onEnable or onDisable). */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                if (hiddenStandIn(name)) {
                    throw new ClassNotFoundException(name);
                }
                try {
                    loaded = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    loaded = findOwnClass(name);
                    if (loaded == null && manager != null) {
                        loaded = manager.findPluginClass(name, this);
                    }
                    if (loaded == null) {
                        throw e;
                    }
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** Whether the class comes with stand-in plug-ins of which none is loaded (nor is this one of them). */
    private boolean hiddenStandIn(String className) {
        java.util.List<String> owners = stubs.plugins.StandIns.owners(className);
        return !owners.isEmpty() && manager != null && !owners.contains(pluginName)
                && owners.stream().noneMatch(owner -> manager.getPlugin(owner) != null);
    }

    /** A class from this jar only; null if the jar does not have it. */
    public Class<?> findOwnClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /** Resources of this jar come before those of the class path (so each plug-in reads its own plugin.yml and config.yml). */
    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
