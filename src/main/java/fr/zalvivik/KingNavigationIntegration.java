/*
 * A game test that builds a flat deepslate arena in force-loaded chunks and drives a FallenKing
 * tick by tick to check its movement. In one pass it checks pursuit around a pillar to three goals
 * in turn, and that a committed hammer wind-up holds both facing and position. It then checks a
 * return home once the target is gone, and that a target inside a roofed gallery does not make the
 * king circle. All scenarios run once, on the first tick after the chunk load completes. A failed
 * assertion reports the king's position in its message.
 */
package fr.zalvivik;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class KingNavigationIntegration {
    public static void test(final GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos origin = h.absolutePos(new BlockPos(160, 180, 160));
        ChunkPos chunk = ChunkPos.containing(origin);
        // Loads chunks within radius 3 of the origin's chunk; cleanup removes the ticket whether
        // or not the test passed.
        CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(
                TicketType.PORTAL, chunk, 3);
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(
                TicketType.PORTAL, chunk, 3));
        // A one-element array so the tick lambda can set it; it makes the scenario run only once.
        boolean[] done = {false};
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            // Ticks before the chunk load finishes do nothing, so no setBlock reaches an unloaded
            // chunk.
            if (done[0] || !loaded.isDone()) {
                return;
            }
            loaded.join();
            done[0] = true;

            // Builds a 65 by 65 deepslate floor one block below the origin, with 13 layers of air
            // above it.
            for (int x = -32; x <= 32; x++) {
                for (int z = -32; z <= 32; z++) {
                    level.setBlock(origin.offset(x, -1, z), Blocks.DEEPSLATE.defaultBlockState(), 3);
                    for (int y = 0; y <= 12; y++) {
                        level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
            // A 5 by 5 pillar, 11 blocks high. The straight line from home (-22,-18) to the first
            // goal (22,18) crosses x = -4 near z = -3.3, which is inside the pillar.
            for (int x = -6; x <= -2; x++) {
                for (int z = -6; z <= -2; z++) {
                    for (int y = 0; y <= 10; y++) {
                        level.setBlock(origin.offset(x, y, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 3);
                    }
                }
            }

            FallenKing king = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.COMMAND);
            // Home is also the spawn point, and the return-home check later measures against it.
            BlockPos home = origin.offset(-22, 0, -18);
            king.setPos(Vec3.atBottomCenterOf(home));
            king.setHomeTo(home, 90);
            level.addFreshEntity(king);

            Pig target = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
            // A pig with no AI and 1000 health stays where it is put and survives the king's hits
            // during the pursuits.
            target.setNoAi(true);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            target.setHealth(1000.0F);
            level.addFreshEntity(target);
            h.addCleanup(ok -> {
                target.discard();
                king.discard();
            });

            BlockPos[] goals = {
                origin.offset(22, 0, 18),
                origin.offset(-22, 0, 18),
                origin.offset(22, 0, -18)
            };
            // Each goal starts from wherever the previous pursuit left the king.
            for (BlockPos goal : goals) {
                target.setPos(Vec3.atBottomCenterOf(goal));
                king.setTarget(target);
                // Each goal gets at most 900 ticks, and the loop ends early once the king is
                // within 6 blocks (36 squared).
                for (int tick = 0; tick < 900 && king.distanceToSqr(target) > 36.0D; tick++) {
                    king.tick();
                }
                Moria.LOG.info("KING PURSUIT: king={} target={} distance={} path={}",
                        king.position(), target.position(), king.distanceTo(target),
                        king.getNavigation().getPath());
                h.assertTrue(king.distanceToSqr(target) <= 36.0D,
                        "King reaches melee range around the pillar: " + king.position()
                                + " to " + target.position());
            }

            // The target sits 5 blocks away along z while the move control wants to go 12 blocks
            // along -x. During 23 ticks of a HAMMER action the yaw must stay within 1 degree of
            // its start, and the position within 0.1 block (0.01 squared).
            Vec3 committed = king.position();
            target.setPos(committed.add(0.0D, 0.0D, 5.0D));
            king.setTarget(target);
            king.getMoveControl().setWantedPosition(
                    committed.x - 12.0D, committed.y, committed.z, 1.0D);
            king.beginAction(FallenKing.Action.HAMMER);
            float strikeYaw = king.getYRot();
            for (int tick = 0; tick < 23; tick++) {
                king.tick();
                // wrapDegrees keeps the difference within -180..180, so a yaw going from 359 to 1
                // counts as 2 degrees, not 358.
                h.assertTrue(Math.abs(Mth.wrapDegrees(king.getYRot() - strikeYaw)) < 1.0F,
                        "Committed swing keeps its facing");
                h.assertTrue(king.position().distanceToSqr(committed) < 0.01D,
                        "Wind-up cancels pending movement and drift");
            }

            target.discard();
            king.setTarget(null);
            // With no target, the king must come within 3 blocks (9 squared) of home in at most
            // 900 ticks.
            for (int tick = 0; tick < 900
                    && king.distanceToSqr(Vec3.atBottomCenterOf(home)) > 9.0D; tick++) {
                king.tick();
            }
            h.assertTrue(king.distanceToSqr(Vec3.atBottomCenterOf(home)) <= 9.0D,
                    "King returns home without orbiting: " + king.position());

            // A gallery running along x from 8 to 32, with a roof at height 4 and walls below it
            // at z = -4 and z = 4. The hidden pig sits inside it at x = 29.
            for (int x = 8; x <= 32; x++) {
                for (int z = -4; z <= 4; z++) {
                    level.setBlock(origin.offset(x, 4, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 3);
                    if (Math.abs(z) == 4) {
                        for (int y = 0; y < 4; y++) {
                            level.setBlock(origin.offset(x, y, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 3);
                        }
                    }
                }
            }
            Pig hidden = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
            hidden.setNoAi(true);
            hidden.setPos(Vec3.atBottomCenterOf(origin.offset(29, 0, 0)));
            level.addFreshEntity(hidden);
            h.addCleanup(ok -> hidden.discard());
            king.setTarget(hidden);
            Vec3 settled = null;
            float previousYaw = 0.0F;
            double turn = 0.0D;
            double drift = 0.0D;
            // The first 600 ticks let the king settle. Ticks 600 to 799 sum its yaw changes and
            // track its largest squared distance from the tick-599 position. The test needs under
            // 180 degrees of total turning and under 1 block of drift.
            for (int tick = 0; tick < 800; tick++) {
                king.tick();
                if (tick == 599) {
                    settled = king.position();
                    previousYaw = king.getYRot();
                }
                if (tick >= 600) {
                    turn += Math.abs(Mth.wrapDegrees(king.getYRot() - previousYaw));
                    previousYaw = king.getYRot();
                    drift = Math.max(drift, king.position().distanceToSqr(settled));
                }
            }
            h.assertTrue(turn < 180.0D && drift < 1.0D,
                    "Unreachable gallery target does not cause circling: turn="
                            + turn + " drift=" + drift);

            Moria.LOG.info("MORIA KING NAVIGATION PASS: three pursuits around a pillar, target changes, committed facing, return home and unreachable gallery");
            h.succeed();
        });
    }

    private KingNavigationIntegration() {
    }
}
