/*
 * Defines a boss monster that guards a throne site and fights only after a player is seen or lands
 * a hit. It first plays an introduction, shared with clients through one synced flag that drives
 * an animation controller and blocks damage and combat. Each server AI step then runs tickCombat,
 * a small state machine of action, windup and recovery that picks summoning, a ground stomp, a
 * hammer strike or chasing. Summoned dwarves are tracked in a UUID-to-expiry map that caps further
 * summons. Save and load keep awakening, cooldowns, vault binding and reinforcements, but loading
 * clears any action in progress. generate places one king in the chunk that holds the throne.
 */
package fr.zalvivik;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.GeckoLibUtil;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.util.Mth;

public final class FallenKing extends Monster implements GeoEntity {
	/**
	 * True while the introduction plays; clients read it to run the intro animation, and the
	 * server uses it to block damage and combat.
	 */
	private static final EntityDataAccessor<Boolean> INTRO = SynchedEntityData.defineId(FallenKing.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Set once by startIntroduction and saved; only loading changes it afterwards.
	 */
	private boolean awakened;
	/**
	 * Client tick at which the intro counts as started, used to place the intro animation at the
	 * right time.
	 */
	private int clientIntroStart;
	/**
	 * Set when beginClientIntroduction has already fixed the start from an elapsed count, so the
	 * later sync update does not overwrite it with the current tick.
	 */
	private boolean clientIntroCue;

	enum Action {
		NONE, HAMMER, STOMP, SUMMON
	}

	private static final Codec<Map<UUID, Long>> REINFORCEMENTS = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG);
	/**
	 * Summoned dwarves mapped to the game time at which their slot expires; expired entries are
	 * dropped every combat tick, and the map's size counts against the reinforcement cap.
	 */
	private final Map<UUID, Long> reinforcements = new HashMap<>();
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private final MoriaBossBar boss = new MoriaBossBar(UUID.randomUUID(),
			Component.translatable("entity.moria.fallen_king"), BossEvent.BossBarColor.PURPLE,
			BossEvent.BossBarOverlay.NOTCHED_20);
	private Action action = Action.NONE;
	/**
	 * Ticks left before the current action resolves.
	 */
	private int windup;
	/**
	 * Ticks of standing still after an action or the intro ends.
	 */
	private int recovery;
	private int summonCooldown = 40;
	private int stompCooldown = 80;
	/**
	 * Ticks to wait before walkTo may plan a new path; pathDestination is the last planned goal,
	 * or null after stopWalking.
	 */
	private int pathRetry;
	private Vec3 pathDestination;
	/**
	 * Horizontal unit vector toward the target, taken when an action begins; the hammer's cone
	 * test and wave both use it.
	 */
	private Vec3 strikeDirection = new Vec3(0, 0, 1);
	private int hammerWaveTicks;
	private Vec3 hammerWaveOrigin = Vec3.ZERO;
	private Vec3 hammerWaveDirection = Vec3.ZERO;
	BlockPos vaultOrigin;
	int vaultRotation;
	/**
	 * Cleared on load so ThroneVault.bind runs again on the first server AI step.
	 */
	private boolean vaultBound;

	public FallenKing(EntityType<? extends FallenKing> type, Level level) {
		super(type, level);
		// Persistence keeps the boss from despawning when players leave.
		setPersistenceRequired();
		xpReward = 1000;
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		return new KingNavigation(this, level);
	}

