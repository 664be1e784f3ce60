package com.norsavo.phoenixshop.lib.common.nms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server version no adapter is built for (the version is read once per JVM, so this class runs alone). */
class UnsupportedServerVersionTest {

    @TempDir
    File root;

    @Test
    void enableRefusesNamingTheVersion() throws Exception {
        CraftServer server = new CraftServer(root) {
            @Override
            public String getBukkitVersion() {
                return "1.8.8-R0.1-SNAPSHOT";
            }
        };
        try {
            ServerPlugin plugin = NmsAdapterTest.enableTestPlugin(server);
            IllegalStateException refused = assertThrows(IllegalStateException.class, () -> Utilities.enable(plugin));
            assertEquals("This plugin does not support \"v1_8_R8\" version. Notify plugin author [ExampleAuthor] about this error.",
                    refused.getMessage());
        } finally {
            server.shutdown();
        }
    }
}
