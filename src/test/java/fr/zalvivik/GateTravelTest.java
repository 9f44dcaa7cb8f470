/*
 * Exercises travel between levels on live test servers. The first test loads Overworld chunks at
 * candidate cells until `PortalData` records a gate pair. It then checks that both ends share x
 * and z and hold gate blocks, walks a player through and back, and round-trips the data through
 * its codec. The second test builds and lights an obsidian frame in the depths and asks the
 * vanilla Nether portal block for destinations. It checks that the depths frame leads to the
 * Nether, that `NetherLinks` records the pair and leads back to the same frame, and that a broken
 * frame refuses with a chat message.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Gates between the Overworld and the depths, and the depths' own links to the Nether. */
class GateTravelTest {
    @Test
    void newChunksPairGatesThatCarryAPlayerBothWaysAndAreSaved() {
        MinecraftServer server = TestHost.server(11L);
        ServerLevel overworld = server.overworld(), depths = server.getLevel(Moria.DEPTHS);
        PortalData data = PortalData.get(server);
        // Tries at most 12 cells along x, spaced `portalSpacingChunks` apart. After loading each
        // candidate chunk it ticks up to 400 times, waiting for a pair to appear. If none appears,
        // `next()` on the empty map throws `NoSuchElementException`.
        for (int cell = 0; data.pairs.isEmpty() && cell < 12; cell++) {
            var chunk = PortalNetwork.candidate(server.overworld().getSeed(), PortalNetwork.cell(cell * MoriaConfig.portalSpacingChunks, 0));
            overworld.getChunk(chunk.x(), chunk.z());
            for (int tick = 0; tick < 400 && data.pairs.isEmpty(); tick++) server.tickServer();
        }
        PortalData.Pair pair = data.pairs.values().iterator().next();
        // Only x and z are required to match; the heights of the two ends may differ.
        assertEquals(pair.overworld().getX(), pair.depths().getX());
        assertEquals(pair.overworld().getZ(), pair.depths().getZ());
        assertTrue(overworld.getBlockState(pair.overworld()).is(Moria.GATE.get()));
        assertTrue(depths.getBlockState(pair.depths()).is(Moria.GATE.get()));

        ServerPlayer player = TestHost.player(overworld, "en_us", Vec3.atBottomCenterOf(pair.overworld()));
        // Ticks at most 5 times and stops as soon as the player has changed level.
        for (int tick = 0; tick < 5 && player.level() == overworld; tick++) server.tickServer();
        assertSame(depths, player.level(), "stepping into the gate leads to the depths");
        BlockPos arrival = player.blockPosition();
        // A squared distance of at most 9 keeps the arrival within 3 blocks of the depths gate.
        assertTrue(arrival.distSqr(pair.depths()) <= 9);
        assertTrue(depths.getBlockState(arrival).isAir() && depths.getBlockState(arrival.below()).isFaceSturdy(depths,
                arrival.below(), Direction.UP) && depths.getFluidState(arrival.below()).isEmpty(), "a safe, dry floor");

        for (int tick = 0; tick < 110; tick++) server.tickServer();
        player.setPos(Vec3.atBottomCenterOf(pair.depths()));
        for (int tick = 0; tick < 5 && player.level() == depths; tick++) server.tickServer();
        assertSame(overworld, player.level(), "and back");

        // Encodes the data to NBT and parses it back; `getOrThrow` fails the test on an error in
        // either direction, and the pairs must then compare equal.
        PortalData reloaded = PortalData.CODEC.parse(NbtOps.INSTANCE,
                PortalData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow()).getOrThrow();
        assertEquals(data.pairs, reloaded.pairs);
    }

    /**
     * First clears a box from -3 to `width + 3` along x, from -3 to 3 along z and from -2 to
     * `height + 2` along y, filling layers below `corner` with obsidian and everything else with
     * air. It then draws the obsidian ring in the z = 0 plane. With width 2 and height 3 the ring
     * spans x -1 to 2 and y -1 to 3, leaving a 2×3 opening whose bottom-left block is `corner`.
     */
    private static void frame(ServerLevel level, BlockPos corner, int width, int height) {
        for (int a = -3; a <= width + 3; a++) for (int z = -3; z <= 3; z++) for (int y = -2; y <= height + 2; y++)
            level.setBlock(corner.offset(a, y, z), (y < 0 ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState(), 3);
        for (int a = -1; a <= width; a++) for (int y = -1; y <= height; y++)
            if (a == -1 || a == width || y == -1 || y == height)
                level.setBlock(corner.offset(a, y, 0), Blocks.OBSIDIAN.defaultBlockState(), 3);
    }

    private static void light(ServerLevel level, BlockPos corner) {
        // `BaseFireBlock.getState` picks the fire state suited to that spot. Flag 3 both notifies
        // neighbours and sends the change to clients.
        level.setBlock(corner, BaseFireBlock.getState(level, corner), 3);
    }

    @Test
    void aLitDepthsPortalLeadsToItsOwnNetherCounterpartAndBack() {
        MinecraftServer server = TestHost.server(42L);
        ServerLevel depths = server.getLevel(Moria.DEPTHS), nether = server.getLevel(Level.NETHER);
        NetherPortalBlock portal = (NetherPortalBlock) Blocks.NETHER_PORTAL;
        BlockPos corner = new BlockPos(1600, 60, 1600);
        frame(depths, corner, 2, 3);
        light(depths, corner);
        assertTrue(depths.getBlockState(corner).is(Blocks.NETHER_PORTAL), "fire lights a frame in the depths");

        ServerPlayer player = TestHost.player(depths, "en_us", Vec3.atBottomCenterOf(corner));
        TeleportTransition out = portal.getPortalDestination(depths, player, corner);
        assertSame(nether, out.newLevel());
        player.teleport(out);
        // The pair is looked up by the depths corner after the player has been teleported.
        NetherLinks.Pair pair = NetherLinks.get(server).find(corner, true);
        assertNotNull(pair);
        TeleportTransition back = portal.getPortalDestination(nether, player, pair.nether().corner());
        assertSame(depths, back.newLevel());
        // A squared distance under 16 puts the return point within 4 blocks of the original frame.
        assertTrue(back.position().distanceToSqr(Vec3.atBottomCenterOf(corner)) < 16, "back at the same frame");

        // The block under `corner` is part of the frame's bottom edge, so removing it breaks the
        // depths frame.
        depths.setBlock(corner.below(), Blocks.AIR.defaultBlockState(), 3);
        player.connection.sent.clear();
        assertNull(portal.getPortalDestination(nether, player, pair.nether().corner()), "a broken frame refuses");
        assertEquals("This portal's link to the Nether is broken.",
                ((ClientboundSystemChatPacket) player.connection.sent.get(0)).content().getString());
    }
}
