/*
 * Loads a YAML file from the plugin's data folder into a Configuration object and writes that
 * object back out. On load, a missing file is created from the bundled resource template filled
 * with the object's values. An existing file is read into the object; if a silent trial read onto
 * a clone flushes warnings, the file is first moved into the backups folder and then rewritten
 * from the template. The writer and reader both receive this worker, and load must finish reading
 * the file before onLoad runs.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.workers;

import com.google.common.base.Charsets;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.AdaptersFactory;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.logger.BasicLogger;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;

@Getter
public class ConfigurationWorker extends AdaptersFactory {
    public static final String BACKUPS_FOLDER = "backups";
    protected final Configuration configuration;
    protected final ServerPlugin plugin;
    protected final String sourceFileName;
    protected final String targetFileName;
    protected final ConfigurationWriter writer;
    protected final ConfigurationReader reader;
    /**
     * In the shown code this set serves as the lock that keeps concurrent save calls from
     * interleaving.
     */
    protected final Set<String> lastSavedPaths = new HashSet<>();
    protected final BasicLogger logger = new BasicLogger();

    protected final String configVersion = "guest";

    public ConfigurationWorker(ServerPlugin plugin, Configuration configuration, String sourceFileName, String targetFileName){
        this.plugin = plugin;
        this.configuration = configuration;
        this.sourceFileName = sourceFileName;
        this.targetFileName = targetFileName;
        this.writer = new ConfigurationWriter(this.configuration, this);
        this.reader = new ConfigurationReader(this);
    }

    /**
     * Uses one name both for the bundled resource and for the file in the data folder.
     */
    public ConfigurationWorker(ServerPlugin plugin, Configuration configuration, String fileName){
        this.plugin = plugin;
        this.configuration = configuration;
        this.sourceFileName = fileName;
        this.targetFileName = fileName;
        this.writer = new ConfigurationWriter(this.configuration, this);
        this.reader = new ConfigurationReader(this);
    }

    /**
     * Passes the flag to the worker's logger, the writer and the reader, so every message source
     * is muted together.
     */
    public void setSilent(boolean state){
        logger.setSilent(state);
        writer.setSilent(state);
        reader.setSilent(state);
    }

    public void save(){
        synchronized (lastSavedPaths){
            try {
                File file = getConfigurationFile();
                if(!file.getParentFile().exists()) file.getParentFile().mkdirs();

                // Reading the current file first keeps any keys the writer does not overwrite;
                // Bukkit returns an empty YAML if the file is missing.
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                writer.writeConfiguration(yaml);
                yaml.save(file);
            } catch (IOException e) {
                // Wrapped so save can be called without handling checked exceptions.
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Kept only as an alias for load.
     */
    @Deprecated
    public void validate() throws Exception {
        load();
    }

    /**
     * Order matters: onLoad runs after the file's values are injected, so it sees the loaded
     * state.
     */
    public void load() throws Exception {
        loadConfigurationFromFile();
        configuration.onLoad();
    }

    /**
     * If the file content is different from the configuration object, the file will be updated
     * and a backup will be made.
     *
     * @throws Exception If there is an error reading the file.
     */
    @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
    private void loadConfigurationFromFile() throws Exception {
        logger.reset();

        // A null resource is allowed in try-with-resources, so a null sourceFileName simply yields
        // an empty template later.
        try(InputStream fileStream = sourceFileName == null ? null : plugin.getResource(sourceFileName)) {
            if (sourceFileName != null && fileStream == null) {
                logger.warningAndFlush("No resource with the name \"" + sourceFileName + "\" founded.");
            }

            File file = getConfigurationFile();
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();

            boolean fileExists = file.exists();
            if (fileExists) {
                logger.infoAndFlush("Loading file \"" + targetFileName + "\".");
                YamlConfiguration targetYaml = new YamlConfiguration();
                targetYaml.load(file);
                // Checked before anything is moved or injected, using a clone so the real
                // configuration is untouched.
                boolean outdated = isOutdated(targetYaml);
                if (!outdated) {
                    logger.infoAndFlush("File \"" + targetFileName + "\" is up to date. Importing configurations.");
                } else {
                    File backup = getBackupFile();
                    logger.infoAndFlush("File \"" + targetFileName + "\" need to be updated. Creating a backup named \"" + BACKUPS_FOLDER + "/" + targetFileName + ".backup\".");

                    if(!backup.getParentFile().exists()) backup.getParentFile().mkdirs();
                    // The rename result is ignored; if it succeeds, the original path is free, and
                    // the save below writes a fresh file there.
                    file.renameTo(backup);

                    logger.infoAndFlush(ChatColor.AQUA + "Migrating old configurations...");
                }
                // Values are injected even from an outdated file, so migrated settings are carried
                // into the rewritten file.
                reader.injectYamlSection(targetYaml, configuration);

                // An up-to-date file is never rewritten; this return also skips the final logger
                // reset.
                if (!outdated) return;
            } else {
                logger.infoAndFlush("File \"" + targetFileName + "\" not found. Creating file...");
            }

            // Creates template resource and save new file
            YamlConfiguration templateYaml = fileStream == null ? new YamlConfiguration() : YamlConfiguration.loadConfiguration(new InputStreamReader(fileStream, Charsets.UTF_8));
            // Puts the configuration's current values onto the template, so the new file keeps the
            // template's layout.
            writer.writeConfiguration(templateYaml);
            if (fileExists) logger.infoAndFlush("File \"" + targetFileName + "\" updated!");
            templateYaml.save(file);
        }

        logger.reset();
    }

    public Map<String, Object> computeYamlPaths(){
        return writer.computeYamlPaths();
    }

    /**
     * Returns true when the silent reader flushed at least one warning; any exception is printed
     * and treated as not outdated.
     */
    private boolean isOutdated(YamlConfiguration yaml){
        try {
            ConfigurationReader reader = new ConfigurationReader(this);
            reader.setSilent(true);
            Configuration cloned = configuration.clone();
            reader.injectYamlSection(yaml, cloned);
            int flushedWarnings = reader.getLogger().countFlushed();
            return flushedWarnings > 0;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public File getConfigurationFile(){
        return new File(plugin.getDataFolder(), targetFileName);
    }

    /**
     * For targetFileName "config.yml" this is backups/config.yml.backup inside the data folder.
     */
    public File getBackupFile(){
        return new File(new File(plugin.getDataFolder(), BACKUPS_FOLDER), targetFileName + ".backup");
    }
}
