// Part of the plug-in stand-ins (no library of its own): puts a stand-in plug-in where the server loads
// plug-ins from, and reads a stand-in's own config.yml.
package stubs.plugins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Each stand-in plug-in is described by {@code plugins/<name>/plugin.yml} on the class path, its
 * classes being on the server's class path.
 */
public final class StandIns {

    /**
     * The packages of the stand-in plug-ins, each with the stand-ins it comes with: as their classes
     * all sit on the server's class path, a plug-in's class loader sees them only while one of those
     * stand-ins is loaded, as on a server where a plug-in's classes come with its jar.
     */
    private static final String[][] PACKAGES = {
            {"com.bencodez.votingplugin.", "VotingPlugin"}, {"com.earth2me.essentials.", "Essentials"},
            {"com.nexomc.nexo.", "Nexo"}, {"com.norsavo.phoenixcrates.", "PhoenixCrates"},
            {"com.norsavo.phoenixcurrencies.", "PhoenixCurrencies"}, {"com.palmergames.", "Towny"},
            {"com.sk89q.", "WorldGuard"}, {"com.ssomar.executableblocks.", "ExecutableBlocks"},
            {"com.ssomar.executableitems.", "ExecutableItems"}, {"com.ssomar.score.", "ExecutableItems", "ExecutableBlocks"},
            {"com.ticxo.modelengine.", "ModelEngine"}, {"com.willfp.ecoenchants.", "EcoEnchants"},
            {"de.bluecolored.bluemap.", "BlueMap"}, {"de.oliver.fancynpcs.", "FancyNpcs"},
            {"dev.lone.itemsadder.", "ItemsAdder"}, {"io.github.thebusybiscuit.", "Slimefun"},
            {"io.lumine.mythic.", "MythicMobs"}, {"kr.toxicity.model.", "BetterModel"},
            {"me.angeschossen.lands.", "Lands"}, {"me.arcaniax.hdb.", "HeadDatabase"},
            {"me.clip.placeholderapi.", "PlaceholderAPI"}, {"me.ryanhamshire.GriefPrevention.", "GriefPrevention"},
            {"net.Indyuce.mmoitems.", "MMOItems"}, {"net.citizensnpcs.", "Citizens"}, {"net.milkbowl.vault.", "Vault"},
            {"net.momirealms.craftengine.", "CraftEngine"}, {"org.black_ixx.playerpoints.", "PlayerPoints"},
            {"org.dynmap.", "dynmap"}, {"org.geysermc.cumulus.", "floodgate", "Geyser-Spigot"},
            {"org.geysermc.floodgate.", "floodgate"}, {"org.geysermc.geyser.", "Geyser-Spigot"},
            {"su.nightexpress.excellenteconomy.", "ExcellentEconomy"},
            {"su.nightexpress.excellentenchants.", "ExcellentEnchants"}, {"tsp.headdb.", "HeadDB"},
    };

    private StandIns() {
    }

    /** The stand-in plug-ins a class comes with; empty for a class of no stand-in plug-in. */
    public static List<String> owners(String className) {
        for (String[] entry : PACKAGES) {
            if (className.startsWith(entry[0])) return Arrays.asList(entry).subList(1, entry.length);
        }
        return Collections.emptyList();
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
