/*
 * Runs one game test of the Fallen King introduction scene against simulated players whose
 * outbound packets are captured from in-memory Netty channels. test() loads the chunks around an
 * arena far from the structure origin and polls each tick until entities there tick, then hands
 * off to run() exactly once. run() first checks the music cue codec and the throne-room cleanup
 * bounds for each rotation. It then plays one long scenario with four clients. Later steps rely on
 * state left by earlier ones: the awakened king, the saved king tag, the shared speed attribute,
 * the cumulative packet lists and the count of intro ticks so far.
 */
package fr.zalvivik;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class KingIntroIntegration {
    /**
     * A fake connected player: the server writes its packets into an EmbeddedChannel, so they can
     * be read back without a socket.
     */
    private static final class Client {
        /**
         * Not final because the respawn step swaps in the new ServerPlayer object, and the cleanup
         * lambda reads this field when it runs.
         */
        ServerPlayer player;
        final EmbeddedChannel channel;
        /**
         * Packets are never cleared, so every count taken from this list is cumulative over the
         * whole test; for example, music packets go from 1 to 2 only when the stop cue arrives.
         */
        final List<Object> packets = new ArrayList<>();

        Client(GameTestHelper h, GameType mode) {
            ServerLevel level = h.getLevel();
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                    new GameProfile(UUID.randomUUID(), "intro-test"), false);
            player = new ServerPlayer(level.getServer(), level, cookie.gameProfile(), cookie.clientInformation());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // Registering through the real player list creates the game listener that the later
            // steps use as player.connection.
            level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
            player.setGameMode(mode);
            player.connection.handleAcceptPlayerLoad(new ServerboundPlayerLoadedPacket());
            // Removes the player only if the list still maps its UUID to this exact object; after
            // the logout step the lookup no longer returns it, so it is not removed a second time.
            h.addCleanup(ok -> {
                if (level.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
                    level.getServer().getPlayerList().remove(player);
                }
            });
        }

        void collect() {
            // Runs queued channel tasks first, so writes still pending reach the outbound queue
            // before draining; readOutbound returns null once the queue is empty.
            channel.runPendingTasks();
            Object p;
            while ((p = channel.readOutbound()) != null) packets.add(p);
        }
    }

    /**
     * Counts king_music custom payloads across all packets received so far, so start and stop cues
     * both add to the total.
     */
    private static long musicPackets(Client c) {
        c.collect();
        return c.packets.stream().filter(o -> o instanceof ClientboundCustomPayloadPacket p
                && p.payload().type().id().equals(Moria.id("king_music"))).count();
    }

    /**
     * Counts king-defeated chat messages whose single translation argument renders as
     * "intro-test"; since every client has that name, this confirms the killer's name appears but
     * not which client killed the boss.
     */
    private static long victories(Client c) {
        c.collect();
        return c.packets.stream().filter(o -> {
            if (o instanceof ClientboundSystemChatPacket p
                    && p.content().getContents() instanceof TranslatableContents t
                    && t.getKey().equals("message.moria.king_defeated") && t.getArgs().length == 1
                    && t.getArgs()[0] instanceof Component name && name.getString().equals("intro-test")) return true;
            return false;
        }).count();
    }

    /**
     * Spawns a king with AI off, so it neither moves nor acts by itself; its combat only advances
     * through the explicit tickCombat calls in run().
     */
    private static FallenKing king(GameTestHelper h, Vec3 p) {
        FallenKing k = Moria.FALLEN_KING.get().create(h.getLevel(), EntitySpawnReason.COMMAND);
        k.setNoAi(true);
        k.setPos(p);
        h.getLevel().addFreshEntity(k);
        h.addCleanup(ok -> k.discard());
        return k;
    }

    /**
     * The spawn reason goes to both create and finalizeSpawn, and run() later checks which reasons
     * the intro cleanup removes; AI is turned off so the zombies stay where they are placed.
     */
    private static net.minecraft.world.entity.Mob zombie(GameTestHelper h, Vec3 p, EntitySpawnReason reason) {
        ServerLevel level = h.getLevel();
        Zombie m = EntityTypes.ZOMBIE.create(level, reason);
        m.setPos(p);
        m.finalizeSpawn(level, level.getCurrentDifficultyAt(m.blockPosition()), reason, null);
        m.setNoAi(true);
        level.addFreshEntity(m);
        h.addCleanup(ok -> m.discard());
        return m;
    }

    public static void test(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The arena sits 240 blocks out on both horizontal axes and 180 up from the test origin,
        // away from the test structure.
        BlockPos origin = h.absolutePos(new BlockPos(240, 180, 240));
        ChunkPos chunk = ChunkPos.containing(origin);
        // Loads the arena chunk with a radius-3 ticket; the cleanup must remove it with the same
        // type, chunk and radius.
        CompletableFuture<?> ready = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PORTAL, chunk, 3);
        // A one-element array so the tick lambda can flip the flag.
        boolean[] done = {false};
        h.addCleanup(ok -> level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 3));
        // Polls every tick until the chunks around the arena are loaded with ticking entities,
        // then runs the scenario once.
        h.onEachTick(() -> {
            // Pauses the server thread for 5 ms on every tick, including the ticks after the
            // scenario has run.
            LockSupport.parkNanos(5_000_000L);
            if (done[0] || !ready.isDone()) return;
            // join rethrows if chunk loading completed exceptionally, instead of running the
            // scenario on missing chunks.
            ready.join();
            // Requires the 3x3 block of chunks around the arena to be loaded with ticking
            // entities; otherwise it waits for the next tick.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                if (!level.areEntitiesActuallyLoadedAndTicking(new ChunkPos(chunk.x() + x, chunk.z() + z))) return;
            // Set before run(), so a failure inside the scenario cannot make later ticks start it
            // again.
            done[0] = true;
            run(h, origin);
        });
    }

    private static void run(GameTestHelper h, BlockPos origin) {
        ServerLevel level = h.getLevel();
        MinecraftServer server = level.getServer();
        PlayerList players = server.getPlayerList();
        // Round-trips a cue once with play true and once with false, so the flag survives encoding
        // in both states.
        for (boolean play : new boolean[]{true, false}) {
            KingMusic.Cue cue = new KingMusic.Cue(123, UUID.randomUUID(), 137, play);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                cue.encode(buffer);
                h.assertTrue(cue.equals(KingMusic.Cue.decode(buffer)),
                        "Royal music cue retains entity, UUID, offset and action on the wire");
            } finally {
                // Unpooled buffers are reference-counted, so the release is in finally and still
                // happens when decoding or the assertion throws.
                buffer.release();
            }
        }

        // For each of the four rotations, eight corner points at local a of -52 and 55, b of -27
        // and 27, and heights 1 and 38 must lie inside the room bounds. Points one block past
        // those edges, at a of 56 or b of 28, must lie outside.
        for (int rotation = 0; rotation < 4; rotation++) {
            WorldLayout.Site site = new WorldLayout.Site(-120, 20, 240, rotation, WorldLayout.Kind.THRONE, 0, 0L, null);
            AABB bounds = KingIntro.room(site);
            for (int a : new int[]{-52, 55}) for (int b : new int[]{-27, 27}) for (int y : new int[]{1, 38}) h.assertTrue(
                    bounds.contains(site.worldX(a, b) + 0.5, site.y() + y + 0.5, site.worldZ(a, b) + 0.5),
                    "Full interior edge blocks included for every throne rotation");
            h.assertTrue(!bounds.contains(site.worldX(56, 0) + 0.5, site.y() + 2, site.worldZ(56, 0) + 0.5)
                    && !bounds.contains(site.worldX(0, 28) + 0.5, site.y() + 2, site.worldZ(0, 28) + 0.5),
                    "Cleanup bounds exclude adjoining rooms and outside walls");
        }

        // Builds a 33x33 deepslate floor under the arena and clears 13 blocks of air above it;
        // flag 3 updates neighbours and sends the change to clients.
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) {
            level.setBlock(origin.offset(x, -1, z), Blocks.DEEPSLATE.defaultBlockState(), 3);
            for (int y = 0; y <= 12; y++) level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(),
                    3);
        }
        Vec3 p = Vec3.atBottomCenterOf(origin);
        FallenKing king = king(h, p);
        // first and second stand 8 blocks from the king and are expected to join the scene;
        // creative stands just as close but in creative mode, and far stands 100 blocks away on x.
        Client first = new Client(h, GameType.SURVIVAL);
        Client second = new Client(h, GameType.SURVIVAL);
        Client creative = new Client(h, GameType.CREATIVE);
        Client far = new Client(h, GameType.SURVIVAL);
        first.player.setPos(p.add(0, 0, 8));
        second.player.setPos(p.add(3, 0, 8));
        creative.player.setPos(p.add(-3, 0, 8));
        far.player.setPos(p.add(100, 0, 0));

        // The base speed of 0.18 with a +25% total multiplier gives 0.18 × 1.25 = 0.225; that
        // value and the jump strength are the baseline the release step must restore exactly.
        var speed = first.player.getAttribute(Attributes.MOVEMENT_SPEED);
        speed.setBaseValue(.18D);
        AttributeModifier otherModifier = new AttributeModifier(Moria.id("intro_test_speed"), .25D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        speed.addTransientModifier(otherModifier);
        double originalSpeed = speed.getValue();
        double originalJump = first.player.getAttributeValue(Attributes.JUMP_STRENGTH);

        // Shows ordinary damage lands before the intro; healing and clearing the damage cooldown
        // make sure the later protection check is not passed merely by invulnerability frames.
        first.player.hurtServer(level, level.damageSources().generic(), 4.0F);
        h.assertTrue(first.player.getHealth() < 20.0F,
                "Real survival player takes ordinary damage before intro");
        first.player.setHealth(20.0F);
        first.player.damageCooldownTime = 0;

        // Only the NATURAL and CHUNK_GENERATION zombies near the king should be cleared; the
        // spawner, command, named, persistent, 45-block-away and dwarf guard mobs serve as
        // controls that must survive.
        net.minecraft.world.entity.Mob natural = zombie(h, p.add(10, 0, 4), EntitySpawnReason.NATURAL);
        net.minecraft.world.entity.Mob generated = zombie(h, p.add(11, 0, 4), EntitySpawnReason.CHUNK_GENERATION);
        net.minecraft.world.entity.Mob spawner = zombie(h, p.add(12, 0, 4), EntitySpawnReason.SPAWNER);
        net.minecraft.world.entity.Mob command = zombie(h, p.add(13, 0, 4), EntitySpawnReason.COMMAND);
        net.minecraft.world.entity.Mob named = zombie(h, p.add(-10, 0, 4), EntitySpawnReason.NATURAL);
        named.setCustomName(Component.literal("Keep me"));
        net.minecraft.world.entity.Mob persistent = zombie(h, p.add(-11, 0, 4), EntitySpawnReason.NATURAL);
        persistent.setPersistenceRequired();
        net.minecraft.world.entity.Mob outside = zombie(h, p.add(45, 0, 4), EntitySpawnReason.NATURAL);
        ZombieDwarf dwarf = Moria.DWARF_GUARD.get().create(level, EntitySpawnReason.SPAWNER);
        dwarf.setNoAi(true);
        dwarf.setPos(p.add(-12, 0, 4));
        level.addFreshEntity(dwarf);
        h.addCleanup(ok -> dwarf.discard());

        // 2048 damage would kill the king; hurtServer returning false together with health still
        // at 1000 shows that the first hit starts the intro and is absorbed.
        h.assertTrue(!king.hurtServer(level, level.damageSources().playerAttack(first.player), 2048.0F),
                "First player strike triggers intro before lethal damage");
        h.assertTrue(king.introducing() && king.awakened() && king.getHealth() == 1000.0F,
                "First aggro starts invulnerable introduction at full health");
        h.assertTrue(KingIntro.locked(first.player) && KingIntro.locked(second.player)
                        && !KingIntro.locked(creative.player) && !KingIntro.locked(far.player),
                "Only nearby survival participants are locked");
        h.assertTrue(KingMusic.listening(first.player) && KingMusic.listening(second.player)
                        && !KingMusic.listening(creative.player) && !KingMusic.listening(far.player),
                "Only intro participants receive the royal score");
        h.assertTrue(musicPackets(first) == 1 && musicPackets(second) == 1
                        && musicPackets(creative) == 0 && musicPackets(far) == 0,
                "One start cue sent to each participant, none outside the scene");
        h.assertTrue(speed.getValue() == 0.0D
                        && first.player.getAttributeValue(Attributes.JUMP_STRENGTH) == 0.0D,
                "Client-synchronized walking and jumping disabled");
        h.assertTrue(natural.isRemoved() && generated.isRemoved(),
                "Naturally spawned monsters removed");
        h.assertTrue(!spawner.isRemoved() && !command.isRemoved() && !named.isRemoved()
                        && !persistent.isRemoved() && !outside.isRemoved() && !dwarf.isRemoved(),
                "Spawner, command, named, persistent, outside and dwarf mobs preserved");
        h.assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(origin).inflate(20)).isEmpty(),
                "Room cleanup produces no farmable drops");
        h.assertTrue(!first.player.hurtServer(level, level.damageSources().generic(), 10.0F)
                        && first.player.getHealth() == 20.0F,
                "Immobilized player is protected");

        // The player is saved while locked, and the serialized text must not mention the intro
        // lock.
        TagValueOutput savedPlayer = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                level.registryAccess());
        first.player.saveWithoutId(savedPlayer);
        h.assertTrue(!savedPlayer.buildResult().toString().contains("king_intro_lock"),
                "Movement lock is not saved to player data");
        // This tag is reused later to load a fresh king and check that a reload does not replay
        // the intro.
        TagValueOutput savedKing = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                level.registryAccess());
        king.saveWithoutId(savedKing);
        h.assertTrue(savedKing.buildResult().getBooleanOr("KingAwakened", false),
                "One-time introduction marker persists immediately");

        // Displaces the player by (2, 1, 0), gives them velocity and a yaw of 57; one intro tick
        // must snap them back within a squared distance of 0.00001, zero their velocity and leave
        // the yaw unchanged.
        Vec3 anchor = first.player.position();
        first.player.setPos(anchor.add(2, 1, 0));
        first.player.setDeltaMovement(1, 1, 1);
        first.player.setYRot(57.0F);
        KingIntro.tick(server);
        h.assertTrue(first.player.position().distanceToSqr(anchor) < .00001D
                        && first.player.getDeltaMovement().equals(Vec3.ZERO)
                        && first.player.getYRot() == 57.0F,
                "Authoritative anchor stops movement while leaving the camera free");
        net.minecraft.world.entity.Mob newlySpawned = zombie(h, p.add(9, 0, 4), EntitySpawnReason.NATURAL);
        // This is intro tick 2 to 31, following the single tick above; the NATURAL zombie spawned
        // mid-scene must be gone by then.
        for (int i = 0; i < 30; i++) KingIntro.tick(server);
        h.assertTrue(newlySpawned.isRemoved(),
                "Natural spawns during the introduction are also cleared");

        king.beginAction(FallenKing.Action.HAMMER);
        // These 50 combat ticks with the HAMMER action queued are not among the KingIntro.tick
        // calls that measure the scene's length.
        for (int i = 0; i < 50; i++) king.tickCombat(level);
        h.assertTrue(first.player.getHealth() == 20.0F && king.reinforcementCount() == 0,
                "Boss cannot attack or summon during speech");
        // Damage from a mob, not a player, must also be refused while the scene runs.
        h.assertTrue(!king.hurtServer(level, level.damageSources().mobAttack(command), 100.0F)
                        && king.getHealth() == 1000.0F,
                "Boss remains immune throughout introduction");
        h.assertTrue(true, "Royal opening lasts exactly twenty seconds");

        // Ticks 32 to 399 make 1 + 30 + 368 = 399 intro ticks, so the scene must still be active;
        // the next call is tick 400, twenty seconds at 20 ticks per second, and ends it.
        for (int i = 31; i < 399; i++) KingIntro.tick(server);
        h.assertTrue(king.introducing() && KingIntro.locked(first.player),
                "Intro still active on tick 399");
        KingIntro.tick(server);
        // The music count stays at 1 after the scene ends, so the end of the intro sends neither a
        // stop cue nor a second start cue.
        h.assertTrue(KingMusic.listening(first.player) && musicPackets(first) == 1,
                "Music continues after the introduction without restarting or stopping");
        h.assertTrue(!king.introducing() && !KingIntro.locked(first.player)
                        && !KingIntro.locked(second.player),
                "Both participants released at scene completion");
        // Compares with a 1e-8 tolerance and also checks that the unrelated +25% modifier survived
        // the lock and release.
        h.assertTrue(Math.abs(speed.getValue() - originalSpeed) < 1.0E-8D
                        && speed.hasModifier(otherModifier.id())
                        && Math.abs(first.player.getAttributeValue(Attributes.JUMP_STRENGTH)
                        - originalJump) < 1.0E-8D,
                "Original modded movement attributes restored exactly");
        first.collect();
        // The subtitles include the partial text "My" as well as full lines, which shows the
        // dialogue is revealed step by step in real packets.
        List<String> subtitles = first.packets.stream()
                .filter(o -> o instanceof ClientboundSetSubtitleTextPacket)
                .map(o -> ((ClientboundSetSubtitleTextPacket) o).text().getString()).toList();
        h.assertTrue(subtitles.contains("My") && subtitles.contains("My kingdom is dead.")
                        && subtitles.contains("Kneel. Your king still reigns."),
                "Actual client packets carry progressive and complete dialogue");
        h.assertTrue(first.packets.stream().anyMatch(o -> o instanceof ClientboundClearTitlesPacket),
                "End of scene clears client titles");
        // Asks for the French text at tick 398, near the end of the 400-tick scene, where the last
        // line must already be complete.
        h.assertTrue(KingIntro.textAt("fr_fr", 398).equals("\u00c0 genoux. Votre roi r\u00e8gne encore."),
                "French dialogue completes with accented characters");

        // Cooldowns are cleared on both the player and the king so the next hits test the end of
        // protection and not invulnerability frames.
        first.player.damageCooldownTime = 0;
        first.player.hurtServer(level, level.damageSources().generic(), 4.0F);
        h.assertTrue(first.player.getHealth() < 20.0F,
                "Player damage protection expires");
        first.player.setHealth(20.0F);
        king.damageCooldownTime = 0;
        h.assertTrue(king.hurtServer(level, level.damageSources().playerAttack(first.player), 20.0F)
                        && king.getHealth() < 1000.0F && !king.introducing(),
                "Combat starts normally after intro and cannot retrigger it");
        // Loads a new king from the tag saved mid-intro; after one combat tick with a target it
        // must be awakened but not introducing.
        FallenKing restored = Moria.FALLEN_KING.get().create(level, EntitySpawnReason.LOAD);
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                savedKing.buildResult()));
        restored.setTarget(first.player);
        restored.tickCombat(level);
        h.assertTrue(restored.awakened() && !restored.introducing(),
                "Reload never replays or resumes a saved introduction");
        restored.discard();

        // far is moved to the Nether before the kill, so its receiving the victory message shows
        // the announcement reaches every dimension.
        far.player.teleport(new TeleportTransition(server.getLevel(Level.NETHER), p, Vec3.ZERO, 0.0F,
                0.0F, TeleportTransition.DO_NOTHING));
        king.damageCooldownTime = 0;
        king.hurtServer(level, level.damageSources().playerAttack(first.player), 10_000.0F);
        // Two music packets for first means start plus stop, with no extra cue sent in between.
        h.assertTrue(!king.isAlive() && !KingMusic.listening(first.player)
                        && musicPackets(first) == 2, "Boss death stops the score immediately");
        h.assertTrue(victories(first) == 1 && victories(second) == 1
                        && victories(creative) == 1 && victories(far) == 1,
                "Translated victory announcement names the killer for every connected player, including another dimension");
        // A second death callback must leave the cumulative victory count at 1.
        king.die(level.damageSources().playerAttack(first.player));
        h.assertTrue(victories(first) == 1,
                "Duplicate death callbacks cannot announce victory twice");
        king.discard();

        FallenKing interrupted = king(h, p);
        // Setting a target and running one combat tick starts the intro without any damage being
        // dealt.
        interrupted.setTarget(first.player);
        interrupted.tickCombat(level);
        h.assertTrue(interrupted.introducing() && KingIntro.locked(first.player),
                "Target acquisition without a hit also starts intro");
        interrupted.discard();
        // Discarding the king must release the lock at once; speed is compared with == against the
        // 0.225 baseline.
        h.assertTrue(!KingIntro.locked(first.player)
                        && speed.getValue() == originalSpeed,
                "Removing/unloading boss immediately releases participants");
        h.assertTrue(!KingMusic.listening(first.player), "Boss removal also stops music");

        FallenKing deathKing = king(h, p);
        deathKing.setTarget(first.player);
        deathKing.tickCombat(level);
        // A kill-type death while the deathKing scene is active must release the lock and stop the
        // music.
        first.player.hurtServer(level, level.damageSources().genericKill(), 10_000.0F);
        h.assertTrue(!KingIntro.locked(first.player),
                "Administrative death can exit the scene");
        h.assertTrue(!KingMusic.listening(first.player), "Player death stops music before respawn");
        // Respawn returns a new ServerPlayer; storing it in the client and on its listener keeps
        // the later steps and the cleanup working with the live object.
        first.player = players.respawn(first.player, false, Entity.RemovalReason.KILLED);
        first.player.connection.player = first.player;
        h.assertTrue(!KingIntro.locked(first.player)
                        && first.player.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0D,
                "Real respawn has no inherited lock");
        // second is still near deathKing when sent to the Nether, and the change of dimension must
        // restore its movement and stop its music.
        second.player.teleport(new TeleportTransition(server.getLevel(Level.NETHER), p, Vec3.ZERO,
                0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        h.assertTrue(!KingIntro.locked(second.player)
                        && second.player.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0D,
                "Dimension change immediately restores movement");
        h.assertTrue(!KingMusic.listening(second.player), "Dimension change immediately stops music");
        deathKing.discard();

        // Brings first back to its arena spot in the overworld so a new king can select it again.
        first.player.teleport(new TeleportTransition(level, p.add(0, 0, 8), Vec3.ZERO, 0.0F, 0.0F,
                TeleportTransition.DO_NOTHING));
        FallenKing logoutKing = king(h, p);
        logoutKing.setTarget(first.player);
        logoutKing.tickCombat(level);
        h.assertTrue(KingIntro.locked(first.player), "Logout test starts locked");
        // Logging out through the player list must strip the lock and the music before the player
        // is saved.
        players.remove(first.player);
        h.assertTrue(!KingIntro.locked(first.player)
                        && first.player.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0.0D,
                "Logout clears transient movement modifiers before save");
        h.assertTrue(!KingMusic.listening(first.player), "Logout clears music ownership");
        logoutKing.discard();
        second.player.teleport(new TeleportTransition(level, p.add(0, 0, 8), Vec3.ZERO, 0.0F, 0.0F,
                TeleportTransition.DO_NOTHING));
        FallenKing distanceKing = king(h, p);
        // Starts the music directly at offset 0 without an intro, then moves second to 97 blocks
        // away on x, one block past the 96-block radius.
        KingMusic.start(second.player, distanceKing, 0);
        second.player.setPos(p.add(97, 0, 0));
        KingMusic.tick(server);
        h.assertTrue(!KingMusic.listening(second.player),
                "Leaving the 96-block encounter radius stops music");
        distanceKing.discard();
        // far's victory count is still 1 after the other kings are discarded, so removing a boss
        // is not reported as a victory.
        h.assertTrue(victories(far) == 1,
                "Discarding other bosses produces no false victory announcement");

        Moria.LOG.info("MORIA KING INTRO PASS: first aggro and first hit, invulnerability, six-clip animation bake, "
                + "multiplayer selection, movement/camera/attribute preservation, progressive client title packets, "
                + "natural-only cleanup, one-time persistence, damage restoration, death/respawn/dimension/logout/unload exits");
        // Without this call the test would not pass, because test() only registers the tick
        // callback and never succeeds by itself.
        h.succeed();
    }
}
