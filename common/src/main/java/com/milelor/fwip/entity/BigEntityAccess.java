package com.milelor.fwip.entity;

/** Accessors for the big-entity mixin fields. */
public interface BigEntityAccess {

    boolean fwip$isBig();

    void fwip$setBig(boolean big);

    boolean fwip$isGiant();

    void fwip$setGiant(boolean giant);

    /** Whether this entity is currently in a level. */
    boolean fwip$inLevel();

    /**
     * False for anything without the mixin, so such objects count as not big.
     */
    static boolean isBig(Object o) { return o instanceof BigEntityAccess a && a.fwip$isBig(); }

    static boolean isGiant(Object o) { return o instanceof BigEntityAccess a && a.fwip$isGiant(); }

    /**
     * Same fallback: objects without the mixin count as outside a level, so BigEntities lookups
     * skip them.
     */
    static boolean inLevel(Object o) { return o instanceof BigEntityAccess a && a.fwip$inLevel(); }
}
