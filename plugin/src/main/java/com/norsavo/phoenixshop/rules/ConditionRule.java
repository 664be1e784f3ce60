/*
 * Transaction rule that refuses a transaction when too few of the item's requirements that apply
 * to its kind are met, and runs the deny actions of each failed one before refusing. In every
 * other case it returns null.
 */
package com.norsavo.phoenixshop.rules;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.facades.TransactionContext;
import com.norsavo.phoenixshop.facades.TransactionResult;
import com.norsavo.phoenixshop.facades.TransactionRule;
import com.norsavo.phoenixshop.lib.common.utils.actions.ActionsFacade;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirements;

import java.util.ArrayList;
import java.util.List;

public class ConditionRule implements TransactionRule {
    private final PhoenixShop plugin;
    private final RequirementChecks checks;

    public ConditionRule(PhoenixShop plugin) {
        this.plugin = plugin;
        this.checks = new RequirementChecks(plugin);
    }

    @Override
    public TransactionResult check(TransactionContext context) {
        Requirements required = context.getItem().getRequirements();
        if (required == null || required.isEmpty()) {
            // Items with no requirements, whether null or empty, raise no objection.
            return null;
        }
        int met = 0;
        int applicable = 0;
        List<Requirement> failed = new ArrayList<>();
        for (Requirement check : required.getChecks().values()) {
            // Requirements that don't cover this transaction kind count neither as met nor as
            // applicable.
            if (!check.getAppliesTo().covers(context.getKind())) {
                continue;
            }
            applicable++;
            if (checks.isMet(check, context)) {
                met++;
                continue;
            }
            failed.add(check);
        }
        // The threshold is computed from the applicable count, so skipped requirements never raise
        // it.
        if (met >= required.required(applicable)) {
            return null;
        }
        // Deny actions run only once the transaction is refused; failures within a passing check
        // trigger nothing.
        for (Requirement check : failed) {
            ActionsFacade.executeSerializedActions(Actions.getFactory(), plugin, check.getDenyActions(), context.getPlayer());
        }
        return TransactionResult.refused();
    }

    @Override
    public void after(TransactionContext context) {
    }
}
