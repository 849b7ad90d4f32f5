package com.milelor.fwip.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.milelor.fwip.Fwip;

import java.util.LinkedHashMap;
import java.util.Map;

/** Codec registry for dart runtime state, keyed by state id. */
public final class DartStates {

    private DartStates() {}

    /**
     * Filled through register. ENTRY looks codecs up only when parsing or encoding, so an id has
     * to be registered before data carrying it is read.
     */
    private static final Map<String, MapCodec<? extends DartState>> CODECS = new LinkedHashMap<>();

    public static void register(String id, MapCodec<? extends DartState> codec) {
        // A second codec for the same id throws instead of replacing the first.
        if (CODECS.putIfAbsent(id, codec) != null)
            throw new IllegalStateException("Duplicate dart state id " + id);
    }

    /**
     * Unknown ids get a unit codec that yields null instead of a dispatch error.
     */
    private static final Codec<DartState> ENTRY = Codec.STRING.dispatch("id", DartState::stateId,
            id -> CODECS.getOrDefault(id, MapCodec.unit(() -> null))
    );

    /**
     * Each entry is kept as a raw Dynamic and parsed on its own, so one unreadable state is logged
     * and dropped without failing the whole map.
     */
    public static final Codec<Map<String, DartState>> CODEC = Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH)
        .xmap(raw -> {
                Map<String, DartState> out = new LinkedHashMap<>();
                raw.forEach((key, dyn) -> ENTRY.parse(dyn)
                    .resultOrPartial(err -> Fwip.LOGGER.debug("Dropping unreadable dart state {}: {}",
                            key, err))
                    .ifPresent(s -> out.put(key, s)));
                return out;
            },
                states -> {
                    Map<String, Dynamic<?>> out = new LinkedHashMap<>();
                    // Encoded to JSON and wrapped as a Dynamic so the outer codec can re-encode it
                    // in any format. A state that fails is logged and left out.
                    states.forEach((key, state) -> ENTRY.encodeStart(JsonOps.INSTANCE, state)
                        .resultOrPartial(err -> Fwip.LOGGER.warn("Could not save dart state {}: {}",
                                key, err))
                        .ifPresent(json -> out.put(key, new Dynamic<>(JsonOps.INSTANCE, json))));
                    return out;
                });
}
