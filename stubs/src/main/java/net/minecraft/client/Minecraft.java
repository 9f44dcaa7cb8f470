// Stand-in for Minecraft's client: the one client of the process, with its level, player, screen, camera, sounds and music.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private boolean paused;

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public SoundManager getSoundManager() { return soundManager; }

    public MusicManager getMusicManager() { return musicManager; }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /**
     * This tick only copies server entities into the client level and ticks music while unpaused,
     * unlike Minecraft's client tick, which also ticks the level, screen and sounds.
     */
    public void tick() {
        if (level != null && player != null) level.follow(player);
        if (!paused) musicManager.tick();
    }
}
