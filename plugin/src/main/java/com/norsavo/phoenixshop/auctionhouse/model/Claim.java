package com.norsavo.phoenixshop.auctionhouse.model;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Something waiting for a player in the claims box, either an item or money.
 */
@Getter
@RequiredArgsConstructor
public class Claim {

	private final String id;
	private final UUID owner;
	// The item to take, null for plain money
	private final ItemStack item;
	// Currency identifier of the money part
	private final String currency;
	private final double amount;
	private final ClaimReason reason;
	private final long created;
	// Set when the claim can be relisted
	@Setter
	private Double relistPrice;
	@Setter
	private boolean relistAuction;
	@Setter
	private String relistCurrency;

	public boolean canRelist() {
		// Money claims never relist, and an item claim needs both a price and a currency.
		return item != null && relistPrice != null && relistCurrency != null;
	}

	public boolean isMoney() {
		return item == null;
	}

	public String write() {
		YamlConfiguration yaml = new YamlConfiguration();
		// Setting null removes the key, so a money claim reads back with a null item.
		yaml.set("item", item);
		yaml.set("currency", currency);
		yaml.set("amount", amount);
		yaml.set("reason", reason.name());
		yaml.set("created", created);
		// Written only with a price, since read checks relist.price alone before reading the other
		// relist keys.
		if (relistPrice != null) {
			yaml.set("relist.price", relistPrice);
			yaml.set("relist.auction", relistAuction);
			yaml.set("relist.currency", relistCurrency);
		}
		return yaml.saveToString();
	}

	public static Claim read(String id, UUID owner, String content) throws Exception {
		YamlConfiguration yaml = new YamlConfiguration();
		yaml.loadFromString(content);
		ItemStack item = yaml.getItemStack("item");
		String currency = yaml.getString("currency");
		// A claim has to hold an item or money
		if (item == null && currency == null) {
			throw new IllegalStateException("it holds neither an item nor money");
		}
		Claim claim = new Claim(id, owner, item, currency, yaml.getDouble("amount"),
				ClaimReason.of(yaml.getString("reason")), yaml.getLong("created"));
		if (yaml.contains("relist.price")) {
			claim.setRelistPrice(yaml.getDouble("relist.price"));
			// A missing relist.auction reads as false.
			claim.setRelistAuction(yaml.getBoolean("relist.auction"));
			claim.setRelistCurrency(yaml.getString("relist.currency"));
		}
		return claim;
	}
}
