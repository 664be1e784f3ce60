// Stand-in for HeadDatabase's API (me.arcaniax.hdb.api.HeadDatabaseAPI): heads by id and back.
package me.arcaniax.hdb.api;

import me.arcaniax.hdb.HeadDatabase;

import org.bukkit.inventory.ItemStack;

public class HeadDatabaseAPI {
    /** The head with this id, or null when there is none. */
    public ItemStack getItemHead(String id) {
        return HeadDatabase.heads() == null ? null : HeadDatabase.heads().create(id);
    }

    /** The id of a head from the database, or null for any other item. */
    public String getItemID(ItemStack item) {
        return HeadDatabase.heads() == null ? null : HeadDatabase.heads().idOf(item);
    }
}
