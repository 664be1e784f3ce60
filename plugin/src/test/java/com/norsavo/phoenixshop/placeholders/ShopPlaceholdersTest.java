package com.norsavo.phoenixshop.placeholders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavo.phoenixshop.Started;

import java.io.File;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's placeholders, answered through PlaceholderAPI as another plug-in asks for them. */
class ShopPlaceholdersTest {

    @Test
    void placeholdersAnswerUnderBothIdentifiersAndLeaveUnknownOnesAlone(@TempDir File folder) throws Exception {
        try (Started lite = Started.lite(folder, "Vault", "PlaceholderAPI")) {
            CraftPlayer alice = lite.server.join("Alice");
            String text = lite.server.callOnMain(() -> PlaceholderAPI.setPlaceholders(alice,
                    "%phoenixshoplite_sell_shop:diamond% %phoenixshop_sell_shop:diamond_raw% %phoenixshop_ah_total%"
                            + " %phoenixshop_sell_shop:nothing% %phoenixshop_nope%"));

            assertEquals("$50.00 50 0 %phoenixshop_sell_shop:nothing% %phoenixshop_nope%", text);
        }
    }
}
