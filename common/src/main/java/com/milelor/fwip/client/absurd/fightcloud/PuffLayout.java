package com.milelor.fwip.client.absurd.fightcloud;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** Puffs dealt on a deterministic Fibonacci sphere, each with its own bulge, churn and animation frame timing, so the cloud boils instead of sitting still. The layout is fixed by count and seed. */
final class PuffLayout {
    final int count;
    /** Offsets from the volume centre on the unit sphere. */
    final float[] dx, dy, dz;
    /** How deep each puff sits; selects whether it reads as an interior fill or an outer shell puff. */
    final float[] depth;
    /** Relative size in the stylized cloud mass. */
    final float[] size;
    /** How fast each puff bulges and breathes on its own, and where in its cycle it starts, so the cloud boils instead of pulsing in sync. */
    final float[] bulgeSpeed, bulgePhase;
    /** How fast each puff slowly churns and where in its own cycle. */
    final float[] churnSpeed, churnPhase;
    /** Per-puff animation run speeds for texture frame selection. */
    final float[] frameSpeed, framePhase;
    final int[] drawing;
    final boolean[] mirror;

    PuffLayout(int count, int seed) {
        this.count = count;
        dx = new float[count]; dy = new float[count]; dz = new float[count];
        depth = new float[count]; size = new float[count];
        bulgeSpeed = new float[count]; bulgePhase = new float[count];
        churnSpeed = new float[count]; churnPhase = new float[count];
        frameSpeed = new float[count]; framePhase = new float[count];
        drawing = new int[count]; mirror = new boolean[count];

        // Multiplying in long cannot overflow int. Mixing in the count means the same seed with a
        // different count gives different jitter, e.g. seed 2, count 40 gives 2*31+40 = 102. The
        // same count and seed always rebuild the same layout.
        RandomSource random = RandomSource.create(seed * 31L + count);
        // The golden angle, π(3−√5) ≈ 2.4 rad, keeps successive puffs from lining up in rows.
        float golden = (float) Math.PI * (3f - Mth.sqrt(5f));
        // Every puff draws from the shared random in a fixed order, so adding, removing or
        // reordering a draw changes every later puff for the same seed. A count of 0 leaves every
        // array empty.
        for (int i = 0; i < count; i++) {
            // Heights sit at band centres from near 1 to near −1. For count 4 they are 0.75, 0.25,
            // −0.25 and −0.75, so neither pole is hit exactly.
            float y = 1f - (i + 0.5f) * 2f / count;
            // Clamping at 0 keeps rounding from handing sqrt a tiny negative.
            float rad = Mth.sqrt(Math.max(0f, 1f - y * y));
            // Up to 0.3 rad of jitter breaks the visible spiral.
            float theta = golden * i + (random.nextFloat() * 0.3f);
            dx[i] = rad * Mth.cos(theta);
            dy[i] = y;
            dz[i] = rad * Mth.sin(theta);
            // About a fifth of the puffs sit deep and large to fill the volume;
            // the rest are smaller and form the outer shell.
            boolean interior = random.nextFloat() < 0.2f;
            // Interior depths span 0.35–0.55 and shell depths 0.74–0.86, so the two groups never
            // overlap.
            depth[i] = interior ? 0.35f + random.nextFloat() * 0.20f : 0.74f + random.nextFloat() * 0.12f;
            // Interior sizes span about 0.74–1.10 and shell sizes about 0.46–0.68.
            size[i] = (interior ? 0.90f : 0.56f) * (0.82f + random.nextFloat() * 0.40f);
            bulgeSpeed[i] = 0.08f + random.nextFloat() * 0.10f;
            bulgePhase[i] = random.nextFloat() * (float) (Math.PI * 2f);
            churnSpeed[i] = 0.03f + random.nextFloat() * 0.05f;
            churnPhase[i] = random.nextFloat() * (float) (Math.PI * 2f);
            frameSpeed[i] = 0.12f + random.nextFloat() * 0.10f;
            framePhase[i] = random.nextFloat() * 4f;
            // Drawings are 0–5.
            drawing[i] = random.nextInt(6);
            mirror[i] = random.nextBoolean();
        }
    }
}
