package com.norsavo.phoenixshop.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-game editor run as an operator does it on Lite: what it writes reloads into the shop menus. */
class EditorTest {

    @TempDir
    File folder;

    /** Waits (the server ticks on its own) until the condition holds, for at most ten seconds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String title(CraftPlayer player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    private static int slotNamed(CraftPlayer player, String name) {
        Inventory top = player.getOpenInventory().getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.hasItemMeta() && item.getItemMeta().hasDisplayName() && ChatColor.stripColor(item.getItemMeta().getDisplayName()).equals(name)) {
                return slot;
            }
        }
        return -1;
    }

    /** Clicks the button of that name in the open screen. */
    private static void press(CraftPlayer player, String name) throws InterruptedException {
        until(() -> slotNamed(player, name) >= 0);
        player.click(slotNamed(player, name), ClickType.LEFT);
    }

    /**
     * Clicks the button of that name until the screen titled {@code next} opens (a click that lands while
     * the screen is drawn again is lost, as on a server).
     */
    private static void click(CraftPlayer player, String name, String next) throws InterruptedException {
        for (int attempt = 0; attempt < 40 && !title(player).equals(next); attempt++) {
            press(player, name);
            for (int wait = 0; wait < 50 && !title(player).equals(next); wait++) {
                Thread.sleep(10);
            }
        }
        assertEquals(next, title(player));
    }

    /** Clicks the field of that name, types the text into the dialog it shows, and waits for the screen to come back. */
    private static void type(CraftPlayer player, String field, String text) throws InterruptedException {
        String screen = title(player);
        for (int attempt = 0; attempt < 40 && player.getShownDialog() == null; attempt++) {
            press(player, field);
            for (int wait = 0; wait < 50 && player.getShownDialog() == null; wait++) {
                Thread.sleep(10);
            }
        }
        player.clickDialogButton(0, Map.of("input", text));
        until(() -> title(player).equals(screen));
    }

    private static List<String> lore(ItemStack item) {
        List<String> lines = new ArrayList<>();
        item.getItemMeta().getLore().forEach(line -> lines.add(ChatColor.stripColor(line)));
        return lines;
    }

    private static void command(Started lite, CraftPlayer player, String command) {
        lite.server.runOnMain(() -> player.performCommand(command));
    }

    /**
     * An operator past the Lite welcome book, on the editor's main screen. Each test has its own operator: an
     * editor closed less than five seconds ago reopens where it was, and that memory outlives a test's server.
     */
    private static CraftPlayer editing(Started lite, String name) throws InterruptedException {
        CraftPlayer admin = lite.admin(name);
        command(lite, admin, "pshop editor");
        command(lite, admin, "pshop editor");
        until(() -> title(admin).equals("PhoenixShop 1.5.0"));
        return admin;
    }

    @Test
    void shopMadeInTheEditorOpensByItsCommandAfterReload() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = editing(lite, "Ann");
            click(admin, "Shops", "Shops");
            press(admin, "New shop (1/3)");
            until(() -> title(admin).startsWith("Shop shop_"));
            type(admin, "Id", "tools");
            type(admin, "Display name", "&bTools");
            type(admin, "Open command", "tools");
            admin.closeWindow();

