// Stand-in for Fabric API's AttachmentRegistry: only what this mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** The registered attachment types, by id. */
public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    private AttachmentRegistry() {}

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> configure) {
        Builder<A> builder = new Builder<>();
        configure.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.codec);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Attachment type " + id + " is already registered");
        }
        return type;
    }

    public static @Nullable AttachmentType<?> get(Identifier id) {
        return TYPES.get(id);
    }

    /** The ids of every registered type, for reading saved attachments back. */
    public static Set<Identifier> ids() {
        return Set.copyOf(TYPES.keySet());
    }

    public static final class Builder<A> {
        private @Nullable Codec<A> codec;

        Builder() {}

        /** Saves the attachment with its holder through {@code codec}. */
        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }
    }
}
