package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.terrain.AbsurdTerrain;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSword;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSwordSwingPayload;
import com.milelor.fwip.dart.behavior.absurd.terrain.SwordHand;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipNetwork;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Star Sword, client: per-sword bolts and particles by phase, the phase-2 arrival flash and the
 * impact burst (with a local cast light), and the caster's arm pose driven by keyframe
 * animations. Visual only.
 */
final class SwordClient {
    private SwordClient() {}

    /** Per-sword client state, keyed by entity id. */
    static final Int2ObjectMap<View> VIEWS = new Int2ObjectOpenHashMap<>();
    private static long flashAt = Long.MIN_VALUE; // the arrival flash
    private static float flashStrength;
    private static final List<Light> LIGHTS = new ArrayList<>(); // local impact cast lights

    static final class View {
        final Vector3f dir = new Vector3f(0, -1, 0);
        final Vector3f prevDir = new Vector3f(0, -1, 0);
        boolean aimed;
        final List<Bolt> bolts = new ArrayList<>();
        int lastPhase = -1;
        float growth = 0.1f, prevGrowth = 0.1f;
    }

    /** A transient lightning bolt (lifetime in ticks). */
    record Bolt(float[] pts, long start, int life, float width, int color) {}

    private record Light(Object key, Vec3 at, long start, int life) {}

    static void init() {
        StarSword.clientTick = SwordClient::swordTick;
        StarSword.clientPhase = SwordClient::phaseChanged;
        FwipClient.onClientTickStart(SwordClient::input);
        FwipClient.onClientTick(SwordClient::tick);
        ModelPoseHooks.addPartPose(SwordClient::pose);
        ModelPoseHooks.addFirstPersonArm(SwordClient::firstPerson);
        ModelPoseHooks.addFirstPersonArmLight(SwordClient::armLight);
        FwipClientHooks.INSTANCE.registerHudLayer(Fwip.id("star_sword_flash"), SwordClient::flashHud);
        // Dynamic lights are removed before the list is cleared, since their keys are lost
        // afterwards.
        FwipClient.onLogout(() -> {
            VIEWS.clear();
            for (var l : LIGHTS) FwipCompat.removeDynamicLight(l.key());
            LIGHTS.clear();
            flashAt = Long.MIN_VALUE;
        });
    }

    static View view(StarSword s) {
        // Created on first use; pruned in tick once its entity is gone.
        return VIEWS.computeIfAbsent(s.getId(), k -> new View());
    }

    /** Whether the reduced-flash preference is on. */
    static boolean calm() {
        return ClientPrefs.Motion.flashReduced();
    }

    /** The flash strength from the motion preferences, clamped to 0..1. */
    static float flash(float reduced) {
        return Mth.clamp(ClientPrefs.Motion.flash(reduced), 0f, 1f);
    }

