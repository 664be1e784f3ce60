// Stand-in for the server's display entities (CraftBukkit's CraftDisplay, CraftTextDisplay, CraftItemDisplay, CraftBlockDisplay).
package org.bukkit.craftbukkit.v1_21_R7.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class CraftDisplay extends CraftEntity implements Display {

    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1),
            new Quaternionf());
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private float viewRange = 1;
    private float shadowRadius;
    private float shadowStrength = 1;
    private float width;
    private float height;
    private Color glowColorOverride;
    private Brightness brightness;
    private Billboard billboard = Billboard.FIXED;

    protected CraftDisplay(CraftWorld world, Location location, EntityType type) {
        super(world, location, type, null);
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    @Override
    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    @Override
    public void setInterpolationDuration(int duration) {
        this.interpolationDuration = duration;
    }

    @Override
    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    @Override
    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    public void setTeleportDuration(int duration) {
        this.teleportDuration = duration;
    }

    @Override
    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float range) {
        this.viewRange = range;
    }

    @Override
    public float getShadowRadius() {
        return shadowRadius;
    }

    @Override
    public void setShadowRadius(float radius) {
        this.shadowRadius = radius;
    }

    @Override
    public float getShadowStrength() {
        return shadowStrength;
    }

    @Override
    public void setShadowStrength(float strength) {
        this.shadowStrength = strength;
    }

    @Override
    public float getDisplayWidth() {
        return width;
    }

    @Override
    public void setDisplayWidth(float width) {
        this.width = width;
    }

    @Override
    public float getDisplayHeight() {
        return height;
    }

    @Override
    public void setDisplayHeight(float height) {
        this.height = height;
    }

    @Override
    public Color getGlowColorOverride() {
        return glowColorOverride;
    }

    @Override
    public void setGlowColorOverride(Color color) {
        this.glowColorOverride = color;
    }

    @Override
    public Brightness getBrightness() {
        return brightness;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    @Override
    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    /** A text display. */
    public static class Text extends CraftDisplay implements TextDisplay {
        private String text;
        private int lineWidth = 200;
        private Color backgroundColor;
        private byte textOpacity = -1;
        private boolean shadowed;
        private boolean seeThrough;
        private boolean defaultBackground;
        private TextAlignment alignment = TextAlignment.CENTER;

        Text(CraftWorld world, Location location) {
            super(world, location, EntityType.TEXT_DISPLAY);
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public int getLineWidth() {
            return lineWidth;
        }

        @Override
        public void setLineWidth(int width) {
            this.lineWidth = width;
        }

        @Override
        public Color getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        public void setBackgroundColor(Color color) {
            this.backgroundColor = color;
        }

        @Override
        public byte getTextOpacity() {
            return textOpacity;
        }

        @Override
        public void setTextOpacity(byte opacity) {
            this.textOpacity = opacity;
        }

        @Override
        public boolean isShadowed() {
            return shadowed;
        }

        @Override
        public void setShadowed(boolean shadow) {
            this.shadowed = shadow;
        }

        @Override
        public boolean isSeeThrough() {
            return seeThrough;
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
            this.seeThrough = seeThrough;
        }

        @Override
        public boolean isDefaultBackground() {
            return defaultBackground;
        }

        @Override
        public void setDefaultBackground(boolean defaultBackground) {
            this.defaultBackground = defaultBackground;
        }

        @Override
        public TextAlignment getAlignment() {
            return alignment;
        }

        @Override
        public void setAlignment(TextAlignment alignment) {
            this.alignment = alignment;
        }
    }

    /** An item display. */
    public static class ItemShown extends CraftDisplay implements ItemDisplay {
        private ItemStack item = new ItemStack(Material.AIR);
        private ItemDisplayTransform transform = ItemDisplayTransform.FIXED;

        ItemShown(CraftWorld world, Location location) {
            super(world, location, EntityType.ITEM_DISPLAY);
        }

        @Override
        public ItemStack getItemStack() {
            return item.clone();
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
        }

        @Override
        public ItemDisplayTransform getItemDisplayTransform() {
            return transform;
        }

        @Override
        public void setItemDisplayTransform(ItemDisplayTransform display) {
            this.transform = display;
        }
    }

    /** A block display. */
    public static class BlockShown extends CraftDisplay implements BlockDisplay {
        private BlockData block = CraftBlockData.newData(Material.AIR, null);

        BlockShown(CraftWorld world, Location location) {
            super(world, location, EntityType.BLOCK_DISPLAY);
        }

        @Override
        public BlockData getBlock() {
            return block.clone();
        }

        @Override
        public void setBlock(BlockData block) {
            this.block = block.clone();
        }
    }
}
