package com.milelor.fwip.mixin.possessed;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingColliders;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Possessed buildings are solid: a moving entity collides with the blocks of a house lined up
 * with the grid ({@link BuildingColliders#append}) and with the turned walls of one that is not
 * ({@link BuildingColliders#collideTurned}).
 */
@Mixin(Entity.class)
public abstract class BuildingCollisionMixin {
    @WrapOperation(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntityCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"),
            require = 1)
    private List<VoxelShape> fwip$buildingShapes(Level level, Entity self, AABB box,
                                                 Operation<List<VoxelShape>> original) {
        return BuildingColliders.append(level, self, box, original.call(level, self, box));
    }

    @ModifyReturnValue(method = "collide", at = @At("RETURN"), require = 1)
    private Vec3 fwip$turnedBuildings(Vec3 result) {
        return BuildingColliders.collideTurned((Entity) (Object) this, result);
    }
}
