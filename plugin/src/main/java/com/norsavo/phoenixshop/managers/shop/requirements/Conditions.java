package com.norsavo.phoenixshop.managers.shop.requirements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

/**
 * Single seam for resolving structured buy/sell {@link Requirements}.
 *
 * <p>
 * By default only the permission type (see {@link #PERMISSION}) is evaluated
 * here. Other condition types are evaluated by the checker installed through
 * {@link #setChecker(BiFunction)}. A check the checker leaves unresolved
 * ({@code null}) counts as failed.
 *
 * <p>
 * Denial actions are routed through the denier installed through
 * {@link #setDenier(BiConsumer)}.
 */
public final class Conditions {

    /**
     * Requirement type alias that denotes a plain permission check, evaluated by the
     * server.
     */
    public static final String PERMISSION = "permission";

    private static BiFunction<Requirement, Player, Boolean> checker = Conditions::permissionOnly;

    // Default denial routing runs no action.
    private static BiConsumer<List<Requirement>, Player> denier = (failed, player) -> {
    };

    private Conditions() {
    }

    /**
     * Install the predicate used to evaluate condition types. Pass {@code null} to
     * fall back to permission-only evaluation.
     *
     * @param checker predicate returning {@code null} when a type is unresolved
     */
    public static void setChecker(BiFunction<Requirement, Player, Boolean> checker) {
        // Null restores the default instead of being stored, so evaluation never calls a null
        // checker.
        Conditions.checker = checker == null ? Conditions::permissionOnly : checker;
    }

    /**
     * Install the routine that runs the denial actions of a failed group. The core
     * never executes the action chain itself. Pass {@code null} to restore the
     * default behaviour, which runs nothing.
     *
     * @param denier routine invoked with the failed group and the buyer
     */
    public static void setDenier(BiConsumer<List<Requirement>, Player> denier) {
        // Null restores the no-op denier, so deny never calls a null routine.
        Conditions.denier = denier == null ? (failed, player) -> {
        } : denier;
    }

    /**
     * @return {@code true} when enough checks of the tree are satisfied; an absent
     *         or empty tree always passes
     */
    public static boolean isMet(Requirements conditions, Player player) {
        return failed(conditions, player).isEmpty();
    }

    /**
     * Resolve the checks of a tree to the list that must be reported as failing,
     * honouring the {@code minimum} threshold: an empty list means the trade is
     * allowed, otherwise the returned list holds exactly the checks that were not
     * met (negation applied).
     */
    public static List<Requirement> failed(Requirements conditions, Player player) {
        if (conditions == null || conditions.isEmpty())
            return Collections.emptyList();
        List<Requirement> failed = new ArrayList<>();
        int met = 0;
        for (Requirement check : conditions.getChecks().values()) {
            // The checker is read on every check, so a checker installed mid-loop takes effect at
            // once; the default resolves only permission checks and returns null for all others.
            Boolean result = checker.apply(check, player);
            // An unresolved check counts as failed.
            if (result == null || result != !check.isNegate())
                failed.add(check);
            else
                met++;
        }
        // The threshold counts every check in the tree, including unresolved ones, so with minimum
        // 2 and three checks where one passes, all two failing checks are returned.
        int required = conditions.required(conditions.getChecks().size());
        // When the threshold is reached the failures are discarded, so callers never see checks
        // that failed inside an allowed trade.
        return met >= required ? Collections.emptyList() : failed;
    }

    /**
     * Hand a failed group to the installed denier, which runs its denial actions.
     * Returns whether any failed check carries denial actions.
     */
    public static boolean deny(List<Requirement> failed, Player player) {
        // The result reflects only whether deny actions exist; the denier is invoked even for an
        // empty list or when no check carries actions.
        boolean ran = false;
        for (Requirement check : failed) {
            if (check.getDenyActions() != null && !check.getDenyActions().isEmpty())
                ran = true;
        }
        Conditions.denier.accept(failed, player);
        return ran;
    }

    /**
     * @return the permission string of the first permission check of the tree, or
     *         an empty string when the tree is absent or carries no permission check
     */
    public static String permissionOf(Requirements conditions) {
        if (conditions == null || conditions.isEmpty())
            return "";
        for (Requirement check : conditions.getChecks().values()) {
            if (isPermission(check))
                return check.getPermission() == null ? "" : check.getPermission();
        }
        return "";
    }

    /**
     * Replace the permission checks of a tree with a single permission check.
     *
     * <p>
     * Existing permission checks are always removed; a blank permission adds no
     * new check.
     */
    public static void setPermission(Requirements conditions, String permission) {
        // Removal is by type, not key, so permission checks stored under any key are dropped
        // before the new one is added under the fixed key.
        conditions.getChecks().values().removeIf(Conditions::isPermission);
        // Blank input leaves the tree with no permission check at all, which clears the
        // restriction.
        if (permission == null || permission.trim().isEmpty())
            return;
        Requirement check = new Requirement();
        check.setType(PERMISSION);
        check.setPermission(permission.trim());
        conditions.getChecks().put(PERMISSION, check);
    }

    /**
     * @return whether the requirement is a permission-type condition evaluated by
     *         the server
     */
    public static boolean isPermission(Requirement check) {
        // Type matching ignores surrounding spaces and case, using a fixed locale so the lowercase
        // result does not vary with the server's default locale.
        return check.getType() != null && PERMISSION.equals(check.getType().trim().toLowerCase(Locale.ENGLISH));
    }

    private static Boolean permissionOnly(Requirement check, Player player) {
        if (!isPermission(check))
            return null;
        // A null permission string is passed as an empty string, so the result depends on how the
        // server treats an empty node.
        return player.hasPermission(check.getPermission() == null ? "" : check.getPermission());
    }
}
