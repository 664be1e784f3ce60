package com.norsavo.phoenixshop.lib.common.uicomponents.newest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.ComponentData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.data.PagingData;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.ContainerLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.layout.component.basic.list.SimplePaginatedList;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.pagination.PaginationSettings;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.SlotCompound;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.platforms.server.LegacyServerPlugin;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A paginated menu opened for a player on the stand-in server, paged with its next-page button. */
class PaginatedMenuTest {

    @TempDir
    File folder;
    private CraftServer server;

    public static class Shop extends JavaPlugin {
    }

    /** Twelve papers over the first row, the page buttons in the corners of the second. */
    static class Papers extends ContainerLayout {
        Papers(ServerPlugin plugin) {
            super(plugin, plugin.getTranslationsProvider(), Translatable.literal("Papers"), null);
        }

        @Override
        public void onPrepare(ContainerView view) {
            List<String> names = IntStream.rangeClosed(1, 12).mapToObj(i -> "Paper " + i).toList();
            addComponent(view, new SimplePaginatedList<>(SlotCompound.fromRange(1, 1, 9, 1),
                    new PagingData(PaginationSettings.ItemsAlign.LEFT, SlotCompound.from(1, 2), SlotCompound.from(9, 2)), names)
                    .setOnItemRender((context, index, display, name) -> display.withItem(Material.PAPER).withDisplayName(name)));
        }
    }

    @AfterEach
    void stop() {
        Utilities.disable();
        if (server != null)
            server.shutdown();
    }

    @Test
    void showsOnePageAtATimeAndTurnsOnTheNextPageButton() throws Exception {
        server = new CraftServer(folder);
        ServerPlugin plugin = LegacyServerPlugin.wrap(server.enablePlugin(Shop.class, new PluginDescriptionFile("PhoenixShop", "1.0", Shop.class.getName())));
        Utilities.enable(plugin);
        UiComponents.enable(plugin);
        CraftPlayer player = server.join("Steve");

        new Papers(plugin).open(player);
        assertEquals(IntStream.rangeClosed(1, 9).mapToObj(i -> "Paper " + i).toList(), papers(player, "Paper 1"));
        assertEquals(Material.ARROW, player.getOpenInventory().getTopInventory().getItem(17).getType());

        player.click(17, ClickType.LEFT);
        assertEquals(List.of("Paper 10", "Paper 11", "Paper 12"), papers(player, "Paper 10"));
        // On the last page only the previous-page button is left.
        assertEquals(Material.ARROW, player.getOpenInventory().getTopInventory().getItem(9).getType());
        assertEquals(null, player.getOpenInventory().getTopInventory().getItem(17));
    }

    @Test
    void drawsNoComponentThatIsNotVisible() throws Exception {
        server = new CraftServer(folder);
        ServerPlugin plugin = LegacyServerPlugin.wrap(server.enablePlugin(Shop.class, new PluginDescriptionFile("PhoenixShop", "1.0", Shop.class.getName())));
        Utilities.enable(plugin);
        UiComponents.enable(plugin);
        CraftPlayer player = server.join("Steve");

        new Papers(plugin) {
            @Override
            public void onPrepare(ContainerView view) {
                super.onPrepare(view);
                addComponent(view, createComponent(SlotCompound.from(5, 2), new ComponentData(Material.BARRIER, Translatable.literal("Hidden"), Translatable.empty())).setVisible(false));
            }
        }.open(player);
        papers(player, "Paper 1");
        assertEquals(null, player.getOpenInventory().getTopInventory().getItem(13));
    }

    @Test
    void disablingTheMenusClosesEveryOpenView() throws Exception {
        server = new CraftServer(folder);
        ServerPlugin plugin = LegacyServerPlugin.wrap(server.enablePlugin(Shop.class, new PluginDescriptionFile("PhoenixShop", "1.0", Shop.class.getName())));
        Utilities.enable(plugin);
        UiComponents.enable(plugin);
        CraftPlayer steve = server.join("Steve");
        CraftPlayer alex = server.join("Alex");
        new Papers(plugin).open(steve);
        new Papers(plugin).open(alex);
        papers(steve, "Paper 1");
        papers(alex, "Paper 1");

        server.runOnMain(UiComponents::disable);
        assertFalse(steve.getOpenInventory().getTopInventory().getHolder() instanceof ContainerView);
        assertFalse(alex.getOpenInventory().getTopInventory().getHolder() instanceof ContainerView);
    }

    /** The names of the papers in the open menu, once its first slot holds the expected one. */
    private List<String> papers(CraftPlayer player, String first) throws InterruptedException {
        for (int wait = 0; wait < 400; wait++) {
            List<String> names = server.callOnMain(() -> {
                List<String> shown = new ArrayList<>();
                if (!(player.getOpenInventory().getTopInventory().getHolder() instanceof ContainerView))
                    return shown;
                for (int slot = 0; slot < 9; slot++) {
                    ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
                    if (item != null && item.getType() == Material.PAPER)
                        shown.add(item.getItemMeta().getDisplayName());
                }
                return shown;
            });
            if (!names.isEmpty() && names.get(0).equals(first))
                return names;
            Thread.sleep(50);
        }
        throw new AssertionError("The menu did not show " + first);
    }
}
