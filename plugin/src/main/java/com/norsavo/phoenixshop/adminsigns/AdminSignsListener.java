/*
 * Turns signs written with a "[pshop]" header into admin signs, stops unpermitted players from
 * breaking them, and runs buy or sell transactions on clicks. Creating a sign needs the admin
 * permission and passing the limited-mode check. The sign's text is then rewritten, and the editor
 * opens after a scheduled delay. A sneaking click uses the sign's configured shift action when the
 * mode allows its direction. Other clicks buy on right and sell on left. Every transaction path
 * passes the per-player cooldown, whose timestamps are dropped when a player quits.
 */
package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

@RequiredArgsConstructor
public class AdminSignsListener implements Listener {

    /**
     * Compared ignoring case after colours are stripped and the text is trimmed, so a coloured "
     * [PShop] " still matches.
     */
    private static final String HEADER = "[pshop]";

    private final PhoenixShop plugin;
    private final AdminSignsManager signs;
    private final SignTransactions transactions;
    /**
     * Time in milliseconds of each player's last click that was allowed through.
     */
    private final Map<UUID, Long> lastClicks = new ConcurrentHashMap<>();

    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        String header = event.getLine(0);
        if (header == null || !HEADER.equalsIgnoreCase(ChatColor.stripColor(header).trim())) return;

        Player player = event.getPlayer();
        if (!Permissions.ADMIN_SIGN.has(player)) {
            player.sendMessage(Translations.t("no-permission", "%permission%", Permissions.ADMIN_SIGN.getPermission()));
            return;
        }
        // When limited mode refuses the player, nothing is created and the typed text stays.
        if (plugin.getLimitedMode().refuses(player)) return;

        AdminSign sign = signs.create(event.getBlock());
        // A null result is treated as the edition limit being reached. The event is cancelled so
        // the typed text is not applied.
        if (sign == null) {
            event.setCancelled(true);
            player.sendMessage(Translations.t("signs.limit-reached",
                    "%limit%", String.valueOf(Limits.adminSigns(plugin.getEdition()))));
            return;
        }

        String[] lines = signs.linesOf(sign);
        // Replaces the typed text with the manager's lines for this sign.
        for (int i = 0; i < lines.length; i++) event.setLine(i, lines[i]);

        // The editor is opened through the scheduler with a delay of 1, not inside the event. It
        // is passed true and no parent.
        plugin.getScheduler().runSync(player, () -> new AdminSignLayout(
                plugin, signs, sign, true, null).open(player), 1L);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        AdminSign sign = signs.get(event.getBlock());
        if (sign == null) return;

        // Breaking without the admin permission is cancelled. Otherwise the record is deleted and
        // the block breaks normally.
        if (!Permissions.ADMIN_SIGN.has(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Translations.t("signs.protected"));
            return;
        }

        signs.delete(sign);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand block clicks are handled, so the off-hand event for the same click cannot
        // act a second time.
        if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null) return;

        boolean right = event.getAction() == Action.RIGHT_CLICK_BLOCK;
        if (!right && event.getAction() != Action.LEFT_CLICK_BLOCK) return;

        AdminSign sign = signs.get(event.getClickedBlock());
        if (sign == null) return;

        Player player = event.getPlayer();

        // A sneaking click uses the sign's configured shift action when the
        // sign's mode allows that direction.
        SignAction action = player.isSneaking()
                ? (right ? sign.getShiftRightClick() : sign.getShiftLeftClick())
                : SignAction.NONE;

        // The event is cancelled as soon as a shift action applies, even if a later check refuses.
        // If the mode forbids the action's direction, handling falls through to the plain-click
        // rules below.
        if (action != SignAction.NONE && allows(sign.getMode(), action.isBuying())) {
            event.setCancelled(true);
            if (!mayUse(player, sign)) return;

            if (!action.getPermission().has(player)) {
                player.sendMessage(Translations.t("no-permission",
                        "%permission%", action.getPermission().getPermission()));
                return;
            }
            if (coolingDown(player)) return;

            transactions.transact(player, sign, action);
            return;
        }

        // Plain clicks: right click buys, left click sells.
        if (right) {
            // A right click is always cancelled on a sign, even when the mode or a check stops the
            // buy. A left click is never cancelled here.
            event.setCancelled(true);
            if (sign.getMode() != SignMode.SELL && mayUse(player, sign) && !coolingDown(player))
                transactions.transact(player, sign, true);
        } else if (sign.getMode() != SignMode.BUY && mayUse(player, sign) && !coolingDown(player)) {
            transactions.transact(player, sign, false);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastClicks.remove(event.getPlayer().getUniqueId());
    }

    /** A per-player click cooldown; records the click time when it is not cooling down. */
    private boolean coolingDown(Player player) {
        long cooldown = plugin.getSettingsFile().getSignClickCooldown();
        // A zero or negative setting turns the cooldown off.
        if (cooldown <= 0) return false;

        long now = System.currentTimeMillis();
        Long last = lastClicks.get(player.getUniqueId());
        // A blocked click does not refresh the timestamp. With a 500 ms cooldown and a last click
        // at 1000, a click at 1300 is blocked, and a click at 1600 passes and is recorded.
        if (last != null && now - last < cooldown) return true;
        lastClicks.put(player.getUniqueId(), now);
        return false;
    }

    private boolean allows(SignMode mode, boolean buying) {
        // Buying is refused only in SELL mode and selling only in BUY mode, so any other mode
        // allows both.
        return buying ? mode != SignMode.SELL : mode != SignMode.BUY;
    }

    private boolean mayUse(Player player, AdminSign sign) {
        // Signs that do not require permission are open to everyone. Otherwise the sign's node or
        // the use-all permission is needed, and a refusal sends the node to the player.
        if (!sign.isRequirePermission()) return true;

        String node = sign.getPermissionNode();
        if (player.hasPermission(node) || Permissions.SIGNS_USE_ALL.has(player)) return true;

        player.sendMessage(Translations.t("no-permission", "%permission%", node));
        return false;
    }
}
