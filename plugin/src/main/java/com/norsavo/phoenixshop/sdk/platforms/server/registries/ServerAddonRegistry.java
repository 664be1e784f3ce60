/*
 * Finds addon jars in the plugin's "addons" folder and reads each jar's addon.yml into a
 * description. When two jars carry the same addon name, only the newest is kept and the older copy
 * is moved into a hidden ".outdated" folder. Each kept jar gets its own class loader, which
 * instantiates the main class after an optional gate check; initAddon then checks the required
 * host version and registers the addon in two maps. initializeAddons must run before loadAddons,
 * disableAddons or unloadAddons, which only walk those maps. unregisterAddon unloads an addon
 * before it closes the addon's class loader.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.registries;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.Addon;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonDescription;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonGate;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonRefusedException;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonRegistry;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import net.md_5.bungee.api.ChatColor;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps one registration per addon main class and one addon per description name; initAddon fills
 * both maps and unregisterAddon clears both.
 */
public class ServerAddonRegistry implements AddonRegistry {

    /**
     * Host plugin: its class loader is the parent of every addon class loader, its data folder
     * holds "addons", and its version is checked against each addon's required version.
     */
    @Getter private final ServerPlugin plugin;

    /**
     * Keyed by the addon's exact runtime class; getAddon(Class) reads it without locking and
     * unregisterAddon removes from it outside any synchronized block.
     */
    @Getter private final Map<Class<? extends Addon>, AddonRegistration> loadedAddons = new ConcurrentHashMap<>();

    /**
     * Plain HashMap keyed by the underscored description name; writes happen inside blocks
     * synchronized on the map itself, while getAddon(String) reads it without locking.
     */
    @Getter private final Map<String, Addon> addonsLookupMap = new HashMap<>();

    /**
     * Optional; when null, the class loader skips the gate check. It is read inside the
     * AddonClassLoader constructor, so setting it later does not affect loaders already built.
     */
    @Getter @Setter private AddonGate gate;

    private static final String DEFAULT_ADDON_COLOR = "#AAAAAA";

