/*
 * Holds one admin sign's settings: where its block is, which shop, category and item it points at,
 * its buy or sell mode and amount, its permission rules, its shift-click actions and its sort
 * order. Each field is mapped to a config path by @ConfigField. The block position is stored as a
 * world name plus three ints, so keyOf(Block) and getKey() build the same "world:x:y:z" string for
 * the same block, for example "world:10:64:-3". apply copies the settings but not the position,
 * while clone copies everything.
 */
package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.cryptomorin.xseries.XMaterial;
import com.norsavo.phoenixshop.util.Materials;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class AdminSign extends Configuration {

    @ConfigField private String id = "";

    @ConfigField(path = "display-name") private String displayName = "";

    @ConfigField private String material = XMaterial.OAK_SIGN.name();

    @ConfigField(path = "location.world") private String world = "";
    @ConfigField(path = "location.x") private int x;
    @ConfigField(path = "location.y") private int y;
    @ConfigField(path = "location.z") private int z;

    @ConfigField private String shop = "";
    @ConfigField private String category = "";
    @ConfigField private String item = "";

    @ConfigField private SignMode mode = SignMode.BUY;
    @ConfigField private int amount = 1;

    @ConfigField(path = "require-permission") private boolean requirePermission = false;
    @ConfigField private String permission = "";

    @ConfigField(path = "shift-right-click") private SignAction shiftRightClick = SignAction.BUY_STACK;
    @ConfigField(path = "shift-left-click") private SignAction shiftLeftClick = SignAction.SELL_STACK;

    @ConfigField private int order = 0;

    public static String keyOf(Block block) {
        return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    public static String permissionFor(String shop) {
        // Replaces every "*" in the SIGNS_USE_ALL node with the shop name, giving a per-shop node
        // that getPermissionNode falls back to.
        return Permissions.SIGNS_USE_ALL.getPermission().replace("*", shop);
    }

    public String getKey() {
        return world + ":" + x + ":" + y + ":" + z;
    }

    public Location getLocation() {
        // Returns null when no loaded world has the stored name, so callers must null-check before
        // using the location.
        World found = Bukkit.getWorld(world);
        return found == null ? null : new Location(found, x, y, z);
    }

    public void setBlock(Block block) {
        this.world = block.getWorld().getName();
        this.x = block.getX();
        this.y = block.getY();
        this.z = block.getZ();
    }

    public String getName() {
        // An empty or null display name falls back to the id.
        return displayName != null && !displayName.isEmpty() ? displayName : id;
    }

    public ComplexMaterial getIcon() {
        // A material name that Materials.vanilla cannot resolve yields an oak sign icon instead of
        // null.
        ComplexMaterial icon = Materials.vanilla(material);
        return icon == null ? new ComplexMaterial(Material.OAK_SIGN) : icon;
    }

    public String getPermissionNode() {
        // An explicit permission takes precedence over the per-shop node. This method does not
        // read requirePermission.
        return permission != null && !permission.isEmpty() ? permission : permissionFor(shop);
    }

    /**
     * Copies every setting except world, x, y and z, so an edited copy can be written back without
     * moving the sign to another block.
     */
    public void apply(AdminSign other) {
        this.id = other.id;
        this.displayName = other.displayName;
        this.material = other.material;
        this.shop = other.shop;
        this.category = other.category;
        this.item = other.item;
        this.mode = other.mode;
        this.amount = other.amount;
        this.requirePermission = other.requirePermission;
        this.permission = other.permission;
        this.shiftRightClick = other.shiftRightClick;
        this.shiftLeftClick = other.shiftLeftClick;
        this.order = other.order;
    }

    @Override
    public Configuration clone() {
        // @AllArgsConstructor takes its arguments in field declaration order, so this call must
        // follow that order and be updated whenever a field is added or reordered.
        return new AdminSign(this.id, this.displayName, this.material, this.world, this.x, this.y, this.z, this.shop,
                this.category, this.item, this.mode, this.amount, this.requirePermission, this.permission,
                this.shiftRightClick, this.shiftLeftClick, this.order);
    }
}
