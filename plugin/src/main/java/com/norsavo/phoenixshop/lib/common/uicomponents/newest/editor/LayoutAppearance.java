/*
 * Turns a live ItemStack into values a layout item stores: a material that may carry a skull
 * texture, model data, item model, display name and lore. Optional server APIs are reached through
 * call(), which returns null for a null target, a type the target is not an instance of, or any
 * reflective or runtime failure. textureOf chains three such calls, so a missing link anywhere
 * yields no texture.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.editor;

import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.sdk.platforms.server.rich.RItemStack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Extracts a live inventory icon into editable appearance data. */
public final class LayoutAppearance {

    private LayoutAppearance() {}

    /**
     * Copies the icon's material into the layout item; {@code customModelData}
     * and {@code itemModel} are only written when the layout item already had them.
     *
     * @param item target item
     * @param stack new icon
     */
    public static void apply(LayoutItem item, ItemStack stack) {
        // Always written; the two optional keys below are updated only when present.
        item.set("material", materialOf(stack));
        if (item.has("customModelData")) {
            item.set("customModelData", modelDataOf(stack));
        }
        if (item.has("itemModel")) {
            item.set("itemModel", itemModelOf(stack));
        }
    }

    public static ComplexMaterial materialOf(ItemStack stack) {
        ComplexMaterial material = ComplexMaterial.of(stack);
        String texture = textureOf(stack);
        // The skull texture is applied only when the material has no hook material.
        if (texture != null && material.getHookMaterial() == null) {
            material.setTexture(texture);
        }
        return material;
    }

    public static int modelDataOf(ItemStack stack) {
        try {
            // Any runtime failure while reading model data is reported as 0.
            return RItemStack.of(stack).modelData();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Reads ItemMeta#getItemModel reflectively; null when unset or unavailable. */
    public static String itemModelOf(ItemStack stack) {
        Object model = call(stack.getItemMeta(), "org.bukkit.inventory.meta.ItemMeta", "getItemModel");
        return model == null ? null : model.toString();
    }

    public static String nameOf(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        // Returns "" when the stack has no meta or no display name.
        return meta != null && meta.hasDisplayName() ? meta.getDisplayName() : "";
    }

    public static List<String> loreOf(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        // Returns a copy of the lore, or a new empty list when there is none.
        return meta != null && meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
    }

    /** Rebuilds a {@code texture} value (base64 Mojang skin JSON) from a skull's skin URL. */
    private static String textureOf(ItemStack stack) {
        Object profile = call(stack.getItemMeta(), "org.bukkit.inventory.meta.SkullMeta", "getOwnerProfile");
        Object textures = call(profile, "org.bukkit.profile.PlayerProfile", "getTextures");
        Object skin = call(textures, "org.bukkit.profile.PlayerTextures", "getSkin");
        if (skin == null) {
            return null;
        }
        // The skin object's toString supplies the URL inside this JSON, which is then
        // base64-encoded as UTF-8.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + skin + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static Object call(Object target, String type, String method) {
        if (target == null) {
            return null;
        }
        try {
            Class<?> owner = Class.forName(type);
            // The isInstance check makes meta that is not a skull return null instead of throwing.
            return owner.isInstance(target) ? owner.getMethod(method).invoke(target) : null;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }
}
