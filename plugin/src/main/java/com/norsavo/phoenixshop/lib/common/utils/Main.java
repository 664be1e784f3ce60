/*
 * Runs the configuration framework by hand against one YAML file. main only calls read, which
 * loads the file, saves it back, and maps it into a SoundsFactory through a ConfigurationReader
 * built on an AdaptersFactory, then prints and returns the result. write instead serializes a
 * default SoundsFactory into the same file. SoundsFactory and CustomSound are the sample types
 * whose @ConfigField fields the reader and writer handle.
 */
package com.norsavo.phoenixshop.lib.common.utils;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.AdaptersFactory;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.Serializable;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.logger.SystemYamlLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.configuration.file.YamlConfiguration;

public class Main {


    public static void main(String[] args) throws IOException, ErrorException {
        read();
    }

    public static void write() throws IOException, ErrorException {
        new AdaptersFactory();
        SoundsFactory config = new SoundsFactory();
        File yamlFile = new File("D:\\servers\\spigotserver_v1.20.4\\plugins\\PhoenixDuels\\testing.yml");
        if (yamlFile.exists()) {
            yamlFile.createNewFile();
        }
        SystemYamlLogger logger = new SystemYamlLogger();
        // The writer is given the configuration instance whose fields it writes into the loaded
        // YamlConfiguration, and these reach disk only on save.
        ConfigurationWriter configurationWriter = new ConfigurationWriter(config);
        configurationWriter.setLogger(logger);
        YamlConfiguration yamlConfiguration = YamlConfiguration.loadConfiguration(yamlFile);
        configurationWriter.writeConfiguration(yamlConfiguration);
        yamlConfiguration.save(yamlFile);
        configurationWriter.writeConfiguration(yamlConfiguration);
        yamlConfiguration.save(yamlFile);
        System.out.println("Done");
    }

    public static SoundsFactory read() throws IOException, ErrorException {
        AdaptersFactory adaptersFactory = new AdaptersFactory();
        new SoundsFactory();
        File yamlFile = new File("D:\\servers\\spigotserver_v1.20.4\\plugins\\PhoenixDuels\\testing.yml");
        if (yamlFile.exists()) {
            yamlFile.createNewFile();
        }
        SystemYamlLogger logger = new SystemYamlLogger();
        YamlConfiguration yamlConfiguration = YamlConfiguration.loadConfiguration(yamlFile);
        yamlConfiguration.save(yamlFile);
        // Unlike the writer, the reader is built on the adapters factory and is given the target
        // type on each call.
        ConfigurationReader configurationReader = new ConfigurationReader(adaptersFactory);
        configurationReader.setLogger(logger);
        SoundsFactory read = configurationReader.readConfiguration(yamlConfiguration, SoundsFactory.class);
        System.out.println(read);
        return read;
    }

    public enum SoundType {
        REQUEST,
        JOIN_QUEUE,
        LEAVE_QUEUE,
        START,
        DEFEAT,
        DRAW,
        WINNING
    }

    @ToString
    @Getter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SoundsFactory extends Configuration {

        @ConfigField
        private Map<String, Map<Integer, List<CustomSound>>> sounds = new HashMap<>();


        /**
         * Returns a new instance holding only the default empty map, not the current entries.
         */
        @Override
        public Configuration clone() {
            return new SoundsFactory();
        }
    }

    /**
     * A CustomSound made with the no-argument constructor has name "none", volume 1 and pitch 1.
     * Lombok adds a constructor that sets all three in declaration order, and each field has a
     * setter.
     */
    @Serializable
    @ToString
    @AllArgsConstructor
    public static class CustomSound {

        @Setter
        @ConfigField
        private String name = "none";

        @Setter
        @ConfigField
        private float volume = 1;

        @Setter
        @ConfigField
        private float pitch = 1;

        public String getName() {
            return name;
        }

        public float getVolume() {
            return volume;
        }

        public float getPitch() {
            return pitch;
        }

        /**
         * Declared explicitly because adding the all-args constructor removes Java's implicit
         * no-argument one; it leaves the field defaults in place.
         */
        public CustomSound() {
            // Empty constructor
        }

    }
}
