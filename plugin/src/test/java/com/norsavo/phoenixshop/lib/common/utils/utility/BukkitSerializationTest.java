package com.norsavo.phoenixshop.lib.common.utils.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BukkitSerializationTest {
    private static CraftServer server;

    @BeforeAll
    static void start(@TempDir File root) {
        server = new CraftServer(root);
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    @Test
    void itemsComeBackWithTheirMeta() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD, 2);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§bBlade");
        meta.setLore(Arrays.asList("§7Sharp", "§7Old"));
        sword.setItemMeta(meta);
        List<ItemStack> items = Arrays.asList(sword, new ItemStack(Material.STONE, 64));

        List<ItemStack> read = BukkitSerialization.deserializeListFromBase64(BukkitSerialization.serializeListToBase64(items));

        assertEquals(items, read);
        assertEquals("§bBlade", read.get(0).getItemMeta().getDisplayName());
    }

    @Test
    void inventoriesKeepTheirEmptySlots() {
        ItemStack[] hotbar = {null, new ItemStack(Material.APPLE, 5), null};
        assertArrayEquals(hotbar, BukkitSerialization.deserializeInventoryFromBase64(BukkitSerialization.serializeInventoryToBase64(hotbar)));
    }

    @Test
    void unreadableData() {
        assertTrue(BukkitSerialization.deserializeListFromBase64("bm90IGl0ZW1z").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> BukkitSerialization.deserializeInventoryFromBase64("bm90IGl0ZW1z"));
    }
}
