package com.norsavo.phoenixshop.auctionhouse.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Restock progress of an offer for its current round.
 */
@Getter
@AllArgsConstructor
public class RestockState {

	private volatile double price;
	// Base price
	private volatile double base;
	// The current round
	private volatile long round;
	// Copies stocked for the current round
	private volatile int stocked;
	// Copies sold in the current round
	private volatile int sold;

	/**
	 * Both counts reset, and sales reported for the earlier round are then refused by sold.
	 */
	public synchronized void start(double price, double base, long round) {
		this.price = price;
		this.base = base;
		this.round = round;
		this.stocked = 0;
		this.sold = 0;
	}

	public synchronized void setStocked(int stocked) {
		this.stocked = stocked;
	}

	/**
	 * Whether every stocked copy of the round has been sold.
	 */
	public synchronized boolean soldOut() {
		// Nothing stocked is never sold out, whatever the sale count.
		return stocked > 0 && sold >= stocked;
	}

	/**
	 * Counts a sale for the given round, false if that round is no longer
	 * current.
	 */
	public synchronized boolean sold(long round) {
		// A sale from a past round is not counted toward the new round.
		if (this.round != round) {
			return false;
		}
		sold++;
		return true;
	}

	/**
	 * Rolls back a sale counted for the given round.
	 */
	public synchronized void unsold(long round) {
		// Rollbacks from past rounds are ignored, and the count never drops below zero.
		if (this.round == round && sold > 0) {
			sold--;
		}
	}
}
