// Stand-in for Mojang's PoseStack: records the rotations applied to the current pose (nothing is drawn).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;

public final class PoseStack {
    public record Rotation(Axis axis, float degrees) {}

    public final List<Rotation> rotations = new ArrayList<>();

    public void rotateDegrees(Axis axis, float degrees) { rotations.add(new Rotation(axis, degrees)); }
}
