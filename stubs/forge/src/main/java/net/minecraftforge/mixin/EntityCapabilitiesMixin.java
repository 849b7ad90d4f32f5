// Stand-in for Forge's patch of Minecraft's Entity: only what this mod calls.
package net.minecraftforge.mixin;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.extensions.IForgeEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Saves an entity's serializable capability providers ({@link IForgeEntity}) with the entity, and loads them:
 * they are saved with the entity under {@code ForgeCaps}, by the key they were attached under.
 */
@Mixin(Entity.class)
abstract class EntityCapabilitiesMixin {
    @Unique
    private static final String KEY = "ForgeCaps";

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void forge$saveCaps(ValueOutput output, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        ValueOutput out = null;
        for (Map.Entry<Identifier, ICapabilityProvider> e : self.forge$capabilities().providers(self).entrySet()) {
            if (e.getValue() instanceof ICapabilitySerializable<?> serializable
                    && serializable.serializeNBT(self.registryAccess()) instanceof CompoundTag tag) {
                if (out == null) {
                    out = output.child(KEY);
                }
                out.store(e.getKey().toString(), CompoundTag.CODEC, tag);
            }
        }
    }

    @Inject(method = "load", at = @At("RETURN"))
    @SuppressWarnings("unchecked")
    private void forge$loadCaps(ValueInput input, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        input.child(KEY).ifPresent(in -> {
            for (Map.Entry<Identifier, ICapabilityProvider> e : self.forge$capabilities().providers(self).entrySet()) {
                if (e.getValue() instanceof ICapabilitySerializable<?> serializable) {
                    in.read(e.getKey().toString(), CompoundTag.CODEC).ifPresent(tag ->
                            ((ICapabilitySerializable<CompoundTag>) serializable).deserializeNBT(self.registryAccess(), tag));
                }
            }
        });
    }
}
