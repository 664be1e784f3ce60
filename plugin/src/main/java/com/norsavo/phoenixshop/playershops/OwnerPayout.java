package com.norsavo.phoenixshop.playershops;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A credit waiting to be paid to a shop's owner.
 */
@Getter
@RequiredArgsConstructor
public class OwnerPayout {

	private final String id;
	private final UUID owner;
	private final String currency;
	private final double amount;
	private final String shop;
}
