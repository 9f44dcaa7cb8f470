// Stand-in for Minecraft's SimpleSoundInstance: a sound instance with fixed id, source, volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected final SoundSource source;
    /**
     * Volume, pitch, random, delay, attenuation, position and relative are stored here but never
     * returned; Minecraft's sound instance exposes them through getters.
     */
    protected final float volume, pitch;
    protected final RandomSource random;
    protected final boolean looping;
    protected final int delay;
    protected final Attenuation attenuation;
    protected final double x, y, z;
    protected final boolean relative;

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.random = random;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    @Override public Identifier getIdentifier() { return location; }

    @Override public SoundSource getSource() { return source; }

    @Override public boolean isLooping() { return looping; }
}
