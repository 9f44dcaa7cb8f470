/*
 * Game test that finds a generated throne site in the depths level and loads chunks around it.
 * Once the king's and the waystone's chunks have ticked entities for 30 ticks, it checks the
 * waystone, that exactly one king is near home, and that the arrival spot beside the stone is
 * clear and has a floor. It then checks that the king cannot acquire a player or pig at that spot,
 * whether from home or moved closer, and that it drops such a target during a combat tick, yet can
 * still acquire a probe inside the arena. Cleanups restore the difficulty and remove the chunk
 * ticket and the king.
 */
package fr.zalvivik;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ThroneWaystoneIntegration {
    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        var difficulty = level.getDifficulty();
        level.getServer().setDifficulty(Difficulty.NORMAL, true);
        // The earlier difficulty is captured before the change so the cleanup can restore it after
        // the test.
        h.addCleanup(ok -> level.getServer().setDifficulty(difficulty, true));
        var terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        // Scans square rings of layout cells outward to radius 39, nearest first; the continue
        // keeps only ring border cells, so r=0 checks just (0,0) and r=1 checks its eight
        // neighbours.
        search: for (int r = 0; r < 40; r++) for (int x=-r; x<=r; x++) for (int z=-r; z<=r; z++) {
            if (Math.abs(x)!=r && Math.abs(z)!=r) continue;
            var s = WorldLayout.site(level.getSeed(),x,z,terrain);
            if (s != null && s.kind() == WorldLayout.Kind.THRONE) {
                found = s; break search;
            }
        }
        h.assertTrue(found != null, "Generated throne exists");
        var site = found;
        var pos = StructureWaystones.thronePosition(site);
        var home = FallenKing.thronePosition(site);
        var chunk = ChunkPos.containing(new BlockPos(site.x(), site.y(), site.z()));
        // Radius 7 ticket around the site's chunk; the cleanup removes it with the same type,
        // chunk and radius.
        var ready = level.getChunkSource()
            .addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 7);
        h.addCleanup(ok -> level.getChunkSource()
            .removeTicketWithRadius(TicketType.PORTAL, chunk, 7));
        // One-element arrays let the tick lambda keep mutable counters across ticks.
        int[] wait = {0};
        boolean[] done = {false};
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000);
            // Resetting the empty time each tick keeps the level ticking entities although no real
            // player is present.
            level.resetEmptyTime();
            // done stops the checks from running again on ticks after they have run.
            if (done[0] || !ready.isDone()) return;
            ready.join();
            // Do not read server-side validation or king state until both
            // chunks are actively ticking. Counting loaded-but-dormant ticks
            // would prove only that the test harness advanced.
            if (!level.areEntitiesActuallyLoadedAndTicking(ChunkPos.containing(home))
                || !level.areEntitiesActuallyLoadedAndTicking(ChunkPos.containing(pos))) {
                return;
            }
            // Only ticks with both chunks ticking count; the thirtieth runs the checks.
            if (++wait[0] < 30) return;
            done[0] = true;
            VillageIntegration.checkWaystone(h, level, pos, "DUNGEON");
            // Searches a box reaching 20 blocks beyond the home block on every side.
            var kings = level.getEntitiesOfClass(FallenKing.class, new AABB(home).inflate(20));
            h.assertTrue(kings.size() == 1, "One king on the throne: " + kings.size());
            var king = kings.getFirst();
            // Disabling AI keeps the king from moving between the positional checks below.
            king.setNoAi(true); h.addCleanup(ok -> king.discard());
            var arrival = Vec3.atBottomCenterOf(MoriaVillages.position(site, -64,
                pos.getY()-site.y(), 2));
            h.assertTrue(level.noCollision(new AABB(
                arrival.x-.30,arrival.y,arrival.z-.30,
                arrival.x+.30,arrival.y+1.8,arrival.z+.30)), "Clear level arrival beside the stone");
            h.assertTrue(!level.getBlockState(BlockPos.containing(arrival).below()).isAir(),
                "Arrival has a solid floor");
            // Squared distance against 90*90, so more than 90 blocks.
            h.assertTrue(king.distanceToSqr(arrival) > 90 * 90,
                "Outside both initial detection and home pursuit radius");
            h.assertTrue(!KingIntro.room(site).contains(arrival),
                "Outside the introduction lock area");
            var player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(),"return-test"),
                ClientInformation.createDefault());
            player.setPos(arrival);
            // A pig probe checks that non-player targets are also refused.
            var probe = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
            probe.setPos(arrival);
            h.assertTrue(!king.canAttack(player) && !king.canAttack(probe),
                "Returner cannot be acquired from the throne");
            king.setPos(Vec3.atBottomCenterOf(MoriaVillages.position(site, -42,1,0)));
            h.assertTrue(king.distanceToSqr(arrival) < 56 * 56,
                "Exercise a king still near the entrance after combat");
            h.assertTrue(!king.canAttack(player) && !king.canAttack(probe),
                "King near the entrance cannot acquire the returner either");
            // With the player forced as target, one combat tick must clear it without starting the
            // introduction.
            king.setTarget(player); king.tickCombat(level);
            h.assertTrue(king.getTarget()==null && !king.introducing(),
                "Outside-home target dropped before combat or introduction");
            // Moved into the arena, the probe must become attackable again.
            probe.setPos(Vec3.atBottomCenterOf(MoriaVillages.position(site, 20,1,0)));
            h.assertTrue(king.canAttack(probe), "Entering the arena still permits normal aggro");
            Moria.LOG.info("MORIA THRONE WAYSTONE PASS: optional native stone, supported arrival, outside 56-block aggro and 90-block home, no intro lock, safe from an advanced king, arena aggro preserved");
            h.succeed();
        });
    }
}
