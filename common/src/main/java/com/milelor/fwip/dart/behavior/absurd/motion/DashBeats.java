package com.milelor.fwip.dart.behavior.absurd.motion;

import net.minecraft.util.Mth;

/**
 * The dash's timeline in ticks, measured from its start. Every stage length is
 * read live from {@link WrongDoorDart}; the stages run startle, search, take,
 * rev and dash, then skid, reach, fling and dive once the skid begins, and
 * finally out or hang.
 */
public final class DashBeats {
  private DashBeats() {}

  public static final int LEAD = 2;

  /** Points in the search stage, as fractions of its length, where each leg ends. */
  public static final float SEARCH_FIRST = 0.0f;

  public static final float SEARCH_SECOND = 0.24f;
  public static final float SEARCH_BACK = 0.46f;
  public static final float SEARCH_SPIN = 0.52f;
  public static final float SEARCH_SPIN_END = 0.78f;
  public static final float SEARCH_PUZZLED = 0.86f;

  /** The take's two snaps: the glance (0-0.28), then the turn (0.4-0.62). */
  public static final float TAKE_GLANCE = 0.0f;

  public static final float TAKE_GLANCE_AWAY = 0.28f;
  public static final float TAKE_SNAP = 0.4f;
  public static final float TAKE_TURN = 0.62f;

  /** The stamp wraps at this many ticks. */
  private static final long STAMP_WRAP = 1L << 30;

  /** Every stage of the dash. */
  public enum Stage {
    NONE,
    STARTLE,
    SEARCH,
    TAKE,
    REV,
    DASH,
    SKID,
    REACH,
    FLING,
    DIVE,
    OUT,
    HANG;

    /** A stage in which the ghost stands still. */
    public boolean still() {
      // DASH, SKID, DIVE, OUT, HANG and NONE count as moving.
      return this == STARTLE
          || this == SEARCH
          || this == TAKE
          || this == REV
          || this == REACH
          || this == FLING;
    }

    /** From the startle up to, but not including, the fling. */
    public boolean beforeFling() {
      // Relies on the enum's declaration order, so reordering the constants changes this test.
      return ordinal() >= STARTLE.ordinal() && ordinal() < FLING.ordinal();
    }
  }

  /** One sampled stage: which, and how far through, in partial ticks. */
  public static final class Clock {
    public Stage stage = Stage.NONE;
    public float ticks;
    public int length;

    public float t() {
      // A length of zero marks an open-ended stage (DASH, DIVE), which always reports t = 0.
      // Otherwise the result is clamped to [0, 1], so an overrun stage reads as finished.
      return length <= 0 ? 0.0f : Mth.clamp(ticks / length, 0.0f, 1.0f);
    }
  }

  // --- stage lengths in ticks, at least one each ---------------------------

  public static int startle() {
    // Each length is at least one tick, so t() never divides by zero and every stage shows for at
    // least a tick, even when a setting is zero or negative.
    return Math.max(1, WrongDoorDart.get().startleTime.i());
  }

  public static int search() {
    return Math.max(1, WrongDoorDart.get().searchTime.i());
  }

  public static int take() {
    return Math.max(1, WrongDoorDart.get().takeTime.i());
  }

  public static int rev() {
    return Math.max(1, WrongDoorDart.get().revTime.i());
  }

  public static int skid() {
    return Math.max(1, WrongDoorDart.get().skidTime.i());
  }

  public static int reach() {
    return Math.max(1, WrongDoorDart.get().reachTime.i());
  }

  public static int fling() {
    return Math.max(1, WrongDoorDart.get().flingTime.i());
  }

  public static int burst() {
    return Math.max(1, WrongDoorDart.get().burstTime.i());
  }

  public static int hang() {
    return Math.max(1, WrongDoorDart.get().hangTime.i());
  }

  // --- the seams, as sums of the above -------------------------------------

  /** Ticks from the start until the dash begins; a stomp has no rev. */
  public static int beforeDash(boolean stomp) {
    // For example, startle 10, search 20, take 8 and rev 6 give 44 ticks, or 38 for a stomp.
    return startle() + search() + take() + (stomp ? 0 : rev());
  }

  /** Ticks from the skid's start to the dive; a stomp has only the fling. */
  public static int skidToDive(boolean stomp) {
    return stomp ? fling() : skid() + reach() + fling();
  }

  /** Ticks from the skid's start to the fling; a stomp flings at once. */
  public static int skidToFling(boolean stomp) {
    return stomp ? 0 : skid() + reach();
  }

  /** Samples the clock for a state snapshot; {@code start == 0} means no dash is running. */
  public static Clock at(
      Clock c,
      long start,
      long skid,
      long out,
      boolean hang,
      boolean stomp,
      long now,
      float pt) {
    // Reset first so one Clock can be reused across calls; an early return then leaves no stale
    // stage.
    c.stage = Stage.NONE;
    c.ticks = 0.0f;
    c.length = 0;
    if (start == 0L) {
      return c;
    }
    float time = (now - start) + pt;
    // The out stamp wins over skid and start: once set, only OUT or HANG is reported.
    if (out != 0L) {
      c.stage = hang ? Stage.HANG : Stage.OUT;
      c.ticks = (now - out) + pt;
      c.length = hang ? hang() : burst();
      return c;
    }
    // Once the skid is stamped, the start timeline is ignored and time counts from the skid.
    if (skid != 0L) {
      float s = (now - skid) + pt;
      if (stomp) {
        if (s < fling()) {
          return set(c, Stage.FLING, s, fling());
        }
        // The dive has no end here; it lasts until an out stamp arrives.
        return set(c, Stage.DIVE, s - fling(), 0);
      }
      if (s < skid()) {
        return set(c, Stage.SKID, s, skid());
      }
      s -= skid();
      if (s < reach()) {
        return set(c, Stage.REACH, s, reach());
      }
      s -= reach();
      if (s < fling()) {
        return set(c, Stage.FLING, s, fling());
      }
      return set(c, Stage.DIVE, s - fling(), 0);
    }
    if (time < startle()) {
      return set(c, Stage.STARTLE, time, startle());
    }
    time -= startle();
    if (time < search()) {
      return set(c, Stage.SEARCH, time, search());
    }
    time -= search();
    if (time < take()) {
      return set(c, Stage.TAKE, time, take());
    }
    time -= take();
    // A stomp never revs or dashes; it waits for the skid stamp to move on.
    if (stomp) {
      // hold the take's last frame until the skid begins
      return set(c, Stage.TAKE, take(), take());
    }
    if (time < rev()) {
      return set(c, Stage.REV, time, rev());
    }
    return set(c, Stage.DASH, time - rev(), 0);
  }

  private static Clock set(Clock c, Stage stage, float ticks, int length) {
    c.stage = stage;
    c.ticks = ticks;
    c.length = length;
    return c;
  }

  /** A non-zero stamp of the game time that wraps rather than overflows; zero means "not played". */
  public static int stamp(long gameTime) {
    // Keeps the low 30 bits and adds one, so the result lies in [1, 2^30] and is never zero. Game
    // time 0 gives 1, and 2^30 wraps back to 1.
    return (int) (gameTime & (STAMP_WRAP - 1)) + 1;
  }
}