    public ServerAddonRegistry(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("deprecation")
    private static String nameColorOf(AddonDescriptionFile description) {
        String hex = description.getColor();
        try {
            return ChatColor.of(hex != null && !hex.isEmpty() ? hex : DEFAULT_ADDON_COLOR).toString();
        } catch (IllegalArgumentException e) {
            return ChatColor.of(DEFAULT_ADDON_COLOR).toString();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean initAddon(File file) {
        AddonClassLoader classLoader = null;
        try {
            // The check is only a suffix match on "jar", not ".jar".
            Validate.isTrue(file.getName().endsWith("jar"), "File is not a jar");
            AddonDescriptionFile description = getAddonDescription(file);
            Bukkit.getConsoleSender().sendMessage("Loading addon " + nameColorOf(description) + description.getName() + ChatColor.RESET);
            classLoader = new AddonClassLoader(file, description, plugin.getClass().getClassLoader());
            Addon addon = classLoader.getAddon();
            if(addon == null) {
                classLoader.close();
                throw new IllegalStateException("Failed to initiate main class");
            }

            String requiredVersion = addon.getRequiredPluginVersion();
            // Example: the addon requires "2.1" and the host is "2.0.5"; parts 2=2, then 1>0, so
            // the result is 1 and the addon is refused. A malformed version makes compareVersion
            // throw, which ends in the generic catch.
            if (requiredVersion != null && compareVersion(requiredVersion, plugin.getDescription().getVersion()) > 0) {
                classLoader.close();
                throw new IllegalStateException("This addon requires " + plugin.getName() + " v" + requiredVersion + " or higher!");
            }

            // The main class is loaded again, this time with its static initializers run.
            Class<?> classToLoad = Class.forName(description.getClassLoaderOf(), true, classLoader);
            if (classToLoad.isAssignableFrom(Addon.class)) {
                classLoader.close();
                throw new IllegalStateException("Specified class loader dont contain an addon");
            }

            // Setup runs before init(), and the maps are filled only after init() returns, so an
            // addon whose init throws is never registered and its loader is closed in the catch.
            addon.unsafe().initialize(this, plugin, file, description);
            addon.init();
            AddonRegistration registration = new AddonRegistration(addon, classLoader);
            synchronized (loadedAddons) {
                loadedAddons.put(addon.getClass(), registration);
            }
            synchronized (addonsLookupMap) {
                addonsLookupMap.put(description.getName(), addon);
            }
            return true;
        } catch (AddonRefusedException ex) {
            closeQuietly(classLoader);
            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                plugin.getLogger().warn("Addon " + file.getName() + " was not loaded: " + ex.getMessage());
            }
        } catch (Exception e) {
            closeQuietly(classLoader);
            plugin.getLogger().error("Could not load addon " + file.getName() + ": " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Null is accepted because the failure may happen before the class loader exists, for instance
     * while addon.yml is being parsed.
     */
    private void closeQuietly(AddonClassLoader classLoader) {
        if (classLoader == null) return;
        try {
            classLoader.close();
        } catch (IOException e) {
            plugin.getLogger().warn("Could not close the class loader of a failed addon: " + e.getMessage());
        }
    }

    /**
     * Reads addon.yml from the jar root; a missing entry throws a RuntimeException, and a missing
     * name, main or version fails a Validate check. Example: name "My Addon" gives name "My_Addon"
     * and display name "My Addon".
     */
    private AddonDescriptionFile getAddonDescription(File file) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("addon.yml");
            if (entry == null) {
                throw new RuntimeException("No addon.yml found");
            }
            try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(entry))) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
                AddonDescriptionFile description = new AddonDescriptionFile();
                Object obj = null;
                obj = yaml.get("name");
                Validate.notNull(obj, "Name can not be null");
                description.setName(String.valueOf(obj).replace(" ", "_"));
                description.setDisplayName(String.valueOf(obj));
                obj = yaml.get("name");
                Validate.notNull(obj, "Plugin can not be null");
                description.setPlugin(String.valueOf(obj).replace(" ", "_"));
                // Parsing also fails unless the host plugin is enabled in the plugin manager, so
                // no description can be read before then.
                Validate.isTrue(Bukkit.getPluginManager().isPluginEnabled(plugin.getOriginal()), plugin + " is not loaded or enabled");
                obj = yaml.get("main");
                Validate.notNull(obj, "can not be null");
                Validate.isTrue(obj instanceof String, "can not have space");
                // main must be a YAML string; its spaces are removed and it becomes the class name
                // passed to Class.forName.
                description.setClassLoaderOf(String.valueOf(obj).replace(" ", ""));
                obj = yaml.get("version");
                Validate.notNull(obj, "can not be null");
                description.setVersion(String.valueOf(obj));
                // A YAML list is turned into an unmodifiable list of strings. Any other value is
                // taken as a single name. If the key is absent, the field keeps its empty default.
                obj = yaml.get("depend");
                if (obj != null) {
                    if (obj instanceof List) {
                        List<String> dependList = ((List<?>) obj).stream()
                                .map(String::valueOf)
                                .collect(Collectors.toList());
                        description.setDepend(Collections.unmodifiableList(dependList));
                    } else {
                        description.setDepend(ImmutableList.of((String) obj));
                    }
                }
                // Same list-or-single handling as depend.
                obj = yaml.get("soft-depend");
                if (obj != null) {
                    if (obj instanceof List) {
                        List<String> dependList = ((List<?>) obj).stream()
                                .map(String::valueOf)
                                .collect(Collectors.toList());
                        description.setSoftDepend(Collections.unmodifiableList(dependList));
                    } else {
                        description.setSoftDepend(ImmutableList.of((String) obj));
                    }
                }
                //Optional elements...
                obj = yaml.get("description");
                if (obj != null) description.setDescription(String.valueOf(obj));

                // Same list-or-single handling as depend; authors stays empty when the key is
                // absent.
                obj = yaml.get("authors");
                if (obj != null) {
                    if (obj instanceof List) {
                        List<String> dependList = ((List<?>) obj).stream()
                                .map(String::valueOf)
                                .collect(Collectors.toList());
                        description.setAuthors(Collections.unmodifiableList(dependList));
                    } else {
                        description.setAuthors(ImmutableList.of((String) obj));
                    }
                }

                obj = yaml.get("color");
                // Stored as given; it is checked only when nameColorOf turns it into a chat color.
                if (obj != null) description.setColor(String.valueOf(obj));

                return description;
            }
        }
    }

