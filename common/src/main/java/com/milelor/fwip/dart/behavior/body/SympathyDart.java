/*
 * Implements a dart that marks one mob, then links it to a second mob hit by the same shooter, so
 * that damage dealt to either is partly copied to the other. A hit first checks the shooter's open
 * mark through the OPEN_MARKS index. If that marked mob is alive and in range, the mark is
 * consumed and both mobs get mirrored LinkState entries plus a link effect; otherwise the hit
 * target becomes the new mark. Each tick LinkState drops links that expired, went out of range or
 * lost their partner's mirrored entry. Pulls, effect clears and the link effect ending all sever
 * every link through breakAllLinks.
 */
package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.effect.ResumableEffect;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.TintParticle;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * SympathyDart (sympathy) — mark one mob, then mark another near it to form
 * a break-on-distance link; damage to one is shared to the other, and pulls
 * snap sympathy links.
 */
public final class SympathyDart extends DartBehavior {

    /**
     * Mob-side tuning: mark and link lengths in ticks, the share of damage copied between partners
     * (0 to 10) and whether distance breaks a link.
     */
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int markDuration = onMob.ticks("markDuration", 400);
    private final ConfigValue.Int linkDuration = onMob.ticks("linkDuration", 300);
    private final ConfigValue.Dbl shareFraction = onMob.number("shareFraction", 0.5, 0, 10, ConfigValue.Unit.PERCENT);
    private final ConfigValue.Bool breaksApart = onMob.bool("breaksWhenApart", true);
    private final ConfigValue.Dbl breakDistance = onMob.blocks("breakDistance", 24.0);

