package com.milelor.fwip.mixin.giant;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGiants;
import com.milelor.fwip.entity.BigEntities;
import com.milelor.fwip.entity.BigEntityAccess;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to Entity that stores the big/giant flags and routes a giant's block
 * collisions, supporting block, block contacts, fluid box, wall checks,
 * picking and pushing through {@link PerspectiveGiants}. Also keeps the big
 * entity registry in step with removal.
 */
@Mixin(Entity.class)
abstract class EntityGiantMixin implements BigEntityAccess {
    /**
     * EntityInLevelCallback.NULL is the sentinel for an entity not attached to a level callback.
     */
    @Shadow
    private EntityInLevelCallback levelCallback;

    @Shadow
    public abstract Level level();

    /**
     * Big and giant are independent flags. Removal from the registry checks big, while re-adding
     * after unsetRemoved checks giant.
     */
    @Unique
    private boolean fwip$big;
    @Unique
    private boolean fwip$giant;

    @Override
    public boolean fwip$inLevel() {
        return this.levelCallback != EntityInLevelCallback.NULL;
    }

    @Override
    public boolean fwip$isBig() {
        return this.fwip$big;
    }

    @Override
    public void fwip$setBig(boolean big) {
        // Only stores the flag. The BigEntities registry is not touched here.
        this.fwip$big = big;
    }

    @Override
    public boolean fwip$isGiant() {
        return this.fwip$giant;
    }

    @Override
    public void fwip$setGiant(boolean giant) {
        // Only stores the flag. Collision and contact handlers read it on each call.
        this.fwip$giant = giant;
    }

    /** Giants only — everything else collides exactly as before. */
    @WrapOperation(
        method = "collectCollidersIgnoringWorldBorder(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/Level;Ljava/util/List;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getBlockCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/lang/Iterable;"),
        require = 1
    )
    private static Iterable<VoxelShape> fwip$giantBlockCollisions(
        final Level level, final Entity source, final AABB box, final Operation<Iterable<VoxelShape>> original
    ) {
        // The target is static, so the flag is read through the source entity. A null source fails
        // instanceof and takes the vanilla path.
        if (source instanceof final BigEntityAccess access && access.fwip$isGiant()) {
            return PerspectiveGiants.blockCollisions(level, source, box);
        }
        return original.call(level, source, box);
    }

    /** A giant's supporting block is looked up by {@link PerspectiveGiants}. */
    @WrapOperation(
        method = "checkSupportingBlock",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;findSupportingBlock(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/Optional;"),
        require = 1
    )
    private Optional<BlockPos> fwip$giantSupportingBlock(
        final Level level, final Entity source, final AABB area, final Operation<Optional<BlockPos>> original
    ) {
        if (this.fwip$giant) {
            return PerspectiveGiants.supportingBlock(level, source, area);
        }
        return original.call(level, source, area);
    }

    /** A giant scans the blocks it is inside of with its contact box instead of its full box. */
    @WrapOperation(
        method = "checkInsideBlocks(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/InsideBlockEffectApplier$StepBasedCollector;Lit/unimi/dsi/fastutil/longs/LongSet;I)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/BlockGetter;forEachBlockIntersectedBetween(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/BlockGetter$BlockStepVisitor;)Z"),
        require = 1
    )
    private boolean fwip$giantContact(
        final net.minecraft.world.phys.Vec3 from, final net.minecraft.world.phys.Vec3 to,
        final AABB box, final BlockGetter.BlockStepVisitor visitor,
        final Operation<Boolean> original
    ) {
        // Only the box is swapped for a giant; from, to and the visitor pass through unchanged.
        return original.call(from, to, this.fwip$giant ? PerspectiveGiants.contactBox(box) : box, visitor);
    }

    /** A giant interacts with fluids through its own fluid box. */
    @ModifyReturnValue(method = "getFluidInteractionBox", at = @At("RETURN"), require = 1)
    private AABB fwip$giantFluidBox(final AABB box) {
        // A null box is returned as is rather than passed to fluidBox.
        if (this.fwip$giant && box != null) {
            return PerspectiveGiants.fluidBox(box);
        }
        return box;
    }

    /** Free-space checks for a giant go through {@link PerspectiveGiants}. */
    @Inject(method = "isFree(Lnet/minecraft/world/phys/AABB;)Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$giantIsFree(final AABB box, final CallbackInfoReturnable<Boolean> cir) {
        if (this.fwip$giant) {
            // Cancelling at HEAD replaces the vanilla check entirely for a giant. Non-giants never
            // reach PerspectiveGiants here.
            cir.setReturnValue(PerspectiveGiants.isFree(this.level(), (Entity) (Object) this, box));
        }
    }

    /** Suffocation checks for a giant go through {@link PerspectiveGiants}. */
    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$giantInWall(final CallbackInfoReturnable<Boolean> cir) {
        if (this.fwip$giant) {
            cir.setReturnValue(PerspectiveGiants.isInWall((Entity) (Object) this));
        }
    }

    /** A giant can never be picked from inside its own box. */
    @ModifyReturnValue(method = "canBePickedFromInside", at = @At("RETURN"), require = 1)
    private boolean fwip$giantNotPickedFromInside(final boolean original) {
        // Can only narrow the vanilla answer: a giant always gets false, others keep vanilla.
        return original && !this.fwip$giant;
    }

    /**
     * While any big entity exists, a push is skipped unless
     * {@link PerspectiveGiants#pushes} allows it.
     */
    @ModifyExpressionValue(
        method = "push(Lnet/minecraft/world/entity/Entity;)V",
        at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/Entity;noPhysics:Z"),
        require = 1
    )
    private boolean fwip$giantPush(final boolean noPhysics, @Local(argsOnly = true) final Entity other) {
        // && binds tighter than ||, so this reads noPhysics || (any && !pushes). pushes is
        // consulted only while a big entity exists and noPhysics is false. Only this read is
        // altered; the field itself is never written.
        return noPhysics || BigEntities.any()
                && !PerspectiveGiants.pushes((Entity) (Object) this, other);
    }

    /** Drops a removed big entity from the big registry. */
    @Inject(method = "setRemoved", at = @At("TAIL"), require = 1)
    private void fwip$bigRemoved(final Entity.RemovalReason reason, final CallbackInfo ci) {
        if (this.fwip$big) {
            // Runs at TAIL, after vanilla has finished marking the entity removed.
            BigEntities.remove((Entity) (Object) this);
        }
    }

    /** Re-registers a giant when its removal is undone. */
    @Inject(method = "unsetRemoved", at = @At("TAIL"), require = 1)
    private void fwip$bigBack(final CallbackInfo ci) {
        if (this.fwip$giant) {
            // Runs at TAIL, after vanilla has cleared the removal.
            BigEntities.add((Entity) (Object) this);
        }
    }
}
