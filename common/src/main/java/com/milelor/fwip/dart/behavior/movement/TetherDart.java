/*
 * Joins two dart hits from one shooter with a rope entity, between two creatures or between a
 * creature and a fixed point, and keeps that rope pulled each tick until it breaks. A hit that
 * cannot pair stores a Mark in a per-shooter map and applies the mark effect. A later hit within
 * pairRange consumes that Mark and calls tie or tieToBlock, which spawn a TetherRope and give its
 * ends the tether effect. tickRope checks ends, lifetime, effects and distance, drags taut ends
 * and calls breakRope when a check fails. Pulling the holding dart or the tether effect ending
 * also breaks ropes, and untether drops the effect only when no other rope holds the creature.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.registry.TintParticle;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tether dart. The first hit marks a creature (or a block spot) with
 * {@code tether_dart_mark}; a second hit within {@code pairRange} of that
 * mark ties the two together with a {@link TetherRope}. While the rope is
 * taut the ends are dragged back to {@code ropeLength}; when both ends are
 * creatures, {@code whoIsDragged} decides whether the smaller one or both
 * are moved. The rope snaps past {@code snapDistance}.
 */
public final class TetherDart extends DartBehavior {

    /**
     * Rope entity type: a 0.25-block box with no loot table that cannot be summoned, with position
     * updates sent every second tick.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<TetherRope>> ROPE = Reg.keyed(
            Registries.ENTITY_TYPE, "tether_rope", key -> EntityType.Builder.of(TetherRope::new, MobCategory.MISC)
                    .noLootTable().noSummon().sized(0.25F, 0.25F)
                    .clientTrackingRange(10).updateInterval(2).build(key));

    /**
     * SMALLER drags only the end with the lower TetherRope.size toward the other end; BOTH drags
     * each end toward the midpoint. Ends of equal size are always handled as BOTH.
     */
    public enum Drag {
        SMALLER,
        BOTH
    }

    /**
     * Defaults: a mark lasts 200 ticks, a rope 300 ticks, and a second hit pairs only within 16
     * blocks of the mark.
     */
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int markDuration = onMob.ticks("markDuration", 200);
    private final ConfigValue.Int ropeDuration = onMob.ticks("ropeDuration", 300);
    private final ConfigValue.Dbl pairRange = onMob.blocks("pairRange", 16.0);

    private final ConfigSpec.Builder rope = cfg.section("rope");
    /**
     * ropeLength is the slack; beyond it the rope is taut and drags. snapDistance breaks the rope,
     * and it also sets the search radius used by ropesOf.
     */
    private final ConfigValue.Dbl ropeLength = rope.blocks("ropeLength", 6.0);
    private final ConfigValue.Dbl snapDistance = rope.blocks("snapDistance", 24.0);
    private final ConfigValue.Choice<Drag> dragRule = rope.choice("whoIsDragged", Drag.class,
            Drag.SMALLER);
    /** Mark/tie/snap sound cues. */
    private final ConfigValue.Bool chainSounds = cfg.section("feedback").bool("ropeSounds", true);

    /** The constructed behavior; read by the static effect helpers. */
    private static @Nullable TetherDart instance;

    /** The live instance. Null until the behavior has been constructed. */
    public static @Nullable TetherDart get() {
        return instance;
    }
    /**
     * Separate mark effect used for pending marks; the tether effect itself is reached through
     * holder().
     */
    private final RegistryEntry<MobEffect, MarkEffect> mark;
    private @Nullable Holder<MobEffect> cachedHolder;
    /**
     * At most one open mark per shooter key; a new mark for the same key replaces the old one.
     */
    private final Map<String, Mark> marks = new HashMap<>();

    /**
     * Marks are keyed by the shooter's UUID string; shooterless hits share
     * the empty key.
     */
    private static String key(@Nullable Entity shooter) {
        return shooter == null ? "" : shooter.getUUID().toString();
    }

