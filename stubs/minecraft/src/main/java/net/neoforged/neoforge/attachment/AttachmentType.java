// Stand-in for NeoForge's AttachmentType: only what this mod calls. NeoForge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A kind of data attached to game objects: how to make its default value, and, when it is serialized, the codec
 * and the test deciding whether a value is saved at all.
 */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final @Nullable MapCodec<T> codec;
    private final Predicate<? super T> shouldSerialize;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public T createDefault() {
        return defaultValue.get();
    }

    public @Nullable MapCodec<T> codec() {
        return codec;
    }

    public boolean shouldSerialize(T value) {
        return codec != null && shouldSerialize.test(value);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private @Nullable MapCodec<T> codec;
        private Predicate<? super T> shouldSerialize = value -> true;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        }

        /** Saves values with {@code codec}, but only those {@code shouldSerialize} accepts. */
        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = Objects.requireNonNull(codec, "codec");
            this.shouldSerialize = Objects.requireNonNull(shouldSerialize, "shouldSerialize");
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
