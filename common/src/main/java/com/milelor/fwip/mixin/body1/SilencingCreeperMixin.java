package com.milelor.fwip.mixin.body1;

import com.milelor.fwip.dart.behavior.body.SilencingDart;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A creeper silenced for {@link SilencingDart.Ability#CREEPER_FUSE} cannot start a charge, and any
 * charge in progress is reset. Each blocked attempt triggers a dud.
 */
@Mixin(Creeper.class)
public abstract class SilencingCreeperMixin {
    @Shadow private int swell;
    @Shadow private int oldSwell;
    @Shadow @Final private static EntityDataAccessor<Boolean> DATA_IS_IGNITED;
    @Shadow public abstract int getSwellDir();
    @Shadow public abstract boolean isIgnited();

    // A charge in progress is reset to zero while silenced.
    @Inject(method = "tick()V", at = @At("HEAD"), require = 1)
    private void fwip$silencedFuseResets(CallbackInfo ci) {
        Creeper self = (Creeper) (Object) this;
        // Server-side only; client copies are left to sync from the server.
        if (!(self.level() instanceof ServerLevel level)) return;
        if (!self.isAlive() || !SilencingDart.isSilenced(self, SilencingDart.Ability.CREEPER_FUSE)) return;
        // Any sign of charging counts: accumulated swell, flint-and-steel ignition, or a positive
        // swell direction.
        if (swell > 0 || isIgnited() || getSwellDir() > 0) {
            swell = 0;
            // Both counters are zeroed so the previous-tick value does not keep a partial charge.
            oldSwell = 0;
            // Ignition is cleared as well, since an ignited creeper keeps restarting its charge.
            self.getEntityData().set(DATA_IS_IGNITED, false);
            // -1 passes the injection below, which only blocks positive directions.
            self.setSwellDir(-1);
            // Every reset attempt triggers a dud, not just the first.
            SilencingDart.attemptDud(level, self, self.getEyePosition());
        }
    }

    // A charge can't be initiated: the fuse-press is blocked.
    @Inject(method = "setSwellDir(I)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$silencedFuseCantStart(int dir, CallbackInfo ci) {
        Creeper self = (Creeper) (Object) this;
        // Only starting a charge (dir > 0) is blocked. Stopping or idling still goes through.
        if (dir > 0 && self.level() instanceof ServerLevel level
                && SilencingDart.isSilenced(self, SilencingDart.Ability.CREEPER_FUSE)) {
            ci.cancel();
            SilencingDart.attemptDud(level, self, self.getEyePosition());
        }
    }
}
