package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec2;

import org.jspecify.annotations.Nullable;

/**
 * Constellation shapes, loaded from the {@code constellation_shape} data directory and
 * reloaded with the server's data. Each shape names a summon, its points, whether it is
 * a closed loop, a match tolerance and a pick weight.
 */
public final class ConstellationShapes {
    private ConstellationShapes() {}

    /** What a completed shape summons. */
    public enum Summon implements StringRepresentable {
        BOW,
        HOUND,
        FROG,
        CROWN,
        LILY,
        SWORD;

        public static final Codec<Summon> CODEC = StringRepresentable.fromEnum(Summon::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One shape, straight from JSON.
     *
     * @param points vertices in draw order (3 to 16).
     * @param tolerance the largest {@link #error} that still counts as a match.
     */
    public record Shape(
            Summon summon,
            List<Vec2> points,
            boolean closed,
            float tolerance,
            int weight
    ) {
        /**
         * A point is exactly two floats, [x, y]; any other length fails decoding.
         */
        static final Codec<Vec2> POINT =
                Codec.FLOAT.listOf(2, 2).xmap(l -> new Vec2(l.get(0), l.get(1)),
                        v -> List.of(v.x, v.y));

        /**
         * Decoding enforces 3 to 16 points, tolerance 0.01 to 2 (default 0.25) and weight 0 to
         * 1000 (default 1). A weight of 0 loads but is never picked.
         */
        public static final Codec<Shape> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Summon.CODEC.fieldOf("summon").forGetter(Shape::summon),
                        POINT.listOf(3, 16).fieldOf("points").forGetter(Shape::points),
                        Codec.BOOL.optionalFieldOf("closed", false).forGetter(Shape::closed),
                        Codec.floatRange(0.01f, 2f).optionalFieldOf("tolerance", 0.25f)
                                .forGetter(Shape::tolerance),
                        Codec.intRange(0, 1000).optionalFieldOf("weight", 1).forGetter(Shape::weight))
                .apply(i, Shape::new));

        /** Span of this shape's dots. */
        public double span() { return ConstellationShapes.span(points); }

        /**
         * The point drawn before {@code i}: wraps to the last point for a closed shape,
         * or {@code -1} for the first point of an open one.
         */
        public int prev(int i) {
            // For a closed 4-point shape prev(0) is 3; for an open one prev(0) is -1.
            if (i > 0) return i - 1;
            return closed ? points.size() - 1 : -1;
        }
    }

    /**
     * Weighted random pick over the loaded shapes; {@code null} when no shape has a
     * positive weight.
     */
    public static Map.@Nullable Entry<Identifier, Shape> pick(RandomSource random) {
        return pick(SHAPES, random);
    }

    /** {@link #pick} over an explicit shape map. */
    public static Map.@Nullable Entry<Identifier, Shape> pick(
            Map<Identifier, Shape> shapes, RandomSource random) {
        // Sorted by id so the result doesn't depend on the map's iteration order.
        List<Map.Entry<Identifier, Shape>> all = new ArrayList<>();
        int sum = 0;
        for (Map.Entry<Identifier, Shape> e : shapes.entrySet()) {
            if (e.getValue().weight() <= 0) continue;
            all.add(e);
            sum += e.getValue().weight();
        }
        // nextInt needs a positive bound, so an empty or all-zero-weight set returns here.
        if (sum <= 0) return null;
        all.sort(Map.Entry.comparingByKey());
        // Weights 1 and 3 give sum 4: roll 0 picks the first shape, rolls 1 to 3 the second.
        int roll = random.nextInt(sum);
        for (Map.Entry<Identifier, Shape> e : all) {
            roll -= e.getValue().weight();
            if (roll < 0) return e;
        }
        return all.get(all.size() - 1);
    }

    /** The shape's data record, or {@code null}. */
    public static @Nullable Shape get(Identifier id) {
        return SHAPES.get(id);
    }

    public record Match(Identifier id, Shape shape, double error) {}

    /** Shape id → data. */
    private static final Map<Identifier, Shape> SHAPES = new LinkedHashMap<>();

    /**
     * Registers the loader; until the first data load SHAPES is empty and get() returns null.
     */
    static void init() {
        FwipServerHooks.addReloadListener(Fwip.id("constellation_shapes"), new Loader());
    }

    public static Map<Identifier, Shape> all() {
        // A read-only view, so it reflects later reloads and set() calls.
        return Collections.unmodifiableMap(SHAPES);
    }

    /** Replace the loaded shape set. */
    public static void set(Map<Identifier, Shape> shapes) {
        // Replaces the whole set; entries are copied, so later changes to the caller's map have no
        // effect here.
        SHAPES.clear();
        SHAPES.putAll(shapes);
    }

    private static final class Loader extends SimpleJsonResourceReloadListener<Shape> {
        Loader() { super(Shape.CODEC, FileToIdConverter.json("constellation_shape")); }

        @Override
        protected void apply(Map<Identifier, Shape> loaded, ResourceManager manager,
                             ProfilerFiller profiler) {
            // Clearing first drops shapes whose files were removed. Ids come from file paths under
            // constellation_shape/.
            SHAPES.clear();
            SHAPES.putAll(loaded);
            Fwip.LOGGER.debug("Loaded {} constellation shapes", loaded.size());
        }
    }

