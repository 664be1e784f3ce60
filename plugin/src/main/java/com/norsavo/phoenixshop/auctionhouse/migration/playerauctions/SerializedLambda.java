package com.norsavo.phoenixshop.auctionhouse.migration.playerauctions;

import java.io.Serializable;

/**
 * Empty local stand-in resolved in place of java.lang.invoke.SerializedLambda
 * when deserializing.
 */
final class SerializedLambda implements Serializable {

	/**
	 * Has to equal the JDK class's ID, or resolving the lambda fails.
	 */
	private static final long serialVersionUID = 8025925345765570181L;
}
