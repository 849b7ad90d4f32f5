// Stand-in for Forge's patch of Minecraft's ReloadableServerRegistries: only what this mod calls.
package net.minecraftforge.mixin;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Posts {@code LootTableLoadEvent} for each loot table as it is loaded. */
@Mixin(ReloadableServerRegistries.class)
abstract class ReloadableServerRegistriesMixin {
    @Inject(method = "loadLootTable", at = @At("RETURN"), cancellable = true)
    private static void forge$loadLootTable(HolderLookup.Provider registries, ResourceKey<LootTable> key,
            LootTable table, CallbackInfoReturnable<LootTable> cir) {
        cir.setReturnValue(ForgeHooks.loadLootTable(key.identifier(), cir.getReturnValue()));
    }
}
