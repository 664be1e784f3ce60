package com.norsavo.phoenixshop.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsavo.phoenixshop.TestCore;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.facades.TransactionContext;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.RequirementScope;

import java.io.File;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An item's requirements let a trade through or refuse it, by their kind and minimum. */
class ConditionRuleTest {

    @TempDir
    File folder;

    @Test
    void requirementsPassOrRefuseTheTrade() throws Exception {
        try (TestCore test = new TestCore(folder)) {
            ConditionRule rule = new ConditionRule(test.getCore());
            Player alice = test.getServer().join("Alice");
            alice.setGameMode(GameMode.SURVIVAL);
            ShopItem item = new ShopItem();
            Map<String, Requirement> checks = item.getRequirements().getChecks();
            checks.put("vip", check("permission", check -> check.setPermission("shop.vip")));
            checks.put("home", check("world", check -> check.setWorld("world")));
            assertEquals(TransactionResult.Outcome.REFUSED, rule.check(trade(alice, item, TransactionKind.BUY)).getOutcome());

            // One of two is enough with a minimum of 1; a negated check passes when its condition fails.
            item.getRequirements().setMinimum(1);
            assertNull(rule.check(trade(alice, item, TransactionKind.BUY)));
            item.getRequirements().setMinimum(0);
            checks.get("vip").setNegate(true);
            assertNull(rule.check(trade(alice, item, TransactionKind.BUY)));

            // A check for sales only does not count on a purchase.
            Requirement creative = check("gamemode", check -> check.setGamemode("CREATIVE"));
            creative.setAppliesTo(RequirementScope.SELL);
            checks.put("creative", creative);
            assertNull(rule.check(trade(alice, item, TransactionKind.BUY)));
            assertEquals(TransactionResult.Outcome.REFUSED, rule.check(trade(alice, item, TransactionKind.SELL)).getOutcome());
            checks.remove("creative");

            Requirement compare = check("compare", check -> {
                check.setInput("5");
                check.setOperator(">=");
                check.setOutput("3");
            });
            checks.put("compare", compare);
            assertNull(rule.check(trade(alice, item, TransactionKind.BUY)));
            // What cannot be evaluated is never met, negated or not: a word is no number, a kind unknown.
            compare.setOutput("three");
            assertEquals(TransactionResult.Outcome.REFUSED, rule.check(trade(alice, item, TransactionKind.BUY)).getOutcome());
            compare.setNegate(true);
            assertEquals(TransactionResult.Outcome.REFUSED, rule.check(trade(alice, item, TransactionKind.BUY)).getOutcome());
            checks.put("compare", check("weather", check -> check.setInput("rain")));
            assertEquals(TransactionResult.Outcome.REFUSED, rule.check(trade(alice, item, TransactionKind.BUY)).getOutcome());
        }
    }

    private static Requirement check(String type, Consumer<Requirement> values) {
        Requirement check = new Requirement();
        check.setType(type);
        values.accept(check);
        return check;
    }

    private static TransactionContext trade(Player player, ShopItem item, TransactionKind kind) {
        return new TransactionContext(player, null, item, kind, 1, null, 10);
    }
}
