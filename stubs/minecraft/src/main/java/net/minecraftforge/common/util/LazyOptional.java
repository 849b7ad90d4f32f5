// Stand-in for Forge's LazyOptional: only what this mod calls. Forge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** A value made on first use and kept; empty when there is no supplier. */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final @Nullable Supplier<T> supplier;
    private @Nullable T value;

    private LazyOptional(@Nullable Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return new LazyOptional<>(Objects.requireNonNull(supplier, "supplier"));
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** The same holder seen as another type; the caller vouches for the type. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    public synchronized Optional<T> resolve() {
        if (supplier == null) {
            return Optional.empty();
        }
        if (value == null) {
            value = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
        }
        return Optional.of(value);
    }
}
