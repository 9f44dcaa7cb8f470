/*
 * Runs a zombie dwarf mob whose blows are delayed: doHurtTarget, or the elder's chant check in
 * tickCombat, only records a target, starts a WINDUP countdown and triggers an animation.
 * tickCombat then lands the blow through strike on the tick the countdown reaches zero. The kind
 * is looked up from the entity type each time it is needed, and it picks the attributes, the
 * special move, the guard's reach and the guard's frontal damage cut. A dwarf summoned by the
 * Fallen King keeps the king's UUID and an expiry game time. It is discarded once that time
 * passes, gives no loot or experience, and on death asks the king to release it. The cooldown and
 * summon data are saved, and reading them back also resets attack damage from the current
 * configuration.
 */
package fr.zalvivik;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A zombie dwarf of the ruins: every blow is wound up before it lands, and each kind has its special
 * (the miner's charged pickaxe, the guard's shield bash, the elder's chant).
 */
public final class ZombieDwarf extends Monster implements GeoEntity {
	public enum Kind {
		MINER("dwarf_miner"), GUARD("dwarf_guard"), ELDER("dwarf_elder");

		private final String id;

		Kind(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}
	}

	/**
	 * Timings are counted in calls to tickCombat: a blow lands 15 calls after it starts, a special
	 * is blocked for 120 calls after it begins, and a new dwarf waits 40 calls before its first
	 * special.
	 */
	private static final int WINDUP = 15, SPECIAL_COOLDOWN = 120, FIRST_SPECIAL = 40;
	/**
	 * Distances are in blocks. CHANT_RANGE is squared at each use because it is compared with
	 * squared distances, and CHANT_ALLIES grows the bounding box on every side.
	 */
	private static final double GUARD_REACH = 3.5, CHANT_RANGE = 16, CHANT_ALLIES = 10;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Counts down in tickCombat, including during a wind-up; zero means the next eligible blow or
	 * chant is a special.
	 */
	private int specialCooldown = FIRST_SPECIAL;
	/**
	 * Calls left before the pending blow lands; while this is above zero, no new blow can begin.
	 */
	private int windup;
	private boolean special;
	/**
	 * Target of the pending blow, cleared as soon as the blow resolves.
	 */
	private LivingEntity struck;
	/**
	 * Null for a naturally spawned dwarf and set only through summonedBy; when set it turns on
	 * expiry, the loot and experience suppression, and the death notice to the king.
	 */
	private UUID summoner;
	private long expiry;

	public ZombieDwarf(EntityType<? extends ZombieDwarf> type, Level level) {
		super(type, level);
		xpReward = 8;
	}

	/**
	 * Health comes from configuration for the kind. The guard gets armour 6 and speed 0.2, and the
	 * other kinds get armour 2 and speed 0.23.
	 */
	public static AttributeSupplier.Builder attributes(Kind kind) {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, MoriaConfig.health(kind.id()))
				.add(Attributes.ATTACK_DAMAGE, damage(kind))
				.add(Attributes.ARMOR, kind == Kind.GUARD ? 6 : 2)
				.add(Attributes.MOVEMENT_SPEED, kind == Kind.GUARD ? 0.2 : 0.23)
				.add(Attributes.FOLLOW_RANGE, 32);
	}

	private static double damage(Kind kind) {
		// Base damage is 8 for the miner, 10 for the guard and 6 for the elder, times the
		// configured multiplier; with a multiplier of 1.5 the guard's attribute is 15.
		return (kind == Kind.MINER ? 8 : kind == Kind.GUARD ? 10 : 6) * MoriaConfig.damage(kind.id());
	}

	public Kind kind() {
		// Compares the entity type with each kind's registered type; a type matching none falls
		// back to MINER.
		for (Kind kind : Kind.values()) if (getType() == Moria.dwarf(kind)) return kind;
		return Kind.MINER;
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8));
		// Turns on whoever hurt it, but passing ZombieDwarf.class makes it ignore damage from
		// another dwarf.
		targetSelector.addGoal(1, new HurtByTargetGoal(this, ZombieDwarf.class));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	/** Summoned by the king: no experience or loot, and gone at the given game time. */
	public void summonedBy(FallenKing king, long expiryGameTime) {
		// Keeps the king's UUID instead of a reference, so the link survives a save and is
		// resolved through the level on death.
		summoner = king.getUUID();
		expiry = expiryGameTime;
	}

	public boolean summonedBy(UUID king) {
		// A dwarf with no summoner answers false for any non-null king.
		return king.equals(summoner);
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		tickCombat(level);
	}

	void tickCombat(ServerLevel level) {
		if (!isAlive()) return;
		// A summoned dwarf is discarded rather than killed once game time reaches expiry, so die,
		// and its notice to the king, do not run.
		if (summoner != null && level.getGameTime() >= expiry) {
			discard();
			return;
		}
		if (specialCooldown > 0) specialCooldown--;
		// While a blow winds up nothing new starts; an elder's chant shows charge particles on
		// each call, and the blow resolves when the counter drops from 1 to 0.
		if (windup > 0) {
			if (kind() == Kind.ELDER && special) CombatParticles.elderCharge(level, this, windup);
			if (--windup == 0) strike(level);
			return;
		}
		LivingEntity target = getTarget();
		// Only the elder starts its special on its own: within 16 blocks, with sight, and once the
		// cooldown is zero. The other kinds' specials come through doHurtTarget.
		if (kind() == Kind.ELDER && specialCooldown == 0 && target != null && target.isAlive()
				&& distanceToSqr(target) <= CHANT_RANGE * CHANT_RANGE && hasLineOfSight(target)) {
			begin(target, true);
		}
	}

	/** Starts a blow; it lands when the wind-up ends, if the target is still within reach and in sight. */
	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// Returning true starts a blow without dealing damage yet; a call during a wind-up is
		// refused, so blows cannot stack or restart.
		if (windup > 0 || !(target instanceof LivingEntity living)) return false;
		// For a miner or guard, a cooldown at zero turns this blow into its special; the elder's
		// melee is always a plain blow.
		begin(living, kind() != Kind.ELDER && specialCooldown == 0);
		return true;
	}

	/**
	 * Resets the cooldown when the special starts rather than when it lands, so a special that
	 * misses still costs the full 120. The trigger names must match those registered on the combat
	 * controller.
	 */
	private void begin(LivingEntity target, boolean special) {
		struck = target;
		this.special = special;
		windup = WINDUP;
		if (special) specialCooldown = SPECIAL_COOLDOWN;
		triggerAnim("combat", special ? "special" : "attack");
	}

	private void strike(ServerLevel level) {
		// The stored target is taken and cleared first, so each blow resolves at most once; a dead
		// or hidden target takes nothing.
		LivingEntity target = struck;
		struck = null;
		if (target == null || !target.isAlive() || !hasLineOfSight(target)) return;
		double multiplier = MoriaConfig.damage(kind().id());
		if (special && kind() == Kind.ELDER) {
			if (distanceToSqr(target) > CHANT_RANGE * CHANT_RANGE) return;
			CombatParticles.elderSpell(level, this, target);
			target.hurtServer(level, damageSources().indirectMagic(this, this), (float) (6 * multiplier));
			target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0), this);
			for (ZombieDwarf ally : level.getEntitiesOfClass(ZombieDwarf.class, getBoundingBox().inflate(CHANT_ALLIES))) {
				if (ally == this || !ally.isAlive()) continue;
				ally.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200, 1), this);
				ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 0), this);
			}
			return;
		}
		// Every other blow misses if the target left reach during the wind-up.
		if (!isWithinMeleeAttackRange(target)) return;
		DamageSource source = damageSources().mobAttack(this);
		if (!special) {
			// A plain blow uses the attribute, which already includes the configured multiplier,
			// so the multiplier is not applied again.
			target.hurtServer(level, source, (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
		} else if (kind() == Kind.MINER) {
			// The miner's special deals 16 times the multiplier and Mining Fatigue II for 200
			// ticks.
			target.hurtServer(level, source, (float) (16 * multiplier));
			target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 200, 1), this);
		} else {
			// Only the guard's special reaches here: 14 times the multiplier, Slowness II for 100
			// ticks and a shove away from the dwarf.
			target.hurtServer(level, source, (float) (14 * multiplier));
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 1), this);
			// Horizontal direction from dwarf to target, scaled to 0.9, with a 0.3 lift added
			// below; a target at the dwarf's exact x and z normalises to zero and gets only the
			// lift.
			Vec3 push = target.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.9);
			target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.3, push.z));
			// Makes the server send the changed velocity to clients, which a player target needs
			// in order to be pushed.
			target.hurtMarked = true;
		}
	}

	/** The guard's halberd reaches 3.5 blocks around it, on its own floor. */
	@Override
	public boolean isWithinMeleeAttackRange(LivingEntity target) {
		if (kind() != Kind.GUARD) return super.isWithinMeleeAttackRange(target);
		// Reach is measured horizontally, so a target 3 east and 1.5 south is about 3.35 away and
		// in reach. Vertically, the target's box must overlap the dwarf's height.
		return Math.hypot(target.getX() - getX(), target.getZ() - getZ()) <= GUARD_REACH
				&& target.getBoundingBox().maxY > getY() && target.getY() < getBoundingBox().maxY;
	}

	/** The guard's shield takes most of a blow that comes from in front. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		Vec3 from = source.getSourcePosition();
		// Damage with no source position, or of a type that bypasses armour, is never reduced.
		if (kind() == Kind.GUARD && from != null && !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
			double yaw = Math.toRadians(getYRot());
			// Unit facing vector for the yaw, where yaw 0 faces +z.
			Vec3 facing = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
			Vec3 towards = from.subtract(position()).multiply(1, 0, 1).normalize();
			// A dot product above 0.5 means the source is within 60 degrees of straight ahead;
			// such a blow keeps 35 percent, so 10 becomes 3.5.
			if (facing.dot(towards) > 0.5) damage *= 0.35F;
		}
		return super.hurtServer(level, source, damage);
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// The king is found by UUID in the server level; if it is gone or is not a FallenKing,
		// nothing is released.
		if (summoner != null && level() instanceof ServerLevel level
				&& level.getEntity(summoner) instanceof FallenKing king) king.releaseReinforcement(getUUID());
	}

	@Override
	protected boolean shouldDropLoot(ServerLevel level) {
		// Summoned dwarves drop nothing.
		return summoner == null && super.shouldDropLoot(level);
	}

	@Override
	protected int getBaseExperienceReward(ServerLevel level) {
		return summoner == null ? super.getBaseExperienceReward(level) : 0;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.putInt("DwarfSpecialCooldown", specialCooldown);
		// Only summoned dwarves write a summoner and expiry; a missing summoner reads back as
		// null.
		if (summoner != null) {
			out.store("DwarfSummoner", UUIDUtil.STRING_CODEC, summoner);
			out.putLong("DwarfExpiry", expiry);
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		// Attack damage is reset from the current configuration instead of kept from the save.
		MobBalance.health(this, kind().id());
		getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage(kind()));
		// A save without these keys starts with the first-special delay; the expiry default of 0
		// matters only if a summoner was read.
		specialCooldown = in.getIntOr("DwarfSpecialCooldown", FIRST_SPECIAL);
		summoner = in.read("DwarfSummoner", UUIDUtil.STRING_CODEC).orElse(null);
		expiry = in.getLongOr("DwarfExpiry", 0L);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		String prefix = "animation.moria_dwarf.";
		var idle = RawAnimation.begin().thenLoop(prefix + "idle");
		var walk = RawAnimation.begin().thenLoop(prefix + "walk");
		// Movement blends over 4 ticks between looping walk and idle animations.
		controllers.add(new AnimationController<>("movement", 4,
				t -> t.setAndContinue(t.isMoving() ? walk : idle)));
		// The combat controller stops by default and plays only the one-shot attack and special
		// animations that begin triggers by name.
		controllers.add(new AnimationController<ZombieDwarf>("combat", 0, t -> PlayState.STOP)
				.triggerableAnim("attack", RawAnimation.begin().thenPlay(prefix + "attack"))
				.triggerableAnim("special", RawAnimation.begin().thenPlay(prefix + "special")));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
