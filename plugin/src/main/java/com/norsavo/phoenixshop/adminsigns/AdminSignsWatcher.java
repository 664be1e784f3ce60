package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.api.events.ShopTransactionEvent;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Keeps the painted admin signs in step with the world: a loaded chunk gets its signs painted, a
 * block change repaints the signs on or next to it (dropping those whose block is gone), and a
 * trade repaints the signs of the item when their lines show its stock.
 */
@RequiredArgsConstructor
public class AdminSignsWatcher implements Listener {

    private final AdminSignsManager signs;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        signs.renderChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        signs.checkAround(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        signs.checkAround(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        checkAll(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        checkAll(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        checkAll(event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        checkAll(event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTransaction(ShopTransactionEvent event) {
        // Only a stock shown on the sign changes with a trade; prices do not.
        if (event.getItem() instanceof ShopItem item && signs.usesStock()) {
            signs.renderItem(event.getShop().getIdentifier(), item.getIdentifier());
        }
    }

    private void checkAll(List<Block> blocks) {
        for (Block block : blocks) signs.checkAround(block);
    }
}