            assertTrue(new File(lite.platform.getDataFolder(), "shops/tools.yml").isFile());
            command(lite, admin, "pshop reload");
            command(lite, admin, "tools");
            until(() -> title(admin).equals("Tools"));
        }
    }

    @Test
    void categoryMadeInTheEditorIsKeptAfterReload() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = editing(lite, "Ben");
            click(admin, "Shops", "Shops");
            click(admin, "Shop (shop, Shop)", "Shop shop");
            click(admin, "Categories", "Categories of shop");
            press(admin, "New");
            until(() -> title(admin).startsWith("shop > category_"));
            type(admin, "Id", "picks");
            press(admin, "Hidden");
            admin.closeWindow();

            command(lite, admin, "pshop reload");
            Category picks = lite.core().getShopsManager().get("shop").getCategory("picks");
            assertTrue(picks.isHidden());
        }
    }

    @Test
    void itemPricedInTheEditorIsSoldAtThatPriceAfterReload() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = editing(lite, "Cid");
            click(admin, "Shops", "Shops");
            click(admin, "Shop (shop, Shop)", "Shop shop");
            click(admin, "Categories", "Categories of shop");
            click(admin, "Category (nether, Nether)", "shop > nether");
            click(admin, "Items", "Items of nether");
            click(admin, "New", "nether > item_5");
            lite.server.runOnMain(() -> admin.setItemOnCursor(new ItemStack(Material.DIAMOND_PICKAXE)));
            admin.click(4, ClickType.LEFT);
            until(() -> admin.getOpenInventory().getTopInventory().getItem(22).getType() == Material.DIAMOND_PICKAXE);
            lite.server.runOnMain(() -> admin.setItemOnCursor(null));
            until(() -> admin.getOpenInventory().getTopInventory().getItem(22).getType() == Material.DIAMOND_PICKAXE);
            lite.server.runOnMain(() -> admin.setItemOnCursor(null));
            type(admin, "Buy price", "100");
            click(admin, "Go back", "Items of nether");
            // The lore shows each value once after its label.
            assertTrue(lore(admin.getOpenInventory().getTopInventory().getItem(14)).contains("Buy: $100"));
            admin.closeWindow();

            command(lite, admin, "pshop reload");
            command(lite, admin, "shop");
            click(admin, "Nether", "Shop > Nether");
            ItemStack sold = admin.getOpenInventory().getTopInventory().getItem(14);
            assertEquals(Material.DIAMOND_PICKAXE, sold.getType());
            assertTrue(lore(sold).contains("Buy: $100.00"));
        }
    }

    @Test
    void requirementMadeInTheEditorIsKeptAfterReload() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = editing(lite, "Gus");
            click(admin, "Shops", "Shops");
            click(admin, "Shop (shop, Shop)", "Shop shop");
            click(admin, "Categories", "Categories of shop");
            click(admin, "Category (woods, Woods)", "shop > woods");
            click(admin, "Items", "Items of woods");
            admin.click(10, ClickType.LEFT);
            until(() -> title(admin).equals("woods > oak-log"));
            click(admin, "Requirements", "Requirements of oak-log");
            click(admin, "New", "Requirement check_1");
            type(admin, "Permission", "shop.vip");
            admin.closeWindow();

            command(lite, admin, "pshop reload");
            Requirement check = lite.core().getShopsManager().get("shop").getCategory("woods").getItems().get(0)
                    .getRequirements().getChecks().get("check_1");
            assertEquals("shop.vip", check.getPermission());
        }
    }

    @Test
    void settingsChangedInTheEditorAreWrittenToTheSettingsFile() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = editing(lite, "Dee");
            click(admin, "Settings", "Settings");
            type(admin, "Confirm above", "500");
            press(admin, "Close goes back");
            File settings = new File(lite.platform.getDataFolder(), "settings.yml");
            until(() -> read(settings).contains("confirm-above: 500.0") && read(settings).contains("escape-back: true"));
        }
    }

    @Test
    void layoutEditorKeepsItsSessionThroughAButtonScreenAndSavesWhenClosed() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = lite.admin("Alice");
            command(lite, admin, "pshop editlayout shop main");
            until(() -> title(admin).equals("Editing Shop > Main"));
            click(admin, "Close", "Button Close");
            type(admin, "Slots", "35");
            click(admin, "Go back", "Editing Shop > Main");
            admin.closeWindow();
            until(() -> admin.getMessages().contains("Saved the menu Shop > Main."));

            command(lite, admin, "pshop reload");
            command(lite, admin, "shop");
            until(() -> title(admin).equals("Shop") && slotNamed(admin, "Close") == 35);
        }
    }

    @Test
    void liteTeasesTheCurrencyItCannotAdd() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = editing(lite, "Eve");
            click(admin, "Currencies", "Currencies");
            press(admin, "New Premium only");
            until(() -> admin.getMessages().contains("PlaceholderAPI currencies is a Premium feature."));
        }
    }

    @Test
    void chestShopTileLeadsToItsMenusWhereLiteTeasesThePremiumOnesByName() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = editing(lite, "Fay");
            click(admin, "Player shops", "Chest shops");
            click(admin, "Menus", "Chest shops - menus");
            press(admin, "Menu (chest-shops/market, Market) Premium only");
            until(() -> admin.getMessages().contains("The chest shop market is a Premium feature."));
        }
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }
}
