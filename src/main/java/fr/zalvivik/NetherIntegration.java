/*
 * Runs one game test that drives the Moria and Nether portal link from start to finish. It
 * force-loads chunks around a Moria site and a Nether site and waits on a tick callback until both
 * loads finish. It then runs the whole scenario once: it builds and lights obsidian frames with
 * buildFrame and light, moves mock players with move, asks the Nether portal block for
 * destinations and teleports through them. The assertions check link creation, return trips, a
 * distinct pair per frame, refusal when either frame is broken or resized, a codec round trip of
 * the saved links, and that vanilla portal search and creation leave linked frames alone.
 */
package fr.zalvivik;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class NetherIntegration {

    /**
     * Clears a box first, from -3 to width+3 on both horizontal axes and -2 to height+2
     * vertically, with obsidian below the corner's Y and air from it up, so calling this over an
     * existing frame erases that frame. It then rings a width by height opening with obsidian
     * along X or Z per the axis, setting only edge cells as a runs from -1 to width and y from -1
     * to height. For width 2 and height 3 the rim spans a = -1..2 and y = -1..3, which leaves a 2
     * by 3 air interior whose lowest cell is corner.
     */
    private static void buildFrame(ServerLevel level, BlockPos corner, Direction.Axis axis, int width, int height) {
        for (int x = -3; x <= width + 3; x++)
            for (int z = -3; z <= width + 3; z++)
                for (int y = -2; y <= height + 2; y++)
                    level.setBlock(corner.offset(x, y, z), (y < 0 ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState(), 3);

        for (int a = -1; a <= width; a++)
            for (int y = -1; y <= height; y++)
                if (a == -1 || a == width || y == -1 || y == height)
                    level.setBlock(corner.offset(axis == Direction.Axis.X ? a : 0, y, axis == Direction.Axis.Z ? a : 0), Blocks.OBSIDIAN.defaultBlockState(), 3);
    }

    private static void light(ServerLevel level, BlockPos corner) {
        // Aims flint and steel at the top face of the block under the corner, so the fire lands in
        // the corner cell, which is the frame's bottom interior cell; no player is passed to the
        // use context.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(corner.below()), Direction.UP, corner.below(), false);
        Items.FLINT_AND_STEEL.useOn(new UseOnContext(level, null, InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL), hit));
    }

    private static void move(ServerPlayer player, ServerLevel level, BlockPos feet) {
        // Places the player at the bottom centre of the given block in the given level, with zero
        // velocity and zero yaw and pitch.
        player.teleport(new TeleportTransition(level, Vec3.atBottomCenterOf(feet), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    public static void test(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel moria = server.getLevel(Moria.DEPTHS);
        ServerLevel nether = server.getLevel(Level.NETHER);
        // The second Moria frame sits only 16 blocks further along X, close enough that the test
        // can check that nearby frames still get different Nether counterparts.
        BlockPos moriaCorner = new BlockPos(1600, 60, 1600);
        BlockPos secondCorner = moriaCorner.offset(16, 0, 0);
        BlockPos netherSpot = new BlockPos(200, 75, 200);
        ChunkPos mc = ChunkPos.containing(moriaCorner), nc = ChunkPos.containing(netherSpot);
        // Both areas load asynchronously under portal tickets; the cleanup below removes the same
        // tickets with the same radii.
        CompletableFuture<Void> loaded = CompletableFuture.allOf(
                moria.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, mc, 2),
                nether.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, nc, 6));
        helper.addCleanup(p -> {
            moria.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, mc, 2);
            nether.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, nc, 6);
        });
        // A one-element array lets the tick lambda flip the flag, which stops the scenario from
        // running more than once.
        boolean[] started = {false};

        helper.onEachTick(() -> {
            // Pauses the server thread for 5 ms on every tick, including ticks after the scenario
            // has run.
            LockSupport.parkNanos(5_000_000L);
            if (started[0] || !loaded.isDone()) return;
            // Runs only after both loads are done; join rethrows a failed load instead of
            // continuing on missing chunks.
            loaded.join();
            started[0] = true;

            // A pre-existing ordinary Nether portal.
            buildFrame(nether, netherSpot, Direction.Axis.X, 2, 3);
            light(nether, netherSpot);
            // Snapshot of the ordinary portal's rectangle, compared again later to show that
            // linking never altered it.
            NetherLinks.Frame ordinaryFrame = NetherTravel.frame(nether, netherSpot);
            helper.assertTrue(ordinaryFrame != null, "Vanilla Nether portal lit");

            buildFrame(moria, moriaCorner, Direction.Axis.X, 2, 3);
            light(moria, moriaCorner);
            helper.assertTrue(moria.getBlockState(moriaCorner).is(Blocks.NETHER_PORTAL), "Flint and steel lights obsidian frame in Moria");

            // Real outbound transfer through the integrated portal path.
            ServerPlayer one = helper.makeMockServerPlayerInLevel();
            // The mock player is created in the helper's level and then moved into the lit Moria
            // portal before its destination is requested.
            move(one, moria, moriaCorner);
            NetherPortalBlock portal = (NetherPortalBlock) Blocks.NETHER_PORTAL;
            // The first outbound request for a frame with no pair is expected to create a Nether
            // counterpart and store the pair.
            TeleportTransition out = portal.getPortalDestination(moria, one, moriaCorner);
            helper.assertTrue(out != null && out.newLevel() == nether, "Moria portal leads to Nether");
            one.teleport(out);
            helper.assertTrue(one.level() == nether, "Actual outbound player transfer");

            NetherLinks links = NetherLinks.get(server);
            // Looks up the pair whose Moria frame contains moriaCorner; its counterpart must not
            // include netherSpot, because counterpart placement skips spots with a portal within
            // 32 blocks.
            NetherLinks.Pair pair = links.find(moriaCorner, true);
            helper.assertTrue(pair != null && !pair.nether().contains(netherSpot), "Dedicated Nether portal does not capture pre-existing vanilla portal");
            helper.assertTrue(ordinaryFrame.equals(NetherTravel.frame(nether, netherSpot)), "Existing vanilla frame unchanged");

            // The linked counterpart returns exactly and specifically to the original portal.
            TeleportTransition back = portal.getPortalDestination(nether, one, pair.nether().corner());
            helper.assertTrue(back != null && back.newLevel() == moria, "Linked Nether portal returns to Moria");
            one.teleport(back);
            // A squared distance under 16 means the player lands within 4 blocks of the original
            // frame's bottom cell.
            helper.assertTrue(one.level() == moria && one.position().distanceToSqr(Vec3.atBottomCenterOf(moriaCorner)) < 16, "Returns to exact original player-built portal");

            // A second Moria frame receives its own counterpart.
            buildFrame(moria, secondCorner, Direction.Axis.Z, 4, 5);
            light(moria, secondCorner);
            one.setPos(Vec3.atBottomCenterOf(secondCorner));
            TeleportTransition secondOut = portal.getPortalDestination(moria, one, secondCorner);
            NetherLinks.Pair secondPair = links.find(secondCorner, true);
            helper.assertTrue(secondOut != null && secondPair != null && !secondPair.nether().equals(pair.nether()), "Nearby Moria frames have distinct Nether counterparts");
            // Checks that the stored Moria frame kept width 4, height 5 and the Z axis.
            helper.assertTrue(secondPair.moria().width() == 4 && secondPair.moria().height() == 5 && !secondPair.moria().alongX(), "Large rotated frames supported");

            // A different player using the linked Nether portal follows the pair, not the last player.
            ServerPlayer two = helper.makeMockServerPlayerInLevel();
            // A different player standing in the counterpart must still reach the first Moria
            // frame, because the route comes from the pair.
            move(two, nether, pair.nether().corner());
            TeleportTransition outTwo = portal.getPortalDestination(nether, two, pair.nether().corner());
            helper.assertTrue(outTwo != null && outTwo.newLevel() == moria && outTwo.position().distanceToSqr(Vec3.atBottomCenterOf(moriaCorner)) < 16, "Pair belongs to portal, not last player");

            // Destroying the original player-built portal breaks its route without silently creating a replacement.
            moria.setBlock(moriaCorner.below(), Blocks.AIR.defaultBlockState(), 3);
            helper.assertTrue(portal.getPortalDestination(nether, two, pair.nether().corner()) == null, "Destroyed original portal refuses return rather than rerouting");
            moria.setBlock(moriaCorner.below(), Blocks.OBSIDIAN.defaultBlockState(), 3);
            light(moria, moriaCorner);
            helper.assertTrue(portal.getPortalDestination(nether, two, pair.nether().corner()) != null, "Repairing and relighting original frame restores its link");

            // An expanded counterpart stays claimed by its link and refuses travel instead of falling back to vanilla routing.
            buildFrame(nether, pair.nether().corner(), pair.nether().axis(), 4, 3);
            light(nether, pair.nether().corner());
            BlockPos expandedCell = pair.nether().corner().relative(Direction.get(Direction.AxisDirection.POSITIVE, pair.nether().axis()), 3);
            helper.assertTrue(NetherTravel.handles(nether, expandedCell) && portal.getPortalDestination(nether, two, expandedCell) == null, "Expanded counterpart cannot leak to vanilla Overworld routing");
            // Restores the 2 by 3 counterpart so the pair matches again for the later checks.
            buildFrame(nether, pair.nether().corner(), pair.nether().axis(), 2, 3);
            light(nether, pair.nether().corner());

            // A resized source frame refuses travel until its original dimensions are restored.
            buildFrame(moria, moriaCorner, Direction.Axis.X, 4, 3);
            light(moria, moriaCorner);
            move(one, moria, moriaCorner);
            helper.assertTrue(portal.getPortalDestination(moria, one, moriaCorner) == null, "Modified source frame refuses outbound travel until restored");
            buildFrame(moria, moriaCorner, Direction.Axis.X, 2, 3);
            light(moria, moriaCorner);
            helper.assertTrue(portal.getPortalDestination(moria, one, moriaCorner) != null, "Restored dimensions keep the original pair");

            // Persistence round trip of the stored pairs.
            JsonElement json = NetherLinks.CODEC.encodeStart(JsonOps.INSTANCE, links).getOrThrow();
            NetherLinks restored = NetherLinks.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
            helper.assertTrue(restored.size() == 2
                    && restored.find(moriaCorner, true).equals(pair)
                    && restored.find(secondPair.nether().corner(), false).equals(secondPair),
                    "Persistent pair data round trip");
            // Writes the data storage to disk and waits for the write to finish.
            server.overworld().getDataStorage().saveAndJoin();

            // Vanilla finds and creates only ordinary portals, never any player-built counterpart/frame.
            Optional<BlockPos> nearest = nether.getPortalForcer().findClosestPortalPosition(pair.nether().corner(), true, nether.getWorldBorder());
            helper.assertTrue(nearest.isEmpty() || links.find(nearest.get(), false) == null, "Vanilla Overworld searches exclude Moria counterparts");
            // Asks vanilla for a new portal at the counterpart corner; it must land outside the
            // linked frame and leave that frame lit and unchanged.
            Optional<BlockUtil.FoundRectangle> ordinary = nether.getPortalForcer().createPortal(pair.nether().corner(), Direction.Axis.X);
            helper.assertTrue(ordinary.isPresent() && !pair.nether().contains(ordinary.get().minCorner), "Vanilla portal creation avoids linked frames");
            helper.assertTrue(pair.nether().equals(NetherTravel.frame(nether, pair.nether().corner())), "Linked frame survives ordinary portal creation");

            // Ordinary Nether portals still return to the Overworld.
            move(two, nether, netherSpot);
            TeleportTransition vanillaBack = portal.getPortalDestination(nether, two, netherSpot);
            helper.assertTrue(vanillaBack != null && vanillaBack.newLevel() == server.overworld(), "Unlinked Nether portal still returns to Overworld");

            Moria.LOG.info("MORIA NETHER PASS: ignition, actual outbound/return, distinct pairs, multiple players, broken/repaired frame, persistence and vanilla route isolation");
            // Ends the test; without this call the test keeps ticking until it times out.
            helper.succeed();
        });
    }
}
