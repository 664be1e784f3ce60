/*
 * Settings shared by the display-entity interfaces: interpolation and teleport timing, view range,
 * shadow, size, billboard mode, glow color and brightness, each with a getter and a void setter.
 * Transformation access is a default that throws NotImplementedException, so it works only where
 * an implementation overrides it. Brightness is an immutable pair of light levels checked on
 * construction, with equals and hashCode over both levels.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import org.apache.commons.lang.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FakeDisplayEntity extends FakeEntity {
    int getInterpolationDuration();
    void setInterpolationDuration(int duration);

    int getTeleportDuration();
    void setTeleportDuration(int duration);

    float getViewRange();
    void setViewRange(float viewRange);

    float getShadowRadius();
    void setShadowRadius(float radius);

    float getShadowStrength();
    void setShadowStrength(float strength);

    float getDisplayWidth();
    void setDisplayWidth(float width);

    float getDisplayHeight();
    void setDisplayHeight(float height);

    int getInterpolationDelay();
    void setInterpolationDelay(int delay);

    @NotNull Billboard getBillboard();
    void setBillboard(@NotNull Billboard billboard);

    /**
     * Both the glow color and the brightness accept null, per their annotations.
     */
    @Nullable org.bukkit.Color getGlowColorOverride();
    void setGlowColorOverride(@Nullable org.bukkit.Color color);

    @Nullable Brightness getBrightness();
    void setBrightness(@Nullable Brightness brightness);

    /**
     * Callers get NotImplementedException from both transformation methods unless the
     * implementation overrides them.
     */
    default DisplayTransformation getTransformation() {
        throw new NotImplementedException("Still not implemented on this version");
    }

    default void setTransformation(DisplayTransformation transformation) {
        throw new NotImplementedException("Still not implemented on this version");
    }

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        /**
         * Each level must lie in 0..15 inclusive; new Brightness(15, 0) is accepted while new
         * Brightness(16, 0) throws IllegalArgumentException reporting the block value.
         */
        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15)
                throw new IllegalArgumentException("Block brightness out of range: " + blockLight);
            if (skyLight < 0 || skyLight > 15)
                throw new IllegalArgumentException("Sky brightness out of range: " + skyLight);
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }

        /**
         * Combines both levels so equal values hash alike; for (3, 5) it gives 47 * (47 * 7 + 3) +
         * 5 = 15609.
         */
        public int hashCode() {
            int hash = 7;
            hash = 47 * hash + blockLight;
            hash = 47 * hash + skyLight;
            return hash;
        }

        /**
         * Requires the exact same class and both levels equal, consistent with hashCode.
         */
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            final Brightness other = (Brightness) obj;
            return this.blockLight == other.blockLight && this.skyLight == other.skyLight;
        }

        public String toString() {
            return "Brightness{" + "blockLight=" + blockLight + ", skyLight=" + skyLight + '}';
        }
    }
}
