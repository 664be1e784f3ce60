package com.norsavo.phoenixshop.playershops.listeners;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.playershops.SignText;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

@RequiredArgsConstructor
public class PendingShopListener implements Listener {

    private static final BlockFace[] SIDES = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    private final PhoenixShop plugin;
    private final PlayerShopsManager shops;

    /**
     * Refreshes or verifies the shops whose chunks are already loaded.
     *
     * <p>The {@link ChunkLoadEvent} below only fires for chunks loaded later, so shops in chunks that are
     * already loaded are handled here. Shops in unloaded chunks are skipped and handled once their chunk
     * loads.</p>
     */
    public void checkLoaded() {
        // Iterates a copy because verify may delete shops from the manager while the loop runs.
        for (PlayerShop shop : new ArrayList<>(shops.all())) {
            Location anchor = location(shop.getSign());
            // Falls back to the container when the sign location is missing or has no world.
            if (anchor == null) anchor = location(shop.getContainer());
            if (anchor == null || !isLoaded(anchor)) continue;

            // Run on the anchor's region before touching its block
            plugin.getScheduler().execute(anchor, () -> refreshOrVerify(shop));
        }
    }

    /**
     * Refreshes or verifies the shops in a chunk as it loads.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        for (PlayerShop shop : shops.inChunk(chunk)) {
            // Deferred by a tick, on the chunk's region
            plugin.getScheduler().runSync(chunk, () -> refreshOrVerify(shop), 1L);
        }
    }

    /**
     * Both the chunk-load path and the startup pass end here, so pending and live shops share one
     * entry.
     */
    private void refreshOrVerify(PlayerShop shop) {
        if (shop.isPending()) {
            verify(shop);
        } else if (shops.contains(shop) && isLoaded(shop.getSign()) && isLoaded(shop.getContainer())) {
            // Redraw the sign once both ends are loaded
            shops.refreshSign(shop);
        }
    }

    private static boolean isLoaded(String serialized) {
        Location location = location(serialized);
        // A missing location counts as loaded, so a shop with only one end still gets its sign
        // redrawn.
        return location == null || isLoaded(location);
    }

    void verify(PlayerShop shop) {
        // Also guards tasks queued before the shop was finished or deleted by an earlier run.
        if (!shop.isPending() || !shops.contains(shop)) return;

        Location written = location(shop.getSign());
        Location place = location(shop.getContainer());
        if (written == null && place == null) {
            drop(shop);
            return;
        }

        // Waits for the sign's chunk; the shop stays pending and is retried when that chunk loads.
        if (written != null && !isLoaded(written)) return;

        // Admin shops need no container
        if (place == null && shop.isAdmin()) {
            // Safe to dereference here: the both-null case returned above, so a null place means
            // the sign exists.
            finish(shop, written.getBlock());
            return;
        }

        if (place == null) {
            BlockData data = written.getBlock().getBlockData();
            if (!(data instanceof WallSign)) {
                drop(shop);
                return;
            }
            // A wall sign faces away from the block it hangs on, so the container lies opposite
            // its facing.
            place = written.getBlock().getRelative(((WallSign) data).getFacing().getOppositeFace()).getLocation();
            shop.setContainer(LocationUtil.serialize(place));
            // Reindexed and saved at once so the derived container survives even if its chunk is
            // not loaded yet.
            shops.reindex();
            shops.save(shop);
        }

        // The container's chunk may still be unloaded; the shop stays pending until it loads.
        if (!isLoaded(place)) return;

        Block container = place.getBlock();
        if (!PlayerShopsManager.holdsStock(container)) {
            drop(shop);
            return;
        }

        finish(shop, written != null ? written.getBlock() : signOf(container));
    }

    private void finish(PlayerShop shop, Block sign) {
        // Also rejects a wall-sign block whose state is no longer a sign.
        if (sign == null || !(sign.getState() instanceof Sign)) {
            drop(shop);
            return;
        }
        // Only fills in a missing sign location; a recorded one is never overwritten.
        if (shop.getSign().isEmpty()) {
            shop.setSign(LocationUtil.serialize(sign.getLocation()));
            shops.reindex();
        }
        new SignText(shop, plugin.getCurrencies().get(shop.getCurrency())).apply(sign);
        shop.setPending(false);
        shops.changed(shop);
    }

    /**
     * A wall sign attached to the container that no other shop uses, if there is one.
     */
    private Block signOf(Block container) {
        for (BlockFace face : SIDES) {
            Block block = container.getRelative(face);
            BlockData data = block.getBlockData();
            // The facing must equal the side it was found on, meaning the sign hangs on this
            // container and not on a neighbour.
            if (data instanceof WallSign && ((WallSign) data).getFacing() == face && !shops.exists(block)) {
                return block;
            }
        }
        return null;
    }

    private void drop(PlayerShop shop) {
        shops.delete(shop);
        plugin.getLogger().warn("Removed an imported player shop at "
                + (shop.getSign().isEmpty() ? shop.getContainer() : shop.getSign())
                + ": its sign or container is no longer there.");
    }

    private static Location location(String serialized) {
        if (serialized == null || serialized.isEmpty()) return null;
        // A location without a world counts as missing
        Location location = LocationUtil.unserialize(serialized);
        return location == null || location.getWorld() == null ? null : location;
    }

    private static boolean isLoaded(Location location) {
        // Shifting block coordinates right by 4 gives chunk coordinates, e.g. x = 37 gives chunk 2
        // and x = -1 gives chunk -1.
        return location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }
}
