/*
 * Receives a deserialized auction product's fields; ProductReader resolves the foreign product
 * class here, then reads provider, bytes and amount.
 */
package com.norsavo.phoenixshop.auctionhouse.migration.playerauctions;

import java.io.Serializable;

final class ASerializableProduct implements Serializable {

	private static final long serialVersionUID = -5088027283703080756L;

	byte[] bytes;
	String productProvider;
	Object function;
	long amount;
	long naturalAmount;
	long maxAmount;
}
