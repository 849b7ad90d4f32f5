package com.milelor.fwip.dart.behavior.absurd.planet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opt-in phase timer. While disabled, start() returns 0 and add() exits
 *  immediately. */
public final class PlanetProfile {
    private PlanetProfile() {
    }

    public enum Kind {SERVER_TICK, SERVER_MANAGER, CLIENT_TICK, CLIENT_EXTRACT, CLIENT_SUBMIT, CLIENT_DRAW}

    /**
     * Checked only by start and frameTotal; spans begun while on still record after it is switched
     * off.
     */
    public static volatile boolean on;
    // DRAW spans are accumulated here and folded into one sample per frame.
    private static long drawAcc;
    private static boolean drawAny;

    private static final List<List<Long>> SAMPLES = new ArrayList<>();

    static {
        for (Kind ignored : Kind.values()) {
            SAMPLES.add(new ArrayList<>());
        }
    }

    public static long start() {
        return on ? System.nanoTime() : 0L;
    }

    public static void add(Kind kind, long t0) {
        // 0 marks a span begun while disabled.
        if (t0 == 0L) return;
        long dt = System.nanoTime() - t0;
        if (kind == Kind.CLIENT_DRAW) {
            //Accumulate this frame's draw cost; frameTotal closes the sample.
            drawAcc += dt;
            drawAny = true;
        } else {
            record(kind, dt);
        }
    }

    private static void record(Kind kind, long dt) {
        List<Long> l = SAMPLES.get(kind.ordinal());
        synchronized (l) {
            // At most 100,000 samples per kind; later ones are dropped until reset.
            if (l.size() < 100_000) l.add(dt);
        }
    }

    /** Closes the accumulated DRAW spans into one sample (when enabled) and
     *  clears them. */
    public static void frameTotal() {
        if (!drawAny) return;
        // Switching off before the frame closes discards the accumulated draw time.
        if (on) record(Kind.CLIENT_DRAW, drawAcc);
        drawAcc = 0;
        drawAny = false;
    }

    public static void reset() {
        // Each list is cleared under its own lock, so a reset is not atomic across kinds.
        for (List<Long> l : SAMPLES) synchronized (l) {
            l.clear();
        }
    }

    public static int count(Kind kind) {
        List<Long> l = SAMPLES.get(kind.ordinal());
        synchronized (l) {
            return l.size();
        }
    }
    public static double median(Kind kind) {
        List<Long> l = SAMPLES.get(kind.ordinal());
        long[] a;
        synchronized (l) {
            // Copy under the lock, sort outside it.
            a = l.stream().mapToLong(Long::longValue).toArray();
        }
        if (a.length == 0) {
            return 0;
        }
        Arrays.sort(a);
        // Upper median in milliseconds: samples of 1, 2, 3 and 4 ms give 3.
        return a[a.length / 2] / 1e6;
    }
}
