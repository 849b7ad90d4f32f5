// Stand-in for Fabric API's patch of Minecraft's ReloadableServerRegistries: only what this mod calls.
package net.fabricmc.fabric.mixin.loot;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link LootTableEvents#MODIFY} add pools to each loot table as it is loaded. */
@Mixin(ReloadableServerRegistries.class)
abstract class ReloadableServerRegistriesMixin {
    @Inject(method = "loadLootTable", at = @At("RETURN"))
    private static void fabric$modify(HolderLookup.Provider registries, ResourceKey<LootTable> key, LootTable table,
            CallbackInfoReturnable<LootTable> cir) {
        LootTable.Builder builder = LootTable.lootTable();
        // The launcher's packs are the game's data and the mods' jars: the game's tables are the minecraft ones.
        LootTableSource source = key.identifier().getNamespace().equals("minecraft") ? LootTableSource.VANILLA
                : LootTableSource.MOD;
        LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, source, registries);
        for (LootPool pool : builder.build().pools()) cir.getReturnValue().addPool(pool);
    }
}
