// Stand-in for Forge's PlaySoundEvent: posted before a sound plays; a listener may replace the sound or set it to null.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlaySoundEvent {
    public static final EventBus<PlaySoundEvent> BUS = EventBus.create(PlaySoundEvent.class);
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) { this.sound = sound; }

    public SoundInstance getSound() { return sound; }

    public void setSound(SoundInstance sound) { this.sound = sound; }
}
