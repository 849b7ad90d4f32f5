package com.milelor.fwip.client.absurd.stagefright;

import com.milelor.fwip.dart.behavior.absurd.stagefright.StageSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Looping murmur that follows one stage. Volume tracks the view's murmurVolume with a small
 * floor; the sound stops once the stage is removed.
 */
final class StageMurmurSound extends AbstractTickableSoundInstance {
    private final StageView view;

    StageMurmurSound(StageView view) {
        super(StageSounds.MURMUR.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.view = view;
        this.looping = true;
        this.delay = 0;
        // Starts nearly silent; tick() sets the real volume from the view.
        this.volume = 0.01F;
        this.x = view.stage.getX();
        this.y = view.stage.getY() + 1;
        this.z = view.stage.getZ();
    }

    @Override
    public void tick() {
        // Once the stage is removed the loop stops. Until then it follows the stage one block
        // above its base.
        if (view.stage.isRemoved()) {
            stop();
            return;
        }
        x = view.stage.getX();
        y = view.stage.getY() + 1;
        z = view.stage.getZ();
        // The volume is kept positive. For example, murmurVolume 0.5 gives 0.3, and 0 gives 0.001.
        volume = Math.max(0.001F, view.murmurVolume * 0.6F);
    }

    @Override
    public boolean canStartSilent() {
        return true; // may start while still silent
    }

    /** Stops the sound. */
    void finish() {
        stop();
    }
}
