// Stand-in for MythicMobs' MythicProvider (io.lumine.mythic.api.MythicProvider): the running plug-in.
package io.lumine.mythic.api;

public final class MythicProvider {
    private static MythicPlugin plugin;

    private MythicProvider() {
    }

    public static MythicPlugin get() {
        if (plugin == null) throw new IllegalStateException("MythicMobs is not enabled");
        return plugin;
    }

    /** Set by the plug-in when it is enabled, cleared when it is disabled. */
    public static void set(MythicPlugin current) {
        plugin = current;
    }
}
