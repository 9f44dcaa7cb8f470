/*
 * Plays the king's music on the client when the server sends a play cue, and cuts it when a stop
 * cue or a local check says to. A play cue is held as pending until the king entity appears in the
 * client level, for at most 40 ticks. The ticks spent waiting are added to the server's elapsed
 * count before the track starts. Starting captures the king, level and player. Each client tick
 * compares them with the current ones and stops on any change, on loss of range or game mode, or
 * once the sound has ended. The track is a relative, non-attenuated music sound whose stream skips
 * ahead by the elapsed time.
 */
package fr.zalvivik;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;

public final class KingMusicClient {
    /**
     * A play cue waiting for its king entity to be found; pendingTicks counts the client ticks
     * spent waiting for it.
     */
    private static KingMusic.Cue pending;
    private static int pendingTicks;
    /**
     * Ticks since the track started, counted only while the game is unpaused, and used as a grace
     * period before the sound manager's activity is checked.
     */
    private static int age;
    /**
     * Captured at start. A later change of the game's level or player object stops the music.
     */
    private static FallenKing king;
    private static ClientLevel level;
    private static LocalPlayer player;
    private static SoundInstance track;

    public static void register() {
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> tick());
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event -> stop());
        ClientPlayerNetworkEvent.Clone.BUS.addListener(event -> stop());
        // Other music is silenced while the king's track plays.
        PlaySoundEvent.BUS.addListener(event -> {
            SoundInstance sound = event.getSound();
            // The track itself is exempt by identity, so its own play call still goes through.
            if (active() && sound != null && sound != track
                    && sound.getSource() == SoundSource.MUSIC) {
                event.setSound(null);
            }
        });
    }

    static void receive(KingMusic.Cue cue) {
        if (!cue.play()) {
            // The introduction is ended for the named king on every stop cue, even when no music
            // for that king is playing here.
            CinematicHands.endIntroduction(cue.king());
            // Only a stop for the king that is playing or pending ends the music, so a stale stop
            // for an earlier king leaves a newer track running.
            if ((king != null && king.getUUID().equals(cue.king()))
                    || (pending != null && pending.king().equals(cue.king()))) {
                stop();
            }
            return;
        }
        // A repeated play cue for the king already playing is ignored, so the track is not
        // restarted from its offset.
        if (king != null && king.getUUID().equals(cue.king())) {
            return;
        }
        stop();
        pending = cue;
        pendingTicks = 0;
        // Tried at once, so a king that is already loaded starts without waiting a tick; otherwise
        // tick retries.
        tryStart();
    }

    private static void tryStart() {
        Minecraft minecraft = Minecraft.getInstance();
        if (pending == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        Entity entity = minecraft.level.getEntity(pending.entityId());
        // An entity id alone could resolve to a different entity, so the UUID must also match. A
        // missing or dead king leaves the cue pending for a later retry.
        if (!(entity instanceof FallenKing activeKing)
                || !activeKing.getUUID().equals(pending.king())
                || !activeKing.isAlive()) {
            return;
        }
        if (!minecraft.player.isAlive() || minecraft.player.isCreative()
                || minecraft.player.isSpectator()
                || minecraft.player.distanceToSqr(activeKing) > KingMusic.DISTANCE_SQR) {
            // Unlike a missing king, an ineligible local player drops the cue outright.
            stop();
            return;
        }

        // Example: a cue with elapsed 97 that is resolved after 3 waiting ticks starts at 100
        // ticks, which is 5.0 seconds into the track.
        int elapsed = pending.elapsed() + pendingTicks;
        king = activeKing;
        level = minecraft.level;
        player = minecraft.player;
        pending = null;
        age = 0;
        // The cinematic introduction runs only if the join time still falls inside it; a later
        // join gets the music alone.
        if (elapsed < KingIntro.DURATION) {
            king.beginClientIntroduction(elapsed);
            CinematicHands.beginIntroduction(king, elapsed);
        }
        // Both the music manager and any MUSIC-source sounds already playing are stopped, so the
        // track is heard alone.
        minecraft.getMusicManager().stopPlaying();
        minecraft.getSoundManager().stop(null, SoundSource.MUSIC);
        track = new RoyalTrack(elapsed);
        minecraft.getSoundManager().play(track);
    }

    public static boolean active() {
        return track != null;
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (pending != null) {
            // The cue is dropped on the 41st waiting tick.
            if (++pendingTicks > 40) {
                stop();
            } else {
                tryStart();
            }
        }
        if (!active()) {
            return;
        }
        if (minecraft.level != level || minecraft.player != player
                || !player.isAlive() || player.isRemoved() || player.isCreative()
                || player.isSpectator() || king.isRemoved() || !king.isAlive()
                || player.distanceToSqr(king) > KingMusic.DISTANCE_SQR) {
            stop();
            return;
        }
        // The 40-tick grace lets the stream, which getStream opens asynchronously, start before
        // isActive is trusted. After that, an inactive track means it finished or failed, and the
        // state is cleared.
        if (!minecraft.isPaused() && ++age > 40
                && !minecraft.getSoundManager().isActive(track)) {
            stop();
        }
    }

    private static void stop() {
        if (track != null) {
            Minecraft.getInstance().getSoundManager().stop(track);
        }
        track = null;
        king = null;
        level = null;
        player = null;
        pending = null;
        pendingTicks = 0;
        age = 0;
    }

    /**
     * A non-looping MUSIC sound at volume and pitch 1, with no attenuation and a relative position
     * of 0,0,0, so it sounds the same wherever the player stands.
     */
    private static final class RoyalTrack extends SimpleSoundInstance {
        private final int offsetTicks;

        RoyalTrack(int offsetTicks) {
            super(Moria.id("music.fallen_king"), SoundSource.MUSIC,
                    1.0F, 1.0F, SoundInstance.createUnseededRandom(), false, 0,
                    Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
            this.offsetTicks = offsetTicks;
        }

        @Override
        public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary buffers, Sound sound, boolean repeat) {
            // Repeat is forced off, and the decoded stream is wrapped on the non-critical IO pool.
            // offsetTicks / 20.0 turns ticks into seconds, so 100 ticks become 5.0.
            return super.getStream(buffers, sound, false)
                    .thenApplyAsync(stream -> {
                        try {
                            return new OffsetStream(
                                    stream, offsetTicks / 20.0);
                        } catch (IOException ex) {
                            // On failure the source stream is closed, any close error is kept as
                            // suppressed, and the future completes exceptionally.
                            try {
                                stream.close();
                            } catch (IOException close) {
                                ex.addSuppressed(close);
                            }
                            throw new CompletionException(ex);
                        }
                    }, Util.nonCriticalIoPool());
        }
    }

    /**
     * Starts an AudioStream partway through by reading and discarding its leading bytes in the
     * constructor.
     */
    static final class OffsetStream implements AudioStream {
        private final AudioStream source;
        private ByteBuffer remainder;

        OffsetStream(AudioStream source, double seconds) throws IOException {
            this.source = source;
            AudioFormat format = source.getFormat();
            // Frames are truncated before being multiplied by the frame size, so the skip ends on
            // a frame boundary. Example: 5.0 s at 44100 Hz is 220500 frames, and with 4-byte
            // frames that is 882000 bytes.
            long bytes = (long) (seconds * format.getSampleRate()) * format.getFrameSize();
            while (bytes > 0) {
                ByteBuffer data = source.read((int) Math.min(bytes, 65_536));
                // An empty buffer means the source ended before the offset, so skipping stops and
                // later reads continue from the end.
                if (!data.hasRemaining()) {
                    break;
                }
                int skipped = (int) Math.min(bytes, data.remaining());
                data.position(data.position() + skipped);
                bytes -= skipped;
                // Leftover data remains only when the last chunk held more than was left to skip;
                // it is kept for the first read.
                if (data.hasRemaining()) {
                    remainder = data;
                }
            }
        }

        @Override
        public AudioFormat getFormat() {
            return source.getFormat();
        }

        @Override
        public ByteBuffer read(int size) throws IOException {
            // The leftover buffer is returned whole, whatever size was asked for, before reads go
            // back to the source.
            if (remainder != null) {
                ByteBuffer data = remainder;
                remainder = null;
                return data;
            }
            return source.read(size);
        }

        @Override
        public void close() throws IOException {
            source.close();
        }
    }

    private KingMusicClient() {
    }
}
