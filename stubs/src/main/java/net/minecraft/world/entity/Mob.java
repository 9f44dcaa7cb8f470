// Stand-in for Minecraft's Mob: goals, target, navigation and controls, persistence, home area and spawn reason.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    /** How far a mob reaches beyond its own box for a melee hit (vanilla: sqrt(2.04) - 0.6). */
    private static final double ATTACK_REACH = Math.sqrt(2.04F) - 0.6F;
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected final LookControl lookControl;
    protected final MoveControl moveControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private BlockPos homePosition = new BlockPos(0, 0, 0);
    private int homeRadius = -1;
    private EntitySpawnReason spawnReason;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    /** Targets, then goals, then the path, the mod's own step, and the controls, as vanilla orders them. */
    @Override
    protected final void serverAiStep() {
        if (noAi || !(level() instanceof ServerLevel server)) return;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(server);
        moveControl.tick();
        lookControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    // Target and combat

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Deals the flat attack-damage value only; Minecraft also adds weapon enchantment damage,
        // attack knockback and fire aspect.
        return target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Vanilla reach: the mob's box widened by ATTACK_REACH meets the target's box. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        AABB reach = getBoundingBox().inflate(ATTACK_REACH, 0.0, ATTACK_REACH);
        AABB box = target.getBoundingBox();
        return reach.minX < box.maxX && reach.maxX > box.minX && reach.minY < box.maxY && reach.maxY > box.minY
                && reach.minZ < box.maxZ && reach.maxZ > box.minZ;
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return xpReward;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    // Persistence, spawning and home

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    public EntitySpawnReason getSpawnReason() {
        return spawnReason;
    }

    public void setSpawnReason(EntitySpawnReason reason) {
        spawnReason = reason;
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        // Only records the reason; Minecraft also adds a random follow-range bonus and picks the
        // mob's main hand at random.
        spawnReason = reason;
        return data;
    }

    public void setHomeTo(BlockPos pos, int radius) {
        homePosition = pos;
        homeRadius = radius;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public boolean isWithinHome() {
        return isWithinHome(position());
    }

    public boolean isWithinHome(BlockPos pos) {
        return isWithinHome(Vec3.atCenterOf(pos));
    }

    /** Within the home radius of the home block's centre, or anywhere without a home. */
    public boolean isWithinHome(Vec3 pos) {
        if (homeRadius == -1) return true;
        double dx = homePosition.getX() + 0.5 - pos.x, dy = homePosition.getY() + 0.5 - pos.y, dz = homePosition.getZ() + 0.5 - pos.z;
        return dx * dx + dy * dy + dz * dz < (double) homeRadius * homeRadius;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) output.putBoolean("NoAI", true);
        if (hasHome()) {
            output.putInt("home_radius", homeRadius);
            output.store("home_pos", BlockPos.CODEC, homePosition);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
        homeRadius = input.getIntOr("home_radius", -1);
        homePosition = input.read("home_pos", BlockPos.CODEC).orElse(new BlockPos(0, 0, 0));
        if (homeRadius < 0) homeRadius = -1;
    }
}
