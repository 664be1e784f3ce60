/*
 * Converts between raw slot indexes and 1-based column and row pairs in a nine-wide grid, and
 * counts or lists occupied slots.
 */
package com.norsavo.phoenixshop.lib.common.utils.utility;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryUtil {

    private InventoryUtil() {
    }

    /**
     * For 1-based x and y this is (y - 1) * 9 + x - 1, so (1, 1) is slot 0 and (9, 2) is slot 17.
     */
    public static int getPositionRaw(int x, int y) {
        return y * 9 - (9 - x) - 1;
    }

    /**
     * Reverses getPositionRaw. Slot 17 gives 18 / 9 = 2.0, so row 2 with a zero remainder, which
     * is reported as column 9. Slot 10 gives row 2, column 2.
     */
    public static int[] getXYPosition(int positionRaw) {
        int position = positionRaw + 1;
        double temp = position / 9.0;
        int y = (int) Math.ceil(temp);
        int x = (int) Math.round((temp - (int) temp) * 9);

        return new int[]{x == 0 ? 9 : x, y};
    }

    /**
     * Counts the slots holding a non-null, non-AIR item.
     */
    public static int getInventorySpace(Inventory inventory) {
        return (int) Arrays.asList(inventory.getContents()).stream().filter(i -> i != null && i.getType() != Material.AIR).count();
    }

    public static List<ItemStack> getInventoryItems(Inventory inventory) {
        return Arrays.asList(inventory.getContents()).stream().filter(i -> i != null && i.getType() != Material.AIR).collect(Collectors.toList());
    }

    public static boolean hasAvaliableSlot(Player player) {
        return player.getInventory().firstEmpty() != -1;
    }
}
