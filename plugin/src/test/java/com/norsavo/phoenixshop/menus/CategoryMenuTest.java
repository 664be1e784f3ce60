package com.norsavo.phoenixshop.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsavo.phoenixshop.ShopsOnServer;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.UiComponents;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.inventory.RichItem;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A category's menu: how its entries fill the slots and pages, and how a click picks the trade. */
class CategoryMenuTest {

    /** The slots the default category menu lists entries in: four rows of seven from slot 10. */
    private static final int[] GRID = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    private static final int NEXT_PAGE = 50;

    @TempDir
    File folder;
    private ShopsOnServer menus;
    private final Shop shop = new Shop();
    private CraftPlayer alice;

    @BeforeEach
    void start() throws Exception {
        menus = new ShopsOnServer(folder);
        UiComponents.enable(menus.core);
        alice = menus.server.join("Alice");
        shop.setIdentifier("tools");
    }

    @AfterEach
    void stop() {
        menus.close();
    }

    private Category category(String identifier, String parent) {
        Category category = new Category();
        category.setIdentifier(identifier);
        category.setParent(parent);
        shop.getCategories().add(category);
        return category;
    }

    private ShopItem item(Category category, String name) {
        ShopItem item = new ShopItem();
        item.setIdentifier(name.toLowerCase().replace(' ', '_'));
        item.setMaterial(new ComplexMaterial(Material.STONE));
        item.setDisplayName(name);
        item.setBuyPrice(10);
        item.seedPurchaseItem();
        category.getItems().add(item);
        return item;
    }

    private Inventory open(Category category) throws InterruptedException {
        menus.server.runOnMain(() -> new CategoryMenu(menus.core, shop, category, null).open(alice));
        return shown(top -> top.getItem(GRID[0]) != null);
    }

    /** The menu Alice has open, once it shows what the test waits for. */
    private Inventory shown(Predicate<Inventory> ready) throws InterruptedException {
        for (int wait = 0; wait < 400; wait++) {
            Inventory top = menus.server.callOnMain(() -> alice.getOpenInventory().getTopInventory());
            if (top.getHolder() instanceof ContainerView && ready.test(top)) {
                return top;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The menu did not show");
    }

    private static String name(ItemStack item) {
        return item == null ? null : item.getItemMeta().getDisplayName();
    }

    @Test
    void subCategoriesComeFirstThenTheEnabledItemsOverTheGridAndTheRestOnTheNextPage() throws Exception {
        Category ores = category("ores", "");
        category("gems", "ores").setIcon(new RichItem(new ComplexMaterial(Material.EMERALD)));
        category("old", "ores").setEnabled(false);
        for (int i = 1; i <= 30; i++) {
            item(ores, "Item " + i);
        }
        item(ores, "Hidden").setEnabled(false);

        Inventory first = open(ores);
        assertEquals(Material.EMERALD, first.getItem(GRID[0]).getType());
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < GRID.length; i++) {
            shown.add(name(first.getItem(GRID[i])));
        }
        assertEquals(IntStream.rangeClosed(1, 27).mapToObj(i -> "Item " + i).toList(), shown);

        alice.click(NEXT_PAGE, ClickType.LEFT);
        Inventory second = shown(top -> "Item 28".equals(name(top.getItem(GRID[0]))));
        assertEquals("Item 30", name(second.getItem(GRID[2])));
        assertNull(second.getItem(GRID[3]));
    }

    @Test
    void anEntryWearsTheItemModelItIsGiven() throws Exception {
        Category ores = category("ores", "");
        item(ores, "Ruby").setItemModel("mypack:ruby");
        assertEquals(NamespacedKey.fromString("mypack:ruby"), open(ores).getItem(GRID[0]).getItemMeta().getItemModel());
    }

    @Test
    void aPinnedItemKeepsItsPageAndSlotAndTheOthersFlowAroundIt() throws Exception {
        Category ores = category("ores", "");
        item(ores, "First");
        ShopItem pinned = item(ores, "Pinned");
        pinned.setSlot(GRID[3]);
        pinned.setPage(2);
        // A pin to a slot the menu does not list flows like any other item.
        item(ores, "Astray").setSlot(0);
        item(ores, "Last");

        Inventory first = open(ores);
        assertEquals("Astray", name(first.getItem(GRID[1])));
        assertEquals("Last", name(first.getItem(GRID[2])));
        assertNull(first.getItem(GRID[3]));
        alice.click(NEXT_PAGE, ClickType.LEFT);
        Inventory second = shown(top -> "Pinned".equals(name(top.getItem(GRID[3]))));
        assertNull(second.getItem(GRID[0]));
    }

    @Test
    void aClickPicksTheTradeItIsBoundToTheCategoryBindingsFirst() throws Exception {
        Category ores = category("ores", "");
        item(ores, "Stone");
        ores.setClickMappings(Map.of(" shift_left ", "buy_one", "DROP", "nothing"));

        assertEquals(ItemClick.BUY_ONE, ItemClick.of(menus.core, ores, ClickType.SHIFT_LEFT));
        assertEquals(ItemClick.BUY, ItemClick.of(menus.core, ores, ClickType.LEFT));
        assertEquals(ItemClick.SELL_ALL, ItemClick.of(menus.core, ores, ClickType.SHIFT_RIGHT));
        // An unknown action binds nothing, and neither does an unbound click.
        assertEquals(ItemClick.NONE, ItemClick.of(menus.core, ores, ClickType.DROP));
        assertEquals(ItemClick.NONE, ItemClick.of(menus.core, ores, ClickType.MIDDLE));

        // Buying one at once on a shift-click.
        VaultHook money = menus.core.getHookRegistry().getHook(VaultHook.class);
        money.addMoney(alice, 100);
        open(ores);
        alice.click(GRID[0], ClickType.SHIFT_LEFT);
        menus.server.runTicks(2);
        assertEquals(90, money.getBalance(alice));
        assertEquals(Material.STONE, alice.getInventory().getItem(0).getType());
    }
}
