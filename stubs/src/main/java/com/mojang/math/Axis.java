// Stand-in for Mojang's Axis: a rotation axis given by its unit direction.
package com.mojang.math;

/**
 * Only a direction here; Mojang's Axis is an interface that turns an angle into a rotation.
 */
public record Axis(float x, float y, float z) {
    public static final Axis YP = new Axis(0, 1, 0);
}
