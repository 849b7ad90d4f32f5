/*
 * A looping tickable sound that follows a fight cloud. It starts at the cloud's centre at volume
 * 0.6. Each tick it moves to the cloud's current centre, sets its volume from the fighter count
 * and adds a small pitch wobble. It stops once the cloud is removed or leaves the brawling phase.
 */
package com.milelor.fwip.client.absurd.fightcloud;

import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloud;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The cloud's own looping ambience; volume scales with how many fighters are actually in it. */
final class ScuffleSound extends AbstractTickableSoundInstance {
    private final FightCloud cloud;
    private int age;

    ScuffleSound(FightCloud cloud) {
        super(FightCloudSounds.SCUFFLE.get(), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.cloud = cloud;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.6f;
        Vec3 c = cloud.centre();
        this.x = c.x;
        this.y = c.y;
        this.z = c.z;
    }

    @Override
    public void tick() {
        if (cloud.isRemoved() || cloud.phase() != FightCloud.BRAWLING) {
            stop();
            return;
        }
        age++;
        Vec3 c = cloud.centre();
        this.x = c.x;
        this.y = c.y;
        this.z = c.z;
        // Each fighter adds 0.08 to a 0.45 base. Three fighters give 0.69, and seven or more reach
        // the 1.0 cap.
        this.volume = Mth.clamp(0.45f + 0.08f * cloud.fighterCount(), 0f, 1f);
        this.pitch = 0.95f + Mth.sin(age * 0.05f) * 0.06f;
    }

    void end() {
        stop();
    }
}
