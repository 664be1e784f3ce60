// Stand-in for the Bukkit API (org.bukkit.util.Transformation): translation, rotations and scale of a display entity.
package org.bukkit.util;

import java.util.Objects;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
    }

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = Objects.requireNonNull(translation, "translation");
        this.leftRotation = Objects.requireNonNull(leftRotation, "leftRotation");
        this.scale = Objects.requireNonNull(scale, "scale");
        this.rightRotation = Objects.requireNonNull(rightRotation, "rightRotation");
    }

    public Vector3f getTranslation() {
        return translation;
    }

    public Quaternionf getLeftRotation() {
        return leftRotation;
    }

    public Vector3f getScale() {
        return scale;
    }

    public Quaternionf getRightRotation() {
        return rightRotation;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Transformation)) {
            return false;
        }
        Transformation other = (Transformation) obj;
        return translation.equals(other.translation) && leftRotation.equals(other.leftRotation) && scale.equals(other.scale)
                && rightRotation.equals(other.rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation + ", leftRotation=" + leftRotation + ", scale=" + scale
                + ", rightRotation=" + rightRotation + '}';
    }
}
