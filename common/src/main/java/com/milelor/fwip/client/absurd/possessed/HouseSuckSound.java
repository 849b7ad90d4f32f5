package com.milelor.fwip.client.absurd.possessed;

import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The suck loop: follows the house's mouth, fades in while the house is sucking and fades out
 * once it stops.
 */
final class HouseSuckSound extends AbstractTickableSoundInstance {

    private final PossessedBuildingEntity house;
    /** Ticks since the sound started; drives the pitch rise. */
    private int age;
    /** Fade level from 0 to 10: rises while sucking, falls after, for a release instead of a snap. */
    private int fade;

    HouseSuckSound(PossessedBuildingEntity house) {
        // Starts at the mouth; the position is updated every tick.
        super(PossessedSounds.SUCK.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.house = house;
        this.looping = true;
        this.delay = 0;
        // Starts almost silent; tick raises the volume with the fade.
        this.volume = 0.01f;
        this.pitch = 0.85f;
        Vec3 mouth = house.mouthWorld();
        this.x = mouth.x;
        this.y = mouth.y;
        this.z = mouth.z;
    }

    @Override
    public void tick() {
        // Stops with the house so the loop does not outlive it.
        if (house.isRemoved()) {
            stop();
            return;
        }
        age++;
        // Fade climbs 1 per tick to 10. Once sucking ends it drops 1 per tick, and the sound stops
        // 10 ticks after a full fade. If the house is not sucking on the first tick, it stops at
        // once.
        if (house.isSucking()) fade = Math.min(10, fade + 1);
        else if (--fade <= 0) {
            stop();
            return;
        }
        Vec3 mouth = house.mouthWorld();
        x = mouth.x;
        y = mouth.y;
        z = mouth.z;
        // Volume follows the fade level.
        float fadeRatio = fade / 10f;
        // Peaks at 1.1 when the fade is 10.
        volume = 1.1f * fadeRatio;
        // Pitch rises slowly the longer the suck runs.
        pitch = 0.85f + Math.min(0.25f, age * 0.004f);
    }

    @Override
    public boolean canStartSilent() {
        // Lets the sound start while its volume is still near zero.
        return true;
    }
}
