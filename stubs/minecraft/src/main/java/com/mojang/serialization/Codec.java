// Stand-in for Mojang's Codec: only what this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Encodes values of A into any {@link DynamicOps} format and decodes them back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    Codec<Boolean> BOOL = PrimitiveCodec.of((ops, v) -> ops.createBoolean(v), DynamicOps::getBooleanValue);
    Codec<Integer> INT = PrimitiveCodec.of((ops, v) -> ops.createInt(v), (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = PrimitiveCodec.of((ops, v) -> ops.createLong(v), (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
    Codec<Float> FLOAT = PrimitiveCodec.of((ops, v) -> ops.createFloat(v), (ops, t) -> ops.getNumberValue(t).map(Number::floatValue));
    Codec<Double> DOUBLE = PrimitiveCodec.of((ops, v) -> ops.createDouble(v), (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue));
    Codec<String> STRING = PrimitiveCodec.of((ops, v) -> ops.createString(v), DynamicOps::getStringValue);
    /**
     * This stub writes and reads an IntStream as a plain list of INT values. DataFixerUpper's
     * INT_STREAM calls the ops' createIntList and getIntStream instead, so a format with its own
     * int arrays encodes differently here.
     */
    Codec<IntStream> INT_STREAM = INT.listOf().xmap(l -> l.stream().mapToInt(Integer::intValue), s -> s.boxed().toList());
    /**
     * This stub writes and reads a LongStream as a plain list of LONG values. DataFixerUpper's
     * LONG_STREAM calls createLongList and getLongStream on the ops instead.
     */
    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(l -> l.stream().mapToLong(Long::longValue), s -> s.boxed().toList());
    /** Keeps the value as it was read, in its own format; re-encodes it by conversion. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> input) {
            return DataResult.success(input.convert(ops).getValue());
        }

        @Override
        public <T> DataResult<Dynamic<?>> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(new Dynamic<>(ops, input));
        }
    };

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    default Codec<List<A>> listOf(int min, int max) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                if (input.size() < min || input.size() > max)
                    return DataResult.error(() -> "List size " + input.size() + " outside of range [" + min + ":" + max + "]");
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> self.parse(ops, t).resultOrPartial(errors::add).ifPresent(out::add));
                    if (out.size() < min || out.size() > max)
                        return DataResult.error(() -> "List size " + out.size() + " outside of range [" + min + ":" + max + "]");
                    return errors.isEmpty() ? DataResult.success(out) : DataResult.error(() -> String.join("; ", errors), out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return self.encodeStart(ops, input).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return self.fieldOf(name).encode(input.get(), ops, prefix);
            }
        };
    }

    /** Absent reads as {@code defaultValue}; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** Values of E written as a map holding {@code typeKey} and the fields of the codec for that type. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E input) {
                A key = type.apply(input);
                @SuppressWarnings("unchecked")
                MapCodec<E> inner = (MapCodec<E>) codec.apply(key);
                Map<String, T> out = new LinkedHashMap<>();
                return self.fieldOf(typeKey).encode(key, ops, out)
                        .flatMap(m -> inner.encode(input, ops, m))
                        .map(ops::createMap);
            }

            @Override
            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.fieldOf(typeKey).decode(ops, map)
                        .flatMap(key -> codec.apply(key).decode(ops, map).map(e -> (E) e)));
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Either<F, S> input) {
                return input.map(f -> first.encodeStart(ops, f), s -> second.encodeStart(ops, s));
            }

            @Override
            public <T> DataResult<Either<F, S>> parse(DynamicOps<T> ops, T input) {
                DataResult<Either<F, S>> left = first.parse(ops, input).map(Either::left);
                if (left.isSuccess()) return left;
                DataResult<Either<F, S>> right = second.parse(ops, input).map(Either::right);
                if (right.isSuccess()) return right;
                // When both codecs fail, this stub drops any partial result. DataFixerUpper's
                // either first returns the first codec's result if it holds a partial value, then
                // the second's, and only after that gives this combined error.
                return DataResult.error(() -> "Failed to parse either. First: " + left.errorMessage().orElse("")
                        + "; Second: " + right.errorMessage().orElse(""));
            }
        };
    }

    /** A map of any size; keys are written as strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    if (key.isError()) return DataResult.error(() -> key.errorMessage().orElse(""));
                    DataResult<T> value = elementCodec.encodeStart(ops, e.getValue());
                    if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    map.forEach((k, v) -> {
                        Optional<K> key = keyCodec.parse(ops, ops.createString(k)).resultOrPartial(errors::add);
                        Optional<V> value = elementCodec.parse(ops, v).resultOrPartial(errors::add);
                        if (key.isPresent() && value.isPresent()) out.put(key.get(), value.get());
                    });
                    return errors.isEmpty() ? DataResult.success(out) : DataResult.error(() -> String.join("; ", errors), out);
                });
            }
        };
    }
}

/** A codec over one kind of plain value, written with untyped ops calls. */
final class PrimitiveCodec<A> implements Codec<A> {
    interface Write<A> {
        Object write(DynamicOps<Object> ops, A value);
    }

    interface Read<A> {
        DataResult<A> read(DynamicOps<Object> ops, Object input);
    }

    private final Write<A> write;
    private final Read<A> read;

    private PrimitiveCodec(Write<A> write, Read<A> read) {
        this.write = write;
        this.read = read;
    }

    static <A> Codec<A> of(Write<A> write, Read<A> read) {
        return new PrimitiveCodec<>(write, read);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.success((T) write.write((DynamicOps<Object>) ops, input));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read.read((DynamicOps<Object>) ops, input);
    }
}
