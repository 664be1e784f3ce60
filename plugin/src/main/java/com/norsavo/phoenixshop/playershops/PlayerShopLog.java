package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One stock movement a staff member made in a shop's container: who, whether items went in or
 * out, how many, the item's plain name and material name, and when (epoch millis).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PlayerShopLog extends Configuration {

	@ConfigField private String player = "";
	@ConfigField private boolean added = true;
	@ConfigField private int amount = 0;
	@ConfigField private String item = "";
	@ConfigField private String material = "";
	@ConfigField private long time = 0;

	@Override
	public Configuration clone() {
		return new PlayerShopLog(player, added, amount, item, material, time);
	}
}
