package com.milelor.fwip.effect;

import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipParticles;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

/** "Puff" particles when a dart effect ends, switched and counted by the End Puffs system values. */
public final class EffectEndCue {

    private EffectEndCue() {}

    // Darts that use the end puff.
    private static final Set<DartType> DARTS = Set.of(
            DartTypes.SLEEPY, DartTypes.BERSERK, DartTypes.HUNGER, DartTypes.COWARDICE,
            DartTypes.PUPPETEER, DartTypes.PACK_LEADER, DartTypes.VENTRILOQUIST,
            DartTypes.HITCHHIKER, DartTypes.AMNESIA, DartTypes.MUTINY,
            DartTypes.HEAD_TURNER, DartTypes.SILENCING, DartTypes.LEECH, DartTypes.THORN,
            DartTypes.SYMPATHY, DartTypes.GLASS, DartTypes.CHICKEN, DartTypes.PINATA,
            DartTypes.SLIME, DartTypes.TAR, DartTypes.BRITTLE, DartTypes.HICCUP,
            DartTypes.MOLTING, DartTypes.FROST, DartTypes.TRACKING, DartTypes.BLOOM,
            DartTypes.MOMENTUM, DartTypes.FEATHER, DartTypes.SEEDPOD, DartTypes.DRUM,
            DartTypes.TRIPWIRE, DartTypes.MATRYOSHKA);

    /**
     * Membership test only. DartMobEffect decides on puffing through behavior.endPuff(), not
     * through this set.
     */
    public static boolean uses(DartType type) {
        return DARTS.contains(type);
    }

    /** Server-only; no-op when End Puffs is off or the entity is gone. */
    public static void puff(ServerLevel level, LivingEntity e) {
        // Dead or removed entities get no puff. The End Puffs switch is checked last.
        if (!e.isAlive() || e.isRemoved() || !SystemValues.Targets.END_PUFFS.on()) return;
        // Centered at 60% of hitbox height, spread 30% of width across and 20% of height up, speed
        // 0. For example, a 0.6 wide, 1.8 tall mob puffs at y + 1.08 with spread 0.18, 0.36, 0.18.
        level.sendParticles(FwipParticles.EFFECT_END.get(),
                e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(),
                SystemValues.Targets.END_PUFF_PARTICLES.i(),
                e.getBbWidth() * 0.3, e.getBbHeight() * 0.2, e.getBbWidth() * 0.3, 0.0);
    }

    /** Watch a vanilla effect so its end shows the shared puff. */
    public static void watchVanilla(LivingEntity e, Holder<MobEffect> effect) {
        // Only the puff runs at the end. No dart behavior is attached.
        DartDataManager.watchEffect(e, effect, EffectEndCue::puff);
    }
}
