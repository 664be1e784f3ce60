package com.norsavo.phoenixshop.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.auctionhouse.migration.AuctionImport;
import com.norsavo.phoenixshop.auctionhouse.migration.AuctionImports;
import com.norsavo.phoenixshop.auctionhouse.model.Claim;
import com.norsavo.phoenixshop.migration.impl.ChestShopMigration;
import com.norsavo.phoenixshop.playershops.PlayerShop;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Imports from other plug-ins' files, written here in their formats: the editor's Migrations screen
 * with Essentials' worth.yml and ChestShop's accounts and shop signs, and the auction import of
 * CrazyAuctions' data.yml and AuctionHouse's notes.json; and the Premium copy of the SQLite data,
 * which waits for a valid licence.
 */
class MigrationJobsTest {

    private static final int IMPORT = 37;
    private static final int ESSENTIALS = 15;
    private static final int CHEST_SHOP = 20;
    private static final int CONFIRM = 15;

    @TempDir
    File folder;

    @Test
    void theMigrationsScreenImportsEssentialsWorthAndChestShopSigns() throws Exception {
        write("plugins/Essentials/worth.yml", "worth:\n  diamond: 100\n");
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        new File(folder, "plugins/ChestShop").mkdirs();
        try (Connection users = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/ChestShop/users.db"));
             Statement statement = users.createStatement()) {
            statement.execute("CREATE TABLE accounts (name TEXT, shortName TEXT, uuid TEXT)");
            statement.execute("INSERT INTO accounts VALUES ('Alice', 'Alice', '" + alice + "')");
        }
        new File(folder, "world/region").mkdirs();
        Files.write(new File(folder, "world/region/r.0.0.mca").toPath(), region("Alice", "10", "B 5:2 S", "Diamond"));

        try (Started lite = Started.lite(folder, "Vault")) {
            Block sign = lite.server.getWorlds().get(0).getBlockAt(5, 64, 5);
            lite.server.runOnMain(() -> {
                sign.getRelative(0, 0, 1).setType(Material.CHEST);
                sign.setType(Material.OAK_WALL_SIGN);
            });
            CraftPlayer admin = lite.admin("Alice");
            // The first editor command shows the Lite welcome book.
            run(lite, admin, "pshop editor");
            run(lite, admin, "pshop editor");
            importFrom(lite, admin, ESSENTIALS, "Import from Essentials?");
            waitFor(lite, () -> lite.core().getShopsManager().get("essentials") != null);
            importFrom(lite, admin, CHEST_SHOP, "Import from ChestShop?");
            waitFor(lite, () -> lite.core().getPlayerShopsManager().get(sign) != null);

            assertEquals(100.0, lite.core().getShopsManager().get("essentials").getCategories().get(0).getItems().get(0).getSellPrice());
            PlayerShop shop = lite.core().getPlayerShopsManager().get(sign);
            assertEquals(alice.toString(), shop.getOwner());
            assertEquals(Material.DIAMOND, shop.unit().getType());
            assertEquals(10, shop.getAmount());
            assertEquals(5.0, shop.getBuyPrice());
            assertEquals(2.0, shop.getSellPrice());
            waitFor(lite, () -> admin.getMessages().stream().filter(line -> line.contains("Import finished.")).count() == 2);
        }
    }

    @Test
    void aChestShopSignWithADamagePastIntRangeIsCountedUnreadable() throws Exception {
        new File(folder, "plugins/ChestShop").mkdirs();
        try (Connection users = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/ChestShop/users.db"));
             Statement statement = users.createStatement()) {
            statement.execute("CREATE TABLE accounts (name TEXT, shortName TEXT, uuid TEXT)");
        }
        new File(folder, "world/region").mkdirs();
        Files.write(new File(folder, "world/region/r.0.0.mca").toPath(), region("Admin Shop", "1", "B 5", "Diamond Sword:99999999999"));

        try (Started lite = Started.lite(folder, "Vault")) {
            ImportReport report = new ChestShopMigration(new File(folder, "plugins")).read();
            assertTrue(report.hasWarning("import.reasons.item-unreadable"));
        }
    }

