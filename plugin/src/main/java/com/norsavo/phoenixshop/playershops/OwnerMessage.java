package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A summary of sales for a shop owner: who traded, which way, how many items and for how much.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OwnerMessage extends Configuration {

	@ConfigField private String player = "";
	@ConfigField private boolean bought = true;
	@ConfigField private int amount = 0;
	@ConfigField private double total = 0D;

	public boolean isAbout(String player, boolean bought) {
		return this.bought == bought && this.player.equalsIgnoreCase(player);
	}

	public void add(int amount, double total) {
		this.amount += amount;
		this.total += total;
	}

	@Override
	public Configuration clone() {
		return new OwnerMessage(player, bought, amount, total);
	}
}
