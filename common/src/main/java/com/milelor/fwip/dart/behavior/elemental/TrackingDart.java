package com.milelor.fwip.dart.behavior.elemental;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.mixin.elemental.ArrowLifeAccessor;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.TintParticle;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Tracking: a hit entity gets a glowing outline in the shooter's team colour for the duration of
 * the effect. The {@link Outline} state records whether the dart set the glowing tag, so only a
 * tag set by the dart is cleared when the effect ends.
 *
 * <p>A dart stuck in a block becomes a glowing waypoint until it has been in the block for the
 * configured duration. Tracked entities and waypoints can optionally stay streamed to players
 * within their view distance.
 */
public final class TrackingDart extends DartBehavior {

    public static final String VISUAL = "fwip:tracking";

    /** The saved entity mark: whether the dart set the glowing tag, and the outline colour. */
    public static final String STATE_ID = "fwip:tracking";

    public static final class Outline implements DartState {
        static final MapCodec<Outline> CODEC =
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.BOOL.fieldOf("set_tag").forGetter(o -> o.setTag),
                        Codec.INT.fieldOf("color").forGetter(o -> o.color))
                        .apply(i, Outline::new));
        boolean setTag;
        int color;
        Outline(boolean setTag, int color) { this.setTag = setTag; this.color = color; }
        @Override public String stateId() { return STATE_ID; }
    }

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int trackTicks = onMob.ticks("outlineDuration", 1200);
    /** Keep tracked entities and waypoints streamed to players within their view distance. */
    public final ConfigValue.Bool farStreaming = onMob.bool("visibleInRenderDistance", true);
    private final ConfigValue.Bool teamColour = onMob.bool("teamColourOutline", true);
    private final ConfigValue.Int playerTicks = cfg.section("players")
            .ticks("playerOutlineDuration", 600);
    private final ConfigSpec.Builder onBlock = cfg.section("on_block");
    private final ConfigValue.Bool waypoints = onBlock.bool("waypointOnBlock", true);
    private final ConfigValue.Int blockTicks = onBlock.ticks("waypointDuration", 1200);

    public TrackingDart() {
        super(DartTypes.TRACKING);
        registerEffect(MobEffectCategory.NEUTRAL, 0xD83A2E);
        DartStates.register(STATE_ID, Outline.CODEC);
    }

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    public final ConfigValue.Int blinkEvery = fx.ticks("blinkInterval", 20);
    private final ConfigValue.Bool ping = fx.bool("pingSound", true);

    private @Nullable Holder<MobEffect> cachedHolder;

    Holder<MobEffect> holder() {
        var h = cachedHolder;
        // The holder is resolved once, on first use, and then reused.
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** @return shooter's team colour, forced opaque; white without a shooter. */
    public static int teamColor(@Nullable Entity shooter) {
        // For example, team colour 0x55FFFF becomes 0xFF55FFFF. Any high byte from getTeamColor is
        // dropped.
        return 0xFF000000 | (shooter == null ? 0xFFFFFF : (shooter.getTeamColor() & 0xFFFFFF));
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        // Players get a fixed duration of at least 1 tick. Other targets get the duration scaled
        // by DartHit.
        int ticks = t instanceof Player ? Math.max(1, playerTicks.i()) :
                DartHit.scaledDuration(t, trackTicks.i());
        track(t, hit.shooter(), ticks);
        if (ping.on()) hit.level().playSound(null, t.getX(), t.getY(), t.getZ(),
                FwipSounds.TRACKING_PING.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    void track(LivingEntity t, @Nullable Entity shooter, int ticks) {
        int color = teamColour.on() ? teamColor(shooter) : teamColor(null);
        Outline o = DartDataManager.state(t, STATE_ID, Outline.class);
        if (o == null) {
            // setTag is true only when the target was not already glowing, so glow from another
            // source survives effectEnded.
            DartDataManager.putState(t, new Outline(!t.hasGlowingTag(), color));
        } else {
            o.color = color; // re-hit: keep the original ownership, retint to the latest shooter
        }
        // The effect is not ambient and shows no particles, but it shows its icon. Duration is at
        // least 1 tick.
        t.addEffect(new MobEffectInstance(holder(), Math.max(1, ticks), 0, false, false, true),
                shooter);
        DartDataManager.setVisual(t, VISUAL, color);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return TintParticle.dust(
                Fwip.id("tracking_immune"), 0xD83A2E, 1.0F);
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        Outline o = DartDataManager.state(e, STATE_ID, Outline.class);
        if (o == null) {
            // No saved mark: the tag counts as ours only if it is not already set.
            o = new Outline(!e.hasGlowingTag(), teamColor(null));
            DartDataManager.putState(e, o);
        }
        // Re-applied on every add or resume, because the glowing tag itself may have been lost
        // while the saved state kept setTag.
        if (o.setTag) e.setGlowingTag(true);
        DartDataManager.setVisual(e, VISUAL, o.color);
        restream(e);
    }

    /** On the next server tick, re-runs chunk tracking for every player in the entity's level so
     *  the changed glow state is sent out. */
    static void restream(Entity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        server.schedule(server.wrapRunnable(() -> {
            // The entity may have been removed before the scheduled task runs.
            if (e.isRemoved()) return;
            // move re-evaluates which entities each player tracks, so keepStreamed sees the new
            // glow or effect state.
            for (ServerPlayer p : level.players()) level.getChunkSource().move(p);
        }));
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // On resume, the saved Outline decides again whether the tag is set.
        effectAdded(e, amplifier);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        Outline o = DartDataManager.state(e, STATE_ID, Outline.class);
        // Strip only the tag the dart set itself.
        if (o != null && o.setTag) e.setGlowingTag(false);
        // The state is removed even when setTag is false, so the next hit decides ownership
        // afresh.
        DartDataManager.removeState(e, STATE_ID);
        DartDataManager.clearVisual(e, VISUAL);
        restream(e);
    }

    public boolean isTracked(LivingEntity e) { return e.hasEffect(holder()); }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // A waypoint needs a dart entity. A hit without one only plays the ping.
        if (hit.dart() != null && waypoints.on()) {
            hit.dart().setGlowingTag(true);
            TrackingDart.restream(hit.dart());
        }
        if (ping.on()) hit.level().playSound(null, hit.location().x, hit.location().y, hit.location().z,
                FwipSounds.TRACKING_PING.get(), SoundSource.BLOCKS, 1.0F, 1.2F);
        // Tracking darts always stick, whether or not they become a waypoint.
        return BlockOutcome.STICK;
    }

    /** A glowing tracking dart stuck in the ground. */
    public static boolean isWaypoint(Entity e) {
        return e instanceof DartEntity d && d.dartType() == DartTypes.TRACKING &&
                d.isInGroundPublic() && d.hasGlowingTag();
    }

    /** {@link #keepStreamedPastRange}, limited to chunks in the player's tracking view. */
    public static boolean keepStreamed(Entity e,
                                       ServerPlayer player) {
        return keepStreamedPastRange(e, player) && player.getChunkTrackingView()
                .contains(e.chunkPosition().x(), e.chunkPosition().z());
    }

    /** Whether a tracked entity or waypoint should stay streamed to {@code player}: requires
     *  {@link #farStreaming}, the same level, and a horizontal distance within the player's view
     *  distance (at least 2 chunks). */
    public static boolean keepStreamedPastRange(
            Entity e, ServerPlayer player) {
        // Config is read from the registered instance. This is false if the behavior is not a
        // TrackingDart, is disabled, or far streaming is off.
        if (!(DartBehaviors.get(DartTypes.TRACKING) instanceof TrackingDart t)
                || !t.farStreaming.on() || !t.isEnabled()) return false;
        boolean ours = e instanceof LivingEntity l && t.isTracked(l);
        if (!ours && !isWaypoint(e)) return false;
        if (e.level() != player.level() || !e.broadcastToPlayer(player)) return false;
        // Uses the smaller of the server and client view distances, at least 2. A server at 10 and
        // a client at 8 gives 8 chunks, which is 128 blocks.
        int view = Math.max(2, Math.min(player.level().getServer().getPlayerList().getViewDistance(),
                player.requestedViewDistance()));
        double dx = e.getX() - player.getX(), dz = e.getZ() - player.getZ();
        double range = view * 16.0;
        // This is a horizontal check only; height is ignored. It compares squares to avoid a sqrt.
        return dx * dx + dz * dz <= range * range;
    }

    @Override
    public void tickInBlock(DartEntity dart) {
        // The waypoint goes out once the dart has been in the block for the configured duration.
        if (!dart.hasGlowingTag()) return;
        // Compares the dart's life counter with the config value. With the default of 1200, the
        // waypoint lasts 60 seconds at 20 ticks per second.
        if (((ArrowLifeAccessor) dart).fwip$life() >= blockTicks.i()) {
            // Once cleared, the hasGlowingTag check above ends later ticks early.
            dart.setGlowingTag(false);
            restream(dart);
        }
    }

    @Override
    public int defaultDuration() { return trackTicks.i(); }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        track(target, shooter, ticks);
    }
}
