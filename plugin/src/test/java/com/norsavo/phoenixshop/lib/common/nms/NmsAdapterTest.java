package com.norsavo.phoenixshop.lib.common.nms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.events.LegacyPlayerInteractEvent;
import com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.NMSFactoryImpl;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.sdk.api.Platform;
import com.norsavo.phoenixshop.sdk.api.config.DatabaseConfiguration;
import com.norsavo.phoenixshop.sdk.api.config.PluginConfiguration;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import io.netty.channel.ChannelPipeline;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NMS adapter of the stand-in server's version (Minecraft 1.21.11), as Utilities.enable loads it. */
class NmsAdapterTest {

    @TempDir
    static File root;
    static CraftServer server;
    static ServerPlugin plugin;

    public static class TestPlugin extends JavaPlugin {
    }

    /** The plug-in named "Test Shop", as the lib layer sees it. */
    static ServerPlugin enableTestPlugin(CraftServer server) throws Exception {
        return new ServerPlugin(server.enablePlugin(TestPlugin.class, new PluginDescriptionFile("Test Shop", "1.0", TestPlugin.class.getName()))) {
            public void onInit() {
            }

            public void onLoad() {
            }

            public void onUnload() {
            }

            public void onReload() {
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public Platform getPlatform() {
                return null;
            }

            public PluginConfiguration getConfiguration() {
                return new PluginConfiguration() {
                    public DatabaseConfiguration getDatabase() {
                        return null;
                    }

                    public int getInternalPoolSize() {
                        return 1;
                    }
                };
            }
        };
    }

    @BeforeAll
    static void start() throws Exception {
        server = new CraftServer(root);
        plugin = enableTestPlugin(server);
        Utilities.enable(plugin);
    }

    @AfterAll
    static void stop() {
        Utilities.disable();
        server.shutdown();
    }

    @Test
    void enableLoadsTheAdapterWhoseHandlerJoinsAndLeavesAPlayersChannel() {
        assertInstanceOf(NMSFactoryImpl.class, Utilities.getNMSFactory());
        CraftPlayer player = server.join("Alex");
        server.runTicks(1);
        ChannelPipeline pipeline = player.getHandle().g.getConnection().k.pipeline();
        assertEquals(List.of("test_shop_listener", "packet_handler"), pipeline.names().subList(0, 2));

        Utilities.getNMSFactory().uninjectFakeEntityPacketListener(player);
        server.runTicks(1);
        assertNull(pipeline.get("test_shop_listener"));
    }

    @Test
    void cancellingTheLegacyInteractDeniesTheBlockUse() {
        plugin.getEventBus().registerListener(new Listener() {
            @EventHandler
            public void onInteract(LegacyPlayerInteractEvent event) {
                event.setCancelled(true);
            }
        });
        CraftPlayer player = server.join("Steve");
        Event.Result use = player.interact(player.getLocation().getBlock(), Action.RIGHT_CLICK_BLOCK, BlockFace.UP).useInteractedBlock();
        assertEquals(Event.Result.DENY, use);
    }

    @Test
    void itemBuilderGivesTheItemItsNameAndLore() {
        ItemMeta meta = ItemBuilder.of(Material.DIAMOND).setDisplayName("§bGem").setLore("first", "second").build().getItemMeta();
        assertEquals("§bGem", meta.getDisplayName());
        assertEquals(List.of("first", "second"), meta.getLore());
    }
}
