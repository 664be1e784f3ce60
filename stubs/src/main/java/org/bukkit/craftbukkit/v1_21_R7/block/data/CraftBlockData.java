// Stand-in for the server's block data (CraftBukkit's CraftBlockData): a material and its properties (facing, rotation, axis, chest type).
package org.bukkit.craftbukkit.v1_21_R7.block.data;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;

public class CraftBlockData implements BlockData {

    private static final Set<BlockFace> HORIZONTAL = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    private final Material material;
    protected final Map<String, String> properties = new TreeMap<>();

    protected CraftBlockData(Material material) {
        this.material = material;
    }

    /** The server-side block state (NMS) of this data. */
    public IBlockData getState() {
        return new IBlockData(this);
    }

    /**
     * The data of a material, with the properties of "[key=value,...]" (the material may also be given in the text, as
     * "minecraft:oak_wall_sign[facing=north]").
     */
    public static CraftBlockData newData(Material material, String data) {
        String text = data == null ? "" : data.trim();
        if (material == null) {
            int bracket = text.indexOf('[');
            String name = bracket < 0 ? text : text.substring(0, bracket);
            material = Material.matchMaterial(name);
            if (material == null) {
                throw new IllegalArgumentException("Could not parse data: " + data);
            }
            text = bracket < 0 ? "" : text.substring(bracket);
        } else if (!text.isEmpty() && !text.startsWith("[")) {
            int bracket = text.indexOf('[');
            text = bracket < 0 ? "" : text.substring(bracket);
        }
        CraftBlockData result = create(material);
        if (text.startsWith("[") && text.endsWith("]") && text.length() > 2) {
            for (String pair : text.substring(1, text.length() - 1).split(",")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    result.properties.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        return result;
    }

    private static CraftBlockData create(Material material) {
        String name = material.name();
        if (name.endsWith("_WALL_SIGN") || name.endsWith("_WALL_HANGING_SIGN")) {
            return new CraftWallSign(material);
        }
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST) {
            return new CraftChestData(material);
        }
        if (name.endsWith("_SIGN") || name.endsWith("_BANNER") && !name.contains("_WALL_")
                || (name.endsWith("_HEAD") || name.endsWith("_SKULL")) && !name.contains("_WALL_")) {
            return new CraftRotatable(material);
        }
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") && !name.contains("MUSHROOM")
                || name.endsWith("_HYPHAE") || name.equals("BASALT") || name.equals("POLISHED_BASALT") || name.endsWith("_PILLAR")
                || name.equals("HAY_BLOCK") || name.equals("BONE_BLOCK") || name.endsWith("CHAIN")) {
            return new CraftOrientable(material);
        }
        if (name.contains("_WALL_") || name.endsWith("FURNACE") || name.equals("SMOKER") || name.equals("BARREL")
                || name.equals("ENDER_CHEST") || name.endsWith("SHULKER_BOX") || name.equals("HOPPER") || name.equals("DISPENSER")
                || name.equals("DROPPER") || name.equals("OBSERVER") || name.endsWith("PISTON") || name.endsWith("_STAIRS")
                || name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR") || name.endsWith("_FENCE_GATE") || name.endsWith("_BUTTON")
                || name.equals("LADDER") || name.equals("LEVER") || name.endsWith("_BED") || name.endsWith("ANVIL")
                || name.equals("LECTERN") || name.equals("LOOM") || name.endsWith("GLAZED_TERRACOTTA") || name.equals("BEEHIVE")
                || name.equals("BEE_NEST") || name.endsWith("CAMPFIRE") || name.equals("REPEATER") || name.equals("COMPARATOR")
                || name.equals("BELL") || name.equals("GRINDSTONE") || name.equals("STONECUTTER") || name.equals("CARVED_PUMPKIN")
                || name.equals("JACK_O_LANTERN") || name.endsWith("COMMAND_BLOCK")) {
            return new CraftDirectional(material);
        }
        return new CraftBlockData(material);
    }

