// Stand-in for Fabric API's AttachmentTarget: only what this mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Something data can be attached to. Fabric API gives Minecraft's Entity this interface; here the
 * stand-in's mixin {@code EntityAttachmentTargetMixin} does, keeping the values in a map on the entity.
 */
public interface AttachmentTarget {
    /** The attached values by type; the one member the holder itself supplies. */
    Map<AttachmentType<?>, Object> fabric_getAttachments();

    @SuppressWarnings("unchecked")
    default <A> @Nullable A getAttached(AttachmentType<A> type) {
        return (A) fabric_getAttachments().get(type);
    }

    @SuppressWarnings("unchecked")
    default <A> A getAttachedOrCreate(AttachmentType<A> type, Supplier<A> initializer) {
        return (A) fabric_getAttachments().computeIfAbsent(type, t -> initializer.get());
    }

    /** Removes the value and returns what was attached, if anything. */
    @SuppressWarnings("unchecked")
    default <A> @Nullable A removeAttached(AttachmentType<A> type) {
        return (A) fabric_getAttachments().remove(type);
    }
}
