package com.norsavo.phoenixshop.rules;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.crafting.ItemKeys;
import com.norsavo.phoenixshop.editor.layouts.TimeWindowLayout;
import com.norsavo.phoenixshop.facades.TransactionContext;
import com.norsavo.phoenixshop.managers.shop.Restock;
import com.norsavo.phoenixshop.managers.shop.requirements.Requirement;
import com.norsavo.phoenixshop.rules.editor.RequirementTypes;
import com.norsavo.phoenixshop.util.Bedrock;
import com.norsavo.phoenixshop.util.Enchants;
import com.norsavo.phoenixshop.util.Materials;
import com.norsavo.phoenixshop.util.Text;

import java.time.LocalTime;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.bukkit.GameMode;
import org.bukkit.Statistic;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Checks whether a player meets the requirements of a shop item.
 */
@RequiredArgsConstructor
public class RequirementChecks {

  private final PhoenixShop plugin;

  /** Warnings already logged, so each one is logged only once. */
  private final Set<String> warned = new HashSet<>();

  /** Is the requirement met, taking its negation into account. */
  public boolean isMet(Requirement requirement, TransactionContext context) {
    Boolean met = check(requirement, context.getPlayer());

    // A requirement that cannot be evaluated is never met, negated or not.
    return met != null && met != requirement.isNegate();
  }

  /**
   * True if met, false if not.
   *
   * <p>Null if the requirement cannot be evaluated; the reason is logged once.
   */
  public Boolean check(Requirement requirement, Player player) {
    // A missing type becomes "", which falls to the default branch and is refused.
    String type = requirement.getType() == null ? "" : requirement.getType().trim().toLowerCase(java.util.Locale.ENGLISH);
    switch (type) {
      case "permission":
        return player.hasPermission(requirement.getPermission());
      case "world":
        return player.getWorld().getName().equalsIgnoreCase(requirement.getWorld());
      case "gamemode":
        return gamemode(requirement, player);
      case "holding":
        return holding(requirement, player);
      case "enchantment":
        return enchantment(requirement, player);
      case "platform":
        return platform(requirement, player);
      case "compare":
        return comparison(requirement, player);
      case "region":
        return region(requirement, player);
      case "world-time":
        return worldTime(requirement, player);
      case "playtime":
        return playtime(requirement, player);
      default:
        warn("Refusing transactions on a shop item: there is no \"" + requirement.getType() + "\""
          + " requirement type.");
        return null;
    }
  }

  private Boolean region(Requirement requirement, Player player) {
    // Without WorldGuard the API is never touched, so its classes are not loaded.
    if (!RequirementTypes.hasWorldGuard()) {
      warn("Refusing a region check: WorldGuard is not installed.");
      return null;
    }
    return WorldGuardRegions.contains(player, requirement.getRegion());
  }

  private Boolean platform(Requirement requirement, Player player) {
    String platform = requirement.getPlatform() == null ? "" : requirement.getPlatform().trim().toUpperCase(java.util.Locale.ENGLISH);
    boolean bedrock = Bedrock.isBedrock(plugin, player);
    switch (platform) {
      case "BEDROCK":
        return bedrock;
      case "JAVA":
        return !bedrock;
      default:
        warn("Refusing transactions on a shop item: \"" + requirement.getPlatform() + "\""
          + " is not a platform, use BEDROCK or JAVA.");
        return null;
    }
  }

  /** Compares the input and output either as numbers or as text, depending on the operator. */
  private Boolean comparison(Requirement requirement, Player player) {
    String operator = requirement.getOperator() == null ? "" : requirement.getOperator().trim().toLowerCase(java.util.Locale.ENGLISH);
    switch (operator) {
      // Numbers.
      case ">":
      case ">=":
      case "==":
      case "!=":
      case "<":
      case "<=":
        return compare(operator, requirement, player);
      // Texts.
      case "equals":
      case "equals ignorecase":
      case "contains":
      case "not contains":
        return text(operator, requirement, player);
      default:
        warn("Refusing transactions on a shop item: there is no \"" + requirement.getOperator() + "\""
          + " comparison operator.");
        return null;
    }
  }

  private Boolean gamemode(Requirement requirement, Player player) {
    for (GameMode mode : GameMode.values()) {
      if (mode.name().equalsIgnoreCase(requirement.getGamemode())) {
        return player.getGameMode() == mode;
      }
    }
    warn("Refusing transactions on a shop item: \"" + requirement.getGamemode() + "\""
      + " is not a game mode.");
    return null;
  }

