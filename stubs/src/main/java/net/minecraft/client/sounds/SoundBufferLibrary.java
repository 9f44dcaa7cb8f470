// Stand-in for Minecraft's SoundBufferLibrary: opens sound files as streams; with no decoder, each is endless silence that counts what was read.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import javax.sound.sampled.AudioFormat;
import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public static final class Silence implements AudioStream {
        private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);
        public final Identifier path;
        public long bytesRead;
        public boolean closed;

        Silence(Identifier path) { this.path = path; }

        @Override public AudioFormat getFormat() { return FORMAT; }

        @Override public ByteBuffer read(int size) {
            bytesRead += size;
            return ByteBuffer.allocate(size);
        }

        @Override public void close() { closed = true; }

        public double seconds() { return bytesRead / (double) (FORMAT.getFrameSize() * FORMAT.getSampleRate()); }
    }

    Silence lastOpened;

    /**
     * No file is read and looping is ignored: each call gives a new endless silent stream, where
     * Minecraft decodes the sound file.
     */
    public CompletableFuture<AudioStream> getStream(Identifier path, boolean looping) {
        lastOpened = new Silence(path);
        return CompletableFuture.completedFuture(lastOpened);
    }
}