    private final ConfigSpec.Builder fx = cfg.section("feedback");
    /**
     * Ticks between heart particles while marked, clamped to at least 1 in effectTicksEvery.
     */
    private final ConfigValue.Int heartInterval = fx.integer("heartParticleInterval", 10, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Bool linkSound = fx.bool("linkSound", true);

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> HEART = FwipParticles.simple("sympathy_heart");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> THREAD = FwipParticles.simple("sympathy_thread");

    /** Client fx ids for damage pulses and link snaps. */
    public static final Identifier FX_PULSE = Fwip.id("sympathy_pulse");
    public static final Identifier FX_SNAP = Fwip.id("sympathy_snap");

    /** Prefix of the visual keys for link threads; the suffix is the partner's entity id. */
    public static final String VISUAL_LINK_PREFIX = "fwip:sympathy_link/";

    /** State ids for marks and links. */
    static final String MARK = "fwip:sympathy_mark";
    static final String LINK = "fwip:sympathy_link";

    /**
     * One side of a link: the partner's UUID and the game time at which the link expires; both
     * sides of a pair share the same deadline.
     */
    public record Link(UUID partner, long until) {
        static final Codec<Link> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("partner").forGetter(Link::partner),
                Codec.LONG.fieldOf("until").forGetter(Link::until)
        ).apply(i, Link::new));
    }

    /** Live per-host link set. */
    public static final class LinkState implements DartDataManager.TickingState {
        static final MapCodec<LinkState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Link.CODEC.listOf().fieldOf("links").forGetter(s -> s.links)
        ).apply(i, LinkState::new));

        /**
         * Mutable list that addLink, unlinkOneSide and tick edit in place.
         */
        final List<Link> links;

        LinkState(List<Link> links) {
            // Copied because addLink seeds a new state with List.of(), which cannot be changed,
            // and decoded lists may not be changeable either.
            this.links = new ArrayList<>(links);
        }

        public List<Link> links() {
            // Returns an unmodifiable snapshot so callers cannot edit the live set.
            return List.copyOf(links);
        }

        @Override
        public String stateId() {
            return LINK;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // Without a registered dart there is nothing to validate against, so the state reports
            // false at once.
            SympathyDart d = instance;
            if (d == null) {
                return false;
            }
            long now = level.getGameTime();
            // With breaking off, the limit squared overflows to positive infinity, so every finite
            // distance passes the range check.
            double max = d.breaksApart.on() ? d.breakDistance.d() : Double.MAX_VALUE / 4;
            // Read once per tick; if the host lost the link effect, every link fails the check
            // below and is severed.
            boolean hasEffect = host.hasEffect(d.linkEffect.holder());
            // Iterates a copy because unlinkOneSide removes entries from links during the loop.
            for (Link l : new ArrayList<>(links)) {
                Entity p = level.getEntity(l.partner());
                // Drops the link if the partner's side of it is gone.
                boolean ok = hasEffect
                        && host.isAlive() && now < l.until()
                        && p instanceof LivingEntity lp && lp.isAlive() && lp.level() == level
                        && lp.distanceToSqr(host) <= max * max
                        && hasLinkTo(lp, host.getUUID());
                // A failed link is removed from both hosts and snaps with particles, sound and a
                // client payload when the partner entity is known.
                if (!ok) {
                    if (p instanceof LivingEntity pl) {
                        unlinkOneSide(pl, host); // drop the partner's mirrored entry, not just our own
                    }
                    // Uses the partner's UUID so the entry is removed even when the partner is no
                    // longer loaded; the thread visual is cleared only if it is.
                    unlinkOneSide(host, p instanceof LivingEntity pl ? pl : null, l.partner());
                    snap(level, host, p);
                } else {
                    // Rewritten on every tick a link survives so the thread visual stays set.
                    DartDataManager.setVisual(host, VISUAL_LINK_PREFIX + p.getId(),
                            1);
                }
            }
            // When the set ends up empty, the link effect is removed and false is returned; true
            // is returned only while links remain.
            if (links.isEmpty()) {
                if (hasEffect) {
                    host.removeEffect(d.linkEffect.holder());
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Set by the constructor; the static tick, damage and watch callbacks read it to reach config
     * and effect holders.
     */
    private static @Nullable SympathyDart instance;

    /**
     * Separate effect that marks a host as linked; tick and onDamaged both require it, next to the
     * mark effect from registerEffect.
     */
    private final RegistryEntry<MobEffect, LinkEffect> linkEffect;

    public SympathyDart() {
        super(DartTypes.SYMPATHY);
        registerEffect(MobEffectCategory.NEUTRAL, 0xF28FC4);
        this.linkEffect = registerExtraEffect("sympathy_dart_link", LinkEffect::new);
        // Published before the state codecs are registered, so ticking states decoded later can
        // reach this instance.
        instance = this;
        DartStates.register(MARK, MarkState.CODEC);
        DartStates.register(LINK, LinkState.CODEC);
        // OPEN_MARKS is keyed by level objects, so it is emptied when the server stops.
        FwipServerHooks.onServerStopped(s -> OPEN_MARKS.clear());
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("link")
                .then(Commands.literal("sympathy")
                        .then(Commands.argument("entityA", EntityArgument.entity())
                                .then(Commands.argument("entityB", EntityArgument.entity())
                                        .executes(c -> {
                                            Entity a = EntityArgument.getEntity(c, "entityA");
                                            Entity b = EntityArgument.getEntity(c, "entityB");
                                            // Refuses non-living entities, linking an entity to
                                            // itself and client-side levels.
                                            if (!(a instanceof LivingEntity la) || !(b instanceof LivingEntity lb)
                                                    || a == b || !(a.level() instanceof ServerLevel sl)) {
                                                c.getSource().sendFailure(Component.translatable(
                                                        "fwip.command.sympathy.link_failed"));
                                                return 0;
                                            }
                                            // Uses the configured link duration directly, without
                                            // the per-entity scaling used for dart hits.
                                            link(sl, la, lb, linkDuration.i());
                                            c.getSource().sendSuccess(() -> Component.translatable(
                                                    "fwip.command.sympathy.linked",
                                                    a.getDisplayName(), b.getDisplayName()), true);
                                            return 1;
                                        })))));
    }

    /**
     * Marker state holding the shooter key of whoever placed the mark.
     */
    public record MarkState(String shooterKey) implements DartDataManager.TickingState {
        static final MapCodec<MarkState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("shooter").forGetter(MarkState::shooterKey)
        ).apply(i, MarkState::new));

        @Override
        public String stateId() {
            return MARK;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            SympathyDart d = instance;
            // Once the mark effect is gone or the host died, the index entry is removed (only if
            // it still names this host) and the state ends.
            if (d == null || !host.hasEffect(d.effectHolder()) || !host.isAlive()) {
                closeMark(level, shooterKey, host.getUUID());
                return false;
            }
            // Re-adds the index entry, for instance after OPEN_MARKS was cleared, while
            // putIfAbsent leaves a newer mark by the same shooter in place.
            OPEN_MARKS.computeIfAbsent(level, k -> new HashMap<>()).putIfAbsent(shooterKey, host.getUUID());
            return true;
        }
    }

    /** Open mark per shooter and level, so a shooter's newest mark replaces the previous one. */
    private static final Map<ServerLevel, Map<String, UUID>> OPEN_MARKS = new IdentityHashMap<>();

    @Override
    public void onHitEntity(DartHit hit) {
        // Dead targets are ignored entirely: neither marked nor linked.
        LivingEntity b = hit.target();
        if (!b.isAlive()) {
            return;
        }
        String key = shooterKey(hit.shooter());
        LivingEntity a = findMarked(hit.level(), key);
        double max = breaksApart.on() ? breakDistance.d() : Double.MAX_VALUE / 4;
        // A link forms only when the shooter's current mark is a different, living mob within
        // break distance of this target; otherwise the target becomes the new mark.
        if (a != null && a != b && a.isAlive() && a.distanceToSqr(b) <= max * max) {
            // Consumes the mark before linking so the next hit by this shooter starts a fresh
            // mark.
            closeMark(hit.level(), key, a.getUUID());
            a.removeEffect(effectHolder());
            DartDataManager.removeState(a, MARK);
            // The shorter scaled duration wins; if a scales 300 to 300 and b scales it to 150,
            // both sides get 150 ticks.
            int ticks = Math.min(DartHit.scaledDuration(a, linkDuration.i()), DartHit.scaledDuration(b, linkDuration.i()));
            link(hit.level(), a, b, ticks);
        } else {
            // hit.duration receives the configured mark length.
            mark(hit.level(), b, key, hit.duration(markDuration.i()), hit.shooter());
        }
    }

    private void mark(ServerLevel level, LivingEntity target, String key, int ticks, @Nullable Entity shooter) {
        // Each shooter has at most one open mark per level, so any earlier host loses its mark
        // effect and state.
        LivingEntity old = findMarked(level, key);
        if (old != null && old != target) { // re-mark: drop the shooter's previous host
            old.removeEffect(effectHolder());
            DartDataManager.removeState(old, MARK);
        }
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        DartDataManager.putState(target, new MarkState(key));
        // put rather than putIfAbsent, so the new host replaces the shooter's entry.
        OPEN_MARKS.computeIfAbsent(level, k -> new HashMap<>()).put(key, target.getUUID());
        level.sendParticles(HEART.get(), target.getX(), target.getY() + target.getBbHeight() + 0.2, target.getZ(),
                5, 0.3, 0.2, 0.3, 0.02);
    }

    /** Form a mutual, break-on-distance link between two hosts. */
    public void link(ServerLevel level, LivingEntity a, LivingEntity b, int ticks) {
        // One shared deadline keeps both sides expiring on the same tick.
        long until = level.getGameTime() + ticks;
        addLink(a, b.getUUID(), until, ticks);
        addLink(b, a.getUUID(), until, ticks);
        // Visual keys carry the partner's entity id.
        DartDataManager.setVisual(a, VISUAL_LINK_PREFIX + b.getId(), 1);
        DartDataManager.setVisual(b, VISUAL_LINK_PREFIX + a.getId(), 1);
        // Each host gets burst particles and, if enabled, the link sound with pitch varied between
        // 1.0 and 1.2.
        for (LivingEntity e : new LivingEntity[]{a, b}) {
            level.sendParticles(HEART.get(), e.getX(), e.getY() + e.getBbHeight() * 0.8, e.getZ(),
                    8, 0.3, 0.3, 0.3, 0.05);
            if (linkSound.on()) {
                level.playSound(null, e.getX(), e.getY(), e.getZ(), FwipSounds.SYMPATHY_LINK.get(),
                        SoundSource.NEUTRAL, 0.9F, 1.0F + FwipRandom.get(level).nextFloat() * 0.2F);
            }
        }
    }

    /**
     * Creates the LinkState on first use, then replaces any earlier entry for the same partner, so
     * relinking resets the deadline rather than adding a duplicate.
     */
    private void addLink(LivingEntity e, UUID partner, long until, int ticks) {
        LinkState st = DartDataManager.state(e, LINK, LinkState.class);
        if (st == null) {
            st = new LinkState(List.of());
            DartDataManager.putState(e, st);
        }
        st.links.removeIf(l -> l.partner().equals(partner));
        st.links.add(new Link(partner, until));
        // Extend (never shorten) the visible link effect so a new partner survives earlier expiries.
        MobEffectInstance cur = e.getEffect(linkEffect.holder());
        // With 100 ticks left and a new 300-tick link the effect is reapplied at 300; with 400
        // left it is kept as is.
        if (cur == null || cur.getDuration() < ticks) {
            e.addEffect(new MobEffectInstance(linkEffect.holder(), ticks, 0));
        }
    }

    /**
     * Tests whether e holds a link entry naming partner; tick uses it to require that both sides
     * still point at each other.
     */
    static boolean hasLinkTo(LivingEntity e, UUID partner) {
        LinkState st = DartDataManager.state(e, LINK, LinkState.class);
        if (st == null) {
            return false;
        }
        for (Link l : st.links) {
            if (l.partner().equals(partner)) {
                return true;
            }
        }
        return false;
    }

    /** Drop any link to {@code partner} on this host (one side only). */
    private static void unlinkOneSide(LivingEntity e, @Nullable LivingEntity partner) {
        // Does nothing when the partner entity is unknown, because the UUID comes from that
        // entity.
        if (partner != null) {
            unlinkOneSide(e, partner, partner.getUUID());
        }
    }

    /** Drop any link to {@code partnerId} on this host; clears the thread key only if the partner entity is known. */
    private static void unlinkOneSide(LivingEntity e, @Nullable LivingEntity partnerEntity, UUID partnerId) {
        // Removes the entry by UUID and clears the thread key only when the partner entity exists.
        LinkState st = DartDataManager.state(e, LINK, LinkState.class);
        if (st != null) {
            st.links.removeIf(l -> l.partner().equals(partnerId));
        }
        if (partnerEntity != null) {
            DartDataManager.clearVisual(e, VISUAL_LINK_PREFIX + partnerEntity.getId());
        }
    }

    /**
     * Severs every link on e, on both sides, with a snap for each, then removes e's link effect;
     * the partner keeps its own effect until its tick finds no links left.
     */
    public void breakAllLinks(ServerLevel level, LivingEntity e) {
        LinkState st = DartDataManager.state(e, LINK, LinkState.class);
        if (st == null) {
            return;
        }
        // Iterates a copy because unlinkOneSide edits st.links.
        for (Link l : new ArrayList<>(st.links)) { // sever the partner's mirrored entry too
            Entity p = level.getEntity(l.partner());
            if (p instanceof LivingEntity pl) {
                unlinkOneSide(pl, e);
            }
            unlinkOneSide(e, p instanceof LivingEntity pl ? pl : null, l.partner());
            snap(level, e, p);
        }
        e.removeEffect(linkEffect.holder());
    }

    /**
     * Plays the snap locally and sends the thread-snap effect to clients only when the partner
     * entity exists, since the payload needs both ids and positions.
     */
    private static void snap(ServerLevel level, LivingEntity a, @Nullable Entity b) {
        level.sendParticles(HEART.get(), a.getX(), a.getY() + a.getBbHeight() * 0.7, a.getZ(),
                3, 0.2, 0.2, 0.2, 0.0);
        // Plays the sound when no dart instance exists; otherwise it follows the linkSound
        // setting.
        if (instance == null || instance.linkSound.on()) {
            level.playSound(null, a.getX(), a.getY(), a.getZ(), FwipSounds.SYMPATHY_LINK.get(),
                    SoundSource.NEUTRAL, 0.6F, 0.6F);
        }
        if (b != null) {
            FwipNetwork.INSTANCE.sendToTrackingAndSelf(a,
                    new DartFxPayload(FX_SNAP, a.getId(), b.getId(), a.position(), b.position(), 0));
        }
    }

    /** Damage to a linked host is mirrored (a fraction) to its partners. */
    static void onDamaged(LivingEntity target, net.minecraft.world.damagesource.DamageSource source, float dealt) {
        // copying and the SYMPATHY damage type both stop shared damage from being shared again if
        // hurting a partner calls back into this method.
        SympathyDart d = instance;
        if (d == null || copying || dealt <= 0 || source.is(FwipDamageTypes.SYMPATHY)
                || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        LinkState st = DartDataManager.state(target, LINK, LinkState.class);
        // Hosts without links or without the link effect copy nothing.
        if (st == null || st.links.isEmpty() || !target.hasEffect(d.linkEffect.holder())) {
            return;
        }
        // With 8 damage dealt and a fraction of 0.5, each partner in range takes 4.
        float share = (float) (dealt * d.shareFraction.d());
        if (share <= 0) {
            return;
        }
        long now = level.getGameTime();
        double max = d.breaksApart.on() ? d.breakDistance.d() : Double.MAX_VALUE / 4;
        // Collect the partners first, then deal the shared damage.
        List<LivingEntity> partners = new ArrayList<>();
        for (Link l : st.links) {
            // A partner counts only while its link is unexpired and it is alive and within break
            // distance; the partner's own mirrored entry is not checked here.
            if (now < l.until() && level.getEntity(l.partner()) instanceof LivingEntity p
                    && p.isAlive() && p.distanceToSqr(target) <= max * max) {
                partners.add(p);
            }
        }
        // The original attacker is credited as the cause of the shared damage.
        Entity cause = source.getEntity();
        // Set before hurting partners and reset in finally, so an exception cannot leave sharing
        // turned off.
        copying = true;
        try {
            for (LivingEntity p : partners) {
                FwipNetwork.INSTANCE.sendToTrackingAndSelf(target,
                        new DartFxPayload(FX_PULSE, target.getId(), p.getId(),
                                target.position(), p.position(), Math.round(share * 100)));
                p.hurtServer(level,
                        FwipDamageTypes.source(level, FwipDamageTypes.SYMPATHY, null, cause), share);
                level.sendParticles(HEART.get(), p.getX(), p.getY() + p.getBbHeight() * 0.7,
                        p.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
            }
        } finally {
            copying = false;
        }
    }

    /**
     * Re-entry guard for onDamaged; static, so it covers every host.
     */
    private static boolean copying;

    /** Per-shooter key; empty when there is no shooter. */
    static String shooterKey(@Nullable Entity shooter) {
        // Marks from hits without a shooter all share one key and therefore replace one another.
        return shooter == null ? "" : shooter.getUUID().toString();
    }

    /**
     * Checks the indexed UUID first and returns that entity only if it still carries the mark
     * effect and a MarkState with the same key.
     */
    private @Nullable LivingEntity findMarked(ServerLevel level, String key) {
        Map<String, UUID> m = OPEN_MARKS.get(level);
        UUID id = m == null ? null : m.get(key);
        if (id != null && level.getEntity(id) instanceof LivingEntity l && l.hasEffect(effectHolder())
                && DartDataManager.state(l, MARK, MarkState.class) instanceof MarkState ms
                && ms.shooterKey().equals(key)) {
            return l;
        }
        // Fallback scan; also rebuilds the index.
        for (LivingEntity e : DartDataManager.tracked(level)) {
            MarkState ms = DartDataManager.state(e, MARK, MarkState.class);
            // Accepts only living hosts that carry both the mark effect and a matching MarkState,
            // then writes the hit back into the index.
            if (ms != null && ms.shooterKey().equals(key) && e.hasEffect(effectHolder()) && e.isAlive()) {
                OPEN_MARKS.computeIfAbsent(level, k -> new HashMap<>()).put(key, e.getUUID());
                return e;
            }
        }
        return null;
    }

    /**
     * Removes the entry only if it still names who, so an old mark ending cannot erase a newer
     * mark by the same shooter.
     */
    private static void closeMark(ServerLevel level, String key, UUID who) {
        Map<String, UUID> m = OPEN_MARKS.get(level);
        if (m != null && who.equals(m.get(key))) {
            m.remove(key);
        }
    }

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // With an interval of 10, heart particles fire on ticks 0, 10, 20 and so on.
        return tickCount % Math.max(1, heartInterval.i()) == 0;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        // Single heart just above the head of the marked host.
        level.sendParticles(HEART.get(), e.getX(), e.getY() + e.getBbHeight() + 0.25, e.getZ(),
                1, 0.25, 0.1, 0.25, 0.0);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // When the mark effect ends, its index entry and MarkState go with it.
        MarkState ms = DartDataManager.state(e, MARK, MarkState.class);
        if (ms != null) {
            closeMark(level, ms.shooterKey(), e.getUUID());
        }
        DartDataManager.removeState(e, MARK);
    }

    @Override
    public void onPulled(com.milelor.fwip.pull.PullContext ctx) {
        super.onPulled(ctx);
        // Any pull on a host severs all of its links.
        breakAllLinks(ctx.level(), ctx.host());
    }

    @Override
    protected void onReduced(LivingEntity host, double factor) {
        // Vanilla addEffect does not shorten an active instance, so the effect is removed and
        // re-added at the scaled length; 200 ticks at factor 0.25 becomes 50.
        MobEffectInstance inst = host.getEffect(linkEffect.holder());
        if (inst != null) {
            int remaining = (int) Math.round(inst.getDuration() * factor);
            host.removeEffect(linkEffect.holder());
            // A result that rounds to 0, such as 1 tick at 0.4, leaves the effect removed.
            if (remaining > 0) {
                host.addEffect(new MobEffectInstance(linkEffect.holder(), remaining, 0));
            }
        }
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Applying the effect directly always places a mark; stacks are ignored.
        if (target.level() instanceof ServerLevel sl) {
            mark(sl, target, shooterKey(shooter), ticks, shooter);
        }
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // Links are broken before the mark effect and state are cleared.
        if (target.level() instanceof ServerLevel sl) {
            breakAllLinks(sl, target);
        }
        super.clearEffect(target);
        DartDataManager.removeState(target, MARK);
    }

    @Override
    public int defaultDuration() {
        // The default duration is the mark length, not the link length.
        return markDuration.i();
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return HEART.get();
    }

    /**
     * Exposes the link effect holder to callers outside this class.
     */
    public Holder<MobEffect> linkHolder() {
        return linkEffect.holder();
    }

    /** Internal link effect. */
    public static final class LinkEffect extends MobEffect implements ResumableEffect {
        /**
         * Effect shown on linked hosts; when it goes away the watcher below breaks any links left.
         */
        LinkEffect() {
            super(MobEffectCategory.NEUTRAL, 0xE05A9E);
        }

        @Override
        public ParticleOptions createParticleOptions(MobEffectInstance instance) {
            // Particles are tinted by TintParticle from this effect and the instance.
            return TintParticle.effect(this, instance);
        }

        @Override
        public void onEffectAdded(LivingEntity e, int amplifier) {
            super.onEffectAdded(e, amplifier);
            // Watches only on the server, where link state lives.
            if (e.level() instanceof ServerLevel) {
                watch(e);
            }
        }

        @Override
        public void resume(LivingEntity e, int amplifier) {
            // Reinstalls the watcher when the effect is resumed through ResumableEffect.
            watch(e);
        }

        private void watch(LivingEntity e) {
            // Holder for this effect, used as the key of the watch.
            net.minecraft.core.Holder<MobEffect> self = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                    .wrapAsHolder(this);
            // When the watched effect goes away, break any links the host still holds.
            DartDataManager.watchEffect(e, self, (level, ent) -> {
                // The callback acts only if the dart is registered and the host still has a
                // LinkState.
                SympathyDart d = instance;
                if (d != null && DartDataManager.state(ent, LINK, LinkState.class) != null) {
                    d.breakAllLinks(level, ent);
                }
            });
        }
    }
}
