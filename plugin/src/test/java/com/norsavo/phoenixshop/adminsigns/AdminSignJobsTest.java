package com.norsavo.phoenixshop.adminsigns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin-sign jobs on a started Lite server: Alice, an operator, sets the signs up; Bob trades
 * at them. The sign stands two blocks in front of where players spawn, where they look.
 */
class AdminSignJobsTest {

    @TempDir
    File folder;
    private Started started;
    private AdminSignsManager signs;
    private CraftPlayer alice;
    private Block block;

    @BeforeEach
    void start() throws Exception {
        started = Started.lite(folder, "Vault");
        signs = started.core().getAdminSigns();
        alice = started.admin("Alice");
        block = started.server.getWorlds().get(0).getBlockAt(0, 65, 2);
        started.server.runOnMain(() -> block.setType(Material.OAK_SIGN));
    }

    @AfterEach
    void stop() {
        started.close();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 400 && !started.server.callOnMain(done::getAsBoolean); wait++) Thread.sleep(50);
        assertTrue(started.server.callOnMain(done::getAsBoolean));
    }

    private String title() {
        return started.server.callOnMain(() -> alice.getOpenInventory().getTitle());
    }

    private String[] lines() {
        return started.server.callOnMain(() -> Arrays.stream(((Sign) block.getState()).getLines()).map(ChatColor::stripColor).toArray(String[]::new));
    }

    @Test
    void writingTheHeaderMakesAnUnlinkedSignShopAndOpensItsSetup() throws Exception {
        alice.writeSign(block, "[pshop]");

        AdminSign sign = signs.get(block);
        assertEquals(List.of(sign), signs.all());
        assertArrayEquals(new String[]{"[Shop]", "Not Linked", sign.getId(), "Ask an Admin"}, lines());
        await(() -> title().equals("Sign shop " + sign.getId()));
    }

    @Test
    void editShopOpensTheSignLookedAtWhereItsShopIsPicked() throws Exception {
        AdminSign sign = started.server.callOnMain(() -> signs.create(block));

        alice.performCommand("pshop editshop");
        await(() -> title().equals("Sign shop " + sign.getId()));
        alice.click(11, ClickType.LEFT);
        await(() -> title().equals("select Shop"));
        alice.click(10, ClickType.LEFT);

        await(() -> "shop".equals(sign.getShop()));
    }

    @Test
    void aRightClickBuysFromTheShopAndALeftClickSellsToIt() throws Exception {
        started.core().getShopsManager().get("shop").getCategory("ores-and-gems").getItem("diamond").seedPurchaseItem();
        started.core().getSettingsFile().setSignClickCooldown(0);
        AdminSign sign = started.server.callOnMain(() -> signs.create(block));
        sign.setShop("shop");
        sign.setCategory("ores-and-gems");
        sign.setItem("diamond");
        sign.setMode(SignMode.BOTH);
        started.server.runOnMain(() -> signs.render(sign));
        CraftPlayer bob = started.server.join("Bob");
        VaultHook money = started.core().getHookRegistry().getHook(VaultHook.class);
        money.addMoney(bob, 250);

        bob.interact(block, Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);
        assertEquals(new ItemStack(Material.DIAMOND), bob.getInventory().getItem(0));
        assertEquals(50, money.getBalance(bob));
        bob.interact(block, Action.LEFT_CLICK_BLOCK, BlockFace.NORTH);

        assertEquals(null, bob.getInventory().getItem(0));
        assertEquals(100, money.getBalance(bob));
        assertArrayEquals(new String[]{"[Shop]", "Diamond x1", "Buy $200.00", "Sell $50.00"}, lines());
    }

    @Test
    void aSignShopMadeWhileTheDatabaseIsBusyIsSavedWhenTheServerStops() throws Exception {
        File database = new File(started.core().getDataFolder(), "data/database.db");
        AdminSign sign;
        // Another program holds the write lock of the database while the sign shop is made.
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + database);
             Statement lock = other.createStatement()) {
            lock.execute("BEGIN EXCLUSIVE");
            sign = started.server.callOnMain(() -> signs.create(block));
            // Waits until the write has given up on the lock.
            started.core().getRecordStore().flush();
        }
        started.close();

        try (Connection read = DriverManager.getConnection("jdbc:sqlite:" + database);
             ResultSet ids = read.createStatement().executeQuery("SELECT `Id` FROM `ps_records` WHERE `Kind` = 'admin-signs'")) {
            assertTrue(ids.next());
            assertEquals(sign.getId(), ids.getString(1));
        }
    }
}
