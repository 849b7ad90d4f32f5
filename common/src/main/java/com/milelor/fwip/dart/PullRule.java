/*
 * Enumerates the four pull rules given to each dart registered in DartTypes.
 */
package com.milelor.fwip.dart;

public enum PullRule {
    REDUCE,
    CANCEL,
    NONE,
    SPECIAL
}
