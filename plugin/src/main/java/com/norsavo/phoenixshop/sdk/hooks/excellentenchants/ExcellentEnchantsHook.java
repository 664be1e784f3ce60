/*
 * Adapts the custom-enchantment registry to the EnchantmentHook contract, so ids in the
 * "excellentenchants" namespace resolve to Bukkit Enchantment objects. Every lookup goes straight
 * to the static EnchantRegistry and nothing is cached. That is why the lifecycle methods are empty
 * and reload is only unload followed by load.
 */
package com.norsavo.phoenixshop.sdk.hooks.excellentenchants;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.EnchantmentHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.util.Locale;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

import su.nightexpress.excellentenchants.api.enchantment.CustomEnchantment;
import su.nightexpress.excellentenchants.enchantment.EnchantRegistry;

public class ExcellentEnchantsHook extends ServerHook implements EnchantmentHook {
	/**
	 * Protected, so it is built by the provider in this package.
	 */
	protected ExcellentEnchantsHook() {
	}
	
	@Override
	public void init() {
	}
	
	@Override
	public void load() {
	}
	
	@Override
	public void unload() {
	}
	
	@Override
	public void reload() {
		unload();
		load();
	}
	
	@Override
	public String getNamespace() {
		return "excellentenchants";
	}
	
	@Override
	public Enchantment getEnchantment(String id) {
		// The id is lowercased with Locale.ROOT, so "Foo" is looked up as "foo" whatever the
		// server locale. An unknown id gives null, and a null id throws.
		CustomEnchantment enchantment = EnchantRegistry.getById(id.toLowerCase(Locale.ROOT));
		return enchantment == null ? null : enchantment.getBukkitEnchantment();
	}
	
	@Override
	public boolean owns(Enchantment enchantment) {
		return EnchantRegistry.isRegistered(enchantment);
	}
	
	@Override
	public boolean canEnchantItem(Enchantment enchantment, ItemStack item) {
		return enchantment.canEnchantItem(item);
	}
}
