package com.norsavo.phoenixshop.lib.common.utils.version;

import com.norsavo.phoenixshop.sdk.platforms.server.internal.ServerUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * What the running server is: the name of its NMS adapter and whether it is Paper or Folia.
 */
public class VersionUtils {
    /**
     * The Minecraft version at the start of the Bukkit version, e.g. "1.21.11" in
     * "1.21.11-R0.1-SNAPSHOT"; the patch is optional.
     */
    private static final Pattern MINECRAFT_VERSION = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private static final boolean PAPER = classExists("io.papermc.paper.configuration.Configuration")
            || classExists("com.destroystokyo.paper.PaperConfig");
    private static final boolean DIALOG_API = classExists("io.papermc.paper.dialog.Dialog");

    /**
     * The ServerVersion constant name of the running server (not its CraftBukkit package).
     */
    public static String extractNMSVersion() {
        return extractNMSVersion(Bukkit.getBukkitVersion());
    }

    /**
     * "1.21.11-R0.1-SNAPSHOT" gives "v1_21_R11" and a release without a patch ("1.21") gives
     * "v1_21_R1"; the year-based "26.1" gives "v26_R1". Text that holds no version is returned
     * as it is, so ServerVersion rejects it by name.
     */
    static String extractNMSVersion(String bukkitVersion) {
        Matcher matcher = MINECRAFT_VERSION.matcher(bukkitVersion);
        if (!matcher.find()) {
            return bukkitVersion;
        }

        String major = matcher.group(1);
        String minor = matcher.group(2);
        if (!major.equals("1")) {
            return "v" + major + "_R" + minor;
        }
        String patch = matcher.group(3);
        return "v1_" + minor + "_R" + (patch == null ? "1" : patch);
    }

    public static boolean isPaperServer() {
        return PAPER;
    }

    public static boolean isFoliaServer() {
        return ServerUtilities.isFoliaServer();
    }

    /**
     * Whether Paper's dialog API is there to ask players for input.
     */
    public static boolean isDialogApiAvailable() {
        return DIALOG_API;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
