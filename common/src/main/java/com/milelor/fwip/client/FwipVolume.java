package com.milelor.fwip.client;

import com.milelor.fwip.config.ClientPrefs;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/** Volume factor for fwip sounds ({@link ClientPrefs.Sound}): the music slider for music, the fwip slider
 *  otherwise, and 1 for sounds outside the fwip namespace. */
public final class FwipVolume {
    private FwipVolume() {}

    public static float factor(SoundInstance instance) {
        // A missing sound instance or identifier gets factor 1, so its volume is left unchanged.
        if (instance == null || instance.getIdentifier() == null) return 1f;
        if (!"fwip".equals(instance.getIdentifier().getNamespace())) return 1f;
        // A fwip sound in the MUSIC source follows the music slider; every other fwip sound
        // follows the fwip slider.
        return instance.getSource() == SoundSource.MUSIC
                ? ClientPrefs.Sound.MUSIC_VOLUME.f()
                : ClientPrefs.Sound.FWIP_VOLUME.f();
    }
}