    /**
     * Initialize all addons found in the addons folder
     */
    public void initializeAddons() {
        // Creates the folder on first run. Because initAddon catches its own errors, one bad jar
        // does not stop the others from loading.
        File folder = new File(plugin.getDataFolder(), "addons");
        if (!folder.exists()) folder.mkdirs();
        if (folder.isDirectory()) {
            // The filter matches the ".jar" suffix case-sensitively; listFiles returns null on an
            // I/O error, which skips loading entirely.
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
            if (files != null) {
                // Keep only the newest copy of each addon; older copies are
                // moved out of the addons folder.
                List<File> uniqueFiles = newestOfEachAddon(folder, files);
                for (File file : uniqueFiles) {
                    initAddon(file);
                }
            }
        }
    }

    /**
     * The LinkedHashMap keeps first-seen order. Unreadable jars go at the end so that initAddon
     * reports their error. Example: "Shop-1.2.jar" (1.2) then "Shop-1.3.jar" (1.3); both names
     * carry their version, 1.3 wins, and Shop-1.2.jar is moved out.
     */
    private List<File> newestOfEachAddon(File folder, File[] files) {
        Map<String, File> newestPerAddon = new LinkedHashMap<>();
        Map<String, String> newestVersion = new HashMap<>();
        List<File> inaccessible = new ArrayList<>();
        for (File file : files) {
            AddonDescriptionFile description;
            try {
                description = getAddonDescription(file);
            } catch (IOException | RuntimeException e) {
                // Leave unreadable jars to be handled (and logged) by initAddon.
                inaccessible.add(file);
                continue;
            }
            if (description == null || description.getName() == null) {
                inaccessible.add(file);
                continue;
            }
            // Lower-casing with Locale.ROOT makes "Shop" and "shop" count as the same addon.
            String key = description.getName().toLowerCase(Locale.ROOT);
            File kept = newestPerAddon.get(key);
            if (kept == null) {
                newestPerAddon.put(key, file);
                newestVersion.put(key, description.getVersion());
                continue;
            }
            // The candidate is compared with the version recorded for the jar currently kept, not
            // with the first jar seen.
            boolean fileIsNewer = isNewer(description.getVersion(), newestVersion.get(key), file, kept);
            File older = fileIsNewer ? kept : file;
            File newer = fileIsNewer ? file : kept;
            if (fileIsNewer) {
                newestPerAddon.put(key, file);
                newestVersion.put(key, description.getVersion());
            }
            // Whichever jar lost is moved, so it does not appear in the returned list and is not
            // loaded in this run, even if the move fails.
            moveToOutdated(folder, older, newer, description.getName());
        }
        List<File> result = new ArrayList<>(newestPerAddon.values());
        result.addAll(inaccessible);
        return result;
    }

    /**
     * Decides whether {@code candidate} should be preferred over {@code current}.
     * When exactly one of the two file names ends with its version, that one
     * wins. Otherwise the version is compared and, for equal versions (e.g.
     * {@code Addon.jar} next to {@code Addon copy.jar}), the most recently
     * modified file wins.
     */
    private static boolean isNewer(String candidateVersion, String currentVersion, File candidate, File current) {
        // Example: "Shop-1.0.jar" at version 1.0 against "Shop.jar" at version 2.0; only the
        // candidate's name carries its version, so it wins despite the lower version.
        boolean candidateVersioned = isVersionedName(candidate, candidateVersion);
        boolean currentVersioned = isVersionedName(current, currentVersion);
        if (candidateVersioned != currentVersioned) {
            return candidateVersioned;
        }
        // Both versions pass through comparable first, so compareVersion cannot throw here: an
        // unparseable version counts as "0".
        int versionDiff = compareVersion(comparable(candidateVersion), comparable(currentVersion));
        if (versionDiff != 0) {
            return versionDiff > 0;
        }
        return candidate.lastModified() > current.lastModified();
    }

