package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Ventriloquist Dart</b> — gives the target another mob's voice for the
 * duration. Only the sounds change; hitbox, model and AI of the target stay
 * as they are. This class decides <em>who</em> speaks with <em>whose</em>
 * voice and which nearby mobs get scared by it; {@link Voices} holds the
 * voices themselves.
 *
 * <h2>Picking a voice</h2>
 * <ul>
 *   <li>By default a random voice from the configured pool;</li>
 *   <li>with {@code anvilNamedVoices}, the dart's custom name picks the voice
 *       (a curated id, an entity id or an entity's display name).</li>
 * </ul>
 *
 * <h2>Fear</h2>
 * A body speaking with a cat or ocelot voice makes nearby creepers run, and one
 * speaking with a wolf voice makes nearby skeletons run. Each scare is a
 * {@link MindAi} program that lapses shortly after the voice stops refreshing it.
 */
public final class VentriloquistDart extends DartBehavior {

    public static final String VISUAL = "fwip:ventriloquist";

    private static final String STATE = "fwip:mind/ventriloquist";
    /** The entity AI program id for a scared creeper / terrorised skeleton. */
    private static final String FLEE = "fwip:ventriloquist_flee";
    /**
     * Set by the constructor. While it is null, spoke() shows ripples regardless of config.
     */
    private static VentriloquistDart instance;

    /**
     * The living bodies that speak with a borrowed voice. Entries are dropped
     * when the entity leaves the world, when the server stops and when the
     * effect ends.
     */
    private static final Set<LivingEntity> ACTIVE =
        Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The voice code uses the Voices encoding: 0 is no voice, 1 to 999 is a curated voice, and
     * 1000 + rawId is an entity type.
     */
    public record State(int voice) implements DartState {
        public static final MapCodec<State> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("voice").forGetter(State::voice)
        ).apply(i, State::new));
        @Override public String stateId() { return STATE; }
    }

    private final ConfigSpec.Builder onMob     = cfg.section("on_mob");
    private final ConfigValue.Int  duration    = onMob.ticks("duration", 400);
    private final ConfigValue.StrList pool     = onMob.list("voices", List.of(
        "creeper_hiss", "ghast_wail", "wolf_growl", "cat_meow", "goat_scream",
        "warden_heartbeat", "frog_croak", "enderman_scream"));
    private final ConfigValue.Bool namedVoices = onMob.bool("anvilNamedVoices", true);

    private final ConfigSpec.Builder scares    = cfg.section("scares");
    private final ConfigValue.Bool creepersFlee   = scares.bool("creepersFleeCats", true);
    private final ConfigValue.Dbl  creeperFleeRange = scares.blocks("creeperFleeRange", 8.0);
    private final ConfigValue.Bool skeletonsFlee  = scares.bool("skeletonsFleeWolves", true);
    private final ConfigValue.Dbl  skeletonFleeRange = scares.blocks("skeletonFleeRange", 8.0);
    private final ConfigValue.Dbl  fleeSpeed   = scares.multiplier("fleeSpeed", 1.2);
    private final ConfigValue.Int  scanTicks   = scares.integer("scanInterval", 10, 1, 200, ConfigValue.Unit.TICKS);

    private final ConfigValue.Bool ripples     = cfg.section("feedback").bool("voiceRipples", true);
    private final ConfigValue.Int  voiceParticleInterval = cfg.section("feedback")
        .integer("voiceParticleInterval", 40, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int  playerDuration = cfg.section("players").ticks("playerDuration", 200);

    public VentriloquistDart() {
        super(DartTypes.VENTRILOQUIST);
        registerEffect(MobEffectCategory.NEUTRAL, 0xC77DFF);

        DartStates.register(STATE, State.CODEC);
        instance = this;

        // A mob that leaves the world (death, chunk unload) takes its voice's
        // bookkeeping with it. Without this the set — and the scare map — would
        // keep one entry per departed mob.
        FwipServerHooks.onEntityLeave((e, l) -> {
            if (e instanceof LivingEntity le) ACTIVE.remove(le);
            if (e instanceof net.minecraft.world.entity.Mob m) FLEEING.remove(m);
        });
        // Drop all bookkeeping when the server stops.
        FwipServerHooks.onServerStopped(s -> { ACTIVE.clear(); FLEEING.clear(); });

        // One sweep per level tick: a scare ends when the scared mob is removed,
        // its time runs out, or the body it runs from is no longer alive.
        FwipServerHooks.onLevelTick(level -> {
            // Skips the sweep entirely on ticks when nothing is scared, since this runs for every
            // level.
            if (FLEEING.isEmpty()) return;
            long now = level.getGameTime();
            FLEEING.entrySet().removeIf(en -> {
                // Each level's tick removes only its own mobs; entries in other levels wait for
                // their own level's tick.
                if (en.getKey().level() != level) return false;
                // The check is strictly greater, so a scare still holds on the tick equal to its
                // deadline.
                if (en.getKey().isRemoved() || now > en.getValue().until || !en.getValue().from.isAlive()) {
                    MindAi.clear(en.getKey(), FLEE);
                    return true;
                }
                return false;
            });
        });
    }

    /** How many bodies currently speak with a borrowed voice. */
    static int activeCount() { return ACTIVE.size(); }

    @Override public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;

        Voices.Voice voice = null;
        // A hit without a dart item, or with naming disabled, goes straight to a random voice.
        if (hit.dart() != null && namedVoices.on()) {
            ItemStack stack = hit.dart().getPickupItemStackOrigin();
            net.minecraft.network.chat.Component name = stack.get(DataComponents.CUSTOM_NAME);
            if (name != null) voice = Voices.resolveName(hit.level(), name.getString());
        }
        // This also covers a custom name that names no voice.
        if (voice == null) voice = randomVoice(hit.level());

        // Players get their own configured duration.
        int d = (t instanceof Player) ? playerDuration.i() : hit.duration(duration.i());
        apply(t, voice, d, hit.shooter());
    }

    /**
     * Pool entries resolve as a curated id first, then through the name lookup. Unresolved entries
     * are dropped. If none resolve, every curated voice is eligible; that list is never empty, so
     * nextInt gets a positive bound.
     */
    private Voices.Voice randomVoice(ServerLevel level) {
        List<Voices.Voice> list = new java.util.ArrayList<>();
        for (String id : pool.get()) {
            Voices.Voice v = Voices.byId(id);
            if (v == null) v = Voices.resolveName(level, id);
            if (v != null) list.add(v);
        }
        if (list.isEmpty()) list.addAll(Voices.curated().values());
        return list.get(FwipRandom.get(level).nextInt(list.size()));
    }

    /**
     * Gives the target the voice for the given number of ticks, replacing any
     * voice it already had.
     */
    public void apply(LivingEntity t, Voices.Voice voice, int ticks, @Nullable Entity shooter) {
        // The state goes in before the effect so the first effectTick finds it. Joining ACTIVE
        // lifts the empty-set shortcut in Voices.voiceOf.
        DartDataManager.putState(t, new State(voice.code()));
        DartDataManager.setVisual(t, VISUAL, voice.code());
        ACTIVE.add(t);
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    public static Voices.@Nullable Voice voiceOf(LivingEntity e) { return Voices.voiceOf(e); }

    /**
     * A speaking entity's mouth ripples. Called whenever a borrowed voice
     * replaces a sound; limited to every other tick and only when ripples are
     * enabled.
     */
    static void spoke(Entity e) {
        // Ripples from swapped sounds are capped to even ticks, so a burst of swaps on one tick
        // sends at most one particle.
        if (e.level() instanceof ServerLevel sl && (e.tickCount % 2 == 0)
                && (instance == null || instance.ripples.on())) {
            sl.sendParticles(MindParticles.VENTRILOQUIST_VOICE.get(),
                e.getX(), e.getEyeY(), e.getZ(), 1, 0.1, 0.05, 0.1, 0.0);
        }
    }

    @Override public boolean effectTicksEvery(int tickCount, int amplifier) { return true; }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // A body with the effect but no stored state loses the effect instead of speaking with
        // nothing.
        State st = DartDataManager.state(e, STATE, State.class);
        if (st == null) { e.removeEffect(effectHolder()); return; }
        // add() is true only for a body missing from the set, for example after the set was
        // cleared or the entity left and returned. The visual is then restored from the saved
        // state.
        if (ACTIVE.add(e)) DartDataManager.setVisual(e, VISUAL, st.voice());

        // The max guard keeps the modulo away from zero. With the default interval of 40, one
        // particle is sent every 40 ticks.
        if (ripples.on() && e.tickCount % Math.max(1, voiceParticleInterval.i()) == 0) {
            level.sendParticles(MindParticles.VENTRILOQUIST_VOICE.get(),
                e.getX(), e.getEyeY(), e.getZ(), 1, 0.1, 0.05, 0.1, 0.0);
        }

        // Scans run only on ticks where tickCount is a multiple of the interval. With the default
        // of 10, a scare set here holds until now + 22.
        if (e.tickCount % Math.max(1, scanTicks.i()) != 0) return;
        Voices.Voice v = Voices.fromCode(level, st.voice());
        // A code that no longer resolves to a voice scares nothing.
        if (v == null) return;

        // A scare holds for two scan intervals, so it lapses soon after the
        // voice stops refreshing it.
        long until = level.getGameTime() + scanTicks.i() * 2L + 2;

        // The test uses the voice's entity type, so a name-resolved cat voice scares creepers just
        // like cat_meow does.
        if (creepersFlee.on() && (v.type() == EntityTypes.CAT || v.type() == EntityTypes.OCELOT)) {
            // The body itself is excluded, which matters when the voiced body is a creeper.
            for (Creeper c : MindUtil.near(level, Creeper.class, e.position(), creeperFleeRange.d(),
                i -> i.isAlive() && i != e)) {
                flee(c, e, until);
            }
        }

        if (skeletonsFlee.on() && v.type() == EntityTypes.WOLF) {
            // A body voiced as a wolf that is itself a skeleton is skipped by the filter.
            for (net.minecraft.world.entity.monster.skeleton.AbstractSkeleton s : MindUtil.near(level,
                net.minecraft.world.entity.monster.skeleton.AbstractSkeleton.class, e.position(),
                skeletonFleeRange.d(), i -> i.isAlive() && i != e)) {
                flee(s, e, until);
            }
        }
    }

    /** Every scared mob and the scare that drives it. */
    private static final Map<net.minecraft.world.entity.Mob, Flee> FLEEING = new IdentityHashMap<>();

    /**
     * Bosses are never scared. A mob already fleeing a different body switches to the newest one.
     * The same body only reinstalls the program if something cleared it. The deadline is refreshed
     * in every case.
     */
    private void flee(net.minecraft.world.entity.Mob m, LivingEntity from, long until) {
        if (DartHit.isBoss(m)) return;
        Flee f = FLEEING.get(m);
        if (f == null || f.from != from) {
            f = new Flee(from);
            FLEEING.put(m, f);
            MindAi.set(m, FLEE, f);
        } else if (!MindAi.has(m, FLEE)) {
            MindAi.set(m, FLEE, f);
        }
        f.until = until;
    }

    /**
     * The {@link MindAi} program that makes a scared mob run from the voiced
     * body. It never blocks the mob from picking a target.
     */
    private final class Flee implements MindAi.Program {
        /**
         * Compared by identity in flee() and effectEnded().
         */
        final LivingEntity from;
        /**
         * Game-time deadline, moved forward on each scan that finds the mob again.
         */
        long until;

        Flee(LivingEntity from) {
            this.from = from;
        }

        @Override public int priority() { return 71; }
        @Override public MindAi.Move move(net.minecraft.world.entity.Mob m) {
            // The direction is recomputed from the body's current position on every call, so the
            // mob keeps running from a moving body.
            return MindAi.Move.flee(from.position(), fleeSpeed.d());
        }
        @Override public boolean blocksTarget(net.minecraft.world.entity.Mob m, LivingEntity candidate) {
            return false;
        }
    }

    /** Is this mob currently running from a borrowed voice? */
    public static boolean isFleeingVoice(net.minecraft.world.entity.Mob m) {
        // True from the first scare until the sweep, the body's effect end or the mob's departure
        // removes the entry.
        return FLEEING.containsKey(m);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Leaving ACTIVE and clearing the visual silences the voice at once on both sides.
        ACTIVE.remove(e);
        DartDataManager.removeState(e, STATE);
        DartDataManager.clearVisual(e, VISUAL);
        // Mobs scared by this body stop running as soon as the voice ends.
        FLEEING.entrySet().removeIf(en -> {
            // Only mobs fleeing this exact body are released; scares from other voiced bodies
            // continue.
            if (en.getValue().from == e) { MindAi.clear(en.getKey(), FLEE); return true; }
            return false;
        });
    }

    @Override protected @Nullable ParticleOptions immuneParticle() {
        return MindParticles.VENTRILOQUIST_VOICE.get();
    }

    @Override public int defaultDuration() { return duration.i(); }
    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // The stack count is ignored and the voice is always random. On a client level nothing
        // happens.
        if (target.level() instanceof ServerLevel sl) apply(target, randomVoice(sl), ticks, shooter);
    }

    static @Nullable VentriloquistDart get() { return instance; }

    /** The mouth — the eye-level position a voice comes from. */
    static Vec3 mouth(LivingEntity e) { return new Vec3(e.getX(), e.getEyeY(), e.getZ()); }
}
