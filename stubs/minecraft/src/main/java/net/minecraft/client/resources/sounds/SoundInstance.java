// Stand-in for Minecraft's SoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** One sound to play: what, on which volume slider, where and how loud. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    Identifier getIdentifier();

    SoundSource getSource();

    float getVolume();

    default boolean canStartSilent() {
        return false;
    }

    /** How the sound fades with distance. */
    enum Attenuation {
        NONE,
        LINEAR
    }
}
