package com.norsavo.phoenixshop.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.plugins.BedrockPlayers;

/** A Bedrock player (Floodgate names him with a leading dot) trades through forms, or opts out of them. */
class BedrockFormsTest {

    @TempDir
    File folder;

    /** A shop "gems" whose one category buys diamonds at 50 each. */
    @BeforeEach
    void shop() throws Exception {
        File shops = new File(folder, "plugins/PhoenixShopLite/shops");
        new File(shops, "gems").mkdirs();
        Files.writeString(new File(shops, "gems.yml").toPath(), "open-command: gems\ndisplay-name: Gems\ncurrency:\n  type: VAULT\n");
        Files.writeString(new File(shops, "gems/ores.yml").toPath(),
                "title: Ores\nicon: DIAMOND\nitems:\n- identifier: diamond\n  display-material: DIAMOND\n  sell-price: 50.0\n");
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The form the player has open, once it came, taken off his screen to be answered. */
    private static Form form(CraftPlayer player) throws InterruptedException {
        until(() -> BedrockPlayers.openForm(player.getUniqueId()) != null);
        return BedrockPlayers.takeOpenForm(player.getUniqueId());
    }

    private static int button(SimpleForm form, String text) {
        for (int button = 0; button < form.getButtons().size(); button++) {
            if (form.getButtons().get(button).contains(text)) {
                return button;
            }
        }
        return -1;
    }

    @Test
    void bedrockPlayerSellsThroughTheShopForms() throws Exception {
        try (Started lite = Started.lite(folder, "Vault", "floodgate")) {
            CraftPlayer steve = lite.server.join(".Steve");
            lite.server.runOnMain(() -> steve.getInventory().addItem(new ItemStack(Material.DIAMOND, 10)));
            lite.server.runOnMain(() -> steve.performCommand("gems"));

            SimpleForm shop = (SimpleForm) form(steve);
            shop.respond(button(shop, "Ores"));
            SimpleForm category = (SimpleForm) form(steve);
            category.respond(button(category, "Diamond"));
            // The amount form: the slider, then the typed amount, which wins when given.
            ((CustomForm) form(steve)).respond(List.of("1", "3"));

            until(() -> steve.getMessages().contains("You sold 3x Diamond for $150.00."));
            assertEquals(7, steve.getInventory().getItem(0).getAmount());
        }
    }

    @Test
    void playerWhoTurnsFormsOffGetsTheChestMenu() throws Exception {
        try (Started lite = Started.lite(folder, "Vault", "floodgate")) {
            CraftPlayer alex = lite.server.join(".Alex");
            lite.server.runOnMain(() -> alex.performCommand("pshop forms"));
            lite.server.runOnMain(() -> alex.performCommand("gems"));

            until(() -> alex.getOpenInventory().getTitle().equals("Gems"));
            assertNull(BedrockPlayers.openForm(alex.getUniqueId()));
        }
    }
}