    @Test
    void crazyAuctionsListingsAreImportedOnce() throws Exception {
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        write("plugins/CrazyAuctions/data.yml", "Items:\n  '1':\n    Seller: " + bob + "\n    SellerName: Bob\n"
                + "    Price: 40.0\n    StoreID: '1'\n    Item:\n      ==: org.bukkit.inventory.ItemStack\n"
                + "      type: DIAMOND\n      amount: 3\n");
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = lite.admin("Alice");
            AuctionImports imports = lite.core().getAuctionImports();
            AuctionImport crazy = imports.getImporters().stream()
                    .filter(importer -> importer.getPluginName().equals("CrazyAuctions")).findFirst().get();
            AuctionManager manager = lite.core().getAuctionHouse().getManager();

            lite.server.runOnMain(() -> imports.read(crazy, admin, prepared -> imports.apply(prepared, admin)));
            waitFor(lite, () -> said(admin, "Imported the auctions from CrazyAuctions."));
            assertEquals(1, manager.countListings(bob));
            assertEquals(40.0, manager.listingsOf(bob).get(0).getPrice());

            // The marker file remembers the imported entry, so a second run adds nothing.
            lite.server.runOnMain(() -> imports.read(crazy, admin, prepared -> imports.apply(prepared, admin)));
            waitFor(lite, () -> said(admin, "CrazyAuctions has nothing to import."));
            assertEquals(1, manager.countListings(bob));
        }
    }

    @Test
    void anEndedBidAuctionMarkedSoldPaysItsSeller() throws Exception {
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        UUID carol = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes());
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream stream = new BukkitObjectOutputStream(item)) {
            stream.writeObject(new ItemStack(Material.DIAMOND));
        }
        write("plugins/AuctionHouse/data/notes.json", "[{\"noteID\": \"1\", \"playerUUID\": \"" + bob + "\", \"playerName\": \"Bob\", "
                + "\"itemData\": \"" + Base64.getEncoder().encodeToString(item.toByteArray()) + "\", \"price\": 10, "
                + "\"dateCreated\": \"Jan 1, 2024, 1:00:00 PM\", \"auctionTime\": 1, \"isBIDAuction\": true, \"isSold\": true, "
                + "\"bidHistory\": [{\"player\": \"" + carol + "\", \"playerName\": \"Carol\", \"bid\": 40}]}]");
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = lite.admin("Alice");
            AuctionImports imports = lite.core().getAuctionImports();
            AuctionImport elaine = imports.getImporters().stream()
                    .filter(importer -> importer.getId().equals("auctionhouse-elaineqheart")).findFirst().get();

            lite.server.runOnMain(() -> imports.read(elaine, admin, prepared -> imports.apply(prepared, admin)));
            waitFor(lite, () -> said(admin, "Imported the auctions from AuctionHouse by ElaineQheart."));
            // The winning bid less the 1% tax goes to Bob's collection bin, the diamond to Carol's.
            assertEquals(List.of(39.6), lite.core().getAuctionHouse().getManager().claimsOf(bob).stream().map(Claim::getAmount).toList());
        }
    }

    @Test
    void theDatabaseCopyWaitsForAValidLicence() throws Exception {
        try (Started premium = Started.premium(folder)) {
            waitFor(premium, premium.platform::isStarted);
            CraftPlayer admin = premium.admin("Alice");
            run(premium, admin, "pshop database import sqlite confirm");
            assertTrue(said(admin, "This is not available while PhoenixShop runs in limited mode."), admin.getMessages().toString());
        }
    }

    /** From the editor's main screen: Import, the plug-in, then Confirm. */
    private static void importFrom(Started lite, CraftPlayer admin, int plugin, String confirmTitle) throws InterruptedException {
        waitFor(lite, () -> admin.getOpenInventory().getTitle().startsWith("PhoenixShop"));
        admin.click(IMPORT, ClickType.LEFT);
        waitFor(lite, () -> admin.getOpenInventory().getTitle().equals("Import from other plugins"));
        admin.click(plugin, ClickType.LEFT);
        waitFor(lite, () -> admin.getOpenInventory().getTitle().equals(confirmTitle));
        admin.click(CONFIRM, ClickType.LEFT);
        run(lite, admin, "pshop editor");
    }

    private void write(String path, String text) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * A region file holding chunk 0, 0 at data version 4440: a chest at 5 64 6, and a wall sign
     * hanging on it at 5 64 5 with the lines given.
     */
    private static byte[] region(String... lines) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        try (DataOutputStream nbt = new DataOutputStream(new DeflaterOutputStream(chunk))) {
            tag(nbt, 10, "");
            tag(nbt, 3, "DataVersion");
            nbt.writeInt(4440);
            tag(nbt, 9, "sections");
            nbt.writeByte(10);
            nbt.writeInt(1);
            tag(nbt, 1, "Y");
            nbt.writeByte(4);
            tag(nbt, 10, "block_states");
            tag(nbt, 9, "palette");
            nbt.writeByte(10);
            nbt.writeInt(3);
            block(nbt, "minecraft:air", null);
            block(nbt, "minecraft:chest", "single");
            block(nbt, "minecraft:oak_wall_sign", null);
            // Four bits a block, sixteen blocks a long, in y, z, x order within the section.
            long[] data = new long[256];
            data[(6 * 16 + 5) / 16] |= 1L << ((6 * 16 + 5) % 16 * 4);
            data[(5 * 16 + 5) / 16] |= 2L << ((5 * 16 + 5) % 16 * 4);
            tag(nbt, 12, "data");
            nbt.writeInt(data.length);
            for (long value : data) nbt.writeLong(value);
            nbt.writeByte(0);
            nbt.writeByte(0);
            tag(nbt, 9, "block_entities");
            nbt.writeByte(10);
            nbt.writeInt(1);
            tag(nbt, 8, "id");
            nbt.writeUTF("minecraft:sign");
            for (String axis : new String[] {"x", "y", "z"}) {
                tag(nbt, 3, axis);
                nbt.writeInt(axis.equals("y") ? 64 : 5);
            }
            tag(nbt, 10, "front_text");
            tag(nbt, 9, "messages");
            nbt.writeByte(8);
            nbt.writeInt(lines.length);
            for (String line : lines) nbt.writeUTF(line);
            nbt.writeByte(0);
            nbt.writeByte(0);
            nbt.writeByte(0);
        }
        // The location table points chunk 0, 0 at sector 2; the chunk is its length, zlib's type 2 and the data.
        ByteBuffer file = ByteBuffer.allocate(4096 * 2 + 4096 * (chunk.size() / 4096 + 1));
        file.putInt(0, 2 << 8 | chunk.size() / 4096 + 1);
        file.position(8192);
        file.putInt(chunk.size() + 1).put((byte) 2).put(chunk.toByteArray());
        return file.array();
    }

    private static void tag(DataOutputStream nbt, int type, String name) throws IOException {
        nbt.writeByte(type);
        nbt.writeUTF(name);
    }

    /** A palette entry: the block's name, and the facing north (with the chest's type) of the two that have one. */
    private static void block(DataOutputStream nbt, String name, String type) throws IOException {
        tag(nbt, 8, "Name");
        nbt.writeUTF(name);
        if (!name.equals("minecraft:air")) {
            tag(nbt, 10, "Properties");
            tag(nbt, 8, "facing");
            nbt.writeUTF("north");
            if (type != null) {
                tag(nbt, 8, "type");
                nbt.writeUTF(type);
            }
            nbt.writeByte(0);
        }
        nbt.writeByte(0);
    }

    private static boolean said(CraftPlayer player, String text) {
        return player.getMessages().stream().anyMatch(line -> line.contains(text));
    }

    private static void run(Started started, CraftPlayer player, String command) {
        started.server.runOnMain(() -> player.performCommand(command));
    }

    /** Imports read and write off the server thread; runs ticks until the result shows. */
    private static void waitFor(Started started, BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 1000 && !done.getAsBoolean(); tries++) {
            started.server.runTicks(1);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
