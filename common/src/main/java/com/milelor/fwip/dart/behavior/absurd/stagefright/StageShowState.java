package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;

import net.minecraft.world.entity.LivingEntity;

/** Per-mob show state: the cheer count and the game time until which it is valid. */
final class StageShowState implements DartState {
    /**
     * The same id registers the codec and keys every lookup, so both must agree.
     */
    static final String ID = "fwip:stage_show";

    int cheers;
    /**
     * Game time up to which the state is valid, inclusive.
     */
    long until;

    StageShowState(int cheers, long until) { this.cheers = cheers; this.until = until; }

    @Override public String stateId() { return ID; }

    static void init() {
        MapCodec<StageShowState> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("cheers").forGetter(s -> s.cheers),
                Codec.LONG.fieldOf("until").forGetter(s -> s.until)
        ).apply(i, StageShowState::new));
        DartStates.register(ID, codec);
    }

    /** Cheers while the state is still valid, otherwise 0. */
    static int cheers(LivingEntity e) {
        StageShowState s = DartDataManager.state(e, ID, StageShowState.class);
        // The state is valid while until >= game time. With until 100, tick 100 returns the cheers
        // and tick 101 returns 0.
        return s != null && s.until >= e.level().getGameTime() ? s.cheers : 0;
    }

    /** Extends a still valid state, keeping its cheers; otherwise starts a fresh one with no cheers. */
    static void begin(LivingEntity e, long until) {
        StageShowState s = DartDataManager.state(e, ID, StageShowState.class);
        if (s == null || s.until < e.level().getGameTime()) {
            // An expired state is replaced, so its cheers reset to 0.
            DartDataManager.putState(e, new StageShowState(0, until));
        } else {
            // Max keeps a shorter until from cutting an existing show short.
            s.until = Math.max(s.until, until);
        }
    }

    /** Sets the cheers; a missing state is created valid for 24000 ticks. */
    static void setCheers(LivingEntity e, int cheers) {
        StageShowState s = DartDataManager.state(e, ID, StageShowState.class);
        // 24000 ticks is 20 minutes at 20 ticks per second. An existing state keeps its until, so
        // an expired one still reports 0 cheers.
        if (s == null) DartDataManager.putState(e, new StageShowState(cheers, e.level().getGameTime() + 24000L));
        else s.cheers = cheers;
    }

    static void clear(LivingEntity e) { DartDataManager.removeState(e, ID); }
}
