package com.milelor.fwip.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.mixin.client.ModelPartAccessor;
import com.milelor.fwip.stuck.BodyPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.EntityType;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Discovers and caches the named parts of a loaded {@link EntityModel} so the
 * effects layers know where to put things. {@link #of(EntityModel, EntityType)}
 * is pure runtime introspection, so models that aren't {@link HumanoidModel}s
 * are handled without per-mob code.
 *
 * Every part is indexed under a normalized name, and ordered candidate lists
 * per {@link BodyPart} category are built from a vocabulary of common naming
 * conventions (underscores, casing, numbered variants of the first name).
 *
 * Cached per model instance.
 */
public final class ModelBones {

    /** One part and the chain of parts from the root to it. */
    public static final class Bone {
        public final String name;
        public final ModelPart part;
        /** Ancestor chain, root-first, ending with the part itself. */
        public final ModelPart[] chain;
        /** Chain transform at the initial pose. */
        final Matrix4f rest = new Matrix4f();
        final Matrix4f restInverse = new Matrix4f();
        /** Cube-space → block-space scale from the rest pose. */
        final float restScale;

        Bone(String name, ModelPart part, ModelPart[] chain) {
            this.name = name;
            this.part = part;
            this.chain = chain;
            PoseStack ps = new PoseStack();
            // The rest matrices come from initial poses, so the state of any animation running at
            // first lookup does not affect them.
            for (ModelPart p : chain) applyPose(ps, p.getInitialPose(), new Quaternionf());
            rest.set(ps.last().pose());
            restInverse.set(rest).invertAffine();
            // Cube root of the absolute 3x3 determinant gives one uniform scale factor. A rest
            // scale of 2 on every axis gives a determinant of 8 and a factor of 2. The abs keeps
            // mirrored (negative-scale) chains positive.
            restScale = (float) Math.cbrt(Math.abs(rest.determinant3x3()));
        }

        /** False when the bone or any ancestor is hidden this frame. */
        public boolean visible() {
            // Hiding any ancestor hides the bone. skipDraw is checked on the part itself only.
            for (ModelPart p : chain) if (!p.visible) return false;
            return !part.skipDraw;
        }
    }

    /** Per-model-instance cache. */
    private static final Map<Model<?>, ModelBones> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<EntityType<?>> LOGGED = ConcurrentHashMap.newKeySet();

    public final ModelPart root;
    /** Bones whose part has cubes. */
    public final List<Bone> withCubes;
    private final Map<BodyPart, List<Bone>> byCategory = new EnumMap<>(BodyPart.class);
    private final Map<String, Bone> byName;
    /** True when at least one category found a named part. */
    public final boolean anyNamed;

    private ModelBones(ModelPart root, List<Bone> all, Map<String, Bone> byName) {
        this.root = root;
        this.byName = byName;
        List<Bone> cubes = new ArrayList<>();
        // Parts without cubes are pure pivots. They are left out of this list but can still be
        // category candidates.
        for (Bone b : all) if (!b.part.isEmpty()) cubes.add(b);
        this.withCubes = List.copyOf(cubes);

        boolean named = false;
        for (BodyPart bp : BodyPart.values()) {
            List<Bone> list = new ArrayList<>();
            List<String> names = NAMES.getOrDefault(bp, List.of());
            for (String n : names) {
                Bone b = byName.get(n);
                // The same bone can be reached by two names, for example "head" and "skull" naming
                // one part. The contains check keeps each bone once, at its first position.
                if (b != null && !list.contains(b)) list.add(b);
            }
            // Numbered variants of the first name ("body2", "tail3") follow the named ones.
            if (!names.isEmpty()) {
                for (Bone b : all) {
                    // Only the first name is extended. "tail7" joins TAIL after the listed names,
                    // but "tailbase7" does not.
                    if (!list.contains(b) && numbered(normalize(b.name), names.get(0))) {
                        list.add(b);
                    }
                }
            }
            // ROOT has no names and never sets this. A model whose only match is a tail or wing
            // still counts as named.
            if (!list.isEmpty()) named = true;
            byCategory.put(bp, List.copyOf(list));
        }
        this.anyNamed = named;
    }

    /** Cached resolver. Safe to call every frame. */
    public static ModelBones of(EntityModel<?> model, @Nullable EntityType<?> type) {
        // Lookup and insert are separate steps. Concurrent first calls may each build, and the
        // later put replaces the earlier result.
        ModelBones b = CACHE.get(model);
        if (b == null) {
            b = build(model);
            CACHE.put(model, b);
            // A model without any named parts is logged once per entity type.
            if (!b.anyNamed && type != null && LOGGED.add(type)) {
                Fwip.LOGGER.debug("Fwip: model {} of {} has no named head/body/arm/leg parts; "
                        + "stuck darts use its nearest parts, pulls use the body shake",
                        model.getClass().getName(), EntityType.getKey(type));
            }
        }
        return b;
    }

    private static ModelBones build(EntityModel<?> model) {
        ModelPart root = model.root();
        List<Bone> all = new ArrayList<>();
        Map<String, Bone> byName = new HashMap<>();
        List<ModelPart> chain = new ArrayList<>();
        walk("root", root, chain, all, byName);
        // Tie known HumanoidModel fields to names so animation-driven limbs
        // are always findable under their canonical names.
        if (model instanceof HumanoidModel<?> h) {
            putKnown(byName, all, "head", h.head);
            putKnown(byName, all, "body", h.body);
            putKnown(byName, all, "leftarm", h.leftArm);
            putKnown(byName, all, "rightarm", h.rightArm);
            putKnown(byName, all, "leftleg", h.leftLeg);
            putKnown(byName, all, "rightleg", h.rightLeg);
        }
        return new ModelBones(root, all, byName);
    }

    private static void putKnown(Map<String, Bone> byName, List<Bone> all,
                                 String key, ModelPart part) {
        // Parts are matched by identity. A field whose part is not in the walked tree leaves its
        // key unmapped.
        for (Bone b : all) if (b.part == part) { byName.put(key, b); return; }
    }

    private static void walk(String name, ModelPart part, List<ModelPart> chain,
                             List<Bone> all, Map<String, Bone> byName) {
        chain.add(part);
        // The chain list is mutated after this call, so each bone needs its own array snapshot of
        // the current root-to-part path.
        Bone bone = new Bone(name, part, chain.toArray(new ModelPart[0]));
        all.add(bone);
        // First registration of a normalized name wins.
        byName.putIfAbsent(normalize(name), bone);
        // The cast goes through Object because the accessor interface is added to ModelPart by the
        // mixin at runtime and is unknown to the compiler.
        Map<String, ModelPart> children = ((ModelPartAccessor) (Object) part).fwip$children();
        for (Map.Entry<String, ModelPart> e : children.entrySet()) {
            walk(e.getKey(), e.getValue(), chain, all, byName);
        }
        chain.remove(chain.size() - 1);
    }

    // ━━ Name vocabularies ━━

    private static boolean numbered(String normalizedName, String base) {
        // At least one trailing character is required, so the base name itself never counts as
        // numbered.
        if (normalizedName.length() <= base.length() || !normalizedName.startsWith(base)) {
            return false;
        }
        for (int i = base.length(); i < normalizedName.length(); i++) {
            if (!Character.isDigit(normalizedName.charAt(i))) return false;
        }
        return true;
    }

    /** Lowercase with separators stripped: "Body_Plates-2" → "bodyplates2". */
    static String normalize(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only these four separators are dropped. Digits and other characters are kept,
            // lowercased.
            if (c == '_' || c == '-' || c == '.' || c == ' ') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** Candidate names per category, most-likely-correct first. */
    private static final Map<BodyPart, List<String>> NAMES = new EnumMap<>(BodyPart.class);
    static {
        // Several names appear in more than one category ("neck", "arms", "leftarm",
        // "leftfrontleg"), so one bone may be a candidate in several categories. List order
        // decides head() and body().
        NAMES.put(BodyPart.HEAD, List.of("head", "skull", "headpivot", "neck",
                "beak", "jaw"));
        NAMES.put(BodyPart.NECK, List.of("neck", "neckbase"));
        NAMES.put(BodyPart.BODY, List.of("body", "torso", "chest", "upperbody",
                "mainbody", "bodypivot", "belly", "shell"));
        NAMES.put(BodyPart.LEFT_ARM, List.of("leftarm", "armleft", "leftforearm",
                "lefthand", "leftfrontleg", "frontleftleg", "leftforeleg",
                "arms", "leftwing", "leftfin"));
        NAMES.put(BodyPart.RIGHT_ARM, List.of("rightarm", "armright", "rightforearm",
                "righthand", "rightfrontleg", "frontrightleg", "rightforeleg",
                "arms", "rightwing", "rightfin"));
        NAMES.put(BodyPart.LEFT_LEG, List.of("leftleg", "legleft", "lefthindleg",
                "hindleftleg", "leftbackleg", "leftfoot", "leftfrontleg",
                "leftleg1", "leftleg2"));
        NAMES.put(BodyPart.RIGHT_LEG, List.of("rightleg", "legright", "righthindleg",
                "hindrightleg", "rightbackleg", "rightfoot", "rightfrontleg",
                "rightleg1", "rightleg2"));
        NAMES.put(BodyPart.TAIL, List.of("tail", "tail1", "tailbase", "tailfin", "tail0"));
        NAMES.put(BodyPart.LEFT_WING, List.of("leftwing", "wingleft", "leftwingbase",
                "leftarm", "leftwingtip"));
        NAMES.put(BodyPart.RIGHT_WING, List.of("rightwing", "wingright", "rightwingbase",
                "rightarm", "rightwingtip"));
        NAMES.put(BodyPart.ROOT, List.of());
    }

    /**
     * Only literal arm names are used here. The leg, wing, fin and shared "arms" fallbacks in
     * NAMES are excluded.
     */
    private static final List<String> LEFT_ARMS = List.of("leftarm", "armleft",
            "leftforearm", "lefthand");
    private static final List<String> RIGHT_ARMS = List.of("rightarm", "armright",
            "rightforearm", "righthand");

    // ━━ Queries ━━

    /** Candidates for a category in name order; empty when none exist. */
    public List<Bone> candidates(BodyPart part) {
        return byCategory.getOrDefault(part, List.of());
    }

    /** A bone by exact normalized name, or null. */
    public @Nullable Bone named(String normalizedName) {
        return byName.get(normalizedName);
    }

    public @Nullable Bone head() {
        List<Bone> l = candidates(BodyPart.HEAD);
        return l.isEmpty() ? null : l.get(0);
    }

    public @Nullable Bone body() {
        List<Bone> l = candidates(BodyPart.BODY);
        return l.isEmpty() ? null : l.get(0);
    }

    /** A literal arm part by name, or null. */
    public @Nullable Bone arm(boolean left) {
        for (String n : left ? LEFT_ARMS : RIGHT_ARMS) {
            Bone b = byName.get(n);
            if (b != null) return b;
        }
        return null;
    }

    /** The shared "arms" part (crossed arms), or null. */
    public @Nullable Bone crossedArms() {
        return byName.get("arms");
    }

    // ━━ Pose application ━━

    /** Applies {@code pose}: translate, then Z*Y*X-euler rotation, then scale. */
    static void applyPose(PoseStack ps, PartPose pose, Quaternionf scratch) {
        // Part offsets are in model pixels, 16 to a block. A y of 24 becomes 1.5.
        ps.translate(pose.x() / 16f, pose.y() / 16f, pose.z() / 16f);
        if (pose.xRot() != 0 || pose.yRot() != 0 || pose.zRot() != 0) {
            // This produces Rz*Ry*Rx, so X is applied to vertices first. applyLive uses the same
            // order, so rest and live chains agree.
            ps.rotate(scratch.rotationZYX(pose.zRot(), pose.yRot(), pose.xRot()));
        }
        if (pose.xScale() != 1 || pose.yScale() != 1 || pose.zScale() != 1) {
            ps.scale(pose.xScale(), pose.yScale(), pose.zScale());
        }
    }

    /** Applies a part's LIVE (animation-mutated) pose. */
    public static void applyLive(PoseStack ps, ModelPart p, Quaternionf scratch) {
        ps.translate(p.x / 16f, p.y / 16f, p.z / 16f);
        if (p.xRot != 0 || p.yRot != 0 || p.zRot != 0) {
            ps.rotate(scratch.rotationZYX(p.zRot, p.yRot, p.xRot));
        }
        if (p.xScale != 1 || p.yScale != 1 || p.zScale != 1) {
            ps.scale(p.xScale, p.yScale, p.zScale);
        }
    }

    /** Live poses along a chain (root-first). */
    public static void applyChain(PoseStack ps, ModelPart[] chain, Quaternionf scratch) {
        for (ModelPart p : chain) applyLive(ps, p, scratch);
    }

    /** Debug label for a bone or the whole model. */
    static String describe(@Nullable Bone b) {
        return b == null ? "root" : b.name.toLowerCase(Locale.ROOT);
    }
}
