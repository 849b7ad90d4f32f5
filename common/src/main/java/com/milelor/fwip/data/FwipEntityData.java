/*
 * Holds one entity's saved dart data: its stuck darts, typed dart states keyed by string, and a
 * serial counter. It reads and writes them through a record codec. Accessors hand out the live
 * collections, so callers change the stored data in place.
 */
package com.milelor.fwip.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.stuck.StuckDart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-entity persistent blob: stuck darts plus runtime state. */
public final class FwipEntityData {

    /**
     * Each field is optional, so a blob missing any key decodes to an empty list, an empty map or
     * serial 0.
     */
    public static final Codec<FwipEntityData> CODEC = RecordCodecBuilder.create(i -> i.group(
            StuckDart.CODEC.listOf().optionalFieldOf("stuck_darts", List.of())
                    .forGetter(d -> d.stuckDarts),
            DartStates.CODEC.optionalFieldOf("states", Map.of())
                    .forGetter(d -> d.states),
            Codec.INT.optionalFieldOf("next_serial", 0)
                    .forGetter(d -> d.nextSerial)
        ).apply(i, (darts, states, serial) -> new FwipEntityData(darts, states, serial)));

    private final List<StuckDart> stuckDarts;
    private final Map<String, DartState> states;
    private int nextSerial;

    public FwipEntityData() {
        this(List.of(), Map.of(), 0);
    }

    private FwipEntityData(List<StuckDart> stuckDarts, Map<String, DartState> states,
                           int nextSerial) {
        // Copying into ArrayList and LinkedHashMap keeps both collections mutable even when they
        // start as immutable List.of/Map.of, and the map keeps its decoded entry order.
        this.stuckDarts = new ArrayList<>(stuckDarts);
        this.states = new LinkedHashMap<>(states);
        this.nextSerial = nextSerial;
    }

    public List<StuckDart> stuckDarts() {
        return stuckDarts;
    }

    public Map<String, DartState> states() {
        return states;
    }

    /**
     * Post-increment hands out the current value and advances it, so fresh data yields 0, then 1,
     * then 2.
     */
    public int nextSerial() {
        return nextSerial++;
    }

    /**
     * nextSerial is not checked, so data whose darts and states are gone counts as empty even
     * after serials were issued.
     */
    public boolean isEmpty() {
        return stuckDarts.isEmpty() && states.isEmpty();
    }
}
