/*
 * Camera placement for the vault shot: it aims 3.5 blocks above the gate centre from behind the
 * gate's facing, moving closer and narrowing its field of view as weight rises.
 */
package fr.zalvivik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class VaultCameraPath {
    private VaultCameraPath() {}

    static Vec3 forward(int rotation) {
        return switch (rotation) {
            case 0 -> new Vec3(1, 0, 0);
            case 1 -> new Vec3(0, 0, 1);
            case 2 -> new Vec3(-1, 0, 0);
            default -> new Vec3(0, 0, -1);
        };
    }

    static Vec3 target(BlockPos gate) {
        return Vec3.atCenterOf(gate).add(0, 3.5, 0);
    }

    static Vec3 position(BlockPos gate, int rotation, double weight) {
        // Weight 0 gives 6 blocks and an 86 field of view; weight 1 gives 5.76 blocks and 78.
        double distance = 6.0 - 0.24 * weight;
        return target(gate).subtract(forward(rotation).scale(distance));
    }

    static double fov(double weight) {
        return 86.0 - 8.0 * weight;
    }
}
