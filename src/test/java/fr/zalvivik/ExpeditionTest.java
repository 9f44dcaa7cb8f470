/*
 * Tests the expedition features on the seed-42 test server. One test stands a player at a mine
 * site, runs 20 server ticks, and checks the root advancement and the mine and biome criteria. The
 * other opens the barrel beside a mine entrance and checks that its clue book gives the
 * coordinates that ExpeditionClues returns as the arrival point at a real forge site.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The expedition: advancements for entering the depths and reaching ruins, clue books that point at real sites. */
class ExpeditionTest {
    private final MinecraftServer server = TestHost.server(42L);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);
    private final Terrain terrain = new Terrain(42L, MoriaConfig.cavernScale);

    @Test
    void enteringTheDepthsAndReachingARuinAreAwarded() {
        WorldLayout.Site mine = TestHost.site(terrain, WorldLayout.Kind.MINE);
        ServerPlayer player = TestHost.player(depths, "en_us", new Vec3(mine.x() + 0.5, mine.y() + 1, mine.z() + 0.5));
        for (int tick = 0; tick < 20; tick++) server.tickServer();
        var advancements = server.getAdvancements();
        assertTrue(player.getAdvancements().isDone(advancements.get(Moria.id("expedition/root"))));
        assertTrue(player.getAdvancements().getAwarded(Moria.id("expedition/ruins")).contains("mine"));
        assertTrue(player.getAdvancements().getAwarded(Moria.id("expedition/biomes"))
                .contains(BiomeRegions.biome(42L, mine.x(), mine.z())));
        server.getPlayerList().remove(player);
    }

    @Test
    void aClueBookGivesTheCoordinatesOfItsDestination() {
        WorldLayout.Site mine = TestHost.site(terrain, WorldLayout.Kind.MINE);
        // Four blocks past the end of the entrance, at side offset 4; the barrel sits one block
        // above the entrance floor there.
        int a = mine.entrance().endA() + 4;
        int floor = WorldLayout.entranceY(WorldLayout.shape(mine.kind()), mine.entrance(), a);
        BlockPos barrelPos = new BlockPos(mine.worldX(a, 4), mine.y() + floor + 1, mine.worldZ(a, 4));
        BarrelBlockEntity barrel = assertInstanceOf(BarrelBlockEntity.class, depths.getBlockEntity(barrelPos));
        // Slot 13 of the barrel must hold a written book.
        var book = barrel.getItem(13).get(DataComponents.WRITTEN_BOOK_CONTENT);
        ExpeditionClues.Destination forge = ExpeditionClues.destination(terrain, mine);
        // Floor division by 896 turns the destination's coordinates into a layout cell, and
        // floorDiv keeps negative coordinates in the right cell, so -1 gives cell -1.
        WorldLayout.Site target = WorldLayout.site(42L, Math.floorDiv(forge.x(), 896), Math.floorDiv(forge.z(), 896), terrain);
        assertEquals(ExpeditionClues.arrival(target), forge, "the destination is the entrance of a real forge");
        // The book's second page, index 1, must hold this exact sentence.
        assertEquals("The trail leads on to the Ancient Forge at " + forge.x() + " " + forge.y() + " " + forge.z() + ".",
                book.pages().get(1).raw().getString());
    }
}
