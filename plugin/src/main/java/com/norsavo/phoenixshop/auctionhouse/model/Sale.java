/*
 * Records a finished sale as YAML; write stores only the descriptive fields, while id, seller,
 * buyer and time are kept elsewhere and passed back into read.
 */
package com.norsavo.phoenixshop.auctionhouse.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * A completed sale.
 */
@Getter
@AllArgsConstructor
public class Sale {

	private final String id;
	private final UUID seller;
	private final String sellerName;
	private final UUID buyer;
	private final String buyerName;
	private final ItemStack item;
	private final String currency;
	private final double price;
	private final boolean auction;
	private final long time;

	public String write() {
		YamlConfiguration yaml = new YamlConfiguration();
		yaml.set("seller-name", sellerName);
		yaml.set("buyer-name", buyerName);
		yaml.set("item", item);
		yaml.set("currency", currency);
		yaml.set("price", price);
		yaml.set("auction", auction);
		return yaml.saveToString();
	}

	/**
	 * Missing names read as "?", a missing price as 0, and a missing item as null without an
	 * error, unlike Listing.read.
	 */
	public static Sale read(String id, UUID seller, UUID buyer, long time, String content) throws Exception {
		YamlConfiguration yaml = new YamlConfiguration();
		yaml.loadFromString(content);
		return new Sale(id, seller, yaml.getString("seller-name", "?"), buyer,
				yaml.getString("buyer-name", "?"), yaml.getItemStack("item"),
				yaml.getString("currency"), yaml.getDouble("price"), yaml.getBoolean("auction"), time);
	}
}
