/*
 * Tracks per-entity timing for hiccups and brittle cracks and feeds it into each living entity's
 * render data during extraction. Hiccup fx payloads record a start tick; extraction turns that
 * into an age, which the setup's body transform turns into a squash and the camera modifier into a
 * bob. The client tick prunes both maps and runs the local player's slime bounce, which carries
 * its airborne state from tick to tick. Logout wipes all of this state.
 */
package com.milelor.fwip.client.body2;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.body.ConfettiDart;
import com.milelor.fwip.dart.behavior.body.HiccupDart;
import com.milelor.fwip.dart.behavior.body.SlimeDart;
import com.milelor.fwip.network.payload.DartFxPayload;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The body group's client side: the hiccup squash and camera bob, brittle and new-skin
 * render data, the confetti burst, and the slime bounce for the local player.
 */
public final class Body2Client {
    private Body2Client() {}

    /** Game time each entity's latest hiccup started. */
    private static final Int2LongMap HICCUPS = new Int2LongOpenHashMap();
    /** When brittle was first seen on each still-cracked entity. */
    private static final Int2LongMap BRITTLE_SINCE = new Int2LongOpenHashMap();

    /**
     * Ages outside 0 to 7 ticks read as "no hiccup" (-1). The last key of both curves sits at this
     * tick.
     */
    public static final float HICCUP_ANIM_TICKS = 7.0f;
    /** {tick, height scale, width scale}: stretch, squash, overshoot, settle. */
    private static final float[][] HICCUP_KEYS = {
            {0, 1.0f, 1.0f},
            {1, 1.22f, 0.86f}, {2.5f, 0.84f, 1.14f}, {4, 1.08f, 0.95f},
            {5.5f, 0.97f, 1.02f}, {HICCUP_ANIM_TICKS, 1.0f, 1.0f}
    };
    /**
     * Columns are {tick, pitch factor}; the factor is multiplied by the dart's camera bob and by
     * the motion-preference scale.
     */
    private static final float[][] BOB_KEYS = {
            {0, 0.0f}, {1.5f, 1.0f}, {3.5f, -0.35f}, {5.5f, 0.1f}, {HICCUP_ANIM_TICKS, 0.0f}
    };

    /**
     * Must run once, and is called from the setup's init after the fx handlers are registered.
     */
    static void init() {
        FwipClient.addRenderStateExtractor(Body2Client::extract);
        FwipClient.onClientTick(Body2Client::tick);
        FwipClient.addCameraModifier((angles, pt) -> {
            // the local player's own hiccup gives a small camera bob
            float a = localHiccupAge(pt);
            if (a < 0) return;
            angles.pitch += key(BOB_KEYS, a, 1) * (float) HiccupDart.CAMERA_BOB.d() * cameraMotionScale();
        });
        // Without this, entity ids and game times from the previous world would carry into the
        // next one and could match unrelated entities.
        FwipClient.onLogout(() -> {
            HICCUPS.clear();
            BRITTLE_SINCE.clear();
            localHiccup = Long.MIN_VALUE;
            MoltingHuskRenderer.clear();
        });
    }

    /**
     * Leaves the state untouched unless it implements Body2RenderData and the entity is living.
     */
    private static void extract(Entity entity, EntityRenderState state, float partialTick) {
        if (!(state instanceof Body2RenderData data) || !(entity instanceof LivingEntity)) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();

        // brittle: the stage plus a spread that grows from when the crack was first seen,
        // keyed by id so the date survives re-extraction
        int brittle = ClientState.visual(entity, "fwip:brittle");
        data.fwip$setBrittle(brittle);
        if (brittle > 0) {
            // On first sighting "since" equals now, so the spread starts at partialTick / 10. Seen
            // at tick 1000, then at tick 1025 with partialTick 0.5, the spread is 25.5 / 10 =
            // 2.55.
            long since = BRITTLE_SINCE.containsKey(entity.getId())
                    ? BRITTLE_SINCE.get(entity.getId()) : now;
            if (!BRITTLE_SINCE.containsKey(entity.getId())) BRITTLE_SINCE.put(entity.getId(), now);
            data.fwip$setBrittleSpread((now - since + partialTick) / 10.0f);
        } else {
            // Dropping the date once the crack is gone makes the next crack's spread start again
            // from zero.
            BRITTLE_SINCE.remove(entity.getId());
        }

        data.fwip$setNewSkin(ClientState.visual(entity, "fwip:new_skin") != 0);

        data.fwip$setHusk(false);

        data.fwip$setHiccupAge(hiccupAge(entity.getId(), now, partialTick));
    }

    /**
     * For a start at 500, now 503 and pt 0.25, the age is 3.25; at 508 or later it is -1.
     */
    private static float hiccupAge(int id, long now, float pt) {
        if (!HICCUPS.containsKey(id)) return -1;
        float a = now - HICCUPS.get(id) + pt;
        return a < 0 || a > HICCUP_ANIM_TICKS ? -1 : a;
    }

    // ---- hiccup -------------------------------------------------------------------

    public static float squashHeight(float age) { return key(HICCUP_KEYS, age, 1); }
    /**
     * The setup applies this width to both x and z.
     */
    public static float squashWidth(float age) { return key(HICCUP_KEYS, age, 2); }