    private static boolean isVersionedName(File file, String version) {
        // Example: version 1.4 matches "Shop-1.4.jar" but not "Shop_1.4.jar" or
        // "Shop-1.4-all.jar".
        return version != null && file.getName().endsWith("-" + version + ".jar");
    }

    private static String comparable(String version) {
        if (version == null) return "0";
        // Keeps the leading run of digits and dots: "1.4-SNAPSHOT" gives "1.4", while "v1.4" gives
        // "" and "1.4." fails the pattern; both of those become "0".
        String numeric = version.split("[^0-9.]", 2)[0];
        return numeric.matches("[0-9]+(\\.[0-9]+)*") ? numeric : "0";
    }

    /**
     * If the folder cannot be created or the move fails, the older jar stays in place but is still
     * skipped. A name clash in ".outdated" adds the current millis, e.g. "Shop-1.2-<millis>.jar".
     */
    private void moveToOutdated(File folder, File older, File newer, String addonName) {
        File outdated = new File(folder, ".outdated");
        if (!outdated.isDirectory() && !outdated.mkdirs()) {
            plugin.getLogger().error("Found two copies of addon " + addonName + ". Loading "
                    + newer.getName() + " and skipping " + older.getName()
                    + ", but could not create " + outdated.getPath() + " to move it into.");
            return;
        }
        File target = new File(outdated, older.getName());
        if (target.exists()) {
            target = new File(outdated, older.getName().replaceAll("\\.jar$", "") + "-" + System.currentTimeMillis() + ".jar");
        }
        try {
            Files.move(older.toPath(), target.toPath());
            plugin.getLogger().warn("Found two copies of addon " + addonName + ". Loading " + newer.getName()
                    + " and moved " + older.getName() + " to addons/.outdated.");
        } catch (IOException e) {
            plugin.getLogger().error("Found two copies of addon " + addonName + ". Loading " + newer.getName()
                    + " and skipping " + older.getName() + ", but could not move it to addons/.outdated: " + e.getMessage(), e);
        }
    }

    /**
     * Load all addons registered in {@link #loadedAddons}
     */
    public void loadAddons() {
        // Runs in the concurrent map's iteration order; depend and soft-depend are not consulted
        // here.
        for (AddonRegistration registration : loadedAddons.values()) loadAddon(registration.getAddon());
    }

    /**
     * Disable all addons registered in {@link #loadedAddons}
     */
    public void disableAddons() {
        // Only unloads; registrations and class loaders stay, so loadAddons can enable the addons
        // again.
        for (AddonRegistration registration : loadedAddons.values()) unloadAddon(registration.getAddon());
    }

    /**
     * Unload all addons registered in {@link #loadedAddons}
     */
    public void unloadAddons() throws IOException {
        // Removing entries while iterating is allowed by ConcurrentHashMap. An IOException from
        // closing one loader stops the loop, leaving the remaining addons registered.
        for (AddonRegistration registration : loadedAddons.values())
            unregisterAddon(registration.getAddon());
    }

    /**
     * Load an addon
     * If it is already enabled does nothing
     *
     * @param addon to use in loader
     */
    @SuppressWarnings("deprecation")
    @Override
    public void loadAddon(Addon addon) {
        // The enabled flag makes repeated calls no-ops.
        if (addon.isEnabled()) return;
        // The cast holds for addons set up by initAddon, whose description is an
        // AddonDescriptionFile.
        Bukkit.getConsoleSender().sendMessage("Enabling addon " + nameColorOf((AddonDescriptionFile) addon.getDescription()) + addon.getDescription().getName() + ChatColor.RESET);
        try {
            addon.load();
            addon.unsafe().setEnabled(true); //important to set this to be able to unload the addon again
        } catch (Exception e) {
            e.printStackTrace();
            unloadAddon(addon);
        }
    }

