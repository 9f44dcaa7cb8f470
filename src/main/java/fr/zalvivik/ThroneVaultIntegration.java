/*
 * Game test for the throne vault. It scans outward in square rings of layout cells for the first
 * throne site in the depths dimension, force-loads the chunks around the throne, and polls each
 * tick until the generated king stands in its room. run then works through one fixed sequence on
 * shared state: the vault record, a survival player whose embedded channel captures outbound
 * packets, and the reward chest. The sequence covers rotation geometry, the sealed shell, boss
 * binding, bypass attempts, the death and deferred reward, persistence, and the timed gate
 * opening, which is checked through delayed callbacks. The last callback passes the same vault,
 * player and chest on to the reset test.
 */
package fr.zalvivik;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Coordinates are declared by the shared vault object, so the probe verifies real positions
 * without hardcoding each shell voxel.
 */
public final class ThroneVaultIntegration {
    /**
     * Searches up to radius 39 and fails the test if no throne is found. The real checks wait
     * until the chunk load finishes and the king entity exists.
     */
    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(Moria.DEPTHS);
        Terrain terrain = new Terrain(level.getSeed(), MoriaConfig.cavernScale);
        WorldLayout.Site found = null;
        search:
        for (int radius = 0; radius < 40; ++radius) {
            for (int x = -radius; x <= radius; ++x) {
                for (int z = -radius; z <= radius; ++z) {
                    // Visits only the ring's perimeter, because interior cells were covered at
                    // smaller radii: radius 0 is just cell (0, 0), and radius 1 is the eight cells
                    // around it.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    WorldLayout.Site s = WorldLayout.site(level.getSeed(), x, z, terrain);
                    if (s != null && s.kind() == WorldLayout.Kind.THRONE) {
                        found = s;
                        break search;
                    }
                }
            }
        }
        h.assertTrue(found != null, "Throne exists");
        WorldLayout.Site site = found;
        ChunkPos chunk = ChunkPos.containing(FallenKing.thronePosition(site));
        // Forces a radius-4 chunk area around the throne; the cleanup releases the same ticket
        // type and radius when the test ends.
        CompletableFuture<?> ready = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED, chunk, 4);
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.FORCED, chunk, 4));
        // A one-element array lets the tick lambda flip the flag; once it is set, run is never
        // started a second time.
        boolean[] done = {false};
        h.onEachTick(() -> {
            LockSupport.parkNanos(5_000_000L);
            if (done[0] || !ready.isDone()) return;
            // join rethrows if the chunk load completed exceptionally.
            ready.join();
            List<FallenKing> kings = level.getEntitiesOfClass(FallenKing.class, KingIntro.room(site));
            // The king may appear after the chunks load, so an empty room just means polling again
            // on the next tick.
            if (kings.isEmpty()) return;
            done[0] = true;
            run(h, level, site, kings.getFirst());
        });
    }

    private static void run(GameTestHelper h, ServerLevel level, WorldLayout.Site site, FallenKing king) {
        ThroneVaultData data = ThroneVaultData.get(level.getServer());
        // bind links the king to its vault record; AI is disabled so the boss does not move during
        // the checks below.
        ThroneVaultData.Vault v = ThroneVault.bind(king);
        king.setNoAi(true);
        h.assertTrue(v != null && v.opened() < 0L, "Generated king owns a locked vault");
        for (int rotation = 0; rotation < 4; ++rotation) {
            // A detached vault at an arbitrary origin, never stored, tests the pure coordinate
            // math for each rotation.
            ThroneVaultData.Vault rotated = new ThroneVaultData.Vault(new BlockPos(-101, -50, 203), rotation, -1L);
            // Values sit on and one step inside each face of the box; each must lie inside and
            // round-trip through a and b.
            for (int a : new int[]{59, 60, 61, 83, 84, 85}) for (int b : new int[]{-12, -11, 0, 11, 12}) for (int y : new int[]{-2, -1, 1, 13, 14, 15}) {
                BlockPos p = rotated.pos(a, y, b);
                h.assertTrue(rotated.contains(p) && rotated.a(p) == a && rotated.b(p) == b,
                        "Bounds include every face in all rotations");
            }
            // along 58 and height 16 lie one step beyond the box, on the hall side and above the
            // ceiling.
            h.assertTrue(!rotated.contains(rotated.pos(58, 5, 0)) && !rotated.contains(rotated.pos(72, 16, 0)),
                    "Bounds exclude combat hall and exterior");
        }
        // Walks the whole box of the real vault but checks only the cells ThroneVault.shell marks.
        // Door cells must hold the gate block and all other shell cells the seal.
        for (int a = 59; a <= 85; ++a) for (int b = -12; b <= 12; ++b) for (int y = -2; y <= 15; ++y) {
            if (!ThroneVault.shell(a, y, b)) continue;
            BlockPos p = v.pos(a, y, b);
            BlockState s = level.getBlockState(p);
            h.assertTrue(s.is(ThroneVault.door(a, y, b) ? Moria.ROYAL_GATE.get() : Moria.ROYAL_SEAL.get()),
                    "Continuous double shell including floor and ceiling: " + p);
            // A negative destroy speed makes the block unbreakable by players.
            h.assertTrue(s.getDestroySpeed(level, p) < 0.0F
                            && s.getPistonPushReaction() == PushReaction.IMMOVEABLE
                            && !s.getCollisionShape(level, p).isEmpty(),
                    "Seal cannot be mined, pushed or walked through");
            h.assertTrue(s.is(BlockTags.WITHER_IMMUNE) && s.is(BlockTags.DRAGON_IMMUNE),
                    "Destructive mobs cannot remove seals");
        }

        // Round-trips only the king's additional save data into a fresh entity, then compares the
        // stored vault origin and rotation fields.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        king.addAdditionalSaveData(saved);
        FallenKing copy = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.COMMAND);
        copy.readAdditionalSaveData(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
        h.assertTrue(v.origin().equals(copy.vaultOrigin) && v.rotation() == copy.vaultRotation,
                "Boss retains exact vault binding after NBT reload");
        copy.discard();
        // The record must still be locked after the copy is discarded.
        h.assertTrue(data.vaults.get(v.origin()).opened() < 0L, "Discarding a boss does not unlock rewards");
        // A command-spawned king at the same spot carries no vault binding, so its death must
        // leave the vault locked.
        FallenKing fake = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.COMMAND);
        fake.setPos(king.position());
        fake.setHealth(0.0F);
        fake.die(level.damageSources().genericKill());
        fake.discard();
        h.assertTrue(data.vaults.get(v.origin()).opened() < 0L,
                "Nearby summoned king cannot unlock the generated treasury");

        // Builds a real server player on an in-memory connection. The EmbeddedChannel keeps every
        // outbound packet so openingCues can read them, and the cleanup removes the player and
        // releases the channel.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "vault-test"), false);
        ServerPlayer player = new ServerPlayer(level.getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // Marks the client as loaded, as a real client would after joining.
        player.connection.handleAcceptPlayerLoad(new ServerboundPlayerLoadedPacket());
        h.addCleanup(ok -> {
            level.getServer().getPlayerList().remove(player);
            channel.finishAndReleaseAll();
        });
        // Teleports straight into the interior at along 72, skipping the gate.
        player.teleport(new TeleportTransition(level, Vec3.atBottomCenterOf(v.pos(72, 1, 0)), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        // Height -1 lies below the player's feet inside the shell box; survival breaking of it
        // must be refused.
        h.assertTrue(!player.gameMode.destroyBlock(v.pos(72, -1, 0)), "Server refuses floor mining");

        // A right-click with an empty hand on the block at along 80, height 1 must fail while the
        // player is still inside.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(v.pos(80, 1, 0)), Direction.UP, v.pos(80, 1, 0), false);
        h.assertTrue(player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit)
                == InteractionResult.FAIL, "Teleported player cannot open reward chest before eviction");
        // One vault tick must push the player out of the box. The player is then parked at along
        // 40, outside the box that starts at 59, for the timed checks.
        ThroneVault.tick(level.getServer());
        h.assertTrue(!v.contains(player.blockPosition()), "Teleport bypass is ejected");
        player.teleportTo(v.pos(40, 8, 0).getX() + 0.5, v.pos(40, 8, 0).getY(), v.pos(40, 8, 0).getZ() + 0.5);

        // A gold block on the reward spot stands in for player building. The set of existing item
        // entities lets the death check ignore drops that were already there.
        BlockPos rewardPos = KingRewards.position(v);
        h.assertTrue(level.getBlockState(rewardPos).isAir(), "No royal reward chest before victory");
        level.setBlock(rewardPos, Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        Set<UUID> droppedBefore = level.getEntitiesOfClass(ItemEntity.class, KingIntro.room(site)).stream()
                .map(Entity::getUUID).collect(Collectors.toSet());
        // Real death of the bound king must add no item entities, must flag the vault
        // rewardPending, and must leave the gold block untouched because the chest is deferred.
        king.setHealth(0.0F);
        king.die(level.damageSources().genericKill());
        h.assertTrue(level.getEntitiesOfClass(ItemEntity.class, KingIntro.room(site)).stream()
                .allMatch(item -> droppedBefore.contains(item.getUUID())), "Generated king leaves no loose loot on death");
        ThroneVaultData.Vault pending = data.vaults.get(v.origin());
        h.assertTrue(pending.rewardPending() && level.getBlockState(rewardPos).is(Blocks.GOLD_BLOCK),
                "Victory records deferred reward without overwriting player construction");
        // The codec round trip must keep the pending flag, so a save between the death and the
        // placement loses no chest.
        Tag pendingSave = ThroneVaultData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        h.assertTrue(ThroneVaultData.CODEC.parse(NbtOps.INSTANCE, pendingSave).getOrThrow().vaults.get(v.origin()).rewardPending(),
                "Pending chest survives saving before placement");
        // Clearing the spot lets place put the chest down; afterwards the record must show the
        // flag cleared.
        level.setBlock(rewardPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        KingRewards.place(level, pending);


        // opened holds the tick at which the gate starts opening, not the death tick. The equality
        // holds because game time does not advance within this callback.
        ThroneVaultData.Vault opened = data.vaults.get(v.origin());
        long time = opened.opened();
        // The treasury opens 60 ticks after the royal death.
        h.assertTrue(time == level.getGameTime() + ThroneVault.DEATH_PAUSE, "Actual royal death schedules opening after the death pause");
        h.assertTrue(!opened.rewardPending(), "Chest placement is recorded once");
        // The cast assumes a randomizable container entity at the spot; a null entity passes the
        // cast and then fails the assert.
        RandomizableContainerBlockEntity reward = (RandomizableContainerBlockEntity) level.getBlockEntity(rewardPos);
        // The loot table must still be set, meaning nothing has been rolled yet.
        h.assertTrue(reward != null && KingRewards.TABLE.equals(reward.getLootTable()),
                "Royal chest retains an unrolled chest-context loot table");
        h.assertTrue(ThroneVault.blocked(player, rewardPos), "Royal chest remains inaccessible while gate is opening");
        // On a second death callback, defeat returns the existing record, so the opening tick
        // stays as stored.
        king.die(level.damageSources().genericKill());
        h.assertTrue(data.vaults.get(v.origin()).opened() == time, "Repeated death callback does not restart opening");
        // openingCues drains the channel, so each later call counts only packets sent since the
        // previous call.
        h.assertTrue(openingCues(channel) == 0, "Camera stays on the dying king instead of cutting immediately");

        Tag encoded = ThroneVaultData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        ThroneVaultData restored = ThroneVaultData.CODEC.parse(NbtOps.INSTANCE, encoded).getOrThrow();
        // Record equality compares all four fields, including opened and the cleared pending flag.
        h.assertTrue(restored.vaults.get(v.origin()).equals(opened), "World persistence retains victory and animation start");

        // Delays count from now, and opened is now plus the death pause, so tick 59 is still
        // inside the pause and no gate row has moved yet.
        h.runAfterDelay(59L, () -> {
            h.assertTrue(openingCues(channel) == 0, "No camera cue during the death pause");
            h.assertTrue(ThroneVault.rows(opened, level.getGameTime()) == 0 && ThroneVault.blocked(player, rewardPos),
                    "Gate and treasury stay sealed during the death pause");
        });
        // Just past the pause, exactly one cue must have been sent since the last drain.
        h.runAfterDelay(62L, () -> h.assertTrue(openingCues(channel) == 1,
                "Nearby player receives exactly one delayed opening cinematic cue"));
        // About 50 ticks into the opening, the gate must be partly raised: the row at height 1 is
        // open while height 8 still holds gate.
        h.runAfterDelay(110L, () -> {
            h.assertTrue(openingCues(channel) == 0, "Opening cue is not repeated on subsequent ticks");
            int rows = ThroneVault.rows(opened, level.getGameTime());
            h.assertTrue(rows > 0 && rows < 8, "Gate rises progressively");
            h.assertTrue(level.getBlockState(v.pos(59, 1, 0)).isAir()
                    && level.getBlockState(v.pos(59, 8, 0)).is(Moria.ROYAL_GATE.get()), "Bottom opens while upper gate still hangs");
        });
        // Well after the opening, every gate cell must be air: two deep at along 59 and 60,
        // heights 1 to 8, across -3 to 3.
        h.runAfterDelay(175L, () -> {
            for (int along = 59; along <= 60; ++along) for (int height = 1; height <= 8; ++height) for (int across = -3; across <= 3; ++across) {
                h.assertTrue(level.getBlockState(v.pos(along, height, across)).isAir(), "Entire gate opens after victory");
            }
            h.assertTrue(!ThroneVault.blocked(player, v.pos(80, 1, 0)), "Rewards accessible after opening");
            // After victory the envelope floor is plain deepslate bricks again.
            h.assertTrue(level.getBlockState(v.pos(72, -1, 0)).is(Blocks.DEEPSLATE_BRICKS), "Envelope unlocks after victory");
            verifyRewards(h, level, reward, player);

            // A player may remove the royal chest like any other reward; no replacement may appear later.
            level.setBlock(rewardPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            KingRewards.place(level, data.vaults.get(v.origin()));
            h.assertTrue(level.getBlockState(rewardPos).isAir(), "Removing a claimed reward chest never generates a replacement");

            // A seal in a chunk loaded after victory must be opened from the persisted state.
            BlockPos gate = v.pos(59, 1, 0);
            level.setBlock(gate, Moria.ROYAL_GATE.get().defaultBlockState(), Block.UPDATE_ALL);
            ThroneVault.onChunk(level, ChunkPos.containing(gate));
            h.runAfterDelay(2L, () -> {
                h.assertTrue(level.getBlockState(gate).isAir(), "Late loaded seal opens from persisted victory");
                // The completed event must be final: later player construction is not vault state.
                level.setBlock(gate, Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                ThroneVault.apply(level, opened, ChunkPos.containing(gate));
                h.assertTrue(level.getBlockState(gate).is(Blocks.GOLD_BLOCK), "Later player building survives reconciliation");

                Moria.LOG.info("Throne vault: sealed envelope, no bypass, boss binding, persistence, progressive gate and cinematic packet verified");
                // Hands the same vault, player and chest to the reset test, which continues inside
                // this test.
                ThroneResetIntegration.test(h, level, v, player, reward);
            });
        });
    }

    /**
     * Flushes pending tasks, then reads and removes every queued outbound message, counting block
     * event packets whose first parameter is 1.
     */
    private static int openingCues(EmbeddedChannel channel) {
        channel.runPendingTasks();
        int cues = 0;
        Object packet;
        while ((packet = channel.readOutbound()) != null) {
            if (packet instanceof ClientboundBlockEventPacket event && event.getB0() == 1) cues++;
        }
        return cues;
    }

    /**
     * Takes one of two paths, chosen by the chest block's registry namespace. A vanilla chest is
     * rolled for the first player, checked, emptied and handed to place again, which must not
     * refill it. A lootr chest is checked per player through LootrAPI.getInventory, looked up by
     * reflection.
     */
    private static void verifyRewards(GameTestHelper h, ServerLevel level, RandomizableContainerBlockEntity chest, ServerPlayer first) {
        if (!BuiltInRegistries.BLOCK.getKey(chest.getBlockState().getBlock()).getNamespace().equals("lootr")) {
            chest.unpackLootTable(first);
            assertRoyalLoot(h, chest);
            chest.clearContent();
            // Finds the stored vault whose reward position equals this chest; orElseThrow fails
            // the test if none matches.
            KingRewards.place(level, ThroneVaultData.get(level.getServer()).vaults.values().stream()
                    .filter(v -> KingRewards.position(v).equals(chest.getBlockPos())).findFirst().orElseThrow());
            h.assertTrue(chest.isEmpty(), "Shared vanilla chest is not refilled");
            Moria.LOG.info("Royal reward chest: vanilla loot verified; no duplicated ground drops or refill");
            return;
        }

        try {
            Class<?> api = Class.forName("noobanidus.mods.lootr.common.api.LootrAPI");
            Class<?> provider = Class.forName("noobanidus.mods.lootr.common.api.data.ILootrInfoProvider");
            Method inventory = api.getMethod("getInventory", provider, ServerPlayer.class);
            // A second survival player, placed at the first player's position, so both are served
            // by the same chest.
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "royal-second"), false);
            ServerPlayer player = new ServerPlayer(level.getServer(), h.getLevel(), cookie.gameProfile(), cookie.clientInformation());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new EmbeddedChannel(connection);
            level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
            player.setGameMode(GameType.SURVIVAL);
            h.addCleanup(ok -> level.getServer().getPlayerList().remove(player));
            player.teleport(new TeleportTransition(level, first.position(), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
            // getInventory is static, hence the null receiver, and each call yields the inventory
            // for the given player.
            Container firstInventory = (Container) inventory.invoke(null, chest, first);
            Container secondInventory = (Container) inventory.invoke(null, chest, player);
            h.assertTrue(firstInventory != secondInventory, "Lootr gives each player a distinct inventory");
            assertRoyalLoot(h, firstInventory);
            assertRoyalLoot(h, secondInventory);
            firstInventory.clearContent();
            h.assertTrue(!secondInventory.isEmpty(), "Taking one player's royal loot does not take the other player's loot");
            // Reopening for the first player must return the inventory cleared above, not a fresh
            // roll.
            Container reopened = (Container) inventory.invoke(null, chest, first);
            h.assertTrue(reopened.isEmpty(), "Reopening Lootr chest never grants the first player a second reward");
            Moria.LOG.info("Royal reward chest: REAL LOOTR PASS — independent rewards for two players, no refill on reopening");
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Lootr integration failed", ex);
        }
    }

    /**
     * Each of the seven items must appear in at least one slot; counts and extra items are not
     * checked.
     */
    private static void assertRoyalLoot(GameTestHelper h, Container inventory) {
        for (Item item : List.of(Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS,
                Items.NETHERITE_BOOTS, Items.NETHERITE_SWORD, Items.ELYTRA, Items.NETHER_STAR)) {
            boolean found = false;
            for (int slot = 0; slot < inventory.getContainerSize(); ++slot) {
                if (inventory.getItem(slot).is(item)) found = true;
            }
            h.assertTrue(found, "Royal reward retained in chest: " + item);
        }
    }
}
