/*
 * While the game-test server loads, swaps the level-stem registry passed to WorldDimensions.bake
 * for one that also holds the belly dimension's stem from datapack dimensions. The stems are
 * matched by key, so the belly appears in test worlds exactly as the datapack defines it.
 */
package com.milelor.fwip.mixin.dungeonbelly;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.serialization.Lifecycle;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDimension;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.WorldLoader;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Grafts the datapack-defined belly level stem into the game-test server's level stems, by key, before the dimensions bake.
 */
@Mixin(GameTestServer.class)
abstract class BellyGameTestDimensionMixin {

    /**
     * ModifyArg replaces only the registry argument of bake; the load context is captured as a
     * lambda argument so the datapack dimensions are reachable here.
     */
    @ModifyArg(method = "lambda$create$1",
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/world/level/levelgen/WorldDimensions;"
                                + "bake(Lnet/minecraft/core/Registry;)"
                                + "Lnet/minecraft/world/level/levelgen/WorldDimensions$Complete;"),
               require = 1)
    private static Registry<LevelStem> fwip$withBellyDimension(
            Registry<LevelStem> stems, @Local(argsOnly = true) WorldLoader.DataLoadContext context) {
        // Built from BellyDimension.LEVEL's identifier, so the stem key and the level key share
        // one name.
        var key = ResourceKey.create(Registries.LEVEL_STEM, BellyDimension.LEVEL.identifier());
        // lookupOrThrow throws if the datapack dimensions hold no level-stem registry.
        var datapacks = context.datapackDimensions().lookupOrThrow(Registries.LEVEL_STEM);
        var belly = datapacks.getValue(key);
        // Returns the stems unchanged when the datapack lacks the belly stem or the server already
        // has one under that key, since registering the key twice would fail.
        if (belly == null || stems.containsKey(key)) return stems;

        var grafted = new MappedRegistry<>(Registries.LEVEL_STEM, Lifecycle.stable());
        // Copies every existing stem in entry-set order, then adds the belly last, so three stems
        // become four.
        for (var entry : stems.entrySet()) grafted.register(entry.getKey(), entry.getValue(), RegistrationInfo.BUILT_IN);
        grafted.register(key, belly, RegistrationInfo.BUILT_IN);
        // Frozen before returning, so bake receives a registry that accepts no more registrations.
        return grafted.freeze();
    }
}
