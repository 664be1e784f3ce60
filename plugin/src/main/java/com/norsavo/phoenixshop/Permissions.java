/*
 * Gives each permission node an enum constant, and getPermission prefixes the node with
 * "phoenixshop." when it is queried. has() passes if the sender holds either that node or the
 * admin node, so a sender with admin passes the check for every constant.
 */
package com.norsavo.phoenixshop;

import org.bukkit.command.CommandSender;

public enum Permissions {
  ADMIN("admin"),
  RELOAD("command.reload"),
  ADDONS("command.addons"),
  CHANGELOG("command.changelog"),
  EDITOR("command.editor"),
  OPEN_FOR_OTHERS("command.open-others"),
  IMPORT("command.import"),
  DATABASE("command.database"),
  HISTORY("command.history"),
  AUDIT("command.audit"),
  PRICES("command.prices"),
  QUICK_BUY("command.buy"),
  QUICK_SELL("command.sell"),
  LIMITS("command.limits"),
  STOCK("command.stock"),
  COUPON("coupon"),
  COUPON_ADMIN("command.coupon"),
  SEARCH("search"),
  PREVIEW("preview"),
  ALERTS("alerts"),
  UNDO("undo"),
  BUY_FILL_INVENTORY("buy.fill-inventory"),
  SELL_ALL("sell.all"),
  SELL_HAND("sell.hand"),
  SELL_HAND_ALL("sell.handall"),
  SELL_MENU("sell.menu"),
  SELL_INVENTORY("sell.inventory"),
  SIGN_SHOP("sign.create"),
  SIGN_SHOP_BYPASS("sign.bypass"),
  SIGN_SHOP_LIMIT("sign.limit"),
  SIGN_SHOP_LIST("sign.list"),
  SIGN_SHOP_FIND("sign.find"),
  SIGN_SHOP_TELEPORT("sign.teleport"),
  SIGN_SHOP_REMOTE("sign.remote"),
  SIGN_SHOP_TRANSFER("sign.transfer"),
  ADMIN_SIGN("sign.admin"),
  SIGNS_USE_ALL("signs.use.*"),
  SIGNS_BUY_STACK("signs.buy-stack"),
  SIGNS_SELL_STACK("signs.sell-stack"),
  SIGNS_BUY_INVENTORY("signs.buy-inventory"),
  SIGNS_SELL_ALL("signs.sell-all");
  
  /**
   * Holds only the suffix; the full node is built in getPermission.
   */
  private final String node;

  private Permissions(final String node) {
    this.node = node;
  }

  public String getPermission() {
    // For example, SIGN_SHOP_TELEPORT yields phoenixshop.sign.teleport.
    return "phoenixshop." + this.node;
  }

  public boolean has(final CommandSender sender) {
    // For ADMIN both checks query phoenixshop.admin, so the result is just whether the sender
    // holds that one node.
    return sender.hasPermission(this.getPermission()) || sender.hasPermission(Permissions.ADMIN.getPermission());
  }
}
