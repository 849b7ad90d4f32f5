package com.milelor.fwip.dart;

/** What happens to a dart when it hits a block. */
public enum BlockOutcome {
    /** Stick as normal. */
    STICK,
    /** Stick, but cannot be picked up. */
    STICK_NO_PICKUP,
    /** The dart is consumed by the hit. */
    CONSUMED,
    /** The block was broken. */
    BREAK,
    /** The dart carries on past the block. */
    CONTINUE
}
