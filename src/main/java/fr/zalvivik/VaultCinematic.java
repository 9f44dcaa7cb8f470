package fr.zalvivik;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VaultCinematic {
    public record Pose(Vec3 position, float yaw, float pitch) {}

    private static ClientLevel world;
    private static Vec3 target;
    private static BlockPos gatePosition;
    private static int gateRotation;
    private static long started;

    /**
     * Does nothing when a precondition fails; a new start replaces any running shot.
     */
    public static void start(BlockPos gate, int rotation) {
        var m = Minecraft.getInstance();
        // Only start while in a world with a live player and no screen open.
        if (m.level == null || m.player == null || m.gui.screen() != null) return;
        world = m.level;
        started = System.nanoTime();
        gatePosition = gate.immutable();
        gateRotation = rotation;
        target = VaultCameraPath.target(gate);
    }

    private static double elapsed() {
        var m = Minecraft.getInstance();
        // Ends the shot on a level change, death, an open screen, timeout
        // or when the player is far from the gate.
        if (world == null) return -1;
        double t = (System.nanoTime() - started) / 1_000_000_000.0;
        if (m.level != world || m.player == null || !m.player.isAlive()
                || m.gui.screen() != null || t > 5.5 || m.player.position()
                .distanceToSqr(target) > 160.0 * 160.0) {
            world = null;
            return -1;
        }
        return t;
    }

    /// Smoothstep ease in and out over 0.7 s at each end of the 5.5 s shot.
    private static double weight(double t) {
        // Example: t = 0.35 gives x = 0.5 and weight 0.5; from 0.7 s to 4.8 s the weight stays 1.
        double x = Math.max(0, Math.min(1, Math.min(t / 0.7, (5.5 - t) / 0.7)));
        return x * x * (3 - 2 * x);
    }

    public static Pose pose(Vec3 normal, float yaw, float pitch) {
        double t = elapsed();
        if (t < 0) return null;
        double w = weight(t);
        Vec3 position = VaultCameraPath.position(gatePosition, gateRotation, w);
        // A camera box that intersects blocks ends the shot instead of clipping through them.
        if (!world.noCollision(AABB.ofSize(position, 0.8, 0.8, 0.8))) {
            world = null;
            return null;
        }
        Vec3 d = target.subtract(position);
        // Subtracting 90 maps the atan2 angle to Minecraft yaw, where 0 faces +Z.
        float wantedYaw = (float) (Math.atan2(d.z, d.x) * 180 / Math.PI) - 90;
        // Negated because Minecraft pitch is positive when looking down.
        float wantedPitch = (float) (-Math.atan2(d.y,
            Math.sqrt(d.x * d.x + d.z * d.z)) * 180 / Math.PI);
        // rotLerp blends yaw across the wrap point instead of turning the long way round.
        return new Pose(normal.lerp(position, w), Mth.rotLerp((float) w, yaw, wantedYaw),
            Mth.lerp((float) w, pitch, wantedPitch));
    }

    public static boolean active() {
        return elapsed() >= 0;
    }

    public static void stop(BlockPos gate) {
        // Only the gate that started the shot can stop it.
        if (gate.equals(gatePosition)) world = null;
    }

    /// Field of view blended with the same easing as the camera position.
    public static double fov(double normal) {
        double t = elapsed();
        if (t < 0) return normal;
        double w = weight(t);
        // At full weight this returns 78 degrees.
        return Mth.lerp(w, normal, VaultCameraPath.fov(w));
    }
}
