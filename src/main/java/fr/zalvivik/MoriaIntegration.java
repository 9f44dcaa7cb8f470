/*
 * Runs a game test that first checks the depths dimension is registered with its own generator and
 * a 1:1 coordinate scale, then checks that a distant chunk load is scheduled without blocking.
 * After that, a tick-driven state machine waits for portal pairs to be discovered and sends a mock
 * player through one pair and back. Phase state lives in one-element arrays shared with the tick
 * lambda. Before each crossing, lava, gravel, stone and a missing floor are placed around the
 * destination gate, so the arrival must be made safe.
 */
package fr.zalvivik;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

/** Exercises the live-world portal contract: discovery, persistence and safe arrivals in both directions. */
public final class MoriaIntegration {
    /**
     * At two blocks either side of the gate along Z, removes the floor below, blocks gate level
     * with deepslate, puts lava one above and gravel three above; flag 3 notifies neighbours and
     * clients.
     */
    private static void obstruct(ServerLevel level, BlockPos gate) {
        for (int dz : new int[] {-2, 2}) {
            level.setBlock(gate.offset(0, -1, dz), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(gate.offset(0, 0, dz), Blocks.DEEPSLATE.defaultBlockState(), 3);
            level.setBlock(gate.offset(0, 1, dz), Blocks.LAVA.defaultBlockState(), 3);
            level.setBlock(gate.offset(0, 3, dz), Blocks.GRAVEL.defaultBlockState(), 3);
        }
    }

    private static void checkArrival(GameTestHelper h, ServerPlayer player, BlockPos gate) {
        ServerLevel level = player.level();
        BlockPos p = player.blockPosition();
        // A squared distance under 16 means the player landed within four blocks of the gate's
        // bottom centre.
        h.assertTrue(player.position().distanceToSqr(Vec3.atBottomCenterOf(gate)) < 16.0,
                "Arrival stays beside the same linked gate");
        h.assertTrue(level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir(),
                "Obstructed arrival is excavated with headroom");
        h.assertTrue(level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP),
                "Missing floor is replaced before teleporting");
        h.assertTrue(level.getFluidState(p).isEmpty() && level.getFluidState(p.above()).isEmpty(),
                "Arrival is dry despite lava obstruction");
        h.assertTrue(level.getBlockState(gate).is(Moria.GATE.get()), "Paired portal remains active");
    }

