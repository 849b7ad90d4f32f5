// Stand-in for Fabric API's patch of Minecraft's LootTable: only what this mod calls.
package net.fabricmc.fabric.mixin.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands what a table rolled to {@link LootTableEvents#MODIFY_DROPS}, with the table's holder (keyed when loaded). */
@Mixin(LootTable.class)
abstract class LootTableMixin {
    @Inject(method = "getRandomItems(Lnet/minecraft/world/level/storage/loot/LootContext;)"
            + "Lit/unimi/dsi/fastutil/objects/ObjectArrayList;", at = @At("RETURN"))
    private void fabric$modifyDrops(LootContext context, CallbackInfoReturnable<ObjectArrayList<ItemStack>> cir) {
        LootTable self = (LootTable) (Object) this;
        Identifier id = self.getLootTableId();
        Holder<LootTable> holder = id == null ? Holder.direct(self)
                : new Holder.Reference<>(ResourceKey.create(Registries.LOOT_TABLE, id), self);
        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(holder, context, cir.getReturnValue());
    }
}
