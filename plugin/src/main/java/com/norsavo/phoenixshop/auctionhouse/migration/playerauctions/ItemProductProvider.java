package com.norsavo.phoenixshop.auctionhouse.migration.playerauctions;

/**
 * Empty local stand-in resolved for item product provider classes with a
 * serial version ID of zero.
 */
final class ItemProductProvider {

	/**
	 * Only resolved as a class; nothing here creates an instance.
	 */
	private ItemProductProvider() {
	}
}
