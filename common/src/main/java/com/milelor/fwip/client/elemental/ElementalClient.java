package com.milelor.fwip.client.elemental;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.elemental.SwarmEntity;
import com.milelor.fwip.dart.behavior.elemental.TrackingDart;
import com.milelor.fwip.network.payload.DartFxPayload;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * The elemental darts' client state: the hive stings and swarm swats the server reports, how far
 * each leaving swarm has got, and the tracking dart's draw-distance and blink settings. Ticked at
 * the end of every client tick and cleared on logout.
 */
public final class ElementalClient {
    private ElementalClient() {}

    /** A sting on screen: the game time it was reported, the stung entity and the stinging bee. */
    public record Sting(long start, int target, int bee) {
    }

    /** A sting is drawn over 8 ticks (SwarmRenderer.Bees); it is kept a little longer, then dropped. */
    private static final int STING_TICKS = 10;
    /** How long a swat flails the swatter's arm. */
    private static final int SWAT_TICKS = 8;
    /** The blink period when no tracking dart behaviour is registered. */
    private static final int DEFAULT_BLINK = 20;

    /** The latest sting of each swarm, by the swarm's entity id. */
    private static final Int2ObjectMap<Sting> STINGS = new Int2ObjectOpenHashMap<>();
    /** The game time of each swatter's latest swat, by entity id. */
    private static final Int2LongMap SWATS = new Int2LongOpenHashMap();
    /** The client tick count at which each swarm was first seen leaving, by entity id. */
    private static final Int2IntMap LEAVING = new Int2IntOpenHashMap();

    /** Runs once, after the elemental renderers and fx handlers are registered. */
    public static void init() {
        FwipClient.onClientTick(ElementalClient::tick);
        FwipClient.onLogout(ElementalClient::clear);
    }

    // -- settings -------------------------------------------------------------

    /** Whether flashing effects (arcs, blinking glows) are toned down. */
    public static boolean reduceFlashing() {
        return ClientPrefs.Motion.flashReduced();
    }

    /** The tracking glint's blink period in ticks, from the tracking dart's config; always positive. */
    public static int trackingBlinkEvery() {
        return DartBehaviors.get(DartTypes.TRACKING) instanceof TrackingDart t
                ? Math.max(1, t.blinkEvery.i()) : DEFAULT_BLINK;
    }

    /**
     * Whether an entity is drawn whatever its distance: a tracked entity or a tracking waypoint,
     * while the tracking dart keeps those streamed within the view distance.
     */
    public static boolean drawFar(Entity e) {
        if (!(DartBehaviors.get(DartTypes.TRACKING) instanceof TrackingDart t)
                || !t.farStreaming.on() || !t.isEnabled()) return false;
        // The tracking visual carries the outline colour, which is never 0 (it is forced opaque).
        return ClientState.visual(e, TrackingDart.VISUAL) != 0 || TrackingDart.isWaypoint(e);
    }

    // -- swarms ---------------------------------------------------------------

    /**
     * 0 when the swarm started leaving, 1 after {@link SwarmEntity#LEAVE_TICKS}. The client is not
     * told when a swarm left, so the clock starts the first time it is asked about that swarm.
     */
    public static float leaveProgress(SwarmEntity swarm, float partialTick) {
        int id = swarm.getId();
        if (!LEAVING.containsKey(id)) LEAVING.put(id, swarm.tickCount);
        return (swarm.tickCount - LEAVING.get(id) + partialTick) / SwarmEntity.LEAVE_TICKS;
    }

    /** The swarm's latest sting, or null when it has stung nothing lately. */
    public static @Nullable Sting stingOf(int swarmEntityId) {
        return STINGS.get(swarmEntityId);
    }

    /** Fx handler: a hive swarm (entity A) stung entity B with bee number {@code data}. */
    public static void playSting(ClientLevel level, DartFxPayload fx) {
        STINGS.put(fx.entityA(), new Sting(level.getGameTime(), fx.entityB(), fx.data()));
    }

    /** Fx handler: entity A swatted at its swarm and missed its attack. */
    public static void playSwat(ClientLevel level, DartFxPayload fx) {
        SWATS.put(fx.entityA(), level.getGameTime());
    }

    /**
     * The swat: the right arm (the left one when there is no right) flails up in front of the face
     * twice, and the head jerks aside, fading out over {@link #SWAT_TICKS}.
     */
    public static void swatPose(EntityModel<?> model, ModelBones bones,
                                LivingEntityRenderState state, EntityVisual v) {
        if (SWATS.isEmpty() || !SWATS.containsKey(v.id)) return;
        float since = ClientState.now() - SWATS.get(v.id) + v.partialTick;
        if (since < 0 || since > SWAT_TICKS) return;
        // k fades from 1 to 0 over the swat; two flaps fit in it.
        float k = 1f - since / SWAT_TICKS;
        float flap = Mth.sin(since / SWAT_TICKS * Mth.TWO_PI * 2f) * k;
        ModelBones.Bone arm = bones.arm(false);
        boolean left = arm == null;
        if (left) arm = bones.arm(true);
        if (arm != null) {
            float side = left ? -1f : 1f;
            // Raised to about 130 degrees in front, swept across the face by the flap.
            arm.part.xRot = Mth.lerp(k, arm.part.xRot, -2.3f);
            arm.part.yRot = Mth.lerp(k, arm.part.yRot, 0.5f * flap * side);
            arm.part.zRot += 0.35f * flap * side;
        }
        ModelBones.Bone head = bones.head();
        if (head != null) head.part.yRot += 0.3f * flap;
    }

    // -- lifecycle ------------------------------------------------------------

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return;
        StaticArcs.tick(level);
        long now = level.getGameTime();
        STINGS.values().removeIf(s -> now - s.start() > STING_TICKS || now < s.start());
        SWATS.values().removeIf((long at) -> now - at > SWAT_TICKS || now < at);
        // A swarm is dropped once it is gone or no longer leaving.
        LEAVING.keySet().removeIf((int id) -> !(level.getEntity(id) instanceof SwarmEntity s)
                || s.mode() != SwarmEntity.LEAVING);
    }

    private static void clear() {
        STINGS.clear();
        SWATS.clear();
        LEAVING.clear();
        StaticArcs.clear();
        OverlayMasks.clear();
    }
}
