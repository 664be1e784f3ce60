package com.norsavo.phoenixshop.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.managers.shop.Shop;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A shop priced in each currency the plug-ins around it offer pays and charges in it. */
class CurrencyJobTest {

    @Test
    void aShopTradesInEveryCurrency(@TempDir File folder) throws Exception {
        try (Started lite = Started.lite(folder, "Vault", "PlayerPoints", "VotingPlugin", "ExcellentEconomy",
                "PhoenixCurrencies", "PlaceholderAPI")) {
            CraftPlayer alice = lite.admin("Alice");
            Shop shop = lite.core().getShopsManager().get("shop");
            Currencies currencies = lite.core().getCurrencies();
            for (String id : List.of("points", "votepoints", "experience", "levels", "coins", "gems", "item:gold_nugget")) {
                shop.setCurrency(id);
                lite.server.runOnMain(() -> {
                    alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 4));
                    alice.performCommand("pshop sell shop ores-and-gems diamond 4");
                });
                // Some payouts run asynchronously.
                for (int wait = 0; wait < 1000 && currencies.get(id).getProvider().balance(alice) == 0; wait++) {
                    Thread.sleep(20);
                }
                assertEquals(200, currencies.get(id).getProvider().balance(alice), 1e-9, id);
                lite.server.runOnMain(() -> alice.performCommand("pshop buy shop ores-and-gems diamond 1"));
                assertEquals(0, currencies.get(id).getProvider().balance(alice), 1e-9, id);
            }

            // A placeholder currency needs Premium: Lite does not load it.
            CurrencyConfig tokens = new CurrencyConfig(CurrencyKind.PLACEHOLDER);
            tokens.setIdentifier("tokens");
            tokens.getPlaceholder().setBalance("%tokens_balance%");
            assertNull(currencies.get(currencies.resolve(tokens)));
        }
    }
}
