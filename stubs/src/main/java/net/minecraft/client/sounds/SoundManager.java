// Stand-in for Minecraft's SoundManager: records which sound instances play, their opened stream and the offset they started from.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

public class SoundManager {
    public record Playing(SoundInstance sound, AudioStream stream, double offsetSeconds) {}

    private final SoundBufferLibrary buffers = new SoundBufferLibrary();
    public final Map<SoundInstance, Playing> playing = new LinkedHashMap<>();

    /**
     * No engine plays the sound: it is only recorded, and it stays active with an open stream
     * until stopped, whereas Minecraft's sounds stop being active when they finish.
     */
    public void play(SoundInstance sound) {
        sound = PlaySoundEvent.BUS.post(new PlaySoundEvent(sound)).getSound();
        if (sound == null) return;
        AudioStream stream = sound.getStream(buffers, new Sound(sound.getIdentifier()), sound.isLooping()).join();
        playing.put(sound, new Playing(sound, stream, buffers.lastOpened.seconds()));
    }

    public void stop(SoundInstance sound) {
        Playing entry = playing.remove(sound);
        if (entry != null) close(entry);
    }

    public void stop(Identifier id, SoundSource source) {
        playing.values().removeIf(entry -> (id == null || id.equals(entry.sound().getIdentifier()))
                && (source == null || source == entry.sound().getSource()) && close(entry));
    }

    public boolean isActive(SoundInstance sound) { return playing.containsKey(sound); }

    private static boolean close(Playing entry) {
        try {
            entry.stream().close();
        } catch (IOException ignored) {
        }
        return true;
    }
}
