/*
 * Holds a configured material with an optional texture, or a hook material string, and turns it
 * into an ItemStack. Without a hook material, parseItem builds a plain item from material, or a
 * head from texture when one is set. With one set, it resolves a "minecraft:" key directly, then
 * asks the shared hookResolver, then falls back to material or a barrier.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.objects;

import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.objects.Base64;
import com.norsavo.phoenixshop.sdk.platforms.server.internal.Skulls;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Material/texture holder for the configuration engine.
 */
@Getter
@Setter
@NoArgsConstructor
public class ComplexMaterial {

  private static final String SERVER_NAMESPACE = "minecraft:";

  @ConfigField
  private Material material;
  @ConfigField
  private String texture;
  // for external/server materials, non "minecraft:" prefixed are resolved through the hook resolver
  private String hookMaterial;

  /**
   * Static, so one resolver serves every instance, and registering again replaces it for all of
   * them.
   */
  private static Function<String, ItemStack> hookResolver;

  public static void registerHookResolver(Function<String, ItemStack> resolver) {
    ComplexMaterial.hookResolver = resolver;
  }

  public ComplexMaterial(Material material) {
    this.material = material;
  }

  public ComplexMaterial(Material material, String texture) {
    this.material = material;
    this.texture = texture;
  }

  public static ComplexMaterial of(ItemStack item) {
    try {
      return new ComplexMaterial(item.getType());
    } catch (IllegalArgumentException ex) {
      return server(item.getType());
    }
  }

  public static ComplexMaterial of(Material type) {
    try {
      return new ComplexMaterial(type);
    } catch (IllegalArgumentException ex) {
      return server(type);
    }
  }

  public static ComplexMaterial match(String name) {
    if(name == null || name.trim().isEmpty()) return null;
    // Blank input returns null, and spaces become underscores, so "diamond sword" is looked up as
    // "diamond_sword".
    Material type = Material.matchMaterial(name.trim().replace(' ', '_'));
    return type == null ? null : of(type);
  }

  private static ComplexMaterial server(Material type) {
    // Null and non-item types yield null rather than a holder.
    if(type == null || !type.isItem()) return null;
    ComplexMaterial server = new ComplexMaterial(Material.BARRIER);
    // The namespaced key, for example "minecraft:stone", is kept here while material stays BARRIER
    // as the fallback.
    server.hookMaterial = type.getKey().toString();
    return server;
  }

  public boolean isServerMaterial() {
    // The prefix test ignores case, so "MINECRAFT:stone" also counts.
    return hookMaterial != null && hookMaterial.toLowerCase(Locale.ROOT).startsWith(SERVER_NAMESPACE);
  }

  @Override
  public ComplexMaterial clone() {
    ComplexMaterial clone = new ComplexMaterial(material, texture);
    // The constructor does not take hookMaterial, so it is copied here by hand.
    clone.hookMaterial = hookMaterial;
    return clone;
  }

  public ItemStack parseItem() {
    if(hookMaterial != null) {
      if(isServerMaterial()) {
        Material type = Material.matchMaterial(hookMaterial);
        if(type != null && type.isItem()) return new ItemStack(type);
      }
      // Non-server keys, and server keys that fail to match an item, both reach the resolver.
      if(hookResolver != null) {
        ItemStack resolved = hookResolver.apply(hookMaterial);
        if(resolved != null) return resolved;
      }
      return material != null ? new ItemStack(material) : new ItemStack(Material.BARRIER);
    }
    // Without a hook material, a null material throws NullPointerException here instead of
    // producing a barrier.
    Objects.requireNonNull(material);
    if(!isTextureValid()) return new ItemStack(material);
    // A texture that passes the Base64 check becomes a textured skull; any other non-empty text
    // goes to the player-head lookup.
    if(Base64.isValid(texture)) return Utilities.getNMSFactory().createTexturedSkullFromBase64(texture);

    return Skulls.getPlayerHead(texture);
  }

  public boolean isTextureValid() {
    return texture != null && texture.length() > 0;
  }

}