    /** The item a block drops as itself (a wall sign drops its sign). */
    public static Material itemOf(Material block) {
        String name = block.name();
        if (name.contains("_WALL_")) {
            Material standing = Material.getMaterial(name.replace("_WALL_", "_"));
            return standing != null ? standing : block;
        }
        return block.isItem() ? block : null;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder builder = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            builder.append('[');
            boolean first = true;
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (!first) {
                    builder.append(',');
                }
                builder.append(entry.getKey()).append('=').append(entry.getValue());
                first = false;
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /** Same material, and every property set on the other is the same here. */
    @Override
    public boolean matches(BlockData data) {
        if (!(data instanceof CraftBlockData) || data.getMaterial() != material) {
            return false;
        }
        for (Map.Entry<String, String> entry : ((CraftBlockData) data).properties.entrySet()) {
            if (!entry.getValue().equals(properties.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CraftBlockData clone() {
        CraftBlockData copy = create(material);
        copy.properties.putAll(properties);
        return copy;
    }

    protected BlockFace face(String key, BlockFace fallback) {
        String value = properties.get(key);
        return value == null ? fallback : BlockFace.valueOf(value.toUpperCase(Locale.ROOT));
    }

    protected void setFace(String key, BlockFace face, Set<BlockFace> allowed) {
        if (!allowed.contains(face)) {
            throw new IllegalArgumentException("Invalid face " + face + ". Must be one of " + allowed);
        }
        properties.put(key, face.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CraftBlockData && ((CraftBlockData) obj).material == material
                && ((CraftBlockData) obj).properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, properties);
    }

    @Override
    public String toString() {
        return "CraftBlockData{" + getAsString() + "}";
    }

    /** Blocks that face one way. */
    public static class CraftDirectional extends CraftBlockData implements Directional {

        CraftDirectional(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return face("facing", BlockFace.NORTH);
        }

        @Override
        public void setFacing(BlockFace facing) {
            setFace("facing", facing, getFaces());
        }

        @Override
        public Set<BlockFace> getFaces() {
            String name = getMaterial().name();
            if (name.endsWith("SHULKER_BOX") || name.equals("DISPENSER") || name.equals("DROPPER") || name.equals("OBSERVER")
                    || name.endsWith("PISTON") || name.endsWith("COMMAND_BLOCK") || name.equals("BARREL")) {
                return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);
            }
            if (name.equals("HOPPER")) {
                return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.DOWN);
            }
            return EnumSet.copyOf(HORIZONTAL);
        }
    }

    /** Wall signs. */
    public static class CraftWallSign extends CraftDirectional implements WallSign {

        CraftWallSign(Material material) {
            super(material);
        }
    }

    /** Chests: their facing and which half of a double chest they are. */
    public static class CraftChestData extends CraftDirectional implements Chest {

        CraftChestData(Material material) {
            super(material);
        }

        @Override
        public Type getType() {
            String value = properties.get("type");
            return value == null ? Type.SINGLE : Type.valueOf(value.toUpperCase(Locale.ROOT));
        }

        @Override
        public void setType(Type type) {
            properties.put("type", type.name().toLowerCase(Locale.ROOT));
        }
    }

    /** Standing signs, banners and heads: one of sixteen rotations. */
    public static class CraftRotatable extends CraftBlockData implements Rotatable {

        CraftRotatable(Material material) {
            super(material);
        }

        @Override
        public BlockFace getRotation() {
            String value = properties.get("rotation");
            return value == null ? BlockFace.SOUTH : ROTATIONS[Integer.parseInt(value) & 15];
        }

        @Override
        public void setRotation(BlockFace rotation) {
            for (int i = 0; i < ROTATIONS.length; i++) {
                if (ROTATIONS[i] == rotation) {
                    properties.put("rotation", Integer.toString(i));
                    return;
                }
            }
            throw new IllegalArgumentException("Illegal rotation " + rotation);
        }

        private static final BlockFace[] ROTATIONS = {BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST,
                BlockFace.WEST_SOUTH_WEST, BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST, BlockFace.NORTH_NORTH_WEST,
                BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST, BlockFace.EAST_NORTH_EAST, BlockFace.EAST,
                BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_SOUTH_EAST};
    }

    /** Logs, pillars and the like: along one axis. */
    public static class CraftOrientable extends CraftBlockData implements Orientable {

        CraftOrientable(Material material) {
            super(material);
        }

        @Override
        public Axis getAxis() {
            String value = properties.get("axis");
            return value == null ? Axis.Y : Axis.valueOf(value.toUpperCase(Locale.ROOT));
        }

        @Override
        public void setAxis(Axis axis) {
            properties.put("axis", axis.name().toLowerCase(Locale.ROOT));
        }
    }
}