    /**
     * Unload an addon
     * If it is not enabled this will do nothing
     *
     * @param addon to unload
     */
    @Override
    public void unloadAddon(Addon addon) {
        // The finally block clears the flag even when unload() throws, so unregisterAddon can
        // still remove the addon.
        if(!addon.isEnabled()) return; //probably addon is not loaded
        try {
            addon.unload();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //important to set this always to be able to unload and remove the addon
            addon.unsafe().setEnabled(false);
        }
    }

    @Override
    public void unregisterAddon(Addon addon) throws IOException {
        // The addon is unloaded while its class loader is still open.
        if(addon.isEnabled()) unloadAddon(addon);
        // The class loader is closed only after the addon is unloaded, so unload code can still
        // load its classes; the name lookup entry is removed as well.
        AddonRegistration registration = loadedAddons.remove(addon.getClass());
        synchronized (addonsLookupMap) {
            // The two-argument remove drops the entry only if it still maps to this exact addon,
            // so another addon registered under the same name is kept.
            addonsLookupMap.remove(addon.getDescription().getName(), addon);
        }
        // registration is null when the addon was never registered here; in that case there is no
        // loader to close.
        if (registration != null) registration.classLoader.close();
    }

    /**
     * Get an addon via its main class
     *
     * @param addonClazz to use as key
     * @param <T> type of the addon
     * @return addon instance associated with given class or null if not found
     */
    @Override
    public <T extends Addon> T getAddon(Class<T> addonClazz) {
        // Matches only the exact class used at registration; a superclass or interface returns
        // null. The cast to T is unchecked.
        AddonRegistration registration = loadedAddons.get(addonClazz);
        return registration == null ? null : (T)registration.addon;
    }

    /**
     * Get an addon via its name
     * Addon name is specified in its' descriptor (addon.yml)
     * @param name to use
     * @return addon instance associated with given name or null if not found
     */
    @Override
    public Addon getAddon(String name) {
        // The name must be the underscored form, e.g. "My_Addon", not the display name.
        return addonsLookupMap.get(name);
    }

    /**
     * Check if an addon with given name is registered
     * @param name to use
     * @return true if an addon with that name is registered or false if not
     */
    @Override
    public boolean isAddonEnabled(String name) {
        // True means registered, which includes addons disabled by disableAddons.
        return getAddon(name) != null;
    }

