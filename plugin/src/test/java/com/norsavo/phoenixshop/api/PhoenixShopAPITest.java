package com.norsavo.phoenixshop.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.api.events.ShopPreTransactionEvent;
import com.norsavo.phoenixshop.api.events.ShopTransactionEvent;
import com.norsavo.phoenixshop.api.events.TransactionKind;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another plug-in reads the shops and changes and refuses trades through the API and its events. */
class PhoenixShopAPITest {

    /** The other plug-in: it doubles the price of a single item sold and refuses larger sales. */
    public static class Watcher extends JavaPlugin implements Listener {
        double diamondPrice;
        final List<Double> traded = new ArrayList<>();

        @Override
        public void onEnable() {
            diamondPrice = PhoenixShopAPI.getShopsManager().get("shop").getCategory("ores-and-gems").getItems().stream()
                    .filter(item -> item.isMatch(new ItemStack(Material.DIAMOND))).findFirst().orElseThrow().getSellPrice();
            getServer().getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void before(ShopPreTransactionEvent event) {
            event.setCancelled(event.getAmount() > 1);
            event.setPrice(event.getPrice() * 2);
        }

        @EventHandler
        public void after(ShopTransactionEvent event) {
            if (event.getKind() == TransactionKind.SELL) traded.add(event.getPrice());
        }
    }

    @Test
    void anotherPluginReadsTheShopsAndChangesAndRefusesTrades(@TempDir File folder) throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            Watcher watcher = lite.server.enablePlugin(Watcher.class, new PluginDescriptionFile("Watcher", "1.0", Watcher.class.getName()));
            assertTrue(PhoenixShopAPI.isAvailable() && PhoenixShopAPI.getPlugin().isLite());
            assertEquals(50.0, watcher.diamondPrice);

            CraftPlayer player = lite.admin("Alice");
            player.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            lite.server.runOnMain(() -> player.performCommand("pshop sell shop ores-and-gems diamond 2"));
            lite.server.runOnMain(() -> player.performCommand("pshop sell shop ores-and-gems diamond 1"));
            lite.await(() -> !watcher.traded.isEmpty());
            assertEquals(List.of(100.0), watcher.traded);
            assertEquals(2, player.getInventory().all(Material.DIAMOND).values().stream().mapToInt(ItemStack::getAmount).sum());
        }
    }
}
