// Part of the plug-in stand-ins (no library of its own): puts a stand-in plug-in where the server loads
// plug-ins from, and reads a stand-in's own config.yml.
package stubs.plugins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Each stand-in plug-in is described by {@code plugins/<name>/plugin.yml} on the class path, its
 * classes being on the server's class path.
 */
public final class StandIns {
    private StandIns() {
    }

    /**
     * Writes {@code <name>.jar}, holding the stand-in's plugin.yml, into the plug-ins folder, where
     * the server loads it like any plug-in jar.
     */
    public static File install(String name, File pluginsFolder) {
        File jar = new File(pluginsFolder, name + ".jar");
        try (InputStream description = StandIns.class.getClassLoader().getResourceAsStream("plugins/" + name + "/plugin.yml")) {
            if (description == null) throw new IllegalArgumentException("No stand-in plug-in named " + name);
            Files.createDirectories(pluginsFolder.toPath());
            try (OutputStream file = Files.newOutputStream(jar.toPath()); JarOutputStream out = new JarOutputStream(file)) {
                out.putNextEntry(new JarEntry("plugin.yml"));
                description.transferTo(out);
                out.closeEntry();
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return jar;
    }

    /**
     * The config.yml of the plug-in's data folder, read alone: the stand-ins share one class path,
     * where another plug-in's config.yml would pass for their defaults.
     */
    public static YamlConfiguration config(Plugin plugin) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
    }
}
