package com.norsavo.phoenixshop.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where CategoryVisits puts a player: one visit per category, however its screens are swapped. */
class CategoryVisitsTest {

    private final CategoryVisits visits = new CategoryVisits();
    private final UUID player = UUID.randomUUID();
    private final List<String> left = new ArrayList<>();

    private boolean enter(String category) {
        String key = category == null ? null : CategoryVisits.key("shop", category);
        return visits.enter(player, key, () -> left.add(category));
    }

    @Test
    void aVisitBeginsOnceAndEndsWhenAnotherCategoryOrNoneIsEntered() {
        assertTrue(enter("ores"));
        // Another page or screen of the same category.
        assertFalse(enter("ores"));
        assertTrue(enter("wood"));
        assertEquals(List.of("ores"), left);

        assertFalse(enter(null));
        assertEquals(List.of("ores", "wood"), left);
    }

    @Test
    void aCloseEndsTheVisitUnlessTheScreenIsBeingReplaced(@TempDir File folder) {
        enter("ores");
        visits.moving(player);
        visits.closed(player);
        assertEquals(List.of(), left);

        // Once the next screen is open, a close is a leave again.
        CraftServer server = new CraftServer(folder);
        try {
            Player alice = server.join("Alice");
            visits.enter(alice.getUniqueId(), "shop/ores", () -> left.add("alice"));
            visits.moving(alice.getUniqueId());
            visits.onOpen(new InventoryOpenEvent(alice.getOpenInventory()));
            visits.closed(alice.getUniqueId());
            assertEquals(List.of("alice"), left);
        } finally {
            server.shutdown();
        }
    }

    @Test
    void settlingKeepsTheVisitOnlyWhenTheShownScreenBelongsToIt() {
        enter("ores");
        visits.settle(player, CategoryVisits.key("shop", "ores"));
        assertEquals(List.of(), left);

        visits.settle(player, null);
        visits.leave(player);
        // The departure ran once, and a left player is in no visit.
        assertEquals(List.of("ores"), left);
        assertTrue(enter("ores"));
    }
}
