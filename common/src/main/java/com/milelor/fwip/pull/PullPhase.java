package com.milelor.fwip.pull;

/**
 * The phases of a pull.
 */
public enum PullPhase {
    NONE, REACT, REACH, GRIP, JERK, HOLD, TUG_FAIL,
    SWIPE, SHAKE, PANIC, APPROACH;

    /** Phases during which the puller is restricted. */
    public boolean restrictsPuller() {
        return this == REACH || this == GRIP || this == JERK || this == HOLD
                || this == TUG_FAIL || this == SWIPE || this == SHAKE;
    }

    /**
     * Out-of-range ordinals such as -1 or 11 decode to NONE instead of throwing.
     */
    public static PullPhase byOrdinal(int ordinal) {
        PullPhase[] values = values();
        return ordinal < 0 || ordinal >= values.length ? NONE : values[ordinal];
    }
}
