package com.norsavo.phoenixshop.playershops;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.ShopsOnServer;
import com.norsavo.phoenixshop.playershops.listeners.ProtectionListener;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Who may break a chest shop or open its container. */
class ChestShopProtectionTest {

    @TempDir
    File folder;
    private ShopsOnServer shops;
    private ProtectionListener protection;
    private PlayerShop shop;
    private Block chest;

    @BeforeEach
    void start() throws Exception {
        shops = new ShopsOnServer(folder);
        protection = new ProtectionListener(shops.core.getPlayerShopsManager());
        shop = shops.shop("Alice", PlayerShopMode.BUY, new ItemStack(Material.DIAMOND), 0);
        chest = shop.getContainerBlock();
    }

    @AfterEach
    void stop() {
        shops.close();
    }

    private boolean breaks(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        shops.server.runOnMain(() -> protection.onBreak(event));
        return !event.isCancelled();
    }

    private boolean opens(Player player) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, chest, BlockFace.UP);
        protection.onOpen(event);
        return !event.isCancelled();
    }

    @Test
    void onlyTheOwnerOrAnAdminBreaksAShopAndBreakingItsContainerRemovesIt() {
        Player stranger = shops.server.join("Steve");
        assertFalse(breaks(stranger, chest));
        assertFalse(breaks(stranger, shop.getSignBlock()));
        assertSame(shop, shops.core.getPlayerShopsManager().getAt(chest));

        Player admin = shops.server.join("Mod");
        admin.addAttachment(shops.server.getPluginManager().getPlugin("PhoenixShop"), Permissions.ADMIN_SIGN.getPermission(), true);
        assertTrue(breaks(admin, chest));
        assertNull(shops.core.getPlayerShopsManager().getAt(chest));
    }

    @Test
    void theOwnerAndTheStaffOpenTheContainerAndNobodyElse() {
        Player owner = shops.server.join("Alice");
        Player helper = shops.server.join("Bob");
        Player stranger = shops.server.join("Steve");
        shop.getStaff().add(helper.getUniqueId().toString());

        assertTrue(opens(owner));
        assertTrue(opens(helper));
        assertFalse(opens(stranger));
    }
}
