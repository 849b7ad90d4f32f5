// Stand-in for Minecraft's SoundEventListener: only what this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Told about every sound that starts. */
public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range);
}
