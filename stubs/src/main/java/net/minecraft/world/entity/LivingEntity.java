// Stand-in for Minecraft's LivingEntity: health, attributes from the type's supplier, damage and death, effects, knockback and sight.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    protected boolean dead;
    public int deathTime;
    public float yBodyRot;
    public float yHeadRot;
    protected float xxa, zza;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            activeEffects.values().removeIf(effect -> !effect.tick());
            if (isAlive()) aiStep();
        }
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20 && !level().isClientSide()) remove(RemovalReason.KILLED);
    }

    public void aiStep() {
        serverAiStep();
    }

    protected void serverAiStep() {
    }

    // Attributes and health

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    // Damage and death

    /** Takes the damage off the health (no armour) unless invulnerable or an attack listener cancels it; dies at zero. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // There is no invulnerability window after a hit as in Minecraft, so every call that
        // passes these checks takes health, even twice in one tick; no knockback, sound or hurt
        // animation follows either.
        if (isInvulnerableTo(level, source) || isDeadOrDying() || dead) return false;
        if (LivingAttackEvent.BUS.post(new LivingAttackEvent(this, source))) return false;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        setHealth(health - Math.max(0.0F, amount));
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        LivingDeathEvent.BUS.post(new LivingDeathEvent(this, source));
        dead = true;
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    /** Loot tables are data of the real game: no drops are evaluated here. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return true;
    }

    /**
     * Never cleared in this stub, whereas Minecraft forgets the attacker after 100 ticks or once
     * that attacker dies.
     */
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getKillCredit() {
        return lastHurtByMob;
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && isAlive();
    }

    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    /** Vanilla knockback: slowed by knockback resistance, away from (x, z) which points at the attacker. */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0 || x * x + z * z < 1.0E-5) return;
        hurtMarked = true;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        // The upward push applies even in mid-air here; Minecraft adds it only when the entity is
        // on the ground and otherwise keeps the old vertical speed.
        setDeltaMovement(old.x / 2.0 - push.x, Math.min(0.4, old.y / 2.0 + strength), old.z / 2.0 - push.z);
    }

    // Effects

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /**
     * The source is ignored, and no attribute modifiers or events follow from adding, unlike
     * Minecraft, so an effect such as speed does not change getAttributeValue here.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return current.update(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    // Sight, rotation and movement input

    /** Whether no colliding block stands between the eyes of both entities. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        // Samples points a quarter block apart instead of tracing a ray as Minecraft does, so a
        // block clipped only between two samples can be missed; there is no 128-block limit
        // either.
        int steps = (int) Math.ceil(from.distanceTo(to) * 4.0);
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            BlockPos pos = BlockPos.containing(from.lerp(to, i / (double) steps));
            if (pos.equals(last)) continue;
            last = pos;
            if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public boolean isFallFlying() {
        return false;
    }

    // Saving

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Active effects are not saved, and each attribute's base goes to its own flat key, unlike
        // Minecraft's attributes list.
        output.putFloat("Health", health);
        output.putInt("DeathTime", deathTime);
        for (AttributeInstance instance : attributes.getInstances()) output.putDouble(attributeKey(instance), instance.getBaseValue());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        for (AttributeInstance instance : attributes.getInstances()) instance.setBaseValue(input.getDoubleOr(attributeKey(instance), instance.getBaseValue()));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        deathTime = input.getIntOr("DeathTime", 0);
    }

    /** The saved key of an attribute's base value, e.g. "attribute/minecraft:max_health". */
    private static String attributeKey(AttributeInstance instance) {
        return "attribute/" + instance.getAttribute().unwrapKey().map(key -> key.identifier().toString()).orElse(instance.getAttribute().value().getDescriptionId());
    }
}
