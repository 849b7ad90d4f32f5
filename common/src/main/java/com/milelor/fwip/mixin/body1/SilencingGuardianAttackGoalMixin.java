package com.milelor.fwip.mixin.body1;

import com.milelor.fwip.dart.behavior.body.SilencingDart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Guardian;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A Guardian silenced for {@link SilencingDart.Ability#GUARDIAN_BEAM} can't fire its beam: the
 * {@code GuardianAttackGoal} tick is cancelled entirely while silenced.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.Guardian$GuardianAttackGoal")
public abstract class SilencingGuardianAttackGoalMixin {
    @Shadow @Final private Guardian guardian;

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$silencedCantBeam(CallbackInfo ci) {
        Guardian g = this.guardian;
        if (!(g.level() instanceof ServerLevel level)) return;
        if (!SilencingDart.isSilenced(g, SilencingDart.Ability.GUARDIAN_BEAM)) return;

        // The whole goal tick is skipped, including its movement and look handling.
        ci.cancel();
        // The target is read before the branch below can clear it.
        LivingEntity target = g.getTarget();

        // A beam in progress is aborted by dropping the target.
        if (g.hasActiveAttackTarget()) {
            g.setTarget(null);
            SilencingDart.attemptDud(level, g, g.getEyePosition());
        } else if (target != null) {
            // Hold still and keep looking at the target so the failed attempt is visible.
            g.getNavigation().stop();
            g.getLookControl().setLookAt(target, 90.0F, 90.0F);
            // The dud is placed 0.6 blocks ahead of the eyes, along the look direction.
            SilencingDart.attemptDud(level, g, g.getEyePosition().add(g.getLookAngle().scale(0.6)));
        }
    }
}
