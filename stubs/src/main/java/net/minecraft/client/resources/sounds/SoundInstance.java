// Stand-in for Minecraft's SoundInstance: one sound to play, with its id and source; opens its audio stream.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE }

    Identifier getIdentifier();

    SoundSource getSource();

    boolean isLooping();

    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        return buffers.getStream(sound.getPath(), looping);
    }

    static RandomSource createUnseededRandom() { return RandomSource.create(); }
}
