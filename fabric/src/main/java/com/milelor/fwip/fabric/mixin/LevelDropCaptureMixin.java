package com.milelor.fwip.fabric.mixin;

import com.milelor.fwip.fabric.duck.FwipDropCaptureLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The drops-capture scope of {@link FwipDropCaptureLevel}: while a scope is open, every
 * {@link ItemEntity} handed to {@code addFreshEntity} goes into the scope's list instead of the world.
 * Scopes nest (a drop routine may kill another entity); the innermost one collects.
 */
@Mixin(Level.class)
abstract class LevelDropCaptureMixin implements FwipDropCaptureLevel {

    @Unique
    private final Deque<List<ItemEntity>> fwip$dropScopes = new ArrayDeque<>();
    /** Set while a captured drop is being released, so it is not captured again. */
    @Unique
    private boolean fwip$releasing;

    @Shadow
    public abstract boolean addFreshEntity(Entity entity);

    @Override
    public void fwip$beginDropCapture() {
        fwip$dropScopes.push(new ArrayList<>());
    }

    @Override
    public List<ItemEntity> fwip$endDropCapture() {
        return fwip$dropScopes.pop();
    }

    @Override
    public void fwip$addFreshEntityUncaptured(Entity entity) {
        fwip$releasing = true;
        try {
            addFreshEntity(entity);
        } finally {
            fwip$releasing = false;
        }
    }

    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$captureDrop(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!fwip$releasing && entity instanceof ItemEntity drop && !fwip$dropScopes.isEmpty()) {
            fwip$dropScopes.peek().add(drop);
            // Reported as added: the drop is kept and spawned when the scope releases it.
            cir.setReturnValue(true);
        }
    }
}