    public static void test(net.minecraft.gametest.framework.GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        h.assertTrue(server.getLevel(Moria.DEPTHS) != null, "Custom dimension is registered");
        h.assertTrue(server.getLevel(Moria.DEPTHS).getChunkSource().getGenerator() instanceof MoriaGenerator,
                "Custom generator is active");
        h.assertTrue(server.getLevel(Moria.DEPTHS).dimensionType().coordinateScale() == 1.0,
                "Dimension coordinate scale is one");
        // Chunk 12000,12000 is far from spawn, so it should be unloaded at start and force real
        // generation.
        ChunkPos probe = new ChunkPos(12_000, 12_000);
        ServerLevel overworld = server.overworld();
        h.assertTrue(overworld.getChunkSource().getChunkNow(probe.x(), probe.z()) == null,
                "Async probe starts unloaded");
        // The returned future must still be pending right after the call, which shows the work
        // runs while ticks continue.
        var pending = PortalNetwork.loadForSearch(overworld, probe);
        h.assertTrue(!pending.isDone(), "Remote terrain scheduling returns before generation completes");
        h.addCleanup(passed -> overworld.getChunkSource()
                .removeTicketWithRadius(net.minecraft.server.level.TicketType.PORTAL, probe, 0));

        // Insertion order is kept; each packed key for the 3x3 grid around chunk 0,0 maps to true
        // when it is fed into the depths (x below zero) and false when fed into the overworld.
        Map<Long, Boolean> origins = new java.util.LinkedHashMap<>();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            long key = ChunkPos.pack(x, z);
            origins.put(key, x < 0);
            ServerLevel level = x < 0 ? server.getLevel(Moria.DEPTHS) : server.overworld();
            // Both dimensions derive their candidate chunk from the overworld seed; a radius-2
            // ticket keeps it loaded until cleanup.
            ChunkPos chunk = PortalNetwork.candidate(server.overworld().getSeed(), key);
            level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 2);
            h.addCleanup(passed -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 2));
        }
        // Lambdas can only capture effectively final locals, so mutable test state is held in
        // one-element arrays.
        int[] phase = {0};
        int[] ticks = {0};
        ServerPlayer[] player = {null};
        PortalData.Pair[] chosen = {null};
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            ticks[0]++;
            // Every 100 ticks while still pending, the load is requested again; the new future is
            // discarded, and only the first one is checked.
            if (ticks[0] % 100 == 0 && !pending.isDone()) PortalNetwork.loadForSearch(overworld, probe);
            if (phase[0] == 0) {
                PortalData data = PortalData.get(server);
                // Phase 0 waits until the probe finished, at least one pair exists, and every
                // origin key is known to the portal data.
                if (!pending.isDone() || data.pairs.isEmpty() || !origins.keySet().stream().allMatch(data::known)) return;
                h.assertTrue(pending.join().isSuccess(), "Async terrain completes while server ticks continue");
                h.assertTrue(data.pairs.keySet().stream().anyMatch(key -> Boolean.TRUE.equals(origins.get(key))),
                        "Exploring the depths creates a validated exit in an Overworld cave");
                h.assertTrue(data.pairs.keySet().stream().anyMatch(key -> Boolean.FALSE.equals(origins.get(key))),
                        "New Overworld chunks automatically create gates");
                // Takes the first pair in the map's iteration order for the rest of the test.
                PortalData.Pair pair = data.pairs.values().iterator().next();
                chosen[0] = pair;
                h.assertTrue(pair.overworld().getX() == pair.depths().getX()
                        && pair.overworld().getZ() == pair.depths().getZ(), "Portal pair preserves exact X/Z");
                h.assertTrue(server.overworld().getBlockState(pair.overworld()).is(Moria.GATE.get()),
                        "Overworld portal is active");
                ServerLevel depths = server.getLevel(Moria.DEPTHS);
                h.assertTrue(depths.getBlockState(pair.depths()).is(Moria.GATE.get()), "Depths portal is active");
                h.assertTrue(depths.getBlockState(pair.depths().above(15)).isAir(), "Portal opens into a cavern");
                // Blocking the +2 Z spot with stone means prepareArrival must pick the already
                // clear -2 Z spot rather than dig out the stone.
                BlockPos preferred = pair.depths().offset(0, 0, 2);
                depths.setBlock(preferred, Blocks.STONE.defaultBlockState(), 3);
                h.assertTrue(PortalNetwork.prepareArrival(depths, pair.depths()).equals(pair.depths().offset(0, 0, -2)),
                        "Use an already clear alternative before excavating");
                h.assertTrue(depths.getBlockState(preferred).is(Blocks.STONE),
                        "A clear alternative leaves obstacles untouched");
                // Encodes to JSON and decodes back, so both pairs and rejected entries must
                // survive the codec unchanged.
                JsonElement json = PortalData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
                PortalData decoded = PortalData.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
                h.assertTrue(decoded.pairs.equals(data.pairs) && decoded.rejected.equals(data.rejected),
                        "Portal persistence round trip");
                // Flushes saved data to disk and waits for the write to finish.
                server.overworld().getDataStorage().saveAndJoin();
                obstruct(depths, pair.depths());
                // obstruct filled both sides with deepslate; the chest with three diamonds
                // replaces the +2 side, so the arrival has to excavate -2 and leave the chest
                // intact.
                depths.setBlock(preferred, Blocks.CHEST.defaultBlockState(), 3);
                ((ChestBlockEntity) depths.getBlockEntity(preferred)).setItem(0, new ItemStack(Items.DIAMOND, 3));
                player[0] = h.makeMockServerPlayerInLevel();
                player[0].setPos(Vec3.atBottomCenterOf(pair.overworld()));
                // Touching the overworld gate starts the crossing; phase 1 returns early until the
                // player is in the depths.
                PortalNetwork.touch(player[0], pair.overworld());
                phase[0] = 1;
                ticks[0] = 0;
            } else if (phase[0] == 1) {
                if (!player[0].level().dimension().equals(Moria.DEPTHS)) return;
                checkArrival(h, player[0], chosen[0].depths());
                BlockEntity chest = player[0].level().getBlockEntity(chosen[0].depths().offset(0, 0, 2));
                h.assertTrue(chest instanceof ChestBlockEntity c && c.getItem(0).getCount() == 3,
                        "Prefer the other side to preserve an obstructing chest and its contents");
                phase[0] = 2;
                ticks[0] = 0;
            } else if (phase[0] == 2 && ticks[0] > 110) {
                obstruct(server.overworld(), chosen[0].overworld());
                // Removes the overworld gate block itself; checkArrival later requires it to be a
                // gate again, so the return trip must restore it.
                server.overworld().setBlock(chosen[0].overworld(), Blocks.AIR.defaultBlockState(), 3);
                player[0].setPos(Vec3.atBottomCenterOf(chosen[0].depths()));
                PortalNetwork.touch(player[0], chosen[0].depths());
                phase[0] = 3;
                ticks[0] = 0;
            } else if (phase[0] == 3) {
                if (!player[0].level().dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) return;
                checkArrival(h, player[0], chosen[0].overworld());
                Moria.LOG.info("MORIA INTEGRATION PASS: automatic discovery from BOTH dimensions, natural cave gates, "
                        + "exact 1:1, persistence, forced safe arrivals through stone/lava/gravel and missing floors, "
                        + "player outbound and return. {}", PortalNetwork.status(server));
                // No branch matches phase 4, so later ticks do nothing after success.
                phase[0] = 4;
                h.succeed();
            }
        });
    }
}
