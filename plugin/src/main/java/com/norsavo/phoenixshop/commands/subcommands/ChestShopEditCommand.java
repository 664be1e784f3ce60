/*
 * Edits one setting of the player shop whose block the sender is targeting within reach; the Field
 * given at construction fixes which setting. execute removes an optional trailing silence word,
 * checks the target and ownership, and then apply dispatches to the handler for that field. Each
 * handler either changes the shop and returns display text, or sends its own message and returns
 * null, so execute stops without saving. On success the shop is marked changed and its sign is
 * refreshed. The sender, and possibly the owner, is then told.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import static com.norsavo.phoenixshop.internal.Translations.t;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Restock;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopLayout;
import com.norsavo.phoenixshop.playershops.PlayerShopMode;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.util.Amounts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Changes one value — price, amount, mode, name or discount — of the player
 * shop the sender is looking at.
 *
 * An operator may add a trailing `-s` so the owner of the shop is not told.
 */
@RequiredArgsConstructor
public class ChestShopEditCommand implements Executable<NodeInvocationContext> {
    /** Words the command itself understands. */
    public static final String BUY = "buy";
    public static final String SELL = "sell";
    public static final String BOTH = "both";
    public static final String OFF = "off";
    public static final String CLEAR = "-";
    public static final String SILENT = "-s";

    /**
     * Maximum distance in blocks passed to getTargetBlockExact; a shop farther away counts as not
     * being looked at.
     */
    private static final int REACH = 6;

    /** Which value this command changes; picks the wording and the usage line. */
    public enum Field {
        PRICE,
        AMOUNT,
        MODE,
        NAME,
        DISCOUNT;

        /** Lowercase, for translation keys. */
        public String key() {
            // Locale.ROOT keeps keys stable where the default locale changes casing; under
            // Turkish, PRICE would lowercase to a dotless-i form.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final PhoenixShop plugin;
    /**
     * Set at construction; decides which handler apply runs and which translation keys are used.
     */
    private final Field field;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(t("only-players"));
            return;
        }

        List<String> arguments = new ArrayList<>(context.getArguments());
        // The silence word counts only for ADMIN_SIGN holders. For anyone else a trailing -s stays
        // in the arguments and reaches the handler as a value.
        boolean silent = Permissions.ADMIN_SIGN.has(player) && !arguments.isEmpty()
                && SILENT.equalsIgnoreCase(arguments.get(arguments.size() - 1));
        if (silent) {
            arguments.remove(arguments.size() - 1);
        }
        if (arguments.isEmpty()) {
            usage(player);
            return;
        }

        PlayerShopsManager shops = plugin.getPlayerShopsManager();
        // Null when no block is within REACH, for example when the player is looking at the sky.
        Block looked = player.getTargetBlockExact(REACH);
        PlayerShop shop = looked == null ? null : shops.getAt(looked);
        if (shop == null) {
            player.sendMessage(t("player-shops.edit.not-looking"));
            return;
        }
        // Operators may edit shops they do not own; everyone else can edit only their own.
        if (!shop.isOwner(player) && !Permissions.ADMIN_SIGN.has(player)) {
            player.sendMessage(t("player-shops.edit.not-yours"));
            return;
        }

        // The label is captured before apply runs, so a rename is reported under the shop's old
        // name.
        String label = shop.hasName() ? shop.getName() : shop.getItemName();
        String shown = apply(player, shop, arguments);
        if (shown == null) {
            return; // the cause was already said
        }

        shops.changed(shop);
        shops.refreshSign(shop);
        // Admin shops and the sender's own shops stop here, and only the sender is told, with no
        // owner notice.
        if (shop.isAdmin() || shop.isOwner(player)) {
            player.sendMessage(t("player-shops.edit.updated." + field.key(), "%value%", shown, "%item%", shop.getItemName()));
            return;
        }

        // An operator editing someone else's shop: tell them what happened, and
        // the owner unless the silence word was used.
        player.sendMessage(t("player-shops.edit.updated-other." + field.key(), "%value%", shown,
                "%shop%", label, "%owner%", shop.getOwnerLabel()));
        if (!silent) {
            shops.notifyOwner(shop, t("player-shops.edit.changed-by." + field.key(),
                    "%value%", shown, "%shop%", label, "%player%", player.getName()));
        }
    }

    /** Applies the value to the shop and returns its text for wording, or {@code null} when refused. */
    private String apply(Player player, PlayerShop shop, List<String> arguments) {
        return switch (field) {
            case PRICE -> price(player, shop, arguments);
            case AMOUNT -> amount(player, shop, arguments);
            case MODE -> mode(player, shop, arguments);
            case NAME -> name(player, shop, arguments);
            case DISCOUNT -> discount(player, shop, arguments);
        };
    }

