// Stand-in for Minecraft's SimpleSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound with fixed settings. */
public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, boolean relative,
            SoundInstance.Attenuation attenuation, double x, double y, double z) {
        super(event, source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A menu sound: heard the same everywhere. */
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, SoundSource.UI, volume, pitch, true, SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0);
    }
}