    // ── Matching ─────────────────────────────────────────────────────────────

    /**
     * The best-matching shape drawn by the last {@code shape.points().size()} entries of
     * {@code stars}, or {@code null}. Only the most recent run is tested.
     *
     * <p>A run whose span is under {@code minSpan} is not considered.
     */
    public static @Nullable Match match(List<Vec2> stars, double minSpan) {
        Match best = null;
        for (var entry : SHAPES.entrySet()) {
            Shape shape = entry.getValue();
            int n = shape.points().size();
            if (n > stars.size()) continue;
            // With 10 stars and a 4-point shape the tail is stars 6 to 9.
            var tail = stars.subList(stars.size() - n, stars.size());
            // Span is the larger side of the bounding box, in the stars' own units.
            if (span(tail) < minSpan) continue;
            double err = error(tail, shape.points(), shape.closed());
            // The strict < keeps the earlier shape in SHAPES order when errors tie.
            if (err <= shape.tolerance() && (best == null || err < best.error()))
                best = new Match(entry.getKey(), shape, err);
        }
        return best;
    }

    /**
     * Shape-matching error between two point sequences: the smallest root-mean-square
     * deviation after matching translation, scale, rotation, reflection and correspondence.
     * {@link Double#MAX_VALUE} when the sizes differ or the stars collapse to a point.
     *
     * <p>An <em>open</em> shape is tested forwards and backwards only; a <em>closed</em>
     * shape is also tested at every starting point.
     */
    public static double error(List<Vec2> stars, List<Vec2> shape, boolean closed) {
        int n = shape.size();
        if (stars.size() != n) return Double.MAX_VALUE;
        // The stars are normalized once; every candidate ordering reuses them.
        double[][] a = normalize(stars);
        if (a == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        // An open shape gets 2 × 2 × 1 = 4 trials; a closed 5-point shape gets 2 × 2 × 5 = 20.
        for (int mirror = 0; mirror < 2; mirror++)
            for (int reverse = 0; reverse < 2; reverse++)
                for (int start = 0; start < (closed ? n : 1); start++) {
                    List<Vec2> t = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // A closed shape with n = 4, start = 1, reversed reads indices 1, 0, 3, 2;
                        // an open reversed one reads n-1 down to 0.
                        int k = reverse == 0 ? (start + i) % n
                                : closed ? Math.floorMod(start - i, n) : n - 1 - i;
                        Vec2 p = shape.get(k);
                        // procrustes only rotates, so reflections must be tried here by flipping
                        // x.
                        t.add(mirror == 0 ? p : new Vec2(-p.x, p.y));
                    }
                    double[][] b = normalize(t);
                    // A candidate whose points collapse is skipped; if all do, the result stays
                    // Double.MAX_VALUE.
                    if (b != null) best = Math.min(best, procrustes(a, b));
                }
        return best;
    }

    /**
     * Translate to the centroid and scale to unit RMS radius.
     * {@code null} when the points are (nearly) all at one spot.
     */
    private static double @Nullable [][] normalize(List<Vec2> pts) {
        int n = pts.size();
        double cx = 0, cy = 0;
        for (Vec2 p : pts) { cx += p.x; cy += p.y; }
        cx /= n; cy /= n;
        double r = 0;
        double[][] out = new double[n][2];
        for (int i = 0; i < n; i++) {
            out[i][0] = pts.get(i).x - cx;
            out[i][1] = pts.get(i).y - cy;
            r += out[i][0] * out[i][0] + out[i][1] * out[i][1];
        }
        r = Math.sqrt(r / n);
        // The threshold is in input units, before scaling.
        if (r < 1e-6) return null;
        // After this both sets have RMS radius 1, so their RMS distance is at most 2, the top of
        // the tolerance range.
        for (double[] p : out) { p[0] /= r; p[1] /= r; }
        return out;
    }

    /**
     * RMS distance from {@code a} to {@code b} rotated onto it by the best-fitting angle,
     * with both already centred and unit-scaled.
     */
    private static double procrustes(double[][] a, double[][] b) {
        double sxx = 0, sxy = 0;
        for (int i = 0; i < a.length; i++) {
            // sxx sums dot products and sxy cross products; atan2(sxy, sxx) is the rotation of b
            // that maximizes overlap with a.
            sxx += a[i][0] * b[i][0] + a[i][1] * b[i][1];
            sxy += a[i][1] * b[i][0] - a[i][0] * b[i][1];
        }
        double th = Math.atan2(sxy, sxx);
        double c = Math.cos(th), s = Math.sin(th);
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            double bx = b[i][0] * c - b[i][1] * s;
            double by = b[i][0] * s + b[i][1] * c;
            sum += (a[i][0] - bx) * (a[i][0] - bx) + (a[i][1] - by) * (a[i][1] - by);
        }
        // A shape compared with a rotated copy of itself gives 0.
        return Math.sqrt(sum / a.length);
    }

    static double span(List<Vec2> pts) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Vec2 p : pts) {
            minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
        }
        // For (0,0), (4,1) and (2,3) the box is 4 wide and 3 tall, so the span is 4.
        return Math.max(maxX - minX, maxY - minY);
    }
}
