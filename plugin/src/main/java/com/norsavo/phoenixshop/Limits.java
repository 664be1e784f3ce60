/*
 * Maps an edition to caps on shops, player shops, admin signs, admin chest shops and auction
 * listings. LITE gets small fixed values, and every other edition gets Integer.MAX_VALUE, which
 * works as no cap.
 */
package com.norsavo.phoenixshop;

import com.norsavo.phoenixshop.internal.ServerLinks;

public final class Limits {
  private static final int LITE_SHOPS = 3;
  private static final int LITE_PLAYER_SHOPS = 25;
  public static final int LINKED_PLAYER_SHOPS_BONUS = 5;
  private static final int LITE_ADMIN_SIGNS = 20;
  private static final int LITE_ADMIN_CHEST_SHOPS = 25;
  private static final int LITE_AUCTION_LISTINGS = 10;

  private Limits() {
  }

  public static int shops(final Edition edition) {
    return edition == Edition.LITE ? LITE_SHOPS : Integer.MAX_VALUE;
  }

  public static int playerShops(final Edition edition) {
    if (edition != Edition.LITE) {
      return Integer.MAX_VALUE;
    }
    // A linked server adds a bonus, so LITE yields 25 + 5 = 30 when ServerLinks reports linked and
    // 25 otherwise.
    return LITE_PLAYER_SHOPS + (ServerLinks.isLinked() ? LINKED_PLAYER_SHOPS_BONUS : 0);
  }

  public static int loadedPlayerShops(final Edition edition) {
    // Fixed at 30 whether or not the server is linked, which equals the linked player-shop cap of
    // 25 + 5.
    return edition == Edition.LITE ? 30 : Integer.MAX_VALUE;
  }

  public static int adminSigns(final Edition edition) {
    return edition == Edition.LITE ? LITE_ADMIN_SIGNS : Integer.MAX_VALUE;
  }

  public static int adminChestShops(final Edition edition) {
    return edition == Edition.LITE ? LITE_ADMIN_CHEST_SHOPS : Integer.MAX_VALUE;
  }

  public static int auctionListings(final Edition edition) {
    return edition == Edition.LITE ? LITE_AUCTION_LISTINGS : Integer.MAX_VALUE;
  }
}
