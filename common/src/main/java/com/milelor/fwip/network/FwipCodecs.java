/*
 * Builds StreamCodecs for strings, lists and maps with a size cap. Lists and maps write a VarInt
 * count and then their entries, and each side refuses a count above the caller's maximum: decoding
 * throws DecoderException, and encoding throws IllegalArgumentException.
 */
package com.milelor.fwip.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Sized codec helpers. Decoders validate sizes before allocating so a forged length can't OOM. */
public final class FwipCodecs {
    private FwipCodecs() {}

    public static final int MAX_STRING = 4096;

    public static final StreamCodec<ByteBuf, String> STRING = ByteBufCodecs.stringUtf8(MAX_STRING);

    public static <B extends ByteBuf, T> StreamCodec<B, List<T>> list(StreamCodec<? super B, T> element, int max) {
        return new StreamCodec<>() {
            @Override public List<T> decode(B buf) {
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                // The check runs before ArrayList allocates n slots. With max 16, a count of 17
                // throws at once and nothing past the count is read.
                if (n < 0 || n > max) throw new DecoderException("Fwip list size " + n + " exceeds " + max);
                List<T> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) out.add(element.decode(buf));
                return out;
            }

            @Override public void encode(B buf, List<T> list) {
                // Refusing here keeps the sender from writing a count that a decoder built with
                // the same max would reject.
                if (list.size() > max) {
                    throw new IllegalArgumentException("Fwip list size " + list.size() + " exceeds " + max);
                }
                ByteBufCodecs.VAR_INT.encode(buf, list.size());
                for (T t : list) element.encode(buf, t);
            }
        };
    }

    public static <B extends ByteBuf, K, V> StreamCodec<B, Map<K, V>> map(StreamCodec<? super B, K> key, StreamCodec<? super B, V> value, int max) {
        return new StreamCodec<>() {
            @Override public Map<K, V> decode(B buf) {
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                if (n < 0 || n > max) throw new DecoderException("Fwip map size " + n + " exceeds " + max);
                // Keeps entries in wire order. A repeated key overwrites its earlier value, so the
                // result can hold fewer than n entries: two entries keyed a decode to a one-entry
                // map.
                Map<K, V> out = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so each key is read before its
                    // value, the same order that encode writes them.
                    out.put(key.decode(buf), value.decode(buf));
                }
                return out;
            }

            @Override public void encode(B buf, Map<K, V> map) {
                if (map.size() > max) {
                    throw new IllegalArgumentException("Fwip map size " + map.size() + " exceeds " + max);
                }
                ByteBufCodecs.VAR_INT.encode(buf, map.size());
                map.forEach((k, v) -> {
                    key.encode(buf, k);
                    value.encode(buf, v);
                });
            }
        };
    }
}
