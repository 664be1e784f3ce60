// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.item.ItemStack), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.item;

/**
 * The server's item stack, holding the Bukkit stack it stands for
 * (CraftItemStack converts between the two); {@code v()} copies it.
 */
public final class ItemStack {
    /**
     * The empty stack, which a slot holds when it holds nothing.
     */
    public static final ItemStack EMPTY = new ItemStack(null);

    private final org.bukkit.inventory.ItemStack bukkit;

    public ItemStack(org.bukkit.inventory.ItemStack bukkit) {
        this.bukkit = bukkit;
    }

    /**
     * The Bukkit stack, or null for the empty stack.
     */
    public org.bukkit.inventory.ItemStack getBukkit() {
        return bukkit;
    }

    /** A copy. */
    public ItemStack v() {
        return bukkit == null ? EMPTY : new ItemStack(bukkit.clone());
    }

    @Override
    public String toString() {
        return bukkit == null ? "empty" : bukkit.toString();
    }
}
