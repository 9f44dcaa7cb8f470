// Stand-in for Minecraft's MusicManager: the background music currently played through the sound manager.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final Minecraft minecraft;
    public SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * This tick only forgets music that is no longer active; Minecraft's music manager also picks
     * and starts the next track.
     */
    public void tick() {
        if (currentMusic != null && !minecraft.getSoundManager().isActive(currentMusic)) currentMusic = null;
    }

    public void stopPlaying() {
        if (currentMusic != null) minecraft.getSoundManager().stop(currentMusic);
        currentMusic = null;
    }
}