    private String price(Player player, PlayerShop shop, List<String> arguments) {
        // The word is lowercased once so the side match ignores case; an empty or unknown word
        // falls through to usage.
        String word = arguments.isEmpty() ? "" : arguments.get(0).toLowerCase(Locale.ROOT);

        // A side word, then the value: `price buy|sell <value>`.
        if (arguments.size() >= 2 && (BUY.equals(word) || SELL.equals(word))) {
            boolean buy = BUY.equals(word);
            String raw = arguments.get(1);
            // A non-null problem is a translation key, resolved with %max% set to 32 before it is
            // wrapped in the refused message.
            String problem = PlayerShopLayout.priceProblem(plugin, shop, buy, raw);
            if (problem != null) {
                player.sendMessage(t("player-shops.edit.refused", "%reason%",
                        t(problem, "%max%", 32)[0]));
                return null;
            }
            double price = Amounts.parse(raw);
            if (buy) {
                shop.setBuyPrice(price);
            } else {
                shop.setSellPrice(price);
            }
            return t(buy ? "player-shops.edit.sides.buy" : "player-shops.edit.sides.sell",
                    "%price%", shop.priceText(plugin.getCurrencies().get(shop.getCurrency()), price, false))[0];
        }
        return usage(player);
    }

    private String amount(Player player, PlayerShop shop, List<String> arguments) {
        // Math.max keeps a configured maximum of zero or below at 1. For example, with a maximum
        // of 64, an argument of 65 is refused with %max% 64.
        int maximum = Math.max(1, plugin.getChestShopSettings().getPlayerShopMaxAmount());
        // Missing or non-numeric input becomes -1 and fails the range check.
        int amount = arguments.isEmpty() ? -1 : number(arguments.get(0));
        if (amount < 1 || amount > maximum) {
            player.sendMessage(t("player-shops.edit.bad-amount", "%max%", String.valueOf(maximum)));
            return null;
        }
        shop.setAmount(amount);
        return String.valueOf(amount);
    }

    private String mode(Player player, PlayerShop shop, List<String> arguments) {
        // Uppercased with Locale.ROOT so it compares exactly against the enum constant names; an
        // unknown word falls to usage.
        String word = arguments.isEmpty() ? "" : arguments.get(0).toUpperCase(Locale.ROOT);
        for (PlayerShopMode mode : PlayerShopMode.values()) {
            if (mode.name().equals(word)) {
                shop.setMode(mode);
                return t("editor.player-shops.modes." + mode.name().toLowerCase(Locale.ROOT))[0];
            }
        }
        return usage(player);
    }

    private String name(Player player, PlayerShop shop, List<String> arguments) {
        if (arguments.isEmpty()) {
            return usage(player);
        }
        // State the cap rather than cutting the name without a word.
        String raw = String.join(" ", arguments).trim();
        // Joining the arguments lets a name contain spaces. A lone - clears the name to empty,
        // which then displays as the no-name text.
        String cleaned = CLEAR.equals(raw) ? "" : PlayerShop.cleanName(raw);
        // The cap applies to the cleaned text, not to the raw input.
        if (cleaned.length() > 32) {
            player.sendMessage(t("player-shops.edit.refused", "%reason%",
                    t("editor.validation.name-too-long", "%max%", 32)[0]));
            return null;
        }
        shop.setName(cleaned);
        return cleaned.isEmpty() ? t("player-shops.edit.no-name")[0] : cleaned;
    }

    private String discount(Player player, PlayerShop shop, List<String> arguments) {
        if (arguments.isEmpty()) {
            return usage(player);
        }
        // off is handled before the item-payment and can-discount checks, so an existing discount
        // can be stopped on any shop.
        if (OFF.equalsIgnoreCase(arguments.get(0))) {
            shop.stopDiscount();
            return t("player-shops.edit.discount-off")[0];
        }
        if (shop.paysInItems()) {
            player.sendMessage(t("player-shops.edit.discount-item-shop"));
            return null;
        }
        if (!shop.canDiscount()) {
            player.sendMessage(t("player-shops.edit.discount-sell-shop"));
            return null;
        }

        // A percent sign is stripped first, so 25 and 25% both parse to 25.
        int percent = number(arguments.get(0).replace("%", ""));
        // Without a second argument the duration is -1, which the range check rejects; this keeps
        // arguments.get(1) below within bounds.
        long duration = arguments.size() < 2 ? -1 : Restock.duration(arguments.get(1));
        // Accepted values are a percent from 1 to 90 and a positive duration. For example, 95% or
        // a duration that parses to 0 is refused.
        if (percent < 1 || percent > 90 || duration <= 0) {
            player.sendMessage(t("player-shops.edit.bad-discount", "%max%", String.valueOf(90)));
            return null;
        }
        shop.setDiscount(percent);
        shop.setDiscountLength(arguments.get(1).trim());
        shop.startDiscount(duration);
        return t("player-shops.edit.discount-on", "%percent%", String.valueOf(percent), "%time%", Translations.duration(duration))[0];
    }

    /** The usage line for this field, worded by whether the sender is an operator. */
    private String usage(Player player) {
        String key = (Permissions.ADMIN_SIGN.has(player) ? "player-shops.edit.usage-admin." : "player-shops.edit.usage.") + field.key();
        player.sendMessage(t(key, "%command%", plugin.getChestShopCommands().getLabel()));
        // Always null, so a handler can return usage(player) and execute treats it as a refusal
        // without saving.
        return null;
    }

    private static int number(String raw) {
        try {
            // Trims first. Any text that is not an int, including values past int range, returns
            // -1, which every caller treats as invalid.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
