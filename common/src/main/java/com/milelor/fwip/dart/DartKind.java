package com.milelor.fwip.dart;

/** What a dart is for: hurting, controlling or helping. */
public enum DartKind {
    /**
     * Only CONTROL is singled out, by DartType.isControl.
     */
    DAMAGE, CONTROL, UTILITY
}
