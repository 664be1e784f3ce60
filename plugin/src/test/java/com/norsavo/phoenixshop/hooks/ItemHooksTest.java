package com.norsavo.phoenixshop.hooks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shop items named by the item plug-ins (namespace:id), and the chest-shop check on items that imitate theirs. */
class ItemHooksTest {

    @Test
    void itemPluginsNameShopItemsAndTheirLookalikesAreRefused(@TempDir File folder) throws Exception {
        write(folder, "ItemsAdder/items.yml", "iasurvival:ruby: {material: EMERALD, name: '&cRuby'}");
        write(folder, "PhoenixCrates/keys.yml", "vote: {material: TRIPWIRE_HOOK, name: '&aVote Key'}");
        write(folder, "MythicMobs/items.yml", "KingsCrown: {material: GOLDEN_HELMET, name: '&6Kings Crown'}");
        try (Started lite = Started.lite(folder, "Vault", "ItemsAdder", "PhoenixCrates", "MythicMobs")) {
            ServerHookRegistry hooks = lite.core().getHookRegistry();
            ItemStack ruby = hooks.resolveNamespacedMaterial("itemsadder:iasurvival:ruby");
            assertEquals("Ruby", name(ruby));
            assertEquals("Vote Key", name(hooks.resolveNamespacedMaterial("phoenixcrates:key:vote")));
            assertEquals(Material.GOLDEN_HELMET, hooks.resolveNamespacedMaterial("mythicitem:KingsCrown").getType());

            ItemStack fake = new ItemStack(Material.EMERALD);
            ItemMeta meta = fake.getItemMeta();
            meta.setDisplayName(ChatColor.RED + "Ruby");
            fake.setItemMeta(meta);
            assertArrayEquals(new String[] {"§cRuby belongs to ItemsAdder and cannot be traded here."},
                    lite.core().getLookalikes().refusal(fake, false));
            assertNull(lite.core().getLookalikes().refusal(ruby, false));
        }
    }

    private static String name(ItemStack item) {
        return ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    private static void write(File folder, String path, String text) throws Exception {
        File file = new File(folder, "plugins/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
