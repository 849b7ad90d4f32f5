// Stand-in for NeoForge's patch of Minecraft's Entity: its data attachments saved and loaded with it.
package net.neoforged.neoforge.mixin;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Saves an entity's serialized data attachments with the entity under {@code neoforge:attachments}, by the id of
 * their type, and loads them back.
 */
@Mixin(Entity.class)
abstract class EntityAttachmentsMixin {
    @Unique
    private static final String KEY = "neoforge:attachments";

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void neoforge$saveAttachments(ValueOutput output, CallbackInfo ci) {
        ValueOutput out = null;
        for (Map.Entry<AttachmentType<?>, Object> e : ((Entity) (Object) this).neoforge$attachments().entrySet()) {
            Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            if (id != null && neoforge$shouldSave(e.getKey(), e.getValue())) {
                if (out == null) {
                    out = output.child(KEY);
                }
                neoforge$store(out, id, e.getKey(), e.getValue());
            }
        }
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void neoforge$loadAttachments(ValueInput input, CallbackInfo ci) {
        Map<AttachmentType<?>, Object> attachments = ((Entity) (Object) this).neoforge$attachments();
        input.child(KEY).ifPresent(in -> {
            // The stub walks the registered types and reads each one's id, so saved data under an
            // id with no registered type is dropped without any message, unlike NeoForge, which
            // logs an error for such an id.
            for (Identifier id : NeoForgeRegistries.ATTACHMENT_TYPES.keySet()) {
                AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id);
                if (type.codec() != null) {
                    in.read(id.toString(), type.codec().codec()).ifPresent(v -> attachments.put(type, v));
                }
            }
        });
    }

    @Unique
    @SuppressWarnings("unchecked")
    private static <T> boolean neoforge$shouldSave(AttachmentType<T> type, Object value) {
        return type.shouldSerialize((T) value);
    }

    @Unique
    @SuppressWarnings("unchecked")
    private static <T> void neoforge$store(ValueOutput out, Identifier id, AttachmentType<T> type, Object value) {
        out.store(id.toString(), type.codec().codec(), (T) value);
    }
}
