// Stand-in for Minecraft's AbstractSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound instance whose settings are plain fields. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.identifier = event.location();
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() {
        return this.identifier;
    }

    @Override
    public SoundSource getSource() {
        return this.source;
    }

    @Override
    public float getVolume() {
        // Only the field here; Minecraft's multiplies it by a volume sampled from the resolved
        // sound.
        return this.volume;
    }
}
