// Stand-in for Mojang's Dynamic: only what this mod calls.
package com.mojang.serialization;

/** A value together with the ops that can read it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, outOps == (Object) ops ? (U) value : ops.convertTo(outOps, value));
    }
}
