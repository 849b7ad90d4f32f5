// Stand-in for NeoForge's IEntityExtension: only what this mod calls. NeoForge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.neoforged.neoforge.common.extensions;

import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

import org.jspecify.annotations.Nullable;

/**
 * What NeoForge adds to Minecraft's Entity: data attachments. The stand-in's mixin
 * {@code EntityExtensionMixin} gives Entity this interface and the map the attachments live in.
 */
public interface IEntityExtension {
    /** The attached values by type; the one member the entity itself supplies. */
    Map<AttachmentType<?>, Object> neoforge$attachments();

    /** The attached value, created from the type's default and attached on first access. */
    @SuppressWarnings("unchecked")
    default <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        return (T) neoforge$attachments().computeIfAbsent(t, k -> t.createDefault());
    }

    /** The attached value, or null when none is attached; attaches nothing. */
    @SuppressWarnings("unchecked")
    default <T> @Nullable T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return (T) neoforge$attachments().get(type.get());
    }

    /** Detaches the value and returns it, or null when none was attached. */
    @SuppressWarnings("unchecked")
    default <T> @Nullable T removeData(Supplier<AttachmentType<T>> type) {
        return (T) neoforge$attachments().remove(type.get());
    }
}