    /** The sword settings from the config. */
    static StarSword.Settings settings() {
        return StarSword.Settings.fromConfig();
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** While the hand is raised, or the own sword is in phase 2 or 3, attack clicks are eaten
     *  (hotbar keys too while raised); a click in hand phase 1 or 3 sends a swing. */
    private static void input(Minecraft mc) {
        var p = mc.player;
        if (p == null || mc.level == null) return;
        int phase = SwordHand.phaseOf(ClientState.visual(p.getId(), "fwip:star_sword_hand"));
        boolean raised = phase != 0;
        if (!raised) {
            var own = swordOf(mc.level, p.getId());
            if (own == null || (own.phase() != 2 && own.phase() != 3)) return;
            // With the hand lowered but the own sword in phase 2 or 3, the click is treated as
            // hand phase 3 so it can still send a swing.
            phase = 3;
        }
        boolean clicked = false;
        while (mc.options.keyAttack.consumeClick()) clicked = true;
        if (mc.options.keyAttack.isDown()) mc.options.keyAttack.setDown(false);
        if (raised) for (var k : mc.options.keyHotbarSlots) while (k.consumeClick()) {}
        // No swing is sent while a screen is open, though the clicks are still eaten.
        if (clicked && mc.gui.screen() == null && (phase == 1 || phase == 3)) {
            var s = swordOf(mc.level, p.getId());
            if (s != null) FwipNetwork.INSTANCE.sendToServer(new StarSwordSwingPayload(s.getId()));
        }
    }

    /** The caster's live sword among the tracked views, if any. */
    static @Nullable StarSword swordOf(ClientLevel level, int casterId) {
        for (var en : VIEWS.int2ObjectEntrySet()) {
            if (level.getEntity(en.getIntKey()) instanceof StarSword s
                    && !s.isRemoved() && s.shooterNetworkId() == casterId) return s;
        }
        return null;
    }

    /** Drops views of gone swords and fades the cast lights. */
    private static void tick(Minecraft mc) {
        var level = mc.level;
        if (level == null) {
            VIEWS.clear();
            return;
        }
        // Drops views whose entity is gone or removed, as well as ids now held by another entity
        // type.
        VIEWS.int2ObjectEntrySet().removeIf(en -> !(level.getEntity(en.getIntKey()) instanceof StarSword s) || s.isRemoved());
        long now = level.getGameTime();
        Iterator<Light> it = LIGHTS.iterator();
        while (it.hasNext()) {
            var l = it.next();
            // Light level falls linearly from 15 to 0 over the light's life, with integer
            // division. For example, life 40 at 20 ticks gives 15 - 300/40 = 8; at 40 ticks it
            // reaches 0 and the light is removed. Math.max(1, life) keeps a zero life from
            // dividing by zero.
            int lv = (int) (15L - (now - l.start()) * 15L / Math.max(1, l.life()));
            if (lv <= 0) {
                FwipCompat.removeDynamicLight(l.key());
                it.remove();
            } else FwipCompat.dynamicLight(l.key(), l.at(), lv);
        }
    }

    /* ------------------------------ per-sword FX core ------------------------------ */

    private static void swordTick(StarSword s) {
        if (!(s.level() instanceof ClientLevel level)) return;
        var v = view(s);
        int phase = s.phase();
        long now = level.getGameTime();
        float age = ConstellationStar.age(s.stampValue(), now, 0);
        int duration = s.duration();

        // smoothed axis: eases toward the target direction, snaps on the first tick and from phase 5 on
        Vector3fc t = s.target();
        var want = new Vector3f(t);
        // A near-zero target would normalize to NaN, so it falls back to straight down.
        if (want.lengthSquared() < 1e-6f) want.set(0, -1, 0);
        want.normalize();
        v.prevDir.set(v.dir);
        // The first tick also sets prevDir so the frame blend doesn't sweep from the default
        // straight-down axis. From phase 5 on the axis follows the target exactly, with no easing
        // lag.
        if (!v.aimed || phase >= 5) { v.dir.set(want); if (!v.aimed) v.prevDir.set(want); v.aimed = true; }
        else v.dir.lerp(want, 0.16f).normalize();

        v.prevGrowth = v.growth;
        // Growth is sampled one tick ahead, with prevGrowth kept for interpolation. Phases 0, 1
        // and 8 leave growth unchanged.
        if (phase == 2) v.growth = SwordShapes.swordGrowth(phase, age + 1, duration);
        else if (phase == 3 || phase == 4 || (phase >= 5 && phase != 8)) v.growth = 1f;
        // the view is pruned in tick once its entity is gone

        RandomSource r = level.getRandom();
        bolts(s, v, level, r, phase, age, duration, now);
        particles(s, v, level, r, phase, age, duration);
    }

    /* ------------------------------ bolts ------------------------------ */

    private static void bolts(StarSword s, View v, ClientLevel level, RandomSource r, int phase,
                              float age, int duration, long now) {
        // Bolts live life + 1 ticks, counting the tick they start.
        v.bolts.removeIf(b -> now - b.start() > b.life());
        // while the cloud is up: arcs from just outside the rune out toward the cloud radius
        float cloud = SwordShapes.cloudAlpha(phase, age, duration) * SwordShapes.cloudGrowth(phase, age, duration);
        float R = s.runeRadius();
        // The cloud reach is always at least 1.3 rune radii.
        float Rc = Math.max(R * 1.3f, s.cloudRadius());
        if (cloud > 0.35f && Rc > R * 1.2f && r.nextFloat() < 0.45f) {
            float a = r.nextFloat() * Mth.TWO_PI;
            float r0 = R * (1.05f + r.nextFloat() * 0.35f);          // starts just outside/at the rune
            // The arc ends between 55% and 100% of the way from its start to just inside the
            // cloud.
            float r1 = Mth.lerp(0.55f + r.nextFloat() * 0.45f, r0, Rc * 0.98f); // reaches toward the cloud
            float a1 = a + (r.nextFloat() - 0.5f) * 0.7f;
            // At least 9 points, so n - 1 below is never zero.
            int n = 9 + r.nextInt(8);
            float[] pts = new float[n * 3];
            float jag = Rc * 0.035f;                   // jag scales with the cloud radius
            for (int i = 0; i < n; i++) {
                float f = (float) i / (n - 1);
                float rr = Mth.lerp(f, r0, r1);
                float aa = Mth.lerp(f, a, a1);
                // Endpoints are not jittered, so the arc starts and ends on its radial path.
                float j = i == 0 || i == n - 1 ? 0 : (r.nextFloat() - 0.5f) * 2f * jag;
                // The jitter is added along the tangent (sin, -cos), sideways to the radial line.
                pts[i * 3] = Mth.cos(aa) * rr + Mth.sin(aa) * j;
                // Arcs sit 5.4 to 6.0 blocks below the sword's origin.
                pts[i * 3 + 1] = -5.4f - r.nextFloat() * 0.6f;
                pts[i * 3 + 2] = Mth.sin(aa) * rr - Mth.cos(aa) * j;
            }
            v.bolts.add(new Bolt(pts, now, 2 + r.nextInt(4),
                    Math.max(0.15f, Rc * 0.006f) * (0.7f + r.nextFloat() * 0.6f), 0xFFE6F0FF));
            // forked dendrite: a second, thinner branch off the main strike
            if (r.nextFloat() < 0.35f) {
                // The fork root index lies in 2..n-3, never at either end of the main strike.
                int k = 2 + r.nextInt(Math.max(1, n - 4));
                // At least 4 points, so m - 1 is never zero.
                int m = 4 + r.nextInt(4);
                float[] fork = new float[m * 3];
                float fa = a1 + (r.nextBoolean() ? 0.5f : -0.5f);
                for (int i = 0; i < m; i++) {
                    float f = (float) i / (m - 1);
                    fork[i * 3] = pts[k * 3] + Mth.cos(fa) * f * Rc * 0.12f + (i == 0 ? 0 : (r.nextFloat() - 0.5f) * jag);
                    fork[i * 3 + 1] = pts[k * 3 + 1];
                    fork[i * 3 + 2] = pts[k * 3 + 2] + Mth.sin(fa) * f * Rc * 0.12f + (i == 0 ? 0 : (r.nextFloat() - 0.5f) * jag);
                }
                v.bolts.add(new Bolt(fork, now, 2 + r.nextInt(3), Math.max(0.1f, Rc * 0.004f), 0xFFE6F0FF));
            }
        }
        // phases 2..4: small sparks off the core light or the blade's edges
        boolean forming = phase == 2 || phase == 3 || phase == 4;
        if (forming && r.nextFloat() < (phase == 4 ? 0.9f : 0.55f)) {
            float blade = s.swordLength() * 0.75f;
            float tip = SwordShapes.tipDistance(s, phase, age, duration, blade);
            float along = r.nextFloat();
            var d = v.dir;
            // Sideways axis for the blade edges. A vertical blade gives a zero cross product, so
            // it falls back to x.
            var side = new Vector3f(d).cross(0, 1, 0);
            if (side.lengthSquared() < 1e-4f) side.set(1, 0, 0);
            side.normalize();
            float W = s.swordWidth();
            Vector3f start;
            if (r.nextFloat() < 0.4f) { // a ray off the core light
                float a = r.nextFloat() * Mth.TWO_PI;
                float rr = R * SwordShapes.lightSize(phase, age, duration) * 0.45f;
                start = new Vector3f(Mth.cos(a) * rr, (r.nextFloat() - 0.5f) * rr * 0.4f, Mth.sin(a) * rr);
            } else { // off a blade edge, narrowing over the last quarter toward the tip
                float sideSign = r.nextBoolean() ? 1f : -1f;
                // Full half-width up to 75% along. At 90% along it is 0.1 / 0.25 = 40% of it,
                // reaching 0 at the tip.
                float halfW = W * 0.5f * Math.min(1f, (1f - along) / 0.25f);
                start = new Vector3f(d).mul(tip * along).add(new Vector3f(side).mul(halfW * sideSign));
            }
            int n = 4 + r.nextInt(4);
            float[] pts = new float[n * 3];
            // Sparks reach 0.6 to 2.0 blade widths.
            float len = W * (0.6f + r.nextFloat() * 1.4f);
            var out = new Vector3f(r.nextFloat() - 0.5f, r.nextFloat() - 0.5f, r.nextFloat() - 0.5f).normalize();
            for (int i = 0; i < n; i++) {
                float f = (float) i / (n - 1);
                // The first point stays on the edge; later points jitter by up to an eighth of the
                // length either way.
                float j = i == 0 ? 0 : len * 0.25f;
                pts[i * 3] = start.x + out.x * len * f + (r.nextFloat() - 0.5f) * j;
                pts[i * 3 + 1] = start.y + out.y * len * f + (r.nextFloat() - 0.5f) * j;
                pts[i * 3 + 2] = start.z + out.z * len * f + (r.nextFloat() - 0.5f) * j;
            }
            v.bolts.add(new Bolt(pts, now, 1 + r.nextInt(3), Math.max(0.05f, W * 0.035f), 0xFFFFF4D6));
        }
    }

    /* ------------------------------ particles ------------------------------ */

    private static void particles(StarSword s, View v, ClientLevel level, RandomSource r, int phase,
                                  float age, int duration) {
        double x = s.getX(), y = s.getY(), z = s.getZ();
        float R = s.runeRadius();
        float blade = s.swordLength() * 0.75f;
        var d = v.dir;
        switch (phase) {
            case 0 -> {
                // sparks and twinkles at the head of the travelling chain
                Vector3f head = new Vector3f();
                float len = SwordShapes.chainLength(R, s.chainFrom());
                SwordShapes.chainPoint(R, s.chainFrom(), len * SwordShapes.chainProgress(phase, age, duration), head);
                MeteorFx.far(level, AbsurdTerrain.SWORD_SPARK.get(), x + head.x, y + head.y, z + head.z,
                        (r.nextDouble() - 0.5) * 0.1, (r.nextDouble() - 0.5) * 0.1, (r.nextDouble() - 0.5) * 0.1);
                if (r.nextBoolean()) MeteorFx.far(level, AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(),
                        x + head.x, y + head.y, z + head.z, 0, 0, 0);
            }
            case 2, 3, 4 -> {
                float light = R * SwordShapes.lightSize(phase, age, duration);
                // phase 2: sparks fly inward onto the core light
                if (phase == 2) {
                    for (int i = 0; i < 3; i++) {
                        // Spawned at 1.4 to 2.2 times the light radius, with velocity pointing
                        // back toward the centre. The vertical offset and speed are halved.
                        Vec3 from = randomDir(r).scale(light * (1.4 + r.nextDouble() * 0.8));
                        MeteorFx.far(level, AbsurdTerrain.SWORD_SPARK.get(), x + from.x, y + from.y * 0.5, z + from.z,
                                -from.x * 0.09, -from.y * 0.045, -from.z * 0.09);
                    }
                }
                float tip = SwordShapes.tipDistance(s, phase, age, duration, blade);
                int embers = phase == 2 ? 2 : 3;
                for (int i = 0; i < embers; i++) {
                    float along = r.nextFloat();
                    double ex = x + d.x() * tip * along + (r.nextDouble() - 0.5) * light;
                    double ey = y + d.y() * tip * along + (r.nextDouble() - 0.5) * light * 0.3;
                    double ez = z + d.z() * tip * along + (r.nextDouble() - 0.5) * light;
                    MeteorFx.far(level, AbsurdTerrain.SWORD_EMBER.get(), ex, ey, ez,
                            (r.nextDouble() - 0.5) * 0.05, -0.02, (r.nextDouble() - 0.5) * 0.05);
                }
            }
            case 5 -> { // sparks along the blade, streaming back against its direction
                float tip = SwordShapes.tipDistance(s, phase, age, duration, blade);
                for (int i = 0; i < 8; i++) {
                    // Positions run from the tip back by up to one sword length.
                    float along = tip - r.nextFloat() * s.swordLength();
                    double px = x + d.x() * along, py = y + d.y() * along, pz = z + d.z() * along;
                    Vec3 off = randomDir(r).scale(s.swordWidth() * 0.6);
                    MeteorFx.far(level, AbsurdTerrain.SWORD_SPARK.get(), px + off.x, py + off.y, pz + off.z,
                            -d.x() * 0.6 + off.x * 0.1, -d.y() * 0.6 + off.y * 0.1, -d.z() * 0.6 + off.z * 0.1);
                }
            }
            case 6, 7 -> {
                float tip = SwordShapes.tipDistance(s, phase, age, duration, blade);
                float above = tip - s.embedDepth();
                int motes = phase == 6 ? 2 : 7;
                for (int i = 0; i < motes; i++) {
                    float front = phase == 7 ? SwordShapes.clamp01(age / duration) : 0f;
                    // In phase 7 the motes sit between 65% and 100% of the advancing front.
                    float along = phase == 7 ? Mth.lerp(r.nextFloat() * 0.35f, front, 0f) : r.nextFloat();
                    float dist = above - along * (s.swordLength() - s.embedDepth());
                    double px = x + d.x() * dist, py = y + d.y() * dist, pz = z + d.z() * dist;
                    Vec3 off = randomDir(r).scale(s.swordWidth() * 0.5);
                    MeteorFx.far(level, AbsurdTerrain.SWORD_MOTE.get(), px + off.x, py + off.y, pz + off.z,
                            off.x * 0.03, 0.02, off.z * 0.03);
                }
                // early in phase 6: motes drifting down over the rune ring
                if (phase == 6 && age < 40 && r.nextInt(2) == 0) {
                    float a = r.nextFloat() * Mth.TWO_PI, rr = R * (0.4f + r.nextFloat() * 0.6f);
                    MeteorFx.far(level, AbsurdTerrain.SWORD_MOTE.get(), x + Mth.cos(a) * rr, y, z + Mth.sin(a) * rr, 0, -0.01, 0);
                }
            }
            case 8 -> {
                for (int i = 0; i < 3; i++) {
                    float a = r.nextFloat() * Mth.TWO_PI, rr = R * (0.3f + r.nextFloat() * 0.7f);
                    MeteorFx.far(level, AbsurdTerrain.SWORD_MOTE.get(), x + Mth.cos(a) * rr, y, z + Mth.sin(a) * rr, 0, -0.005, 0);
                }
            }
        }
    }

    /** A uniform random unit direction. */
    private static Vec3 randomDir(RandomSource r) {
        // Uniform height in [-1, 1] with uniform angle gives a uniform direction on the sphere.
        double a = r.nextDouble() * Mth.TWO_PI, h = r.nextDouble() * 2 - 1, k = Math.sqrt(1 - h * h);
        return new Vec3(Math.cos(a) * k, h, Math.sin(a) * k);
    }

    /** On a fresh phase change: the arrival flash at phase 2 within fx range, the impact burst at phase 6 when it struck earth. */
    private static void phaseChanged(StarSword s) {
        if (!(s.level() instanceof ClientLevel level)) return;
        var v = view(s);
        int phase = s.phase();
        // The hook can fire repeatedly for one phase; lastPhase makes each change act once.
        if (phase == v.lastPhase) return;
        v.lastPhase = phase;
        float age = ConstellationStar.age(s.stampValue(), level.getGameTime(), 0);
        // A change seen more than 3 ticks late, such as a sword first tracked mid-cast, gets no
        // flash or burst.
        if (age > 3) return; // the change happened a while ago: no flash or burst
        Minecraft mc = Minecraft.getInstance();
        // With no player the distance is huge, so nothing is in range.
        double dist = mc.player == null ? 1e9 : mc.player.position().distanceTo(s.position());
        // Math.max(1.0, ...) keeps a zero or negative range out of the division below.
        double reach = Math.max(1.0, settings().fxRange());
        // Strength is 1.0 at distance 0, 0.55 at half the range, and near 0.1 at the edge.
        if (phase == 2 && dist < reach) flash(level, (float) (1 - dist / reach) * 0.9f + 0.1f);
        else if (phase == 6 && s.struckEarth()) impact(s, level);
    }

    /** Stamps the HUD flash; also flashes the sky unless flashes are reduced. */
    private static void flash(ClientLevel level, float strength) {
        flashAt = level.getGameTime();
        flashStrength = strength;
        if (!calm()) level.setSkyFlashTime(3);
    }

    private static void impact(StarSword s, ClientLevel level) {
        Vector3fc t = s.target();
        float end = Mth.sqrt(t.x() * t.x() + t.y() * t.y() + t.z() * t.z());
        var d = new Vector3f(t).normalize();
        // The hit point is the target's end pulled back by the embed depth along the same axis.
        float at = end - s.embedDepth();
        Vec3 hit = s.position().add(d.x * at, d.y * at, d.z * at);
        RandomSource r = level.getRandom();
        // Samples half a block below the hit, then 1.5 below if that is air. Air both times falls
        // back to POOF debris.
        var ground = level.getBlockState(BlockPos.containing(hit.x, hit.y - 0.5, hit.z));
        if (ground.isAir()) ground = level.getBlockState(BlockPos.containing(hit.x, hit.y - 1.5, hit.z));
        // debris uses the struck block; the burst scales with the sword length
        ParticleOptions chunk = ground.isAir() ? ParticleTypes.POOF : new BlockParticleOption(ParticleTypes.BLOCK, ground);
        // Scale is never below 1; a sword of length 30 gives k = 3.
        float k = Math.max(1, s.swordLength() / 10f);
        for (int i = 0; i < 70; i++) { // dust dome with cosy smoke woven in
            Vec3 dir = randomDir(r);
            // Vertical component is forced upward, into [0.15, 0.85], so the dome never throws
            // downward.
            dir = new Vec3(dir.x, Math.abs(dir.y) * 0.7 + 0.15, dir.z);
            double sp = (0.18 + r.nextDouble() * 0.35) * k;
            // Every third particle, 24 of 70, is cosy smoke.
            MeteorFx.far(level, i % 3 == 0 ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.LARGE_SMOKE,
                    hit.x + dir.x * k, hit.y + 0.4, hit.z + dir.z * k, dir.x * sp * 0.5, dir.y * sp * 0.4, dir.z * sp * 0.5);
        }
        for (int i = 0; i < 80; i++) { // debris dome
            Vec3 dir = randomDir(r);
            dir = new Vec3(dir.x, Math.abs(dir.y) + 0.3, dir.z).normalize();
            // Debris speed grows with the square root of the scale; k = 4 doubles it.
            double sp = (0.4 + r.nextDouble() * 0.7) * Math.sqrt(k);
            MeteorFx.far(level, chunk, hit.x, hit.y + 0.3, hit.z, dir.x * sp, dir.y * sp, dir.z * sp);
        }
        for (int i = 0; i < 24; i++) // expanding ground ring
            MeteorFx.far(level, ParticleTypes.POOF, hit.x + (r.nextDouble() - 0.5) * k * 2, hit.y + 0.3, hit.z + (r.nextDouble() - 0.5) * k * 2,
                    (r.nextDouble() - 0.5) * 0.3, 0.05, (r.nextDouble() - 0.5) * 0.3);
        for (int i = 0; i < 40; i++) { // star sparks thrown up
            var dir = randomDir(r);
            MeteorFx.far(level, AbsurdTerrain.SWORD_SPARK.get(), hit.x, hit.y + 0.5, hit.z,
                    dir.x * 1.2, Math.abs(dir.y) * 0.9, dir.z * 1.2);
        }
        float fl = flash(0.45f);
        // The particle is skipped when flashes are near zero. Its size keeps at least the 0.45
        // factor.
        if (fl > 0.01f) MeteorFx.far(level, AbsurdTerrain.IMPACT_FLASH.get(), hit.x, hit.y + 1, hit.z,
                2.2 * Math.max(0.45f, fl) * k, 0, 0);
        // the HUD flash for players within fx range
        StarSword.Settings cfg = settings();
        double fx = Math.max(1.0, cfg.fxRange());
        double near = mc().player == null ? 1e9 : mc().player.position().distanceTo(hit);
        // Peaks at 0.7 at the crater with no floor, unlike the arrival flash's 0.1 minimum.
        if (near < fx) flash(level, (float) (1 - near / fx) * 0.7f);
        // brief cast light in the crater
        LIGHTS.add(new Light(new Object(), hit.add(0, 1, 0), level.getGameTime(), 40));
        // camera shake for those within shake range
        double shake = cfg.shakeRange();
        if (shake > 0 && near < shake)
            MeteorFx.startShake((float) (1.4 * (1 - near / shake)) + 0.15f, 36);
    }

    private static void flashHud(GuiGraphicsExtractor g, DeltaTracker delta) {
        var level = Minecraft.getInstance().level;
        // Long.MIN_VALUE means no flash yet. Checking it first also keeps the subtraction below
        // from overflowing.
        if (level == null || flashAt == Long.MIN_VALUE) return;
        // Includes the partial tick so the fade is smooth between ticks.
        float since = level.getGameTime() - flashAt + delta.getGameTimeDeltaPartialTick(false);
        if (since < 0 || since > 16) return;
        // quick bloom, slower decay: u up to 1 over 2 ticks, back to 0 by 16
        float u = since < 2 ? since / 2f : 1 - (since - 2) / 14f;
        float a = SwordShapes.clamp01(u) * flashStrength * 0.85f * flash(0.3f);
        if (a <= 0.003f) return;
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), ARGB.colorFromFloat(a, 1f, 0.98f, 0.9f));
    }

    /* ------------------------------ the hand ------------------------------ */

    // Reused sample targets, written and read on the render thread only.
    private static final KeyframeAnimation.Pose POSE = new KeyframeAnimation.Pose();
    private static final KeyframeAnimation.Pose TREMBLE = new KeyframeAnimation.Pose();
    /** Key boundaries along the swing track: tremble [0..8), swish [8..13), then the follow-through. */
    private static final float KEY_TREMBLE = 8, KEY_SWISH = 5, KEY_FOLLOW = 8;
    private static @Nullable KeyframeAnimation anim(String name) {
        return KeyframeAnimation.get(Fwip.id(name));
    }

    /**
     * Per hand phase, in a shared scratch array: raise time, tremble weight, swing time (-1 when
     * not swinging) and blend weight.
     */
    private static float[] handTimes(int visual, float age, @Nullable StarSword sword) {
        int phase = SwordHand.phaseOf(visual);
        // One shared array: each call overwrites the previous result, so callers read it before
        // the next handTimes call. This is only sound on the single render thread.
        float[] out = TIMES;
        switch (phase) {
            case 1 -> { // charging: raise, with a tremble growing toward the sword's arrival
                float charge = sword != null && sword.phase() == 2
                        ? sword.duration() : 80f;
                out[0] = age;
                // Tremble weight grows from 0.25 to 0.6 across the charge. Without a sword in
                // phase 2, the charge is 80 ticks.
                out[1] = 0.25f + 0.35f * SwordShapes.clamp01(age / charge);
                out[2] = -1;
                out[3] = SwordShapes.smooth(age / 3f); // ramp in over 3 ticks
            }
            case 2 -> {
                // swinging: tremble and swish lengths follow the sword's timing when known
                int tremble = sword != null ? sword.swingTremble() : (int) KEY_TREMBLE;
                int swish = sword != null && sword.phase() == 4
                        ? Math.max(1, sword.duration() - tremble) : (int) KEY_SWISH;
                float k;
                // Maps hand age onto track keys. The tremble is stretched to keys [0..8), the
                // swish to [8..13), then one key per tick. With tremble 10 and swish 10, age 5
                // gives key 4, age 15 gives 10.5, and age 22 gives 15.
                if (age < tremble) k = (age / Math.max(1, tremble)) * KEY_TREMBLE;
                else if (age < tremble + swish) k = KEY_TREMBLE + (age - tremble) / swish * KEY_SWISH;
                else k = KEY_TREMBLE + KEY_SWISH + (age - tremble - swish);
                // Raise time 100 samples the raise at its end pose.
                out[0] = 100;
                out[1] = 0;
                out[2] = k;
                // fades out over the last 5 keys of the follow-through
                float end = KEY_TREMBLE + KEY_SWISH + KEY_FOLLOW;
                // end is 21, so the argument runs from 0 to 1 over keys 16..21.
                out[3] = 1 - SwordShapes.smooth((k - (end - 5)) / 5f);
            }
            case 3 -> { // held: end of the raise with full tremble
                out[0] = 100;
                out[1] = 1;
                out[2] = -1;
                out[3] = 1;
            }
            default -> {
                out[3] = 0;
                out[1] = 0;
                out[0] = 0;
                out[2] = -1;
            }
        }
        return out;
    }

    private static final float[] TIMES = new float[4];
    private static final float PIVOT_X = 0.62f, PIVOT_Y = -0.88f, PIVOT_Z = -0.52f;

    private static boolean sample(String suffix, String bone, float[] times, float now) {
        // POSE is shared, so each sample overwrites the last. The arm's values must be applied
        // before the body is sampled.
        POSE.reset();
        // A swing time of -1 means not swinging. The swing track then replaces raise and tremble
        // entirely.
        if (times[2] >= 0) {
            KeyframeAnimation swing = anim("star_sword_swing" + suffix);
            // A missing animation returns false and the caller leaves the part untouched.
            if (swing == null) return false;
            swing.apply(bone, times[2], POSE);
            return true;
        }
        KeyframeAnimation raise = anim("star_sword_raise" + suffix);
        if (raise == null) return false;
        raise.apply(bone, times[0], POSE);
        KeyframeAnimation tremble = anim("star_sword_tremble" + suffix);
        if (tremble != null && times[1] > 0) {
            TREMBLE.reset();
            // Uses the running time rather than the hand age, so the tremble keeps moving while
            // the raise holds still.
            tremble.apply(bone, now, TREMBLE); // sampled at the caller's running time, added by weight
            POSE.rx += TREMBLE.rx * times[1];
            POSE.ry += TREMBLE.ry * times[1];
            POSE.rz += TREMBLE.rz * times[1];
            POSE.px += TREMBLE.px * times[1];
            POSE.py += TREMBLE.py * times[1];
            POSE.pz += TREMBLE.pz * times[1];
        }
        return true;
    }

    /** Third person: blends the main arm and the body toward the sampled animation by the hand's weight. */
    private static void pose(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state, EntityVisual v) {
        int visual = ClientState.visual(v.id, "fwip:star_sword_hand");
        if (visual == 0) return;
        if (!(state instanceof HumanoidRenderState hs)) return;
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        float age = SwordHand.ageOf(visual, level.getGameTime(), v.partialTick);
        float[] times = handTimes(visual, age, swordOf(level, v.id));
        float w = times[3];
        if (w <= 0) return;
        boolean left = hs.mainArm == HumanoidArm.LEFT;
        float mirror = left ? -1 : 1;
        ModelBones.Bone arm = bones.arm(left);
        // assets author the RIGHT arm; mirror swings on Y/Z for the other arm, pitch untouched
        if (arm != null && sample("", "right_arm", times, v.ageInTicks)) {
            arm.part.xRot = Mth.lerp(w, arm.part.xRot, POSE.rx * Mth.DEG_TO_RAD);
            arm.part.yRot = Mth.lerp(w, arm.part.yRot, POSE.ry * mirror * Mth.DEG_TO_RAD);
            arm.part.zRot = Mth.lerp(w, arm.part.zRot, POSE.rz * mirror * Mth.DEG_TO_RAD);
        }
        // the torso follows its own track (pitch and yaw)
        ModelBones.Bone body = bones.body();
        // This second sample overwrites POSE, which the arm above has already consumed.
        if (body != null && sample("", "body", times, v.ageInTicks)) {
            body.part.xRot = Mth.lerp(w, body.part.xRot, POSE.rx * Mth.DEG_TO_RAD);
            body.part.yRot = Mth.lerp(w, body.part.yRot, POSE.ry * mirror * Mth.DEG_TO_RAD);
        }
    }

    /**
     * First person: the same hand timing applied to the local main arm, rotating around a
     * shoulder pivot and then translating, scaled by the blend weight.
     */
    private static void firstPerson(HumanoidArm arm, float pt, PoseStack ps) {
        Minecraft mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.level == null || arm != p.getMainArm()) return;
        int visual = ClientState.visual(p.getId(), "fwip:star_sword_hand");
        if (visual == 0) return;
        float age = SwordHand.ageOf(visual, mc.level.getGameTime(), pt);
        float[] times = handTimes(visual, age, swordOf(mc.level, p.getId()));
        float w = times[3];
        if (w <= 0) return;
        if (!sample("_fp", "arm", times, p.tickCount + pt)) return;
        // the left hand mirrors x, yaw and roll
        float m = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Translate to the shoulder pivot, rotate, then translate back. The arm therefore turns
        // about the shoulder rather than the stack origin, and reordering these calls moves the
        // pivot.
        ps.translate(m * PIVOT_X, PIVOT_Y, PIVOT_Z);
        ps.rotateDegrees(Axis.XP, POSE.rx * w);
        ps.rotateDegrees(Axis.YP, POSE.ry * m * w);
        ps.rotateDegrees(Axis.ZP, POSE.rz * m * w);
        ps.translate(-m * PIVOT_X, -PIVOT_Y, -PIVOT_Z);
        // and the timeline's translations (POSE.px/py/pz) follow, in model pixels
        ps.translate(m * POSE.px / 16f * w, POSE.py / 16f * w, POSE.pz / 16f * w);
    }

    /** Brightens the first-person main arm's block light by the hand's blend weight. */
    private static int armLight(HumanoidArm arm, int light) {
        Minecraft mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.level == null || arm != p.getMainArm()) return light;
        int visual = ClientState.visual(p.getId(), "fwip:star_sword_hand");
        if (visual == 0) return light;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float w = handTimes(visual, SwordHand.ageOf(visual, mc.level.getGameTime(), pt),
                swordOf(mc.level, p.getId()))[3];
        if (w <= 0) return light;
        // Block light rises to at least 240 times the weight; w = 0.5 gives 120. A brighter
        // existing value is kept, and sky light passes through unchanged.
        int block = Math.max(LightCoordsUtil.smoothBlock(light), Math.round(240f * SwordShapes.clamp01(w)));
        return LightCoordsUtil.smoothPack(block, LightCoordsUtil.smoothSky(light));
    }

}