  /** A range whose start is after its end runs past midnight. */
  private Boolean worldTime(Requirement requirement, Player player) {
    int[] range = timeRange(requirement.getTime());
    if (range == null) {
      warn("Refusing transactions on a shop item: \"" + requirement.getTime() + "\""
        + " is not a time range, write it as 08:00-14:45.");
      return null;
    }
    return within(minuteOfDay(player.getWorld().getTime()), range);
  }

  /** The play time statistic counts ticks, 50 milliseconds each. */
  private Boolean playtime(Requirement requirement, Player player) {
    long wanted = playtimeMillis(requirement.getPlaytime());
    // This refuses zero and any negative result, so a missing or unparsable playtime is never
    // treated as already met.
    if (wanted <= 0) {
      warn("Refusing transactions on a shop item: \"" + requirement.getPlaytime() + "\""
        + " is not a playtime, write it as 5d 12h.");
      return null;
    }

    // The statistic's value is multiplied by 50 milliseconds per tick. The long literal makes the
    // product long, so a large tick count cannot overflow int.
    return player.getStatistic(Statistic.PLAY_ONE_MINUTE) * 50L >= wanted;
  }

  /** The item in the main hand, or any item in the whole inventory. */
  private Boolean holding(Requirement requirement, Player player) {
    ItemKeys keys = new ItemKeys(plugin.getHookRegistry());
    if (!requirement.isWholeInventory()) {
      return matches(requirement, keys, player.getInventory().getItemInMainHand());
    }

    // The whole storage inventory.
    for (ItemStack stack : player.getInventory().getStorageContents()) {
      if (matches(requirement, keys, stack)) {
        return true;
      }
    }
    return false;
  }

  private static boolean matches(Requirement requirement, ItemKeys keys, ItemStack held) {
    if (held == null || held.getType().isAir()) {
      return false;
    }

    return isNamed(requirement, held) && isMaterial(requirement, keys, held);
  }

  /** An empty material matches any item. */
  private static boolean isMaterial(Requirement requirement, ItemKeys keys, ItemStack held) {
    // Only a null or empty material matches any item. A blank value of spaces is trimmed to "" and
    // is then compared as a name.
    if (requirement.getMaterial() == null || requirement.getMaterial().isEmpty()) {
      return true;
    }
    String wanted = requirement.getMaterial().trim();
    ItemKey key = keys.of(held);
    // Custom items are matched by their hook id.
    if (Materials.isHooked(wanted)) {
      // A hooked material only matches custom items, and a vanilla name only matches non-custom
      // items. This stops a custom item built on a vanilla material from matching that material's
      // name.
      return key.isCustom() && key.getId().equalsIgnoreCase(wanted);
    }
    // Vanilla items are matched by material name, ignoring case.
    return !key.isCustom() && Materials.name(held).equalsIgnoreCase(wanted);
  }

  /** An empty name matches any item; otherwise names are compared without colours. */
  private static boolean isNamed(Requirement requirement, ItemStack held) {
    if (requirement.getName() == null || requirement.getName().isEmpty()) {
      return true;
    }
    ItemMeta meta = held.getItemMeta();
    // Only the displayed text is compared, exactly and case-sensitively. An item with no custom
    // display name never matches a named requirement.
    return meta != null && meta.hasDisplayName()
      && org.bukkit.ChatColor.stripColor(meta.getDisplayName()).equals(Text.strip(requirement.getName()));
  }

  /** Whether the enchantment can be applied to the item in the main hand. */
  private boolean enchantment(Requirement requirement, Player player) {
    ItemStack held = player.getInventory().getItemInMainHand();
    // An empty main hand fails the check even when no enchantment is configured.
    if (held == null || held.getType().isAir()) {
      return false;
    }
    if (requirement.getEnchantment() == null || requirement.getEnchantment().isEmpty()) {
      return true;
    }
    Enchantment target = Enchants.resolve(requirement.getEnchantment());
    // An unknown enchantment name returns false rather than null, so it counts as not met and is
    // not logged.
    return target != null && Enchants.canEnchant(target, held);
  }

