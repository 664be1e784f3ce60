// Stand-in for MythicMobs' IItemDrop (io.lumine.mythic.api.drops.IItemDrop): a drop that gives items.
package io.lumine.mythic.api.drops;

import io.lumine.mythic.api.adapters.AbstractItemStack;

public interface IItemDrop {
    /** The items dropped when rolled {@code amount} times; null for none. */
    AbstractItemStack getDrop(DropMetadata meta, double amount);
}
