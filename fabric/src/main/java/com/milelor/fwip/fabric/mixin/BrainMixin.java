package com.milelor.fwip.fabric.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.fabric.duck.FwipBrainOwner;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes every write or erase of the {@code attack_target} memory — through {@code setMemoryInternal}
 * or {@code eraseMemory} — to the shared {@link FwipCommon#onChangeTarget} rule. Owner-gated so brains
 * without a registered owner are untouched; reentrancy-guarded because our own re-arm
 * {@code setMemory(ATTACK_TARGET, ...)} re-enters this very hook.
 */
@Mixin(Brain.class)
abstract class BrainMixin implements FwipBrainOwner {

    /** Set by the owning entity once the brain is wired. */
    @Unique
    private @Nullable LivingEntity fwip$owner;
    /** Reentrancy guard for our own target writes (the re-arm {@code setMemory(ATTACK_TARGET, ...)}). */
    @Unique
    private boolean fwip$inTargetHook;

    /**
     * Returns null, not an empty Optional, when the memory type is not registered on this brain.
     * fwip$filterAttackTarget depends on that.
     */
    @Shadow
    public abstract <U> @org.jspecify.annotations.Nullable Optional<U> getMemoryInternal(MemoryModuleType<U> type);

    /**
     * Goes back through setMemoryInternal, and so through fwip$onSetMemory, which is why callers
     * set the reentrancy guard.
     */
    @Shadow
    public abstract <U> void setMemory(MemoryModuleType<U> type, @org.jspecify.annotations.Nullable U value);

    @Override
    public void fwip$setOwner(net.minecraft.world.entity.LivingEntity owner) {
        this.fwip$owner = owner;
    }

    /**
     * Every write of {@code attack_target} is filtered through the shared source-of-truth rule.
     */
    @Inject(method = "setMemoryInternal(Lnet/minecraft/world/entity/ai/memory/MemoryModuleType;Ljava/lang/Object;)V",
            at = @At("HEAD"), require = 1)
    private void fwip$onSetMemory(MemoryModuleType<?> type, @org.jspecify.annotations.Nullable Object value, CallbackInfo ci,
                                  @Local(argsOnly = true) LocalRef<Object> valueRef) {
        // Rewrites the argument that the method body goes on to store. Other memory types are left
        // untouched.
        if (type == MemoryModuleType.ATTACK_TARGET) {
            valueRef.set(fwip$filterAttackTarget(valueRef.get()));
        }
    }

    /**
     * The expiring overload needs its own hook. The same filter runs and timeToLive is kept as
     * given.
     */
    @Inject(method = "setMemoryInternal(Lnet/minecraft/world/entity/ai/memory/MemoryModuleType;Ljava/lang/Object;J)V",
            at = @At("HEAD"), require = 1)
    private void fwip$onSetMemoryWithExpiry(MemoryModuleType<?> type, @org.jspecify.annotations.Nullable Object value, long timeToLive, CallbackInfo ci,
                                  @Local(argsOnly = true) LocalRef<Object> valueRef) {
        if (type == MemoryModuleType.ATTACK_TARGET) {
            valueRef.set(fwip$filterAttackTarget(valueRef.get()));
        }
    }

    /**
     * When the shared rule substitutes a target for an erase of {@code attack_target}, the erase is
     * cancelled and replaced by {@code setMemory(ATTACK_TARGET, target)} under the reentrancy guard.
     */
    @Inject(method = "eraseMemory(Lnet/minecraft/world/entity/ai/memory/MemoryModuleType;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$onEraseMemory(MemoryModuleType<?> type, CallbackInfo ci) {
        if (type != MemoryModuleType.ATTACK_TARGET) {
            return;
        }
        // An erase counts as proposing no target, so the shared rule can veto it by returning a
        // substitute.
        Object replacement = fwip$filterAttackTarget(null);
        if (replacement instanceof net.minecraft.world.entity.LivingEntity target) {
            // Cancelling comes first so that the vanilla erase never runs after the substitute is
            // written.
            ci.cancel();
            // The guard lets the substitute pass through fwip$onSetMemory without being filtered a
            // second time.
            fwip$inTargetHook = true;
            try {
                setMemory(MemoryModuleType.ATTACK_TARGET, target);
            } finally {
                fwip$inTargetHook = false;
            }
        }
        // else: fall through and erase normally.
    }

    /** Routes a candidate {@code attack_target} write through {@link FwipCommon#onChangeTarget}, or returns it unchanged. */
    @Unique
    private @org.jspecify.annotations.Nullable Object fwip$filterAttackTarget(@org.jspecify.annotations.Nullable Object proposed) {
        net.minecraft.world.entity.LivingEntity owner = this.fwip$owner;
        // Unowned brains, client-side brains and writes made from inside our own hook all pass
        // straight through.
        if (owner == null || fwip$inTargetHook || owner.level().isClientSide()) {
            return proposed;
        }
        // Non-entity values are returned as they are, so the cast below only ever sees null or a
        // LivingEntity.
        if (proposed != null && !(proposed instanceof net.minecraft.world.entity.LivingEntity)) {
            return proposed; // not an entity value; let the vanilla write proceed
        }
        Optional<net.minecraft.world.entity.LivingEntity> current = getMemoryInternal(MemoryModuleType.ATTACK_TARGET);
        if (current == null) {
            return proposed; // memory not registered on this brain; pass through
        }
        // This is a reference comparison. Erasing an already empty memory counts as no change, so
        // the rule is not consulted.
        if (current.orElse(null) == proposed) {
            return proposed; // not a change; leave the vanilla write untouched
        }
        // Any attack_target write the rule itself makes on this brain while deciding passes
        // through unfiltered.
        fwip$inTargetHook = true;
        try {
            return FwipCommon.onChangeTarget(owner, (net.minecraft.world.entity.LivingEntity) proposed);
        } finally {
            fwip$inTargetHook = false;
        }
    }
}
