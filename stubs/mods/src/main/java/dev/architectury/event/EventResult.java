// Stand-in for Architectury's EventResult: only what this mod calls.
package dev.architectury.event;

import org.jspecify.annotations.Nullable;

/** An event listener's answer: whether it stops the other listeners, and the value it decides (null = none). */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult INTERRUPT_FALSE = new EventResult(true, false);

    private final boolean interrupts;
    private final @Nullable Boolean value;

    private EventResult(boolean interrupts, @Nullable Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() {
        return PASS;
    }

    public static EventResult interruptFalse() {
        return INTERRUPT_FALSE;
    }

    public boolean interruptsFurtherEvaluation() {
        return interrupts;
    }

    public @Nullable Boolean value() {
        return value;
    }
}
