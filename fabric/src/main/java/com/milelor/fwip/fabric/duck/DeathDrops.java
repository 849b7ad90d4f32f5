package com.milelor.fwip.fabric.duck;

import com.milelor.fwip.core.FwipCommon;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Fabric has no drops event, so this opens a collection scope on the level, runs the vanilla
 * drop method into it, and only then hands the drops — with the lethal {@link DamageSource} — to the
 * shared {@link FwipCommon#onLivingDrops} cascade. The drops are then released into the world.
 */
public final class DeathDrops {
    private DeathDrops() {}

    /**
     * Runs {@code dropAllDeathLoot} with its drops captured, then cascades them through
     * {@link FwipCommon#onLivingDrops} and releases them. {@code level} is the entity's level viewed as
     * the drop-capture duck.
     */
    public static void captureAndDispatch(LivingEntity entity, ServerLevel level, DamageSource source, Runnable dropAllDeathLoot) {
        // Relies on the Level mixin implementing the duck; any other level throws
        // ClassCastException here.
        FwipDropCaptureLevel capture = (FwipDropCaptureLevel) level;
        capture.fwip$beginDropCapture();
        List<ItemEntity> drops;
        try {
            dropAllDeathLoot.run();
        } finally {
            // Always close the scope, even if the drops routine threw — an unbalanced open would
            // siphon every later unrelated spawn into a stale list.
            drops = capture.fwip$endDropCapture();
        }
        // The cascade runs only after the scope is closed, so anything it spawns reaches the world
        // directly instead of this list.
        FwipCommon.onLivingDrops(entity, source, drops);
        for (ItemEntity drop : drops) {
            // Release skips capture. If the drop routine threw, the exception leaves after the
            // finally and the captured drops are neither cascaded nor spawned.
            capture.fwip$addFreshEntityUncaptured(drop);
        }
    }
}