  private Boolean text(String type, Requirement requirement, Player player) {
    String left = fill(requirement.getInput(), player);
    String right = fill(requirement.getOutput(), player);

    // Both sides must be filled. Either side that needs PlaceholderAPI while the hook is off
    // refuses the whole comparison.
    if (left == null || right == null) {
      warn("Refusing transactions on a shop item: \"" + requirement.getInput() + "\" " + type + " \""
        + requirement.getOutput() + "\" needs PlaceholderAPI, which is not installed.");
      return null;
    }

    switch (type) {
      case "equals": return left.equals(right);
      case "equals ignorecase": return left.equalsIgnoreCase(right);
      case "not contains": return !left.contains(right);
      case "contains": return left.contains(right);
    }
    return null;
  }

  /** Both sides are filled with placeholders before being parsed as numbers. */
  private Boolean compare(String operator, Requirement requirement, Player player) {
    String leftText = fill(requirement.getInput(), player);
    String rightText = fill(requirement.getOutput(), player);
    // A side with unfilled placeholders and a side that is not numeric both end up null, and both
    // are reported with the same warning.
    Double left = leftText == null ? null : number(leftText);
    Double right = rightText == null ? null : number(rightText);

    if (left == null || right == null) {
      warn("Refusing transactions on a shop item: \"" + requirement.getInput() + "\" " + operator
        + " \"" + requirement.getOutput() + "\" is not a number comparison.");
      return null;
    }

    switch (operator) {
      // Values are unboxed explicitly here, because == on Double would compare object identity.
      case "==": return left.doubleValue() == right.doubleValue();
      case "!=": return left.doubleValue() != right.doubleValue();
      case ">": return left > right;
      case ">=": return left >= right;
      case "<": return left < right;
      case "<=": return left <= right;
    }

    return null;
  }

  /**
   * Replaces placeholders in the value. Null if it contains placeholders but
   * PlaceholderAPI is not available.
   */
  private String fill(String value, Player player) {
    // A missing value becomes "". In a number comparison that fails to parse, so it is refused
    // rather than read as zero.
    if (value == null || value.isEmpty()) {
      return "";
    }
    // Text without '%' is returned as is, without needing PlaceholderAPI.
    if (value.indexOf('%') < 0) {
      return value;
    }
    if (!plugin.getHookRegistry().isHookEnabled(com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider.class)) {
      return null;
    }
    return plugin.getHookRegistry().getHook(com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHook.class)
      .setPlaceholders(value, player);
  }

  /** Start and end in minutes after midnight, or null if the text is not a time range. */
  public static int[] timeRange(String text) {
    LocalTime[] window = TimeWindowLayout.parse(text);
    // Each end becomes hour * 60 + minute, so 14:45 becomes 885.
    return window == null ? null : new int[]{
      window[0].getHour() * 60 + window[0].getMinute(),
      window[1].getHour() * 60 + window[1].getMinute()};
  }

  /** The playtime in milliseconds, or -1 for no text. */
  public static long playtimeMillis(String text) {
    if (text == null) {
      return -1;
    }
    // Whitespace is removed before parsing, so "5d 12h" is read as "5d12h".
    return Restock.duration(text.replaceAll("\\s+", ""));
  }

  /** Tick 0 is 06:00. */
  static int minuteOfDay(long ticks) {
    // Minecraft world time counts 24000 ticks per day, and the double modulo keeps negative tick
    // counts in 0..23999.
    long time = ((ticks % 24000) + 24000) % 24000;
    // 1000 ticks make an hour and tick 0 is 06:00, so 18000 ticks gives ((18 + 6) % 24) * 60 = 0,
    // which is midnight, and 6500 gives 12 * 60 + 30 = 750, which is 12:30.
    return (int) (((time / 1000 + 6) % 24) * 60 + (time % 1000) * 60 / 1000);
  }

  /** A range whose start is after its end wraps past midnight. */
  static boolean within(int minute, int[] range) {
    // Both ends are inclusive. The range 22:00-02:00 is {1320, 120}, so minute 1400 and minute 60
    // match but minute 600 does not.
    return range[0] <= range[1]
      ? minute >= range[0] && minute <= range[1]
      : minute >= range[0] || minute <= range[1];
  }

  /** The number, or null if the value is not one. */
  private static Double number(String value) {
    try {
      return Double.valueOf(value.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  private void warn(String message) {
    // The set holds each distinct message text. Messages that embed different config values are
    // logged separately, and the set is never cleared.
    if (warned.add(message)) {
      plugin.getLogger().warn(message);
    }
  }
}