    /**
     * Uses smoothstep easing between the two keys that bracket t, clamps to the first or last
     * value outside the keys, and jumps to the later key when a span is zero. At t = 1.75 between
     * {1, 1.22} and {2.5, 0.84}, f = 0.75 / 1.5 = 0.5, which smoothsteps to 0.5, giving a height
     * of 1.03.
     */
    private static float key(float[][] keys, float t, int column) {
        if (t <= keys[0][0]) return keys[0][column];
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float span = keys[i][0] - keys[i - 1][0];
                float f = span <= 0 ? 1 : (t - keys[i - 1][0]) / span;
                f = f * f * (3 - 2 * f);
                return Mth.lerp(f, keys[i - 1][column], keys[i][column]);
            }
        }
        return keys[keys.length - 1][column];
    }

    /**
     * Stores the start tick for any entity. Only when the payload names the local player does it
     * also hop, stop item use and drop queued clicks.
     */
    static void playHiccup(ClientLevel level, DartFxPayload fx) {
        HICCUPS.put(fx.entityA(), level.getGameTime());
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p != null && p.getId() == fx.entityA()) {
            // the local player takes the hiccup hop and drops whatever it was using
            localHiccup = level.getGameTime();
            p.move(MoverType.SELF, fx.vec());
            if (p.isUsingItem()) p.stopUsingItem();
            // discard queued attack and use clicks
            while (mc.options.keyAttack.consumeClick()) {}
            while (mc.options.keyUse.consumeClick()) {}
        }
    }

    /** Age of the local player's own hiccup, or -1 when none is playing. */
    private static float localHiccupAge(float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        // Long.MIN_VALUE marks "no hiccup yet", and subtracting it from the game time would
        // overflow, so it is checked first.
        if (level == null || localHiccup == Long.MIN_VALUE) return -1;
        float a = level.getGameTime() - localHiccup + pt;
        return a < 0 || a > HICCUP_ANIM_TICKS ? -1 : a;
    }

    private static long localHiccup = Long.MIN_VALUE;

    private static float cameraMotionScale() { return ClientPrefs.Motion.camera(0.35f); }
    private static boolean reduceFlashing() { return ClientPrefs.Motion.flashReduced(); }

    // ---- confetti -------------------------------------------------------------------

    static void playConfettiBurst(ClientLevel level, DartFxPayload fx) {
        // Reduced flashing cuts the count to a third but keeps at least one: 30 becomes 10, 2
        // becomes 1, and even 0 becomes 1.
        int pieces = fx.data();
        if (reduceFlashing()) pieces = Math.max(1, pieces / 3);
        // Horizontal speed grows linearly with spread and vertical speed with its square root. A
        // spread of 4 gives outward speeds of 0.16 to 0.72 and upward speeds of 0.36 to 0.92.
        double spread = Math.max(0.2, fx.vec().x);
        RandomSource r = level.getRandom();
        Vec3 c = fx.pos();
        for (int i = 0; i < pieces; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double out = (0.04 + r.nextDouble() * 0.14) * spread;
            double up = (0.18 + r.nextDouble() * 0.28) * Math.sqrt(spread);
            level.addParticle(ConfettiDart.CONFETTI.get(), c.x, c.y, c.z,
                    Math.cos(a) * out, up, Math.sin(a) * out);
        }
    }

    // ---- listeners ------------------------------------------------------------------

    private static void tick(Minecraft mc) {
        MoltingHuskRenderer.tick(mc);
        ClientLevel level = mc.level;
        if (level == null) return;
        long now = level.getGameTime();
        // Entries live 40 ticks, well past the 7-tick animation, then are dropped.
        if (!HICCUPS.isEmpty()) HICCUPS.values().removeIf(t -> now - t > 40);
        // prune crack dates off departed entities now and then
        if (!BRITTLE_SINCE.isEmpty() && now % 100 == 0) {
            BRITTLE_SINCE.keySet().removeIf(id -> level.getEntity(id) == null);
        }
        slimeBounce(mc.player);
    }

    // ---- slime: on landing, bounce the local player back up by a fraction of the fall ----

    private static boolean slimeAirborne;
    private static double slimePeak;

    /**
     * While airborne it records the highest Y reached; on the first grounded tick it converts fall
     * height times the bounce fraction into an upward velocity. For example, a peak of 70, a
     * landing at 64 and a fraction of 0.5 give a rebound of 3. Any disqualifying state clears the
     * airborne flag, so landing from flight, water, climbing or riding never bounces.
     */
    private static void slimeBounce(@Nullable LocalPlayer p) {
        SlimeDart slime = DartBehaviors.get(DartTypes.SLIME) instanceof SlimeDart s ? s : null;
        Holder<MobEffect> effect = slime != null ? slime.effectHolder() : null;
        if (p == null || effect == null || !p.hasEffect(effect) || p.getAbilities().flying
                || p.isInWater() || p.isInLava()
                || p.onClimbable() || p.isFallFlying() || p.isPassenger()) {
            slimeAirborne = false;
            return;
        }
        if (!p.onGround()) {
            if (!slimeAirborne) {
                slimeAirborne = true;
                // The peak starts at the takeoff height and can only rise from there.
                slimePeak = p.getY();
            }
            slimePeak = Math.max(slimePeak, p.getY());
            return;
        }
        // Standing on the ground without a recorded fall does nothing.
        if (!slimeAirborne) return;
        slimeAirborne = false;
        double rebound = (slimePeak - p.getY()) * slime.bounceFraction();
        // Falls too small to reach the dart's minimum bounce land normally.
        if (rebound < slime.minBounce()) return;
        double vy = SlimeDart.bounceVelocity(rebound, p.getGravity(), SlimeDart.verticalDrag(p));
        // Horizontal motion is kept; only the vertical speed is replaced.
        p.setDeltaMovement(p.getDeltaMovement().x, vy, p.getDeltaMovement().z);
    }
}