    /**
     * Example: "2.0-beta" against "2.0.0" strips to "2.0" and "2.0.0"; the missing part counts as
     * 0, so the result is 0. A null version throws IllegalArgumentException.
     */
    private static int compareVersion(String firstVersion, String secondVersion) {
        if (firstVersion != null && secondVersion != null) {
            // The literal placeholder text is treated as version 1.0.0.
            if (firstVersion.equalsIgnoreCase("${project.version}")) {
                firstVersion = "1.0.0";
            }

            if (secondVersion.equalsIgnoreCase("${project.version}")) {
                secondVersion = "1.0.0";
            }

            firstVersion = firstVersion.split("[^0-9.]", 2)[0];
            if(!firstVersion.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format: " + firstVersion);

            secondVersion = secondVersion.split("[^0-9.]", 2)[0];
            if(!secondVersion.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format: " + secondVersion);

            String[] firstParts = firstVersion.split("\\.");
            String[] secondParts = secondVersion.split("\\.");
            // The shorter version is padded with zeros, so "1.2" equals "1.2.0" and "1.10" is
            // greater than "1.9".
            int length = Math.max(firstParts.length, secondParts.length);

            for(int i = 0; i < length; ++i) {
                int firstPart = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
                int secondPart = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
                if (firstPart < secondPart) {
                    return -1;
                }

                if (firstPart > secondPart) {
                    return 1;
                }
            }

            return 0;
        } else {
            throw new IllegalArgumentException("Version cannot be null");
        }
    }

    /**
     * Gives each addon jar its own loader whose parent is the host plugin's loader. Classes
     * defined from the jar are cached by name.
     */
    public class AddonClassLoader extends URLClassLoader {

        private final JarFile jar;
        private final Manifest manifest;
        private final URL url;
        private final Map<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();

        @Getter private final Addon addon;

        public AddonClassLoader(File file, AddonDescriptionFile description, ClassLoader parent) throws Exception {
            super (new URL[] { file.toURI().toURL() }, parent);
            this.jar = new JarFile(file);
            this.manifest = jar.getManifest();
            this.url = file.toURI().toURL();
            // Loaded without running static initializers, so the gate sees the class before any of
            // its code runs; newInstance triggers initialization later.
            Class<?> mainClass = Class.forName(description.getClassLoaderOf(), false, this);
            if(!Addon.class.isAssignableFrom(mainClass))
                throw new RuntimeException(mainClass.getName() + " does not extend Addon");
            AddonGate addonGate = ServerAddonRegistry.this.gate;
            if (addonGate != null) {
                try {
                    addonGate.check(description.getName(), mainClass);
                } catch (AddonRefusedException ex) {
                    // Closed here because the constructor throws, which leaves initAddon's loader
                    // variable null and out of closeQuietly's reach.
                    close();
                    throw ex;
                }
            }
            addon = mainClass.asSubclass(Addon.class).newInstance();
            // The addon is handed this loader so it can reach its own classes and resources.
            addon.unsafe().setClassLoader(this);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Cached classes are returned without reading the jar again.
            Class<?> result = classes.get(name);
            if (result == null) {
                String path = name.replace('.', '/').concat(".class");
                JarEntry entry = jar.getJarEntry(path);
                if (entry != null) {
                    byte[] classBytes;
                    try (InputStream inputStream = jar.getInputStream(entry)) {
                        classBytes = ByteStreams.toByteArray(inputStream);
                    } catch (IOException ex) {
                        throw new ClassNotFoundException(name, ex);
                    }

                    // The package is defined before its first class, using manifest attributes
                    // when the jar has a manifest.
                    int dot = name.lastIndexOf('.');
                    if (dot != -1) {
                        String pkgName = name.substring(0, dot);
                        if (getPackage(pkgName) == null) {
                            try {
                                if (manifest != null) {
                                    definePackage(pkgName, manifest, url);
                                } else {
                                    definePackage(pkgName, null, null, null, null, null, null, null);
                                }
                            } catch (IllegalArgumentException ex) {
                                // An IllegalArgumentException means the package is already
                                // defined, for instance by a concurrent call; only a still-missing
                                // package is an error.
                                if (getPackage(pkgName) == null) {
                                    throw new IllegalStateException("Cannot find package " + pkgName);
                                }
                            }
                        }
                    }

                    CodeSigner[] signers = entry.getCodeSigners();
                    // The entry's signers go into the CodeSource, so the defined class carries the
                    // jar's signing information.
                    CodeSource source = new CodeSource(url, signers);

                    result = defineClass(name, classBytes, 0, classBytes.length, source);
                    if (result == null) result = super.findClass(name);

                    classes.put(name, result);
                }
            }
            return result;
        }

        @Override
        public URL getResource(String name) {
            // Resources are looked up only in this jar, not in the parent, so an addon's
            // "config.yml" comes from its own jar even if the host has one.
            return findResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            return findResources(name);
        }

        @Override
        public void close() throws IOException {
            try {
                // The finally block closes the separately opened JarFile even if closing the URL
                // loader throws.
                super.close();
            } finally {
                jar.close();
            }
        }
    }

    @Getter @Setter
    public class AddonDescriptionFile implements AddonDescription {

        /**
         * name is the underscored key used for lookups, displayName keeps the raw text, and
         * classLoaderOf holds the main class name.
         */
        private String name, displayName, plugin, classLoaderOf;
        private List<String> depend = ImmutableList.of();
        private List<String> softDepend = ImmutableList.of();
        private String version, description;
        private List<String> authors = ImmutableList.of();
        private String color;
    }

    @AllArgsConstructor @Getter
    public static class AddonRegistration {
        private final Addon addon;
        private final AddonClassLoader classLoader;
    }
}
