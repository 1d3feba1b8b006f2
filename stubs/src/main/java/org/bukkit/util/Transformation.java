// Stand-in for the Bukkit API (stubs/, see README): a display's translation, rotations and scale (joml).
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * No equals or hashCode here, so copies compare by identity; Bukkit's class compares all four
 * parts.
 */
public class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    public Vector3f getTranslation() { return translation; }
    public Quaternionf getLeftRotation() { return leftRotation; }
    public Vector3f getScale() { return scale; }
    public Quaternionf getRightRotation() { return rightRotation; }

    @Override
    public String toString() {
        return "translation=" + translation + " left=" + leftRotation + " scale=" + scale + " right=" + rightRotation;
    }
}
