// Stand-in for Minecraft's TargetGoal: keeps a mob's target while it stays attackable, in range and (if required) in sight.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    /** Whether the mob may take this entity as its target. */
    protected boolean canAttack(LivingEntity target) {
        // Teams are never checked, while Minecraft also refuses a target on the mob's own team.
        return target != null && target != mob && target.isAlive() && mob.canAttack(target) && mob.isWithinHome(target.blockPosition())
                && mob.distanceToSqr(target) <= getFollowDistance() * getFollowDistance() && (!mustSee || mob.hasLineOfSight(target));
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
        // Minecraft also drops a target that joins the mob's team, and this check has no such
        // test.
        if (target == null || !target.isAlive() || !mob.canAttack(target)) return false;
        if (mob.distanceToSqr(target) > getFollowDistance() * getFollowDistance()) return false;
        if (mustSee && !mob.hasLineOfSight(target) && ++unseenTicks > 60) return false;
        if (mustSee && mob.hasLineOfSight(target)) unseenTicks = 0;
        mob.setTarget(target);
        return true;
    }

    @Override
    public void start() {
        unseenTicks = 0;
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