	public static AttributeSupplier.Builder attributes() {
		// Attack damage is 32 times the configured damage factor; readAdditionalSaveData applies
		// the same formula again.
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, MoriaConfig.health("fallen_king"))
				.add(Attributes.ATTACK_DAMAGE, 32 * MoriaConfig.damage("fallen_king")).add(Attributes.ARMOR, 20)
				.add(Attributes.ARMOR_TOUGHNESS, 12).add(Attributes.KNOCKBACK_RESISTANCE, 1)
				.add(Attributes.MOVEMENT_SPEED, 0.28).add(Attributes.FOLLOW_RANGE, 56).add(Attributes.STEP_HEIGHT, 1.5);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(INTRO, false);
	}

	boolean introducing() {
		return entityData.get(INTRO);
	}

	boolean awakened() {
		return awakened;
	}

	/**
	 * Client only, so a late viewer sees the intro at the right point. Start is backdated by
	 * elapsed: with tickCount 100 and elapsed 30 it becomes 70, and the controller reset makes
	 * initializeNewAnimation seek to 30/20 = 1.5 seconds.
	 */
	void beginClientIntroduction(int elapsed) {
		if (!level().isClientSide()) return;
		clientIntroCue = true;
		entityData.set(INTRO, true);
		clientIntroStart = tickCount - elapsed;
		cache.getManagerForId(getId()).getAnimationControllers().get("introduction").reset();
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// A sync without a prior cue starts the intro at the current tick; when the flag drops,
		// the cue is cleared for the next intro.
		if (key.equals(INTRO) && level().isClientSide()) {
			if (introducing()) {
				if (!clientIntroCue) clientIntroStart = tickCount;
			} else clientIntroCue = false;
		}
	}

	/**
	 * Runs once per king. Yaw comes from atan2(-dx, dz): a player lying due +X gives atan2(-1, 0)
	 * = -90 degrees, so body, head and view all turn to the player.
	 */
	void startIntroduction(ServerPlayer player) {
		if (awakened || !isAlive()) return;
		awakened = true;
		entityData.set(INTRO, true);
		action = Action.NONE;
		windup = 0;
		stopWalking();
		Vec3 direction = player.position().subtract(position());
		float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
		setYRot(yaw);
		setYHeadRot(yaw);
		yBodyRot = yaw;
		setTarget(player);
		KingIntro.start(this);
	}

	/**
	 * Cooldowns keep counting during recovery, so after 20 recovery ticks a summon is possible 20
	 * ticks later and a stomp 60 ticks later.
	 */
	void finishIntroduction() {
		if (!introducing()) return;
		entityData.set(INTRO, false);
		recovery = 20;
		summonCooldown = 40;
		stompCooldown = 80;
	}

	/**
	 * At or below half health; shortens recovery and cooldowns, raises damage and summons, and
	 * turns the boss bar red.
	 */
	public boolean enraged() {
		return getHealth() <= getMaxHealth() * 0.5F;
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// Idle look-at only: it yields whenever the king has a target, an action or an intro
		// running.
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 48) {
			@Override
			public boolean canUse() {
				return FallenKing.this.getTarget() == null && FallenKing.this.action == Action.NONE
						&& !FallenKing.this.introducing() && super.canUse();
			}

			@Override
			public boolean canContinueToUse() {
				return FallenKing.this.getTarget() == null && FallenKing.this.action == Action.NONE
						&& !FallenKing.this.introducing() && super.canContinueToUse();
			}
		});
		// Damage from ZombieDwarf attackers does not make them targets.
		targetSelector.addGoal(1, new HurtByTargetGoal(this, ZombieDwarf.class));
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return SoundEvents.RAVAGER_AMBIENT;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.RAVAGER_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.RAVAGER_DEATH;
	}

	@Override
	public int getAmbientSoundInterval() {
		return 240;
	}

	@Override
	public boolean canUsePortal(boolean passengers) {
		return false;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		var prefix = "animation.moria_dwarf_king.";
		var idle = RawAnimation.begin().thenLoop(prefix + "idle");
		var walk = RawAnimation.begin().thenLoop(prefix + "walk");
		controllers.add(new AnimationController<>("movement", 4,
				t -> t.setAndContinue(t.isMoving() ? walk : idle)));
		// Plays nothing until triggered; the trigger names equal the lowercased Action names
		// passed by beginAction.
		controllers.add(new AnimationController<FallenKing>("combat", 0, t -> PlayState.STOP)
				.triggerableAnim("hammer", RawAnimation.begin().thenPlay(prefix + "attack"))
				.triggerableAnim("stomp", RawAnimation.begin().thenPlay(prefix + "stomp"))
				.triggerableAnim("summon", RawAnimation.begin().thenPlay(prefix + "roar"))
				.setAnimationSpeed(1.25));
		var intro = RawAnimation.begin().thenPlay(prefix + "intro");
		// Plays the intro only while the synced flag is true and stops as soon as it clears.
		controllers.add(new AnimationController<FallenKing>("introduction", 0,
				t -> introducing() ? t.setAndContinue(intro) : PlayState.STOP) {
			@Override
			protected void initializeNewAnimation(FallenKing animatable, GeoRenderState state,
					GeoModel<FallenKing> model, double age, int transition) {
				super.initializeNewAnimation(animatable, state, model, age, transition);
				// Resume the intro at the point already elapsed since it started
				setAnimationTime(Math.max(0, animatable.tickCount - animatable.clientIntroStart) / 20.0);
			}
		});
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void tick() {
		super.tick();
		// Every 5 ticks on the server: health fraction clamped to 0..1, color and title switched
		// by enraged().
		if (level() instanceof ServerLevel server && tickCount % 5 == 0) {
			boss.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
			boss.setColor(enraged() ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE);
			boss.setName(Component.translatable(
					enraged() ? "boss.moria.fallen_king.rage" : "entity.moria.fallen_king"));
			boss.update(this, 96);
		}
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// With a home set, targets outside the home area can't be attacked.
		return super.canAttack(target) && (!hasHome() || isWithinHome(target.position()));
	}

	/**
	 * Stricter than canAttack: rejects null, dead, out-of-home targets, any ZombieDwarf, and
	 * creative or spectator players.
	 */
	private boolean valid(LivingEntity target) {
		return target != null && target.isAlive() && (!hasHome() || isWithinHome(target.position()))
				&& !(target instanceof ZombieDwarf)
				&& (!(target instanceof Player player) || !player.isCreative() && !player.isSpectator());
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		if (!vaultBound) {
			ThroneVault.bind(this);
			vaultBound = true;
		}
		// Binding is deferred to the first server step after spawn or load, then skipped through
		// vaultBound.
		tickCombat(level);
	}

	void tickCombat(ServerLevel level) {
		if (!isAlive()) return;
		// The hammer wave advances before any early return, so it finishes even if an intro
		// begins.
		if (hammerWaveTicks > 0) tickHammerWave(level);
		if (introducing()) {
			stopWalking();
			return;
		}
		if (!awakened && getTarget() instanceof ServerPlayer player && valid(player)
				&& hasLineOfSight(player)) {
			startIntroduction(player);
			return;
		}
		reinforcements.entrySet().removeIf(entry -> entry.getValue() <= level.getGameTime());
		if (summonCooldown > 0) summonCooldown--;
		if (stompCooldown > 0) stompCooldown--;
		// With windup 28, warnings fire at 28, 24, 20, 16, 12, 8 and 4, seven rings, and the stomp
		// resolves when windup falls from 1 to 0.
		if (action != Action.NONE) {
			stopWalking();
			if (action == Action.STOMP && windup % 4 == 0) stompWarning(level);
			if (--windup <= 0) {
				resolveAction(level);
				action = Action.NONE;
				recovery = enraged() ? 24 : 40;
			}
			return;
		}
		if (recovery > 0) {
			recovery--;
			stopWalking();
			return;
		}
		var target = getTarget();
		// Losing the target sends the king back toward home when it is more than 3 blocks (9
		// squared) away.
		if (!valid(target) || hasHome() && !isWithinHome(target.position())) {
			setTarget(null);
			if (hasHome() && distanceToSqr(Vec3.atBottomCenterOf(getHomePosition())) > 9) {
				walkTo(Vec3.atBottomCenterOf(getHomePosition()), 0.9);
			} else stopWalking();
			return;
		}
		// If the king itself has strayed outside home, it drops the fight and walks back.
		if (hasHome() && !isWithinHome()) {
			setTarget(null);
			walkTo(Vec3.atBottomCenterOf(getHomePosition()), 0.9);
			return;
		}
		getLookControl().setLookAt(target, 20, 20);
		// Priority is summon, then stomp (within 9 blocks flat, target 3 below to 1 above), then
		// hammer (within 6 blocks, target top above the king's feet, feet at most 8 above), else
		// chase faster when enraged.
		if (summonCooldown == 0 && reinforcements.size() < MoriaConfig.count("king_max_reinforcements")
				&& hasLineOfSight(target)) {
			beginAction(Action.SUMMON);
		} else if (stompCooldown == 0 && horizontalDistance(target) <= 9
				&& target.getY() >= getY() - 3 && target.getY() <= getY() + 1
				&& hasLineOfSight(target)) {
			beginAction(Action.STOMP);
		} else if (horizontalDistance(target) <= 6 && target.getBoundingBox().maxY > getY()
				&& target.getY() <= getY() + 8 && hasLineOfSight(target)) {
			beginAction(Action.HAMMER);
		} else {
			walkTo(target.position(), enraged() ? 1.2 : 1);
		}
	}

	/**
	 * Replans only when the retry delay has run out and the goal moved at least 2 blocks (4
	 * squared) or navigation finished or got stuck; success waits 10 ticks, failure 30. The speed
	 * modifier is set on every call.
	 */
	private void walkTo(Vec3 destination, double speed) {
		PathNavigation navigation = getNavigation();
		if (pathRetry > 0) pathRetry--;
		boolean moved = pathDestination == null || pathDestination.distanceToSqr(destination) >= 4;
		if (pathRetry == 0 && (moved || navigation.isDone() || navigation.isStuck())) {
			// Shift the path target to account for the king's wide footprint
			double offset = (int) (getBbWidth() + 1) * 0.5 - 0.5;
			Path path = navigation.createPath(BlockPos.containing(destination.x - offset, destination.y,
					destination.z - offset), 0);
			boolean started = navigation.moveTo(path, speed);
			pathDestination = destination;
			pathRetry = started ? 10 : 30;
		}
		navigation.setSpeedModifier(speed);
	}

	/**
	 * Clears navigation, wanted position, input and horizontal velocity while keeping vertical
	 * velocity so falling continues; the path state reset lets the next walkTo plan at once.
	 */
	private void stopWalking() {
		getNavigation().stop();
		getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
		setSpeed(0);
		setXxa(0);
		setZza(0);
		setDeltaMovement(0, getDeltaMovement().y, 0);
		pathDestination = null;
		pathRetry = 0;
	}

	private double horizontalDistance(Entity entity) {
		return Math.hypot(entity.getX() - getX(), entity.getZ() - getZ());
	}

	/**
	 * Ignored while another action, death or intro is in progress. Windup is 24 for hammer, 28 for
	 * stomp, 32 for summon. The hammer sets no cooldown of its own; only windup and recovery space
	 * its use.
	 */
	void beginAction(Action next) {
		if (action != Action.NONE || !isAlive() || introducing()) return;
		action = next;
		windup = next == Action.HAMMER ? 24 : next == Action.STOMP ? 28 : 32;
		if (valid(getTarget())) {
			strikeDirection = getTarget().position().subtract(position()).multiply(1, 0, 1).normalize();
			float yaw = (float) Math.toDegrees(Math.atan2(-strikeDirection.x, strikeDirection.z));
			setYRot(yaw);
			setYHeadRot(yaw);
			yBodyRot = yaw;
		}
		stopWalking();
		triggerAnim("combat", next.name().toLowerCase(Locale.ROOT));
		if (next == Action.SUMMON) {
			summonCooldown = enraged() ? 240 : 360;
			playSound(SoundEvents.RAVAGER_ROAR, 3, 0.55F);
		} else {
			if (next == Action.STOMP) stompCooldown = enraged() ? 120 : 180;
			playSound(SoundEvents.IRON_GOLEM_ATTACK, 2, 0.5F);
		}
	}

	private void stompWarning(ServerLevel level) {
		// 32 soul particles at steps of pi/16 trace a full circle of radius 9, the stomp's reach.
		for (int i = 0; i < 32; i++) {
			double angle = i * Math.PI / 16;
			level.sendParticles(ParticleTypes.SOUL, getX() + Math.cos(angle) * 9, getY() + 0.15,
					getZ() + Math.sin(angle) * 9, 1, 0, 0, 0, 0);
		}
	}

	/**
	 * Base damage is 32 for the hammer and 24 for the stomp, raised to 44 and 32 when enraged,
	 * then scaled by the config factor. Only players and the current target are hit.
	 */
	private void resolveAction(ServerLevel level) {
		if (action == Action.SUMMON) {
			summon(level);
			return;
		}
		double reach = action == Action.HAMMER ? 6 : 9;
		float damage = action == Action.HAMMER ? (enraged() ? 44 : 32) : (enraged() ? 32 : 24);
		damage *= MoriaConfig.damage("fallen_king");
		DamageSource source = damageSources().mobAttack(this);
		for (var victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach, 2, reach),
				entity -> valid(entity) && (entity instanceof Player || entity == getTarget()))) {
			// The box is inflated only 2 vertically, then narrowed by true flat distance, line of
			// sight and the victim's top rising above the king's feet.
			if (horizontalDistance(victim) > reach || !hasLineOfSight(victim)
					|| victim.getBoundingBox().maxY <= getY()) continue;
			if (action == Action.STOMP) {
				if (victim.getY() > getY() + 1 || victim.getY() < getY() - 3) continue;
			} else {
				if (victim.getY() > getY() + 8) continue;
				Vec3 direction = victim.position().subtract(position()).multiply(1, 0, 1).normalize();
				// Hammer victims must lie within a cone around strikeDirection: a dot product of
				// 0.35 or more, about 69.5 degrees to each side.
				if (direction.dot(strikeDirection) < 0.35) continue;
			}
			// Knockback applies only when the damage actually lands, stronger for the stomp.
			if (victim.hurtServer(level, source, damage)) {
				victim.knockback(action == Action.STOMP ? 1.5 : 1, getX() - victim.getX(),
						getZ() - victim.getZ(), source, damage);
			}
		}
		if (action == Action.HAMMER) {
			hammerWaveOrigin = position();
			hammerWaveDirection = strikeDirection;
			hammerWaveTicks = CombatParticles.HAMMER_STEPS;
			// The first wave step runs now; tickCombat runs the rest, one per tick.
			tickHammerWave(level);
		} else {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
							Blocks.DEEPSLATE.defaultBlockState()),
					getX(), getY() + 0.3, getZ(), 70, reach * 0.5, 0.2, reach * 0.5, 0.12);
		}
		playSound(SoundEvents.GENERIC_EXPLODE.value(), 2, 0.65F);
	}

	private void tickHammerWave(ServerLevel level) {
		// Step index rises from 0 as hammerWaveTicks counts down.
		CombatParticles.hammerWave(level, hammerWaveOrigin, hammerWaveDirection, CombatParticles.HAMMER_STEPS - hammerWaveTicks);
		hammerWaveTicks--;
	}

	/**
	 * Spawns at most 3, or 4 enraged, limited by free cap slots. Attempts circle at pi/8 steps
	 * starting from the king's yaw; radius is 5 for attempts 0 to 7, 6 for 8 to 15, up to 8.
	 */
	private void summon(ServerLevel level) {
		int remaining = Math.min(enraged() ? 4 : 3,
				MoriaConfig.count("king_max_reinforcements") - reinforcements.size());
		for (int attempt = 0; attempt < 32 && remaining > 0; attempt++) {
			double angle = attempt * Math.PI / 8 + getYRot() * Math.PI / 180;
			double radius = 5 + attempt / 8;
			int x = (int) Math.floor(getX() + Math.cos(angle) * radius);
			int z = (int) Math.floor(getZ() + Math.sin(angle) * radius);
			if (!level.hasChunkAt(new BlockPos(x, (int) getY(), z))) continue;
			// Each column is scanned from 2 above to 8 below for a spot passing Basalisk.clear
			// with a sturdy top face beneath.
			for (int dy = 2; dy >= -8; dy--) {
				var p = new BlockPos(x, (int) Math.floor(getY()) + dy, z);
				if (Basalisk.clear(level, p, 0, 2)
						&& level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
					// Kind cycles by attempt: guard, miner, elder.
					var kind = attempt % 3 == 0 ? ZombieDwarf.Kind.GUARD
							: attempt % 3 == 1 ? ZombieDwarf.Kind.MINER : ZombieDwarf.Kind.ELDER;
					var dwarf = Moria.dwarf(kind).create(level, EntitySpawnReason.MOB_SUMMONED);
					dwarf.setPos(Vec3.atBottomCenterOf(p));
					if (level.noCollision(dwarf)) {
						// Each dwarf and its slot expire 900 ticks after summoning.
						dwarf.summonedBy(this, level.getGameTime() + 900);
						dwarf.setTarget(getTarget());
						if (level.addFreshEntity(dwarf)) {
							reinforcements.put(dwarf.getUUID(), level.getGameTime() + 900);
							remaining--;
							level.sendParticles(ParticleTypes.SOUL, p.getX() + 0.5, p.getY() + 1,
									p.getZ() + 0.5, 25, 0.4, 0.7, 0.4, 0.03);
						}
						// The first collision-free spot ends this column whether or not the spawn
						// was accepted; blocked spots discard the dwarf and scanning goes lower.
						break;
					}
					dwarf.discard();
				}
			}
		}
	}

	void releaseReinforcement(UUID id) {
		reinforcements.remove(id);
	}

	int reinforcementCount() {
		return reinforcements.size();
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// Except for sources that bypass invulnerability, the king takes no damage during the
		// intro, and a first hit from a valid player starts the intro instead.
		if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			if (introducing()) return false;
			if (!awakened && source.getEntity() instanceof ServerPlayer player && valid(player)) {
				startIntroduction(player);
				return false;
			}
		}
		if (source.is(DamageTypeTags.IS_PROJECTILE) && !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
			// Projectiles that don't bypass armor deal 60%, so 10 becomes 6.
			damage *= 0.6F;
		}
		return super.hurtServer(level, source, damage);
	}

	@Override
	protected boolean shouldDropLoot(ServerLevel level) {
		// Kings bound to a vault drop no normal loot.
		return vaultOrigin == null && super.shouldDropLoot(level);
	}

	@Override
	public void die(DamageSource source) {
		// alreadyDead and the dead check after super.die make the cleanup below run just once, and
		// only when this call actually killed the king.
		boolean alreadyDead = dead;
		if (!alreadyDead) ThroneVault.bind(this);
		super.die(source);
		if (alreadyDead || !dead) return;
		ThroneVault.defeated(this);
		KingIntro.stop(this);
		KingMusic.stop(this);
		boss.removeAllPlayers();
		if (level() instanceof ServerLevel serverLevel && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// A direct player killer gets credit; otherwise getKillCredit decides.
			LivingEntity credited = source.getEntity() instanceof ServerPlayer killer ? killer : getKillCredit();
			if (credited instanceof ServerPlayer player) {
				serverLevel.getServer().getPlayerList().broadcastSystemMessage(
						Component.translatable("message.moria.king_defeated", player.getDisplayName())
								.withStyle(ChatFormatting.GOLD), false);
			}
		}
		if (level() instanceof ServerLevel serverLevel) {
			// Iterates a copy of the keys and discards only dwarves that still name this king as
			// summoner.
			for (UUID id : List.copyOf(reinforcements.keySet())) {
				Entity entity = serverLevel.getEntity(id);
				if (entity instanceof ZombieDwarf dwarf && dwarf.summonedBy(getUUID())) dwarf.discard();
			}
		}
		reinforcements.clear();
	}

	MoriaBossBar bossBar() {
		return boss;
	}

	@Override
	public void remove(RemovalReason reason) {
		// Intro and music are stopped on the server only; the boss bar is cleared on either side.
		if (!level().isClientSide()) {
			KingIntro.stop(this);
			KingMusic.stop(this);
		}
		boss.removeAllPlayers();
		super.remove(reason);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {
		super.addAdditionalSaveData(out);
		out.putBoolean("KingAwakened", awakened);
		out.putInt("KingSummonCooldown", summonCooldown);
		out.putInt("KingStompCooldown", stompCooldown);
		if (vaultOrigin != null) {
			out.store("KingVault", BlockPos.CODEC, vaultOrigin);
			out.putInt("KingVaultRotation", vaultRotation);
		}
		out.store("KingReinforcements", REINFORCEMENTS, reinforcements);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput in) {
		super.readAdditionalSaveData(in);
		MobBalance.health(this, "fallen_king");
		getAttribute(Attributes.ATTACK_DAMAGE)
				.setBaseValue(32 * MoriaConfig.damage("fallen_king"));
		awakened = in.getBooleanOr("KingAwakened", false);
		// Flag cleared on load, so an interrupted intro does not replay, while awakened keeps its
		// saved value.
		entityData.set(INTRO, false);
		// Saved cooldowns are clamped to their longest normal values, 360 and 180.
		summonCooldown = Mth.clamp(in.getIntOr("KingSummonCooldown", 40), 0, 360);
		stompCooldown = Mth.clamp(in.getIntOr("KingStompCooldown", 80), 0, 180);
		reinforcements.clear();
		reinforcements.putAll(in.read("KingReinforcements", REINFORCEMENTS).orElse(Map.of()));
		vaultOrigin = in.read("KingVault", BlockPos.CODEC).orElse(null);
		// floorMod keeps rotation in 0..3, so -1 becomes 3.
		vaultRotation = Math.floorMod(in.getIntOr("KingVaultRotation", 0), 4);
		vaultBound = false;
		action = Action.NONE;
		windup = 0;
		// The 40-tick recovery keeps a freshly loaded king still before it picks an action.
		recovery = 40;
		setPersistenceRequired();
	}

	static BlockPos thronePosition(WorldLayout.Site site) {
		// Throne sits at site-local offset (46, 0), 8 blocks above the site's y.
		return new BlockPos(site.worldX(46, 0), site.y() + 8, site.worldZ(46, 0));
	}

	static void generate(ChunkAccess chunk, WorldLayout.Site site, ServerLevel level) {
		if (site.kind() != WorldLayout.Kind.THRONE) return;
		var p = thronePosition(site);
		// Only the chunk containing the throne spawns the king, so each throne site gets one.
		if (!ChunkPos.containing(p).equals(chunk.getPos())) return;
		var king = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.STRUCTURE);
		// Yaw is 90 plus 90 per site rotation: rotation 1 faces 180 degrees.
		float yaw = 90 + site.rotation() * 90;
		king.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yaw, 0);
		king.setYHeadRot(yaw);
		king.yBodyRot = yaw;
		king.setHomeTo(p, 90);
		king.vaultOrigin = new BlockPos(site.x(), site.y(), site.z());
		king.vaultRotation = site.rotation();
		chunk.addEntity(king);
	}
}
