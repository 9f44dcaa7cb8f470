/*
 * Tests the Basalisk boss in a live level from the seed-42 test server. Each test builds an arena
 * at its own x, then spawns a Basalisk with AI off and ticks it once. The tests check that the
 * head refuses damage until every segment is broken and that part ids follow the body's id and
 * resolve through the level. They also check that segment damage survives a save and load, that
 * the boss bar tracks nearby living players, and that natural spawning is refused on a village
 * square.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;

import org.junit.jupiter.api.Test;

/** The Basalisk: eighteen segments guard its head, its parts are found by id, its wounds are saved, its bar follows players. */
class BasaliskTest {
    private final MinecraftServer server = TestHost.server(42L);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);

    private Basalisk basalisk(int x) {
        BlockPos origin = TestHost.arena(depths, new BlockPos(x, 200, -400), 30, 8);
        Basalisk b = Moria.BASALISK.get().create(depths, EntitySpawnReason.COMMAND);
        b.setNoAi(true);
        b.setPos(Vec3.atBottomCenterOf(origin));
        depths.addFreshEntity(b);
        b.tick();
        return b;
    }

    @Test
    void theHeadIsArmouredUntilEverySegmentIsBroken() {
        Basalisk b = basalisk(-900);
        DamageSource blow = b.damageSources().generic();
        // The blow must be refused and must leave health at 100 or more.
        assertFalse(b.hurtServer(depths, blow, 1000) || b.getHealth() < 100.0F, "the head is armoured");
        // Parts 1 to 17 each take 16 and must accept the blow; part 18 is left whole to show that
        // one remaining segment still protects the head.
        for (int i = 1; i < 18; i++) assertTrue(b.getParts()[i].hurtServer(depths, blow, 16.0F), "segment " + i);
        assertFalse(b.hurtServer(depths, blow, 200), "one segment left still protects the head");
        assertTrue(b.getParts()[18].hurtServer(depths, blow, 16.0F));
        assertEquals(Basalisk.ALL_BROKEN, b.broken());
        // With every segment broken, the boss must report phase 4.
        assertEquals(4, b.phase());
        assertTrue(b.hurtServer(depths, blow, 1000.0F) && !b.isAlive(), "the exposed head can be finished");
    }

    @Test
    void aPartIsFoundByItsIdThroughTheLevel() {
        Basalisk b = basalisk(-960);
        for (int i = 0; i < 19; i++) {
            BasaliskPart part = b.getParts()[i];
            // Part i's id is the body's id plus i plus 1, so a body with id 50 has parts 51 to 69.
            assertEquals(b.getId() + i + 1, part.getId());
            assertSame(part, depths.getEntityOrPart(part.getId()));
        }
        b.discard();
    }

    @Test
    void brokenAndWoundedSegmentsSurviveASaveAndReload() {
        Basalisk b = basalisk(-1020);
        DamageSource blow = b.damageSources().generic();
        // Part 7 takes 16 and breaks, while part 3 takes only 6; the 10 more needed to break part
        // 3 below put the threshold at 16 in total.
        b.getParts()[7].hurtServer(depths, blow, 16.0F);
        b.getParts()[3].hurtServer(depths, blow, 6.0F);
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, depths.registryAccess());
        b.saveWithoutId(saved);
        // Loads into a fresh entity that was never added to the level, so only the saved data can
        // carry the broken and wounded state.
        Basalisk restored = Moria.BASALISK.get().create(depths, EntitySpawnReason.LOAD);
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, depths.registryAccess(), saved.buildResult()));
        assertTrue(restored.destroyed(7) && !restored.destroyed(3));
        assertTrue(restored.getParts()[3].hurtServer(depths, blow, 10.0F) && restored.destroyed(3), "ten more breaks the wounded one");
        b.discard();
    }

    @Test
    void aNearbyPlayerSeesTheBarUntilDeadOrFar() {
        Basalisk b = basalisk(-1080);
        ServerPlayer player = TestHost.player(depths, "en_us", b.position().add(10, 0, 0));
        // The server ticks after each move so the bar's viewer list is updated before it is
        // checked.
        server.tickServer();
        assertTrue(b.bossBar().getPlayers().contains(player));
        player.setPos(b.position().add(200, 0, 0));
        server.tickServer();
        assertFalse(b.bossBar().getPlayers().contains(player), "far away");
        player.setPos(b.position().add(10, 0, 0));
        server.tickServer();
        assertTrue(b.bossBar().getPlayers().contains(player));
        // The kill removes the player from the bar without another server tick.
        player.hurtServer(depths, player.damageSources().genericKill(), 100.0F);
        assertFalse(b.bossBar().getPlayers().contains(player), "dead");
        server.getPlayerList().remove(player);
        b.discard();
    }

    @Test
    @SuppressWarnings("unchecked")
    void naturalSpawningIsRefusedInsideVillages() {
        // Takes the placement rule registered for the Basalisk and tests its predicate directly.
        var rule = (SpawnPlacementRegisterEvent.Placement<Basalisk>) Main.PLACEMENTS.get(Moria.BASALISK.get());
        Terrain terrain = new Terrain(42L, MoriaConfig.cavernScale);
        WorldLayout.Site village = null;
        // Scans village grid cells along x at z cell 0 until one holds a village.
        for (int g = 0; village == null; g++) village = terrain.villages().site(g, 0);
        BlockPos square = MoriaVillages.position(village, 0, 1, 0);
        depths.getChunk(square);
        EntityType<Basalisk> type = Moria.BASALISK.get();
        assertFalse(rule.predicate().test(type, depths, EntitySpawnReason.NATURAL, square, RandomSource.create()));
        // A new arena away from villages gives the open position that must be accepted.
        BlockPos open = basalisk(-1140).blockPosition();
        assertTrue(rule.predicate().test(type, depths, EntitySpawnReason.NATURAL, open, RandomSource.create()));
    }
}
