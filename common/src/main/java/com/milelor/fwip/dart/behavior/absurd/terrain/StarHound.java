package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.entity.TemporaryEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Star Hound — a wolf that exists only at night and fades into stardust once night ends.
 *
 * <p>Otherwise it is the vanilla wolf, except that it cannot be bred, never despawns and
 * drops neither loot nor experience. */
public class StarHound extends Wolf implements TemporaryEntity {

    public StarHound(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this turns off despawning, so night's
        // end, through fade(), or death removes the hound.
        setPersistenceRequired();
    }

    @Override
    public void tick() {
        super.tick();
        // Server only, every 10 ticks: the hound fades up to 10 ticks after night ends, or at once
        // when there is no ConstellationDart.
        if (!(level() instanceof ServerLevel level) || tickCount % 10 != 0) {
            return;
        }
        ConstellationDart d = ConstellationDart.get();
        if (d == null || !d.isNight(level)) {
            fade(level);
            return;
        }
        // 20 is a multiple of 10, so the twinkle fires on every second pass.
        if (tickCount % 20 == 0) {
            level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(),
                    getX(), getY() + getBbHeight() * 0.6, getZ(), 1, 0.3, 0.25, 0.3, 0.0);
        }
    }

    /** Vanishes in a puff of stardust and twinkles with a soft chime. */
    public void fade(ServerLevel level) {
        level.sendParticles(AbsurdTerrain.STARDUST.get(), getX(), getY() + 0.4, getZ(),
                30, 0.35, 0.35, 0.35, 0.04);
        level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), getX(), getY() + 0.5,
                getZ(), 8, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.STAR_FADE.get(),
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        discard();
    }

    @Override
    public int lifetime() {
        return 0;
    }

    @Override
    public @Nullable Wolf getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Breeding is blocked from both sides: no offspring and no mating.
        return null;
    }

    @Override
    public boolean canMate(Animal partner) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    /**
     * Loot, custom death drops and experience are all off.
     */
    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    // Same food as the vanilla wolf.
    @Override
    public boolean isFood(ItemStack stack) {
        return super.isFood(stack);
    }
}
