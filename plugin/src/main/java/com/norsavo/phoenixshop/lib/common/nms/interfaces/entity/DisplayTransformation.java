package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

import lombok.Getter;

/**
 * Translation, scale and the two rotations (quaternions x, y, z, w) of a display entity. A new
 * instance is the identity: no translation, scale 1 and no rotation. Setters return this so calls
 * can be chained.
 */
@Getter
public class DisplayTransformation {
    private float translationX, translationY, translationZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float leftRotationX, leftRotationY, leftRotationZ, leftRotationW = 1;
    private float rightRotationX, rightRotationY, rightRotationZ, rightRotationW = 1;

    /**
     * The same scale on all three axes, with no translation or rotation.
     */
    public static DisplayTransformation ofScale(float scale) {
        return new DisplayTransformation().setScale(scale, scale, scale);
    }

    public DisplayTransformation setTranslation(float x, float y, float z) {
        this.translationX = x;
        this.translationY = y;
        this.translationZ = z;
        return this;
    }

    public DisplayTransformation setScale(float x, float y, float z) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
        return this;
    }

    public DisplayTransformation setLeftRotation(float x, float y, float z, float w) {
        this.leftRotationX = x;
        this.leftRotationY = y;
        this.leftRotationZ = z;
        this.leftRotationW = w;
        return this;
    }

    public DisplayTransformation setRightRotation(float x, float y, float z, float w) {
        this.rightRotationX = x;
        this.rightRotationY = y;
        this.rightRotationZ = z;
        this.rightRotationW = w;
        return this;
    }
}
