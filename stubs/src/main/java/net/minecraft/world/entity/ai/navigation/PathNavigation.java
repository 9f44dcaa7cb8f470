// Stand-in for Minecraft's PathNavigation: follows a path to its target in a straight line through the mob's MoveControl (no real pathfinding).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private int reach;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** A straight path to the block; accuracy is how near (in blocks) counts as arrived. */
    public Path createPath(BlockPos target, int accuracy) {
        // The accuracy is stored on the navigation, not on the path, so a later createPath call
        // changes when the current path counts as done.
        reach = accuracy;
        return new Path(List.of(target), target, true);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(Path path, double speedModifier) {
        this.path = path;
        this.speedModifier = speedModifier;
        return path != null && !isDone();
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speedModifier);
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(createPath(entity, 1), speedModifier);
    }

    public Path getPath() {
        return path;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public boolean isDone() {
        if (path == null) return true;
        BlockPos target = path.getTarget();
        double dx = target.getX() + 0.5 - mob.getX(), dz = target.getZ() + 0.5 - mob.getZ();
        // Only horizontal distance counts, within the larger of the accuracy and half the mob's
        // width plus 0.25, while Minecraft is done when the last node of the path is reached.
        double near = Math.max(reach, mob.getBbWidth() / 2.0 + 0.25);
        return dx * dx + dz * dz <= near * near;
    }

    /** Never: walking here ignores collisions. */
    public boolean isStuck() {
        return false;
    }

    public void stop() {
        path = null;
    }

    public void tick() {
        if (isDone()) return;
        BlockPos target = path.getTarget();
        mob.getMoveControl().setWantedPosition(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speedModifier);
    }
}
