// Stand-in for Minecraft's MeleeAttackGoal: chases the target and strikes when it is in reach and in sight.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
    }

    @Override
    public boolean canUse() {
        // Minecraft also waits 20 ticks between these checks and needs either a path to the target
        // or the target already within reach.
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        // This goal keeps going while the target is in sight even after the navigation is done,
        // and it never stops for a spectator or creative player, unlike Minecraft.
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.isWithinHome(target.blockPosition())
                && (followingTargetEvenIfNotSeen || mob.hasLineOfSight(target) || !mob.getNavigation().isDone());
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (followingTargetEvenIfNotSeen || mob.hasLineOfSight(target)) mob.getNavigation().moveTo(target, speedModifier);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(target);
    }

    protected void checkAndPerformAttack(LivingEntity target) {
        if (canPerformAttack(target) && mob.level() instanceof ServerLevel level) {
            resetAttackCooldown();
            mob.doHurtTarget(level, target);
        }
    }

    protected boolean canPerformAttack(LivingEntity target) {
        return isTimeToAttack() && mob.isWithinMeleeAttackRange(target) && mob.hasLineOfSight(target);
    }

    protected void resetAttackCooldown() {
        ticksUntilNextAttack = 20;
    }

    protected boolean isTimeToAttack() {
        return ticksUntilNextAttack <= 0;
    }
}
