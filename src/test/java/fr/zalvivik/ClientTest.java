/*
 * Tests client behaviour, with a real client joined in the same process to the test server through
 * Main.joinClient. It checks that the king's music cue starts the royal track and silences other
 * music until the king is discarded. It checks that the client's copy of a hurt king runs its
 * intro with hands hidden, and that the royal gate's block events start and end a camera shot with
 * its own field of view. It also checks that fog in a silence biome matches the environment
 * settings file. Hand hiding is measured by whether renderItemInHand advances itemInHandFrames.
 */
package fr.zalvivik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The client side, joined in the same process: the royal music, the vault's camera shot and the depths' fog. */
class ClientTest {
    private final MinecraftServer server = TestHost.server(42L);
    private final ServerLevel depths = server.getLevel(Moria.DEPTHS);
    private final Minecraft client = Minecraft.getInstance();

    private static SoundInstance music() {
        // A non-looping music sound with no attenuation, used as the other music that the royal
        // track must silence.
        return new SimpleSoundInstance(Moria.id("music.other"), SoundSource.MUSIC, 1, 1, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }

    private boolean royalTrackPlays() {
        // Reads the sound manager's playing map directly and matches the royal track by id.
        return client.getSoundManager().playing.keySet().stream()
                .anyMatch(sound -> sound.getIdentifier().equals(Moria.id("music.fallen_king")));
    }

    private FallenKing king(int x) {
        // Each test passes its own x, so the arenas stay apart.
        BlockPos origin = TestHost.arena(depths, new BlockPos(x, 200, 800), 12, 8);
        FallenKing king = Moria.FALLEN_KING.get().create(depths, EntitySpawnReason.COMMAND);
        king.setPos(Vec3.atBottomCenterOf(origin));
        depths.addFreshEntity(king);
        return king;
    }

    @Test
    void aCuePlaysTheRoyalTrackAndSilencesOtherMusicUntilTheStopCue() {
        FallenKing king = king(-2400);
        ServerPlayer hero = TestHost.player(depths, "en_us", king.position().add(0, 0, 6));
        Main.joinClient(hero);

        KingMusic.start(hero, king, 100);
        assertTrue(royalTrackPlays());
        SoundInstance other = music();
        client.getSoundManager().play(other);
        // The sound must stay inactive after play while the royal track runs.
        assertFalse(client.getSoundManager().isActive(other), "other music is silenced");

        // Discarding the king must send the stop cue by itself, since no server tick runs before
        // the check.
        king.discard();
        assertFalse(royalTrackPlays(), "a stop cue ends the track");
        client.getSoundManager().play(other);
        assertTrue(client.getSoundManager().isActive(other));
        client.getSoundManager().stop(other);
        server.getPlayerList().remove(hero);
    }

    @Test
    void theKingsIntroPlaysOnTheClientsCopyWithHandsHiddenUntilItEnds() {
        FallenKing king = king(-2600);
        ServerPlayer hero = TestHost.player(depths, "en_us", king.position().add(0, 0, 6));
        Main.joinClient(hero);

        king.hurtServer(depths, king.damageSources().playerAttack(hero), 5.0F);
        // Twenty ticks after the player's blow, the client must hold a copy of the king that is in
        // its intro.
        Main.tick(server, 20);
        FallenKing copy = (FallenKing) client.level.getEntity(king.getId());
        // The copy must be a separate client-side instance, not the server entity seen through the
        // shared process.
        assertTrue(copy != king && copy.level() == client.level && copy.introducing());
        int frames = client.gameRenderer.itemInHandFrames;
        client.gameRenderer.renderItemInHand(1.0F);
        assertEquals(frames, client.gameRenderer.itemInHandFrames, "hands hidden during the intro");

        // Runs on to 2 ticks past the intro's duration, counting the 20 ticks already run.
        Main.tick(server, KingIntro.DURATION - 20 + 2);
        assertFalse(copy.introducing());
        client.gameRenderer.renderItemInHand(1.0F);
        assertEquals(frames + 1, client.gameRenderer.itemInHandFrames);
        server.getPlayerList().remove(hero);
        king.discard();
    }

    @Test
    void theVaultsBlockEventFramesTheGateWithItsFovAndHidesHandsUntilItEnds() throws InterruptedException {
        BlockPos gate = TestHost.arena(depths, new BlockPos(-2500, 200, 800), 12, 10);
        depths.setBlock(gate, Moria.ROYAL_GATE.get().defaultBlockState(), 3);
        ServerPlayer hero = TestHost.player(depths, "en_us", Vec3.atBottomCenterOf(gate.offset(-8, 0, 0)));
        LocalPlayer local = Main.joinClient(hero);
        Camera camera = client.gameRenderer.getMainCamera();

        // Event type 1 starts the vault shot; the type 2 event further down ends it.
        hero.connection.send(new ClientboundBlockEventPacket(gate, Moria.ROYAL_GATE.get(), 1, 0));
        camera.alignWithEntity(local, 1.0F);
        // Right after the start, the camera is still at the player's eyes with the player's yaw,
        // and the field of view is below 71.
        assertTrue(camera.position().distanceTo(local.getEyePosition()) < 0.1, "the shot eases in from the player's view");
        assertEquals(local.getYRot(), camera.yRot(), 1.0F);
        assertTrue(camera.calculateFov(1.0F) < 71.0F);
        // Waits 800 ms of wall-clock time, not server ticks; by then the camera must be just under
        // 6 blocks from the gate target, with a field of view of 78.
        Thread.sleep(800);
        camera.alignWithEntity(local, 1.0F);
        double away = camera.position().distanceTo(VaultCameraPath.target(gate));
        assertTrue(away > 5.7 && away <= 6.0, "the shot looks at the gate: " + away);
        assertEquals(78.0F, camera.calculateFov(1.0F), 0.01F);
        int frames = client.gameRenderer.itemInHandFrames;
        client.gameRenderer.renderItemInHand(1.0F);
        assertEquals(frames, client.gameRenderer.itemInHandFrames, "hands hidden");

        hero.connection.send(new ClientboundBlockEventPacket(gate, Moria.ROYAL_GATE.get(), 2, 0));
        camera.alignWithEntity(local, 1.0F);
        // The end event returns the camera to the eyes and the field of view to 70 at once.
        assertEquals(local.getEyePosition(), camera.position());
        assertEquals(70.0F, camera.calculateFov(1.0F));
        client.gameRenderer.renderItemInHand(1.0F);
        assertEquals(frames + 1, client.gameRenderer.itemInHandFrames);
        server.getPlayerList().remove(hero);
    }

    @Test
    void theDepthsFogFollowsTheBiomesSettings() throws Exception {
        JsonObject settings;
        // The expected fog values are read from the environment.json resource, so the test follows
        // its silent_depths entry.
        try (var in = getClass().getResourceAsStream("/assets/moria/environment.json")) {
            settings = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Finds a point in a SILENCE biome region for seed 42 and places the player there.
        BiomeDiscovery.Point silence = BiomeDiscovery.find(42L, new Terrain(42L, MoriaConfig.cavernScale),
                BiomeRegions.Kind.SILENCE, 0, 0);
        ServerPlayer hero = TestHost.player(depths, "en_us", new Vec3(silence.x() + 0.5, silence.y(), silence.z() + 0.5));
        Camera camera = client.gameRenderer.getMainCamera();
        camera.alignWithEntity(Main.joinClient(hero), 1.0F);
        FogRenderer.FogParameters fog = FogRenderer.setupFog(camera, 192.0F);
        JsonObject silent = settings.getAsJsonObject("silent_depths");
        assertEquals(silent.get("fog_start").getAsFloat(), fog.start());
        assertEquals(silent.get("fog_end").getAsFloat(), fog.end());
        server.getPlayerList().remove(hero);
    }
}
