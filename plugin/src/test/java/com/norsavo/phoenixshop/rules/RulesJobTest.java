package com.norsavo.phoenixshop.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.RequirementScope;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The conditions of a shop and a category and the requirements of an item gate them, and run their actions. */
class RulesJobTest {

    @Test
    void conditionsGateAndActionsRun(@TempDir File folder) throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            Shop shop = lite.core().getShopsManager().get("shop");
            shop.getConditions().getChecks().put("vip", check("permission", "shop.vip", "[ACTION_BAR] &cVIP only"));
            shop.getCategory("food").getConditions().getChecks().put("nether", check("world", "world_nether"));
            Requirement creative = check("gamemode", "CREATIVE", "[ACTION_BAR] &cCreative only");
            creative.setAppliesTo(RequirementScope.BUY);
            shop.getCategory("ores-and-gems").getItem("diamond").getRequirements().getChecks().put("creative", creative);
            shop.getCategory("farming").getOpenActions().addAll(List.of(
                    "[ACTION_BAR] &aWelcome", "[DELAY] 0.1", "[TITLE] &eHarvest; &7time; 5; 20; 5"));

            CraftPlayer bob = lite.server.join("Bob");
            lite.server.runOnMain(() -> bob.performCommand("shop"));
            assertEquals(List.of("VIP only"), shown(bob, CraftPlayer.Kind.ACTION_BAR));

            CraftPlayer alice = lite.admin("Alice");
            lite.server.runOnMain(() -> {
                alice.performCommand("shop food");
                alice.performCommand("pshop buy shop ores-and-gems diamond 1");
                alice.getInventory().addItem(new ItemStack(Material.DIAMOND));
                alice.performCommand("pshop sell shop ores-and-gems diamond 1");
                alice.performCommand("shop farming");
            });
            assertTrue(alice.getMessages().contains("You cannot open the category Food yet."));
            assertTrue(alice.getMessages().contains("You sold 1x Diamond for $50.00."));
            lite.server.runTicks(5);
            assertEquals(List.of("Creative only", "Welcome"), shown(alice, CraftPlayer.Kind.ACTION_BAR));
            assertTrue(shown(alice, CraftPlayer.Kind.PACKET).stream().anyMatch(packet -> packet.contains("text=Harvest")));
        }
    }

    private static Requirement check(String type, String value, String... denyActions) {
        Requirement check = new Requirement();
        check.setType(type);
        switch (type) {
            case "permission" -> check.setPermission(value);
            case "world" -> check.setWorld(value);
            default -> check.setGamemode(value);
        }
        check.getDenyActions().addAll(List.of(denyActions));
        return check;
    }

    private static List<String> shown(CraftPlayer player, CraftPlayer.Kind kind) {
        return player.getReceived().stream().filter(item -> item.getKind() == kind)
                .map(CraftPlayer.Received::getPlainText).collect(Collectors.toList());
    }
}
