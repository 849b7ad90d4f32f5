// Stand-in for Fabric API's attachment mixin on Entity: only what this mod calls.
package net.fabricmc.fabric.mixin.attachment;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes every entity an {@link AttachmentTarget}, holding its attachments in a map of its own; the
 * persistent ones are saved with the entity under {@code fabric:attachments}, by type id.
 */
@Mixin(Entity.class)
abstract class EntityAttachmentTargetMixin implements AttachmentTarget {
    @Unique
    private static final String KEY = "fabric:attachments";

    @Unique
    private final Map<AttachmentType<?>, Object> fabric_attachments = new HashMap<>();

    @Override
    public Map<AttachmentType<?>, Object> fabric_getAttachments() {
        return fabric_attachments;
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void fabric_saveAttachments(ValueOutput output, CallbackInfo ci) {
        ValueOutput out = null;
        for (Map.Entry<AttachmentType<?>, Object> e : fabric_attachments.entrySet()) {
            if (e.getKey().persistenceCodec() != null) {
                if (out == null) {
                    out = output.child(KEY);
                }
                fabric_store(out, e.getKey(), e.getValue());
            }
        }
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void fabric_loadAttachments(ValueInput input, CallbackInfo ci) {
        input.child(KEY).ifPresent(in -> {
            for (Identifier id : fabric_knownIds()) {
                AttachmentType<?> type = AttachmentRegistry.get(id);
                if (type != null && type.persistenceCodec() != null) {
                    in.read(id.toString(), type.persistenceCodec()).ifPresent(v -> fabric_attachments.put(type, v));
                }
            }
        });
    }

    @Unique
    @SuppressWarnings("unchecked")
    private static <A> void fabric_store(ValueOutput out, AttachmentType<A> type, Object value) {
        out.store(type.identifier().toString(), (Codec<A>) type.persistenceCodec(), (A) value);
    }

    @Unique
    private static Iterable<Identifier> fabric_knownIds() {
        return AttachmentRegistry.ids();
    }
}
