/*
 * Two game tests for the Basalisk. burrow builds a flat deepslate arena, starts the dive phase on
 * an AI-less Basalisk and steps its server AI by hand each tick until phases 0 to 3 have all been
 * seen, failing at tick 390; it then checks the floor, the terrain and that the body can be
 * targeted again. test checks part count and IDs, per-segment damage and its persistence, and the
 * head's protection until every segment is broken. It also checks the dive and exposed-head poses,
 * the final kill and its loot.
 */
package fr.zalvivik;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

public final class BasaliskIntegration {
    /** Runs a full dive, travel and emergence cycle on a loaded server. */
    public static void burrow(GameTestHelper h) {
        ServerLevel level = h.getLevel(); BlockPos origin = h.absolutePos(new BlockPos(40, 180, 40));
        ChunkPos chunk = ChunkPos.containing(origin);
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, 3);
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 3));
        // Lays a 33 by 33 deepslate floor at y-1 with twelve air layers above it, the space the
        // next assertion checks.
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) {
            level.setBlock(origin.offset(x, -1, z), Blocks.DEEPSLATE.defaultBlockState(), 3);
            for (int y = 0; y < 12; y++) level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
        }
        h.assertTrue(Basalisk.clear(level, origin, 3, 11), "Test arena has dry floor and headroom");
        Basalisk b = Moria.BASALISK.get().create(level, EntitySpawnReason.COMMAND);
        b.setNoAi(true); b.setPersistenceRequired();
        // Phase 1 is set directly so the dive begins on the first hand-driven step.
        b.setPos(Vec3.atBottomCenterOf(origin)); level.addFreshEntity(b); b.phase(1);
        h.addCleanup(ok -> b.discard());
        HashSet<Integer> phases = new HashSet<>();
        h.onEachTick(() -> {
            // The ticket is refreshed on every tick so the arena stays loaded for the whole cycle,
            // which may run up to 390 ticks.
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, 3);
            h.assertTrue(b.isAlive(), "Burrow subject removed: " + b.getRemovalReason() + " at age " + (level.getGameTime() - b.phaseStart()));
            // AI is disabled, so the server step is driven by hand.
            b.customServerAiStep(level);
            // Set.add returns true only for a phase not seen before, so each phase is logged once.
            if (phases.add(b.phase()))
                Moria.LOG.info("BASALISK CYCLE phase={} position={} age={} alive={}", b.phase(), b.position(), level.getGameTime() - b.phaseStart(), b.isAlive());
            // Acts as the timeout: at tick 390 the test fails, reporting the current phase, age,
            // position and floor state.
            if (h.getTick() == 390) h.assertTrue(false, "Cycle incomplete: phases=" + phases + " phase=" + b.phase() +
                    " age=" + (level.getGameTime() - b.phaseStart()) + " alive=" + b.isAlive() + " position=" + b.position() + " floor=" + Basalisk.clear(level, b.blockPosition(), 3, 11));
            // The run started in phase 1, so seeing 0 along with 1, 2 and 3 is taken as a finished
            // cycle.
            if (phases.containsAll(Set.of(0, 1, 2, 3))) {
                h.assertTrue(Basalisk.clear(level, b.blockPosition(), 3, 11), "Emerges on a dry, spacious floor");
                for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++)
                    h.assertTrue(level.getBlockState(origin.offset(x, -1, z)).is(Blocks.DEEPSLATE), "Burrowing preserves terrain blocks");
                h.assertTrue(b.getParts()[1].isPickable(), "Body targetable again after emergence");
                Moria.LOG.info("MORIA BURROW PASS: actual dive/travel/emergence cycle, safe floor, intact blocks");
                h.succeed();
            }
        });
    }

    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        Basalisk b = Moria.BASALISK.get().create(level, EntitySpawnReason.COMMAND);
        b.setNoAi(true); b.setPos(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(0, 4, 0))));
        level.addFreshEntity(b); h.addCleanup(ok -> b.discard()); b.tick();
        DamageSource source = level.damageSources().generic();
        h.assertTrue(b.getParts().length == 19, "19 independently targetable parts");
        for (int i = 0; i < 19; i++) {
            BasaliskPart part = b.getParts()[i];
            // Part i must have the parent's ID plus i+1, so the parts occupy the 19 IDs right
            // after the parent's.
            h.assertTrue(part.getId() == b.getId() + i + 1, "Contiguous IDs match client multipart reconstruction");
            h.assertTrue(level.getPartEntities().contains(part), "Server indexes every body segment");
            h.assertTrue(part.getBoundingBox().getSize() > .3 && part.isPickable(), "Visible segments have usable hitboxes");
        }
        h.assertTrue(!b.hurtServer(level, source, 1000) && b.getHealth() == 100.0F, "Armoured head cannot bypass body combat");
        h.assertTrue(b.getParts()[7].hurtServer(level, source, 16.0F), "Any segment can be destroyed first");
        h.assertTrue(b.destroyed(7) && !b.getParts()[7].isPickable(), "Broken segment becomes untargetable");
        h.assertTrue(!b.getParts()[7].hurtServer(level, source, 16.0F), "Broken part cannot be farmed");
        // Segment 3 keeps 6 damage. After the save and load below, 10 more (16 in all, the amount
        // that broke segment 7) must destroy it, proving that partial damage is persisted.
        h.assertTrue(b.getParts()[3].hurtServer(level, source, 6), "Partial damage accepted");

        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        b.saveWithoutId(saved);
        Basalisk restored = Moria.BASALISK.get().create(level, EntitySpawnReason.LOAD);
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
        h.assertTrue(restored.destroyed(7) && restored.getParts()[3].hurtServer(level, source, 10) && restored.destroyed(3),
                "Reload preserves broken and partially damaged segments");
        restored.discard();

        // Dive pose: the head sinks well below its starting height.
        b.phase(1); double before = BasaliskRig.bounds(0, BasaliskRig.pose(0, level.getGameTime(), 1, b.phaseStart(), false), 0, Vec3.ZERO).minY;
        double below = BasaliskRig.bounds(0, BasaliskRig.pose(0, level.getGameTime() + 30, 1, b.phaseStart(), false), 0, Vec3.ZERO).minY;
        h.assertTrue(before - below > 10, "Dive carries head below the ground");

        // Phase 2 is the buried phase, in which segments are neither pickable nor damageable.
        b.phase(2);
        h.assertTrue(!b.getParts()[1].isPickable() && !b.getParts()[1].hurtServer(level, source, 100.0F),
                "Buried segments cannot be struck");
        b.phase(0);
        // Breaks every segment from 1 to 18 except 7, already broken, and 3, which is left with 6
        // damage so that one segment still survives.
        for (int i = 1; i < 19; i++) if (i != 7 && i != 3) {
            b.getParts()[i].hurtServer(level, source, 16.0F);
        }
        h.assertTrue(!b.hurtServer(level, source, 200), "One surviving segment still protects head");
        h.runAfterDelay(12, () -> {
            // The remaining 10 damage breaks segment 3, the last survivor, which must leave all
            // segments broken and switch the phase to 4.
            b.getParts()[3].hurtServer(level, source, 10.0F);
            h.assertTrue(b.broken() == Basalisk.ALL_BROKEN && b.phase() == 4, "All eighteen segments expose head and stop burrowing");
            h.assertTrue(BasaliskRig.bounds(0, BasaliskRig.pose(0, level.getGameTime(), 4, 0, false), 0, Vec3.ZERO).minY < 1, "Exposed head lowers into melee reach");
            h.assertTrue(b.hurtServer(level, source, 1000.0F) && !b.isAlive(), "Exposed head can be finished");
            // Loot is counted from item entities within 5 blocks of the dead body's box and must
            // fall in 24 to 48 raw iron and 2 to 5 diamonds.
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, b.getBoundingBox().inflate(5));
            int iron = drops.stream().filter(d -> d.getItem().is(Items.RAW_IRON)).mapToInt(d -> d.getItem().getCount()).sum();
            int diamonds = drops.stream().filter(d -> d.getItem().is(Items.DIAMOND)).mapToInt(d -> d.getItem().getCount()).sum();
            h.assertTrue(iron >= 24 && iron <= 48 && diamonds >= 2 && diamonds <= 5, "Death produces configured mineral loot");
            Moria.LOG.info("MORIA BASALISK PASS: multipart IDs, hitboxes, arbitrary destruction order, protected head, persistent partial damage, burrow pose and final kill");
            h.succeed();
        });
    }
}
