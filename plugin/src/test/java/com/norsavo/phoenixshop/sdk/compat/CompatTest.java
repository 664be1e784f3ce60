package com.norsavo.phoenixshop.sdk.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Names from configuration files, old and new, resolve to what the running server has. */
class CompatTest {

    @Test
    void enchantmentsByKeyOrByOldName() {
        assertSame(Enchantment.UNBREAKING, Enchants.of("minecraft:unbreaking"));
        assertSame(Enchantment.UNBREAKING, Enchants.of("DURABILITY"));
        assertSame(Enchantment.SHARPNESS, Enchants.match("damage all").orElseThrow());
        assertNull(Enchants.of("sharpest"));
    }

    @Test
    void soundsInEveryForm() {
        Optional<String> key = Optional.of(Sounds.match("ENTITY_EXPERIENCE_ORB_PICKUP").orElseThrow());
        for (String form : List.of("minecraft:entity.experience_orb.pickup", "entity.experience_orb.pickup", "ORB_PICKUP")) {
            assertEquals(key, Sounds.match(form));
        }
        assertFalse(Sounds.isRecord("entity.experience_orb.explode"));
        // A record may give the volume and pitch after the sound, as the sell sounds do.
        assertTrue(Sounds.isRecord("ENTITY_PLAYER_LEVELUP, 1, 0.5"));
        assertFalse(Sounds.isRecord("ENTITY_PLAYER_LEVELUP, loud"));
    }

    @Test
    void itemFlagsFollowRenamesAndNeverGiveNull() {
        assertSame(ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlags.of("HIDE_POTION_EFFECTS"));
        assertSame(ItemFlag.HIDE_ATTRIBUTES, ItemFlags.of("HIDE_EVERYTHING"));
    }

    @Test
    void skinUrlIsReadFromTheTextureValue() {
        String url = "http://textures.minecraft.net/texture/4c1a";
        String value = Base64.getEncoder().encodeToString(
                ("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(url, Heads.skinUrl(value));
        assertNull(Heads.skinUrl("not a texture"));
    }

    @Test
    void aHeadIsAPlayersByNameOrWearsATexture(@TempDir File root) throws Exception {
        CraftServer server = new CraftServer(root);
        try {
            assertEquals("Alex", ((SkullMeta) Heads.detect(" Alex ").getItemMeta()).getOwnerProfile().getName());
            String hash = "0123456789abcdef0123456789abcdef";
            assertEquals(new URL("http://textures.minecraft.net/texture/" + hash),
                    ((SkullMeta) Heads.detect(hash).getItemMeta()).getOwnerProfile().getTextures().getSkin());
        } finally {
            server.shutdown();
        }
    }
}
