package com.milelor.fwip.data;

/** Base for a dart's typed runtime state. Maps in FwipEntityData, codecs in DartStates. */
public interface DartState {
    /**
     * Dispatch key written under "id"; it selects the codec registered in DartStates.
     */
    String stateId();
}
