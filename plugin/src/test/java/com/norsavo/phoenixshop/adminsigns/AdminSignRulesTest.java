package com.norsavo.phoenixshop.adminsigns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.ShopsOnServer;
import com.norsavo.phoenixshop.configurations.SettingsFile;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.util.Amounts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What an admin sign shows for each mode, and which trade a click on it runs for whom. */
class AdminSignRulesTest {

    @TempDir
    File folder;
    private ShopsOnServer shops;
    private AdminSignsListener listener;
    private AdminSign sign;
    private CraftPlayer steve;
    private final List<Object> trades = new ArrayList<>();

    /** Notes the trade a click asks for instead of carrying it out. */
    private class Trades extends SignTransactions {
        Trades(PhoenixShop plugin, AdminSignsManager signs) {
            super(plugin, signs);
        }

        @Override
        public void transact(Player player, AdminSign sign, boolean buying) {
            trades.add(buying ? "buy" : "sell");
        }

        @Override
        public void transact(Player player, AdminSign sign, SignAction action) {
            trades.add(action);
        }
    }

    @BeforeEach
    void start() throws Exception {
        shops = new ShopsOnServer(folder);
        shops.core.getSettingsFile().setSignClickCooldown(0);
        AdminSignsManager signs = shops.core.getAdminSigns();
        sign = signs.create(shops.place(Material.OAK_SIGN, 5, 5));
        listener = new AdminSignsListener(shops.core, signs, new Trades(shops.core, signs));
        steve = shops.server.join("Steve");
        steve.clearReceived();
    }

    @AfterEach
    void stop() {
        shops.close();
    }

    private void click(boolean right, boolean sneaking) {
        steve.setSneaking(sneaking);
        listener.onInteract(new PlayerInteractEvent(steve, right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK,
                null, sign.getLocation().getBlock(), BlockFace.NORTH));
    }

    private void grant(String node) {
        steve.addAttachment(shops.server.getPluginManager().getPlugin("PhoenixShop"), node, true);
    }

    private static String[] plain(String[] lines) {
        return Arrays.stream(lines).map(ChatColor::stripColor).toArray(String[]::new);
    }

    @Test
    void theLinesFollowTheModeAndShowOneClickOfTheItem() {
        ShopItem diamond = new ShopItem();
        diamond.setMaterial(new ComplexMaterial(Material.DIAMOND));
        diamond.setAmount(2);
        diamond.setBuyPrice(40);
        diamond.setSellPrice(10);
        sign.setAmount(3);
        SettingsFile settings = new SettingsFile();
        String buy = "Buy " + Amounts.format(120);
        String sell = "Sell " + Amounts.format(30);

        sign.setMode(SignMode.BUY);
        assertArrayEquals(new String[]{"[Shop]", "Diamond x6", buy, ""},
                plain(SignLines.of(settings, sign, new Shop(), new Category(), diamond, null, 7)));
        sign.setMode(SignMode.SELL);
        assertArrayEquals(new String[]{"[Shop]", "Diamond x6", sell, ""},
                plain(SignLines.of(settings, sign, new Shop(), new Category(), diamond, null, 7)));
        sign.setMode(SignMode.BOTH);
        assertArrayEquals(new String[]{"[Shop]", "Diamond x6", buy, sell},
                plain(SignLines.of(settings, sign, new Shop(), new Category(), diamond, null, 7)));
        assertArrayEquals(new String[]{"[Shop]", "Not Linked", sign.getId(), "Ask an Admin"},
                plain(SignLines.of(settings, sign, new Shop(), null, null, null, -1)));
    }

    @Test
    void aShiftClickRunsItsActionWhereTheModeAllowsItAndForHoldersOfItsPermission() {
        sign.setMode(SignMode.BUY);
        click(true, true);
        assertEquals(List.of(), trades);
        assertEquals(List.of("You do not have permission (" + Permissions.SIGNS_BUY_STACK.getPermission() + ")."),
                steve.getMessages());

        grant(Permissions.SIGNS_BUY_STACK.getPermission());
        grant(Permissions.SIGNS_SELL_STACK.getPermission());
        click(true, true);
        // A BUY sign sells nothing: the shift-left sale falls back to a plain left click, which
        // does nothing there either.
        click(false, true);
        sign.setMode(SignMode.BOTH);
        click(false, true);
        click(false, false);
        assertEquals(List.of(SignAction.BUY_STACK, SignAction.SELL_STACK, "sell"), trades);
    }

    @Test
    void aSignThatRequiresAPermissionServesOnlyItsHolders() {
        sign.setShop("farm");
        sign.setRequirePermission(true);
        click(true, false);
        grant("phoenixshop.signs.use.farm");
        click(true, false);
        assertEquals(List.of("buy"), trades);
    }
}
