package com.milelor.fwip.entity;

/**
 * An entity that exists only for a while: a summon, a rope, a cloud, a decal. Other systems use it as a
 * marker to leave such entities alone (no theft, no possession, no audition).
 */
public interface TemporaryEntity {

    /** Ticks this entity has left (or was given), as the entity counts it. */
    int lifetime();
}
