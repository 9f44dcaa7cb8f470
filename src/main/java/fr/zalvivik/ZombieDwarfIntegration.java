/*
 * Integration game test for the zombie dwarves: it forces and waits for the chunks around the test
 * area, then clears an arena and checks combat and spawner behaviour in one long sequence. Dwarves
 * are spawned with AI off, and their combat clock is advanced only through explicit tickCombat
 * calls, so every wind-up, cooldown and chant is counted in exact ticks. The target's health,
 * effects and position are reset between scenarios because one mock player is reused throughout.
 * Scenarios share the arena and depend on earlier dwarves being discarded, so their order matters.
 */
package fr.zalvivik;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ZombieDwarfIntegration {
    /**
     * Spawns a dwarf of the given kind with AI disabled and persistence on, and registers a
     * cleanup that discards it even if the test fails midway; callers still discard early when a
     * later count within a radius must not include it.
     */
    private static ZombieDwarf create(GameTestHelper h, ZombieDwarf.Kind kind, Vec3 pos) {
        var d = Moria.dwarf(kind).create(h.getLevel(), EntitySpawnReason.COMMAND);
        d.setNoAi(true);
        d.setPersistenceRequired();
        d.setPos(pos);
        h.getLevel().addFreshEntity(d);
        h.addCleanup(ok -> d.discard());
        return d;
    }

    /**
     * Advances only the dwarf's combat state by n steps, independent of how far the world itself
     * has ticked, so the tick counts below are exact.
     */
    private static void ticks(ZombieDwarf d, ServerLevel level, int n) {
        for (int i = 0; i < n; i++) d.tickCombat(level);
    }

    /**
     * Drives one attack through the vanilla melee goal instead of calling doHurtTarget directly,
     * so the goal's own reach and line-of-sight checks apply. Sensing is ticked first so the
     * cached visibility reflects the current blocks; the anonymous subclass only exposes the
     * protected checkAndPerformAttack.
     */
    private static void attackWithGoal(ZombieDwarf dwarf, LivingEntity target) {
        dwarf.getSensing().tick();
        var goal = new MeleeAttackGoal(dwarf, 1.0, false) {
            void attempt() {
                this.checkAndPerformAttack(target);
            }
        };
        goal.attempt();
    }

    /**
     * Checks guard reach as a horizontal radius: 3.4 along z passes, 3.6 fails, the diagonal (3,
     * 3) is about 4.24 away and fails, (2.4, 2.4) is about 3.39 and passes, and a 2-block height
     * difference fails even at 1 block horizontally.
     */
    private static void guardReach(GameTestHelper h, Vec3 point) {
        ServerLevel level = h.getLevel();
        ZombieDwarf guard =
            create(h, ZombieDwarf.Kind.GUARD, point);
        var target = h.makeMockPlayer(GameType.SURVIVAL);
        target.setPos(point.add(0, 0, 3.4));
        h.assertTrue(
            guard.isWithinMeleeAttackRange(target),
            "Guard can reach 3.4 blocks"
        );
        target.setPos(point.add(0, 0, 3.6));
        h.assertTrue(!guard.isWithinMeleeAttackRange(target),
            "Guard cannot reach beyond 3.5 blocks"
        );
        target.setPos(point.add(3, 0, 3));
        h.assertTrue(!guard.isWithinMeleeAttackRange(target),
            "No square diagonal reach bonus"
        );
        target.setPos(point.add(2.4, 0, 2.4));
        h.assertTrue(
            guard.isWithinMeleeAttackRange(target),
            "Diagonal hits within the radius work"
        );
        target.setPos(point.add(0, 2, 1));
        h.assertTrue(!guard.isWithinMeleeAttackRange(target),
            "No attacks between separate floor heights"
        );
        // After the goal starts an attack, 14 steps leave health at 20 and the 15th lands, so the
        // wind-up is exactly 15 combat steps; the normal guard hit takes 20 down to 10.
        target.setPos(point.add(0, 0, 3.25));
        attackWithGoal(guard, target);
        ticks(guard, level, 14);
        h.assertTrue(target.getHealth() == 20F,
            "Long-range attack retains its wind-up"
        );
        ticks(guard, level, 1);
        h.assertTrue(target.getHealth() == 10F,
            "Vanilla melee goal triggers and lands normal guard hit at 3.25 blocks"
        );
        // Health and damageCooldownTime are reset before each new attack so every scenario starts
        // from the same target state; the second goal-driven attack is expected to be the bash,
        // taking 20 to 6 and applying Slowness.
        ticks(guard, level, 25);
        target.setHealth(20);
        target.damageCooldownTime = 0;
        attackWithGoal(guard, target);
        ticks(guard, level, 15);
        h.assertTrue(
            target.getHealth() == 6F && target.hasEffect(MobEffects.SLOWNESS),
            "Shield bash also reaches 3.25 blocks"
        );
        ticks(guard, level, 25);
        target.setHealth(20);
        target.damageCooldownTime = 0;
        target.removeAllEffects();
        // The attack starts at 3.25, then the target moves to 4.25 before impact; health must stay
        // 20, so reach is checked again when the blow lands rather than only at the start.
        attackWithGoal(guard, target);
        target.setPos(point.add(0, 0, 4.25));
        ticks(guard, level, 15);
        h.assertTrue(
            target.getHealth() == 20F,
            "Retreat beyond reach dodges the delayed strike"
        );
        ticks(guard, level, 25);

        target.setPos(point.add(0, 0, 3.25));
        attackWithGoal(guard, target);
        // Builds a deepslate wall 5 wide and 3 high two blocks in front of the guard, between it
        // and the target at 3.25, after the wind-up has already begun.
        var wall = BlockPos.containing(point).offset(0, 0, 2);
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y < 3; y++) {
                level.setBlock(
                    wall.offset(x, y, 0),
                    Blocks.DEEPSLATE.defaultBlockState(), 3
                );
            }
        }
        ticks(guard, level, 15);
        h.assertTrue(
            target.getHealth() == 20F,
            "Cover raised during wind-up blocks impact"
        );
        ticks(guard, level, 25);
        // This attempt runs while the wall still stands, so the goal sees no line of sight; the
        // wall is then removed and 15 steps pass with no damage, showing no attack was queued.
        attackWithGoal(guard, target);
        for (int x = -2; x <= 2; x++) {
            for (int y = 0; y < 3; y++) {
                level.setBlock(
                    wall.offset(x, y, 0),
                    Blocks.AIR.defaultBlockState(), 3
                );
            }
        }
        ticks(guard, level, 15);
        h.assertTrue(
            target.getHealth() == 20F,
            "Melee goal cannot start an attack through a wall"
        );

        // The guard is discarded first; miner and elder placed at the same point must not reach
        // the target at 3.25.
        guard.discard();
        for (var kind : new ZombieDwarf.Kind[] {
            ZombieDwarf.Kind.MINER, ZombieDwarf.Kind.ELDER
        }) {
            var other = create(h, kind, point);
            h.assertTrue(!other.isWithinMeleeAttackRange(target),
                "Other dwarf melee ranges remain unchanged"
            );
            other.discard();
        }
        Moria.LOG.info("MORIA GUARD REACH PASS: normal and special attacks at " +
            "3.25 blocks through the vanilla melee goal, 3.5 radial limit, " +
            "vertical separation, dodge and walls, other dwarves unchanged");
    }

    /**
     * Forces a radius-3 ticket around the test origin, released by cleanup, and polls every tick
     * until the load future is done and all nine chunks in the 3x3 around it tick entities. Each
     * tick also parks the server thread for 5 ms before the checks. The one-element array lets the
     * lambda record that the scenarios already ran, so combatAndSpawners runs exactly once.
     */
    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        var origin = h.absolutePos(new BlockPos(80, 180, 80));
        ChunkPos chunk = ChunkPos.containing(origin);
        var loaded = level.getChunkSource().addTicketAndLoadWithRadius(
            TicketType.FORCED, chunk, 3
        );
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(
            TicketType.FORCED, chunk, 3
        ));
        boolean[] done = {false};
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            if (done[0] || !loaded.isDone()) return;
            loaded.join();
            // Wait until the chunks around the test area tick their entities.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (!level.areEntitiesActuallyLoadedAndTicking(
                        new ChunkPos(chunk.x() + dx, chunk.z() + dz)
                    )) return;
                }
            }
            done[0] = true;
            combatAndSpawners(h);
        });
    }

    /**
     * Clears a 19 by 19 arena: a deepslate floor one block below the origin and air from the
     * origin up to five blocks above, then runs the guard reach checks before the other scenarios.
     */
    private static void combatAndSpawners(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        var origin = h.absolutePos(new BlockPos(80, 180, 80));
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                level.setBlock(
                    origin.offset(x, -1, z),
                    Blocks.DEEPSLATE.defaultBlockState(), 3
                );
                for (int y = 0; y <= 5; y++) {
                    level.setBlock(
                        origin.offset(x, y, z),
                        Blocks.AIR.defaultBlockState(), 3
                    );
                }
            }
        }
        var point = Vec3.atBottomCenterOf(origin);
        guardReach(h, point);

        var target = h.makeMockPlayer(GameType.SURVIVAL);
        target.setPos(point.add(0, 0, 1.2));
        var miner = create(
            h, ZombieDwarf.Kind.MINER, point
        );
        // Forty combat steps before the first assertion; the miner must then be pickable with a
        // 1.6 high box.
        ticks(miner, level, 40);
        h.assertTrue(
            miner.isPickable() && miner.getBbHeight() == 1.6F,
            "Normal grounded and targetable dwarf hitbox"
        );
        // A direct doHurtTarget also waits out the wind-up: nothing at 14 steps, then 20 down to 4
        // on the 15th, i.e. 16 damage with Mining Fatigue.
        miner.doHurtTarget(level, target);
        ticks(miner, level, 14);
        h.assertTrue(target.getHealth() == 20F,
            "Wind-up gives time to dodge"
        );
        ticks(miner, level, 1);
        h.assertTrue(
            target.getHealth() == 4F && target.hasEffect(MobEffects.MINING_FATIGUE),
            "Miner charged pickaxe deals 16 damage and fatigues"
        );
        // Base damage is set to 3 before saving; loading that tag into a new miner must yield 8,
        // so loading replaces the saved base damage while the special cooldown read from the same
        // tag is kept.
        miner.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3);
        var saved = TagValueOutput.createWithContext(
            ProblemReporter.DISCARDING, level.registryAccess()
        );
        miner.saveWithoutId(saved);
        h.assertTrue(saved.buildResult().getIntOr("DwarfSpecialCooldown", 0) > 0,
            "Special cooldown persists"
        );
        var restored = Moria.DWARF_MINER.get().create(
            level, EntitySpawnReason.LOAD
        );
        restored.load(TagValueInput.create(
            ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()
        ));
        h.assertTrue(
            restored.getAttributeValue(Attributes.ATTACK_DAMAGE) == 8,
            "Existing saved miners receive the new damage balance"
        );
        // The live miner is put back to 8 so its later normal-attack check expects 8. The restored
        // copy is saved again and its cooldown must equal the first save, read with different
        // defaults so a missing key on both sides cannot pass.
        miner.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(8);
        var savedAgain = TagValueOutput.createWithContext(
            ProblemReporter.DISCARDING, level.registryAccess()
        );
        restored.saveWithoutId(savedAgain);
        h.assertTrue(
            savedAgain.buildResult().getIntOr("DwarfSpecialCooldown", 0) ==
                saved.buildResult().getIntOr("DwarfSpecialCooldown", -1),
            "Reload retains ability cooldown"
        );
        restored.discard();

        target.removeAllEffects();
        target.setHealth(20);
        target.damageCooldownTime = 0;
        // After 130 steps the miner attacks, then the target steps to 7 blocks; no damage and no
        // fatigue must follow.
        ticks(miner, level, 130);
        miner.doHurtTarget(level, target);
        target.setPos(point.add(0, 0, 7));
        ticks(miner, level, 15);
        h.assertTrue(
            target.getHealth() == 20F && !target.hasEffect(MobEffects.MINING_FATIGUE),
            "Dodged pickaxe cannot hit from afar"
        );

        var guard = create(
            h, ZombieDwarf.Kind.GUARD, point.add(3, 0, 0)
        );
        // Yaw 0 faces positive z, so the first hit comes from 1.2 in front and the second from 1.2
        // behind; health is restored to 36 between them. Rear damage must exceed twice the frontal
        // damage, e.g. with 3 taken from the front the rear hit must take more than 6.
        guard.setYRot(0F);
        target.setPos(guard.position().add(0, 0, 1.2));
        guard.hurtServer(level,
            level.damageSources().playerAttack(target), 10F
        );
        float front = 36F - guard.getHealth();
        guard.setHealth(36F);
        guard.damageCooldownTime = 0;
        target.setPos(guard.position().add(0, 0, -1.2));
        guard.hurtServer(level,
            level.damageSources().playerAttack(target), 10F
        );
        float rear = 36F - guard.getHealth();
        h.assertTrue(
            rear > front * 2F,
            "Flanking bypasses guard frontal protection"
        );
        guard.setHealth(36F);
        ticks(guard, level, 40);
        target.setHealth(20);
        target.damageCooldownTime = 0;
        // Motion is zeroed first so the measured horizontal speed comes from the bash; a squared
        // speed above 0.2 means above about 0.45 per tick, with 14 damage (20 to 6) and Slowness.
        target.setDeltaMovement(Vec3.ZERO);
        guard.doHurtTarget(level, target);
        ticks(guard, level, 15);
        h.assertTrue(
            target.getHealth() == 6F && target.hasEffect(MobEffects.SLOWNESS) &&
                target.getDeltaMovement().horizontalDistanceSqr() > 0.2,
            "Guard bash deals 14 damage, knocks back and slows"
        );

        // The elder stands at x minus 3 with the target 4 blocks away along z; 55 steps must bring
        // one chant doing 6 damage (20 to 14) plus Weakness. The miner at the origin is 3 away and
        // the guard at x plus 3 is 6 away, and both must be buffed; the message lists how many
        // dwarves are within 10 of the elder.
        var elder = create(
            h, ZombieDwarf.Kind.ELDER, point.add(-3, 0, 0)
        );
        target.removeAllEffects();
        target.setHealth(20);
        target.damageCooldownTime = 0;
        target.setPos(point.add(-3, 0, 4));
        elder.setTarget(target);
        ticks(elder, level, 55);
        h.assertTrue(
            target.getHealth() == 14F && target.hasEffect(MobEffects.WEAKNESS),
            "Elder chant deals six magic damage and weakens enemy"
        );
        h.assertTrue(
            miner.hasEffect(MobEffects.STRENGTH) && guard.hasEffect(MobEffects.SPEED),
            "Elder chant strengthens nearby dwarves; visible allies=" +
                level.getEntitiesOfClass(ZombieDwarf.class, elder.getBoundingBox().inflate(10)).size()
        );
        h.assertTrue(
            miner.getEffect(MobEffects.STRENGTH).getAmplifier() == 1,
            "Elder grants Strength II"
        );
        h.assertTrue(
            !elder.hasEffect(MobEffects.STRENGTH),
            "Elder cannot empower itself"
        );
        // A miner 30 blocks away must still lack Strength after 250 more elder steps.
        var far = create(h, ZombieDwarf.Kind.MINER, point.add(30, 0, 0));
        ticks(elder, level, 250);
        h.assertTrue(
            !far.hasEffect(MobEffects.STRENGTH),
            "Chant is bounded to local allies"
        );

        // For each dwarf a first attack and 40 steps run before a second, measured attack; only
        // the second one's damage is checked: 8 for the miner, 10 for the guard, 6 for the elder.
        for (var dwarf : new ZombieDwarf[] {miner, guard, elder}) {
            dwarf.setTarget(null);
            dwarf.removeAllEffects();
            target.removeAllEffects();
            target.setHealth(20);
            target.damageCooldownTime = 0;
            target.setPos(dwarf.position().add(0, 0, 1.2));
            dwarf.doHurtTarget(level, target);
            ticks(dwarf, level, 40);
            target.removeAllEffects();
            target.setHealth(20);
            target.damageCooldownTime = 0;
            target.setPos(dwarf.position().add(0, 0, 1.2));
            dwarf.doHurtTarget(level, target);
            ticks(dwarf, level, 15);
            float expected = switch (dwarf.kind()) {
                case MINER -> 8F;
                case GUARD -> 10F;
                case ELDER -> 6F;
            };
            h.assertTrue(
                target.getHealth() == 20 - expected,
                "Normal attack damage for " + dwarf.kind() + ": " +
                    target.getHealth()
            );
        }

        // Each dwarf must carry the undead tag and is then killed with 1000 generic kill damage,
        // its cooldown cleared first so the hit applies.
        for (var dwarf : new ZombieDwarf[] {miner, guard, elder}) {
            h.assertTrue(dwarf.is(EntityTypeTags.UNDEAD),
                "Undead tagging supports Smite"
            );
            dwarf.damageCooldownTime = 0;
            dwarf.hurtServer(level, level.damageSources().genericKill(), 1_000F);
        }
        // Drops are gathered within 10 blocks of the origin and each item only has to appear
        // somewhere among them; the check does not tie an item to the dwarf that dropped it.
        var drops = level.getEntitiesOfClass(
            ItemEntity.class, new AABB(origin).inflate(10)
        );
        for (var item : new Item[] {Items.RAW_IRON, Items.IRON_NUGGET, Items.LAPIS_LAZULI}) {
            h.assertTrue(
                drops.stream().anyMatch(d -> d.getItem().is(item)),
                "Each role drops its thematic loot"
            );
        }
        miner.discard();
        guard.discard();
        elder.discard();
        far.discard();

        // A mock server player is placed 5 blocks from the spawner, since vanilla spawners stay
        // idle with no player in range.
        var player = h.makeMockServerPlayerInLevel();
        player.setPos(point.add(5, 0, 0));
        h.addCleanup(ok -> player.discard());
        level.setBlock(origin, Blocks.SPAWNER.defaultBlockState(), 3);
        var spawner = (SpawnerBlockEntity) level.getBlockEntity(origin);
        for (ZombieDwarf.Kind kind : ZombieDwarf.Kind.values()) {
            // The same settings tag is loaded and saved back for each kind; the saved form must
            // keep 2 per wave, a nearby cap of 4, zero initial delay, and delays of 360 to 600 for
            // the elder or 240 to 480 otherwise.
            var config = DwarfSpawners.settings(kind, 71L);
            spawner.getSpawner().load(
                level, origin,
                TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), config)
            );
            var persisted = spawner.saveCustomOnly(level.registryAccess());
            h.assertTrue(
                persisted.getIntOr("SpawnCount", 0) == 2 &&
                    persisted.getIntOr("MaxNearbyEntities", 0) == 4,
                "Two-per-wave settings survive serialization"
            );
            h.assertTrue(
                persisted.getIntOr("Delay", -1) == 0,
                "First dwarf wave has no initial wait"
            );
            int min = kind == ZombieDwarf.Kind.ELDER ? 360 : 240;
            int max = kind == ZombieDwarf.Kind.ELDER ? 600 : 480;
            h.assertTrue(
                persisted.getIntOr("MinSpawnDelay", 0) == min &&
                    persisted.getIntOr("MaxSpawnDelay", 0) == max,
                "Faster delays for " + kind
            );

            var spawned = java.util.List.<ZombieDwarf>of();
            // Up to 100 single-tick attempts: each discards the previous attempt's dwarves,
            // reloads the settings so the delay is back at 0, ticks once, and counts dwarves
            // within 8 blocks, stopping as soon as exactly two are found.
            for (int i = 0; i < 100 && spawned.size() != 2; i++) {
                spawned.forEach(Entity::discard);
                spawner.getSpawner().load(
                    level, origin,
                    TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), config)
                );
                spawner.getSpawner().serverTick(level, origin);
                spawned = level.getEntitiesOfClass(
                    ZombieDwarf.class, new AABB(origin).inflate(8)
                );
            }
            h.assertTrue(
                spawned.size() == 2 && spawned.stream().allMatch(d -> d.kind() == kind),
                "Actual spawner creates two " + kind + " in one wave"
            );
            spawned.forEach(Entity::discard);

            // Four dwarves of the kind are placed at x offsets 1.0, 1.5, 2.0 and 2.5, meeting the
            // cap of 4; after a reload and 30 ticks the count within 8 must still be 4, so no wave
            // was added.
            var cap = new ArrayList<ZombieDwarf>();
            for (int i = 0; i < 4; i++) {
                cap.add(create(
                    h, kind, point.add(1.0 + i * 0.5, 0, 1)
                ));
            }
            spawner.getSpawner().load(
                level, origin,
                TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), config)
            );
            for (int i = 0; i < 30; i++) spawner.getSpawner().serverTick(level, origin);
            h.assertTrue(
                level.getEntitiesOfClass(ZombieDwarf.class, new AABB(origin).inflate(8)).size() ==
                    cap.size(),
                "Nearby cap prevents overcrowding"
            );
            cap.forEach(Entity::discard);
        }

        // The spawner block is removed before success so the arena holds no spawner after the
        // test.
        level.setBlock(origin, Blocks.AIR.defaultBlockState(), 3);
        Moria.LOG.info("MORIA DWARVES PASS: delayed and dodgeable attacks, miner fatigue, guard facing/" +
            "bash, elder local buffs/curse, cooldown persistence, undead tags, loot, " +
            "three functioning capped spawners");
        h.succeed();
    }
}
