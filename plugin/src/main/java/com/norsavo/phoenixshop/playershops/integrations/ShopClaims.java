package com.norsavo.phoenixshop.playershops.integrations;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.playershops.ClaimCheck;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Settles who may put a shop down where.
 */
@AllArgsConstructor
public class ShopClaims {

    private final PhoenixShop plugin;

    /**
     * Copy-on-write, so rights() can iterate while register or unregister changes the list.
     */
    private final List<ClaimProvider> providers = new CopyOnWriteArrayList<>();

    public void register() {
        add("WorldGuard", WorldGuardClaims::new);
        add("GriefPrevention", GriefPreventionClaims::new);
        // Lands takes an owner plugin, so it cannot be a plain constructor reference like the
        // others.
        add("Lands", () -> new LandsClaims(JavaPlugin.getProvidingPlugin(ShopClaims.class)));
        add("Towny", TownyClaims::new);
        // From here on, the shop sign code asks these providers; unregister sets the hooks back to
        // null.
        ClaimCheck.set(this::refusal);
        ClaimCheck.setRights(this::rights);
    }

    public void unregister() {
        ClaimCheck.set(null);
        ClaimCheck.setRights(null);
        providers.clear();
    }

    /**
     * @return a refusal to show the player, or null when the shop may be made.
     */
    private String[] refusal(Player player, Block sign) {
        // With claims not required, or no claim plugin installed, every shop is allowed.
        if (!plugin.getChestShopSettings().isPlayerShopRequireClaim() || providers.isEmpty()) {
            return null;
        }
        if (Permissions.SIGN_SHOP_BYPASS.has(player)) {
            return null;
        }

        Boolean rights = rights(player, sign);
        // Null means no provider has a say, so the spot counts as unclaimed and is refused with
        // its own message.
        if (rights == null) {
            return Translations.t("player-shops.claims.not-claimed");
        }
        return rights ? null : Translations.t("player-shops.claims.no-build-rights");
    }

    /**
     * Whether the player may build at the block, by all providers together:
     * false if any refuses, true if at least one allows, null if none has a say.
     * With no providers at all, building is allowed.
     */
    private Boolean rights(Player player, Block block) {
        // For this method alone an empty list means yes; refusal() checks the empty case before it
        // gets here.
        if (providers.isEmpty()) {
            return Boolean.TRUE;
        }
        boolean allowed = false;
        for (ClaimProvider provider : providers) {
            Boolean build;
            try {
                build = provider.canBuild(player, block);
            } catch (RuntimeException | LinkageError ex) {
                plugin.getLogger().error("Could not read the " + provider.name() + " claim at "
                        + block.getLocation(), ex);
                continue;
            }
            if (build == null) {
                continue;
            }
            if (!build) {
                // Any refusal wins over the others' permission.
                return Boolean.FALSE;
            }
            allowed = true;
        }
        // Example: WorldGuard null and Towny true gives true; Lands false together with any true
        // gives false.
        return allowed ? Boolean.TRUE : null;
    }

    private void add(String name, Supplier<ClaimProvider> factory) {
        Plugin found = Bukkit.getPluginManager().getPlugin(name);
        // A claim plugin that is installed but disabled is not hooked.
        if (found == null || !found.isEnabled()) {
            return;
        }
        try {
            providers.add(factory.get());
            plugin.getLogger().info("Player shop claims are checked with " + name + ".");
        } catch (RuntimeException | LinkageError ex) {
            // An optional dependency must never keep the plugin from loading.
            plugin.getLogger().error("Could not hook into " + name + " for player shop claims", ex);
        }
    }

}
