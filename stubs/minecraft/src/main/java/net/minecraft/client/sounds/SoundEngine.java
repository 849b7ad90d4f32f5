// Stand-in for Minecraft's SoundEngine: only what this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.util.Mth;

/** Keeps the playing sounds with the volume each was started at, and tells listeners what started. */
public class SoundEngine {
    private static final float SUBTITLE_RANGE = 16.0F;
    private final SoundManager soundManager;
    private final List<Playing> playing = new ArrayList<>();
    private final List<SoundEventListener> listeners = new ArrayList<>();

    /** A started sound and its volume. */
    public record Playing(SoundInstance instance, float volume) {
    }

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void addEventListener(SoundEventListener listener) {
        this.listeners.add(listener);
    }

    public void play(SoundInstance instance) {
        float volume = this.calculateVolume(instance);
        if (volume <= 0.0F && !instance.canStartSilent()) return;
        this.playing.add(new Playing(instance, volume));
        WeighedSoundEvents events = this.soundManager.getSoundEvent(instance.getIdentifier());
        if (events != null) {
            for (SoundEventListener listener : this.listeners) listener.onPlaySound(instance, events, SUBTITLE_RANGE);
        }
    }

    public void stop(SoundInstance instance) {
        this.playing.removeIf(p -> p.instance() == instance);
    }

    private float calculateVolume(SoundInstance instance) {
        return Mth.clamp(instance.getVolume(), 0.0F, 1.0F);
    }
}
