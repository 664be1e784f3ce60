// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemStack) of the Minecraft 1.21.11 server: Bukkit item stacks to and from the server's (NMS) stacks.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The Bukkit stack a server-side stack holds, so a mirror of a server-side stack is the very
 * object it holds.
 */
public final class CraftItemStack extends ItemStack {

    private CraftItemStack(ItemStack stack) {
        super(stack);
    }

    /**
     * A server-side copy of the stack; null or air gives the empty stack.
     */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR)
            return net.minecraft.world.item.ItemStack.EMPTY;
        return new net.minecraft.world.item.ItemStack(new CraftItemStack(stack));
    }

    /**
     * A Bukkit copy of the server-side stack; the empty stack gives air.
     */
    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack stack) {
        return stack.getBukkit() == null ? new ItemStack(Material.AIR) : new ItemStack(stack.getBukkit());
    }

    /**
     * The server-side stack seen as a Bukkit stack: a change to it is a change to the server-side
     * stack. The empty stack gives a new stack of air.
     */
    public static CraftItemStack asCraftMirror(net.minecraft.world.item.ItemStack stack) {
        return stack.getBukkit() == null ? new CraftItemStack(new ItemStack(Material.AIR)) : (CraftItemStack) stack.getBukkit();
    }
}