    /** One shooter's open mark: a creature or a block spot. */
    static final class Mark {
        /**
         * A creature mark sets creature and a block mark sets block; the code here never sets both
         * on one Mark.
         */
        @Nullable LivingEntity creature;
        @Nullable Vec3 block;
        /**
         * UUID of the dart stuck at the block spot; null when the block hit had no dart entity,
         * which skips the dart check in openMark.
         */
        @Nullable UUID blockDart;
        /**
         * Serial of the dart in the marked creature, or -1 when unknown; tie then looks up the
         * newest tether dart instead.
         */
        int creatureDart = -1;
        /**
         * Game time at which the mark lapses; openMark requires the current time to be strictly
         * below it.
         */
        long expires;
        /** The level the mark was made in; it can't pair across levels. */
        @Nullable ServerLevel level;
    }

    public TetherDart() {
        super(DartTypes.TETHER);
        // Main tether effect, applied to rope ends by tethered and checked every tick by tickRope.
        registerEffect(MobEffectCategory.HARMFUL, 0x9AA0A8);
        mark = registerExtraEffect("tether_dart_mark", MarkEffect::new);
        instance = this;
        // Marks hold entity and level references, so the map is emptied when the server stops.
        FwipServerHooks.onServerStopped(server -> marks.clear());
        // Adds "link tether <entityA> <entityB>" and "link tether <entityA> <pos>", which tie
        // directly without marks or a pairRange check.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("link")
                .then(Commands.literal("tether")
                        .then(Commands.argument("entityA", EntityArgument.entity())
                                .then(Commands.argument("entityB", EntityArgument.entity()).executes(c -> {
                                    Entity first = EntityArgument.getEntity(c, "entityA");
                                    Entity second = EntityArgument.getEntity(c, "entityB");
                                    // Both targets must be living, distinct, and the first must be
                                    // in a server level; otherwise the command reports failure and
                                    // returns 0.
                                    if (first instanceof LivingEntity a && second instanceof LivingEntity b
                                            && first != second
                                            && first.level() instanceof ServerLevel level) {
                                        // Dart serials are -1 and the shooter is null, so tie
                                        // takes the newest tether dart from any shooter on the
                                        // first creature.
                                        tie(level, a, b, -1, -1, null, ropeDuration.i());
                                        c.getSource().sendSuccess(() -> Component.translatable(
                                                "fwip.command.tether.linked",
                                                first.getDisplayName(),
                                                second.getDisplayName()),
                                                true);
                                        return 1;
                                    }
                                    c.getSource().sendFailure(Component.translatable(
                                            "fwip.command.tether.link_failed"));
                                    return 0;
                                }))
                        .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> {
                            // The pos branch sits under the entityA argument, so entityA is always
                            // bound here.
                            Entity first = EntityArgument.getEntity(c, "entityA");
                            Vec3 pos = Vec3Argument.getVec3(c, "pos");
                            if (first instanceof LivingEntity a
                                    && first.level() instanceof ServerLevel level) {
                                // A null anchor dart means this rope is never broken for a missing
                                // anchor dart.
                                tieToBlock(level, pos, null, a, -1, null, ropeDuration.i());
                                c.getSource().sendSuccess(() -> Component.translatable(
                                        "fwip.command.tether.linked_block",
                                        first.getDisplayName(),
                                        String.format(java.util.Locale.ROOT,
                                                "%.1f %.1f %.1f", pos.x, pos.y, pos.z)),
                                        true);
                                return 1;
                            }
                            c.getSource().sendFailure(Component.translatable(
                                    "fwip.command.tether.link_failed"));
                            return 0;
                        })))));
    }

    /**
     * Fetches the tether effect holder once and reuses it afterwards.
     */
    private Holder<MobEffect> holder() {
        if (cachedHolder == null) {
            cachedHolder = effectHolder();
        }
        return cachedHolder;
    }

    public Holder<MobEffect> markHolder() {
        return mark.holder();
    }

    /**
     * Returns the shooter's mark only while it is still usable, and removes it from the map
     * otherwise. It must be in the same level and not expired; a creature mark also needs its
     * creature alive, not removed and still carrying the mark effect, so clearing or shrinking
     * that effect ends pairing. A block mark with a dart needs that dart entity present. Example:
     * a mark made at game time 1000 with 200 ticks is usable at 1199 and dropped at 1200.
     */
    private @Nullable Mark openMark(@Nullable Entity shooter, ServerLevel level) {
        Mark m = marks.get(key(shooter));
        if (m == null) {
            return null;
        }
        boolean alive = m.level == level && level.getGameTime() < m.expires;
        if (m.creature != null) {
            alive &= m.creature.isAlive() && !m.creature.isRemoved()
                    && m.creature.hasEffect(mark.holder());
        }
        if (m.block != null && m.blockDart != null) {
            alive &= level.getEntity(m.blockDart) != null;
        }
        if (!alive) {
            marks.remove(key(shooter));
            return null;
        }
        return m;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity b = hit.target();
        // Dead targets neither pair nor get marked.
        if (!b.isAlive()) {
            return;
        }
        ServerLevel level = hit.level();
        Mark m = openMark(hit.shooter(), level);
        // Reached when there is no open mark or the mark is on a different creature.
        if (m == null || m.creature != b) {
            // Creature-to-creature pairing measures the distance between the two creatures; the
            // mark is consumed and its effect removed before the rope is made.
            if (m != null && m.creature != null && m.creature.distanceTo(b) <= pairRange.d()) {
                LivingEntity a = m.creature;
                marks.remove(key(hit.shooter()));
                a.removeEffect(mark.holder());
                // The marked creature's dart serial becomes end A; end B starts at -1 and tickRope
                // resolves it.
                tie(level, a, b, m.creatureDart, -1, hit.shooter(), ropeDuration.i());
                return;
            }
            // A block mark pairs when the hit creature's position is within pairRange of the
            // anchor point.
            if (m != null && m.block != null
                    && m.block.distanceTo(b.position()) <= pairRange.d()) {
                marks.remove(key(hit.shooter()));
                tieToBlock(level, m.block, m.blockDart, b, -1, hit.shooter(), ropeDuration.i());
                return;
            }
            // Out of range or no mark: this creature becomes the new mark, replacing the previous
            // one.
            markCreature(hit, b);
            return;
        }
        // Hitting the already marked creature again renews its mark.
        markCreature(hit, b);
    }

    /**
     * Records a fresh creature mark for the shooter and applies the mark effect. The expiry and
     * the effect both use the same duration from hit.duration, so the map entry and the effect
     * lapse together.
     */
    private void markCreature(DartHit hit, LivingEntity a) {
        Mark old = marks.get(key(hit.shooter()));
        // The previously marked creature loses its mark effect so only one creature shows the
        // shooter's mark.
        if (old != null && old.creature != null && old.creature != a) {
            old.creature.removeEffect(mark.holder());
        }
        Mark m = new Mark();
        m.creature = a;
        m.level = hit.level();
        int ticks = hit.duration(markDuration.i());
        m.expires = hit.level().getGameTime() + ticks;
        m.creatureDart = -1;
        marks.put(key(hit.shooter()), m);
        a.addEffect(new MobEffectInstance(mark.holder(), ticks, 0), hit.shooter());
        if (chainSounds.on()) {
            hit.level().playSound(null, a.getX(), a.getY(), a.getZ(), FwipSounds.CHAIN_CLANK.get(),
                    SoundSource.NEUTRAL, 0.5F, 1.4F);
        }
        hit.level().sendParticles(ParticleTypes.CRIT, hit.pos().x, hit.pos().y, hit.pos().z,
                5, 0.1, 0.1, 0.1, 0.05);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ParticleTypes.CRIT;
    }

    /**
     * Block hits always stick the dart. A creature mark within pairRange of the hit point ties
     * that creature to the point. Otherwise the hit becomes the shooter's new block mark, so two
     * block hits never make a rope.
     */
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        ServerLevel level = hit.level();
        Mark m = openMark(hit.shooter(), level);
        Vec3 anchor = hit.location();
        // No dart entity leaves the anchor dart null, which disables the anchor dart checks in
        // openMark and tickRope.
        UUID dart = hit.dart() != null ? hit.dart().getUUID() : null;
        if (m != null && m.creature != null
                && m.creature.position().distanceTo(anchor) <= pairRange.d()) {
            LivingEntity a = m.creature;
            marks.remove(key(hit.shooter()));
            a.removeEffect(mark.holder());
            // The block hit's dart anchors the point, and the creature's mark dart serial becomes
            // end B.
            tieToBlock(level, anchor, dart, a, m.creatureDart, hit.shooter(), ropeDuration.i());
            return BlockOutcome.STICK;
        }
        // A block-anchored mark with no creature near: waits exactly markDuration.
        if (m != null && m.creature != null) {
            // A creature mark that was out of range is discarded along with its effect.
            m.creature.removeEffect(mark.holder());
        }
        Mark nm = new Mark();
        nm.block = anchor;
        nm.blockDart = dart;
        nm.level = level;
        nm.expires = level.getGameTime() + markDuration.i();
        marks.put(key(hit.shooter()), nm);
        if (chainSounds.on()) {
            level.playSound(null, anchor.x, anchor.y, anchor.z, FwipSounds.CHAIN_CLANK.get(),
                    SoundSource.NEUTRAL, 0.5F, 1.4F);
        }
        return BlockOutcome.STICK;
    }

    /**
     * Spawns a rope between two creatures and returns it, or null when the entity cannot be
     * created, in which case no effects are applied. Life is the smaller of the two scaled
     * durations; for example 300 ticks scaled to 300 and 150 gives 150.
     */
    public @Nullable TetherRope tie(ServerLevel level, LivingEntity a, LivingEntity b, int dartA,
            int dartB, @Nullable Entity shooter, int ticks) {
        int life = Math.min(DartHit.scaledDuration(a, ticks), DartHit.scaledDuration(b, ticks));
        TetherRope rope = ROPE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (rope == null) {
            return null;
        }
        rope.setupCreatures(a, b, (float) ropeLength.d(), life,
                shooter != null ? shooter.getUUID() : null);
        // End A's dart comes from the caller or the newest matching stuck dart; end B keeps the
        // given value and may be resolved later in tickRope.
        rope.dartA = dartA >= 0 ? dartA : newestTetherDart(a, shooter);
        rope.dartB = dartB;
        // The rope is placed at the midpoint before it is added, so it appears between the ends.
        Vec3 mid = a.position().add(b.position()).scale(0.5);
        rope.snapTo(mid.x, mid.y, mid.z, 0, 0);
        level.addFreshEntity(rope);
        tethered(a, life, shooter);
        tethered(b, life, shooter);
        tieFx(level, a.position().add(0, a.getBbHeight() * 0.5, 0),
                b.position().add(0, b.getBbHeight() * 0.5, 0));
        return rope;
    }

    /**
     * Like tie, but end A is a fixed point, and life comes from the creature alone.
     */
    public @Nullable TetherRope tieToBlock(ServerLevel level, Vec3 anchor,
            @Nullable UUID anchorDart, LivingEntity b, int dartB, @Nullable Entity shooter,
            int ticks) {
        int life = DartHit.scaledDuration(b, ticks);
        TetherRope rope = ROPE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (rope == null) {
            return null;
        }
        rope.setupBlock(anchor, anchorDart, b, (float) ropeLength.d(), life,
                shooter != null ? shooter.getUUID() : null);
        // Any negative serial becomes -1, the "unknown" value tickRope looks for.
        rope.dartB = dartB >= 0 ? dartB : -1;
        Vec3 mid = anchor.add(b.position()).scale(0.5);
        rope.snapTo(mid.x, mid.y, mid.z, 0, 0);
        level.addFreshEntity(rope);
        tethered(b, life, shooter);
        tieFx(level, anchor, b.position().add(0, b.getBbHeight() * 0.5, 0));
        return rope;
    }

    /**
     * Only ever lengthens the tether effect, never shortens an existing one.
     */
    private void tethered(LivingEntity e, int life, @Nullable Entity shooter) {
        MobEffectInstance cur = e.getEffect(holder());
        if (cur == null || cur.getDuration() < life + 2) {
            e.addEffect(new MobEffectInstance(holder(), life + 2, 0), shooter);
        }
    }

    /**
     * Plays a tie sound at each end, with pitch between 0.9 and 1.1, unless rope sounds are turned
     * off, and puts crit particles at both points.
     */
    private static void tieFx(ServerLevel level, Vec3 a, Vec3 b) {
        if (instance == null || instance.chainSounds.on()) {
            level.playSound(null, a.x, a.y, a.z, FwipSounds.TETHER_TIE.get(), SoundSource.NEUTRAL,
                    1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        }
        if (instance == null || instance.chainSounds.on()) {
            level.playSound(null, b.x, b.y, b.z, FwipSounds.TETHER_TIE.get(), SoundSource.NEUTRAL,
                    1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        }
        level.sendParticles(ParticleTypes.CRIT, a.x, a.y, a.z, 6, 0.2, 0.2, 0.2, 0.05);
        level.sendParticles(ParticleTypes.CRIT, b.x, b.y, b.z, 6, 0.2, 0.2, 0.2, 0.05);
    }

    /**
     * Serial of the newest tether dart stuck in host from this shooter, or from any shooter when
     * shooter is null; -1 when none is found.
     */
    private int newestTetherDart(LivingEntity host, @Nullable Entity shooter) {
        UUID sid = shooter != null ? shooter.getUUID() : null;
        StuckDart d = StuckDarts.newest(host, stuck -> stuck.dartType().equals(DartTypes.TETHER.id())
                && (sid == null || sid.equals(stuck.shooterOrNull())));
        return d != null ? d.serial() : -1;
    }

    /**
     * Runs one rope tick. Checks run in a fixed order: links, end validity, age, effects, anchor
     * dart, distance. Each failing check breaks the rope and returns before any dragging.
     */
    void tickRope(ServerLevel level, TetherRope rope) {
        boolean linked = rope.relink(level);
        if (!linked) {
            // Ends not found for more than 40 consecutive ticks break the rope; the counter resets
            // once they are found again.
            if (++rope.unlinkedTicks > 40) {
                breakRope(level, rope, true);
            }
            return;
        }
        rope.unlinkedTicks = 0;
        LivingEntity a = rope.endA();
        LivingEntity b = rope.endB();
        // Block ties have no end A, so only end B is checked for them.
        if (b == null || !b.isAlive() || b.level() != level
                || !rope.isBlockTie() && (a == null || !a.isAlive() || a.level() != level)) {
            breakRope(level, rope, true);
            return;
        }
        // Reaching the lifetime ends the rope quietly, without the snap effects.
        if (++rope.age >= rope.life) {
            breakRope(level, rope, false);
            return;
        }
        // A rope whose end lost the tether effect, for example through clearEffect, breaks on its
        // next tick.
        if (!b.hasEffect(holder()) || a != null && !a.hasEffect(holder())) {
            breakRope(level, rope, true);
            return;
        }
        // The anchor dart lookup runs only every tenth tick of age.
        if (rope.isBlockTie() && rope.anchorDart != null && rope.age % 10 == 0
                && level.getEntity(rope.anchorDart) == null) {
            // The anchor's dart is gone.
            breakRope(level, rope, true);
            return;
        }
        if (rope.dartB < 0 && rope.age <= 2) {
            // Look up the lodged darts during the first ticks if they weren't known at tie time.
            rope.dartB = newestTetherDartOf(b, rope);
        }
        if (rope.dartA < 0 && a != null && rope.age <= 2) {
            rope.dartA = newestTetherDartOf(a, rope);
        }
        // Block ties measure from the fixed anchor point.
        Vec3 pa = a != null ? a.position() : rope.anchor();
        Vec3 pb = b.position();
        double len = rope.length();
        double dist = pa.distanceTo(pb);
        // The snap check comes before dragging, so a far end is released rather than pulled.
        if (dist > snapDistance.d()) {
            breakRope(level, rope, true);
            return;
        }
        boolean taut = dist > len;
        // The taut sound plays only on the tick the rope goes from slack to taut.
        if (taut && !rope.taut && chainSounds.on()) {
            level.playSound(null, pb.x, pb.y, pb.z, FwipSounds.TETHER_TIE.get(), SoundSource.NEUTRAL,
                    0.4F, 1.5F);
        }
        rope.taut = taut;
        if (taut) {
            if (a == null) {
                drag(b, pa, len); // tethered to a block: the creature comes to it
            } else {
                double sa = TetherRope.size(a);
                double sb = TetherRope.size(b);
                // Equal sizes, within 1e-6, or the BOTH rule pull each end toward the midpoint
                // with half the length, keeping the ends within len of each other. With SMALLER
                // and sizes 0.6 and 2.0, only the first end is pulled toward the second.
                if (Math.abs(sa - sb) < 1.0E-6 || dragRule.get() == Drag.BOTH) {
                    Vec3 mid = pa.add(pb).scale(0.5);
                    drag(a, mid, len * 0.5);
                    drag(b, mid, len * 0.5);
                } else if (sa < sb) {
                    drag(a, pb, len);
                } else {
                    drag(b, pa, len);
                }
            }
        }
        // The rope entity follows the midpoint every tick, slack or taut.
        Vec3 mid = pa.add(pb).scale(0.5);
        rope.setPos(mid.x, mid.y, mid.z);
    }

    /** Same match rule as at creation: tether darts from the rope's shooter, or any when unknown. */
    private int newestTetherDartOf(LivingEntity host, TetherRope rope) {
        UUID sid = rope.shooter;
        StuckDart d = StuckDarts.newest(host, stuck -> stuck.dartType().equals(DartTypes.TETHER.id())
                && (sid == null || sid.equals(stuck.shooterOrNull())));
        return d != null ? d.serial() : -1;
    }

    /**
     * Pulls e toward the point with the given length through Movement1.leash. For players, len 6
     * means no pull until they are more than 8 blocks from the point; under BOTH, len is already
     * halved.
     */
    private static void drag(LivingEntity e, Vec3 toward, double len) {
        if (e instanceof Player p) {
            // Players are only pulled once they are well past the rope's length.
            if (e.position().distanceTo(toward) > len + 2) {
                Movement1.leash(p, toward, len, false);
                p.syncVelocity = true; // send the new velocity to the client
            }
            return;
        }
        Movement1.leash(e, toward, len, false);
    }

    /**
     * Removes the rope and drops the tether effect from ends that no other rope holds. A rope
     * already removed is ignored, so repeated calls do nothing. The ends are read before discard.
     * A snap gives a louder sound and particles, while a natural end plays only a quieter sound.
     */
    void breakRope(ServerLevel level, TetherRope rope, boolean snap) {
        if (rope.isRemoved()) {
            return;
        }
        LivingEntity a = rope.endA();
        LivingEntity b = rope.endB();
        Vec3 p = rope.position();
        if (snap) {
            if (chainSounds.on()) {
                level.playSound(null, p.x, p.y, p.z, FwipSounds.TETHER_SNAP.get(),
                        SoundSource.NEUTRAL, 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
            }
            level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 8, 0.3, 0.3, 0.3, 0.1);
        } else if (chainSounds.on()) {
            level.playSound(null, p.x, p.y, p.z, FwipSounds.TETHER_SNAP.get(),
                    SoundSource.NEUTRAL, 0.5F, 1.4F);
        }
        rope.discard();
        if (a != null) {
            untether(level, a, rope);
        }
        if (b != null) {
            untether(level, b, rope);
        }
    }

    /** A creature loses the tether effect when its last rope goes. */
    private void untether(ServerLevel level, LivingEntity e, TetherRope except) {
        // Any other live rope on e keeps its tether effect.
        for (TetherRope r : ropesOf(level, e)) {
            if (r != except && !r.isRemoved()) {
                return;
            }
        }
        e.removeEffect(holder());
    }

    /**
     * Finds live ropes that have e as either end, matched by entity id, within snapDistance of e's
     * bounding box.
     */
    public List<TetherRope> ropesOf(ServerLevel level, LivingEntity e) {
        List<TetherRope> out = new ArrayList<>();
        for (TetherRope r : level.getEntitiesOfClass(TetherRope.class,
                e.getBoundingBox().inflate(snapDistance.d()))) {
            if (!r.isRemoved() && (r.endAId() == e.getId() || r.endBId() == e.getId())) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public void onPulled(PullContext ctx) {
        // Pulling a dart that holds a rope end breaks those ropes; the
        // generic pull only runs when no rope was broken.
        boolean broke = false;
        for (TetherRope r : ropesOf(ctx.level(), ctx.host())) {
            // An end matches when the host is that end and its dart is either unknown (-1) or the
            // dart being pulled.
            boolean isA = r.endAId() == ctx.host().getId()
                    && (r.dartA < 0 || r.dartA == ctx.dart().serial());
            boolean isB = r.endBId() == ctx.host().getId()
                    && (r.dartB < 0 || r.dartB == ctx.dart().serial());
            if (!isA && !isB) {
                continue;
            }
            breakRope(ctx.level(), r, true);
            broke = true;
        }
        if (!broke) {
            super.onPulled(ctx);
        }
    }

    @Override
    protected void onReduced(LivingEntity host, double factor) {
        // Shrinks the remaining mark duration by factor, rounding; for example 150 ticks at 0.5
        // leaves 75. The effect is removed and added back with its ambient, visible and icon
        // flags.
        MobEffectInstance inst = host.getEffect(mark.holder());
        if (inst != null && !inst.isInfiniteDuration()) {
            int remaining = (int) Math.round(inst.getDuration() * factor);
            host.removeEffect(mark.holder());
            // A mark rounded to zero stays removed; openMark then drops the map entry because the
            // effect is gone.
            if (remaining <= 0) {
                return;
            }
            host.addEffect(new MobEffectInstance(mark.holder(), remaining, 0,
                    inst.isAmbient(), inst.isVisible(), inst.showIcon()));
            // Every shooter's mark on this host gets the new expiry so map and effect still lapse
            // together.
            for (Mark m : marks.values()) {
                if (m.creature == host && m.level != null) {
                    m.expires = m.level.getGameTime() + remaining;
                }
            }
            return;
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // The tether effect ended: every rope on the creature snaps.
        for (TetherRope r : ropesOf(level, e)) {
            breakRope(level, r, true);
        }
    }

    @Override
    public int defaultDuration() {
        return ropeDuration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        Mark m = new Mark();
        m.creature = target;
        if (target.level() instanceof ServerLevel sl) {
            m.level = sl;
            m.expires = sl.getGameTime() + ticks;
            marks.put(key(shooter), m);
            target.addEffect(new MobEffectInstance(mark.holder(), ticks, 0), shooter);
        }
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // Clears both the mark and the tether effect.
        target.removeEffect(mark.holder());
        target.removeEffect(holder());
    }

    /**
     * Marker. Amplifier is meaningless; every rule is in {@link TetherDart}.
     */
    public static final class MarkEffect extends MobEffect {
        public MarkEffect() {
            super(MobEffectCategory.NEUTRAL, 0xB8BCC4);
        }

        @Override
        public ParticleOptions createParticleOptions(MobEffectInstance instance) {
            return TintParticle.effect(this, instance);
        }
    }
}
