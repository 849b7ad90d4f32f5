package com.milelor.fwip.dart.behavior.absurd.meta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The health bar dart. Pops the target's health bar out of its body as a HealthBarEntity that shows how
 * full its health is. While the bar is out:
 *
 * <ul>
 *   <li>Hits on the mob clink off it; enough hits knock the bar loose and the mob runs after it.</li>
 *   <li>A player can pick the bar up as an item; the mob then follows its holder and begs for it.
 *       Dropping the item throws the bar back to its mob. Snapping the item kills the mob.</li>
 *   <li>Breaking a piece off the bar costs the mob a share of its max health.</li>
 *   <li>When the effect runs out, or nobody has held a pocketed bar for the orphan time, the bar goes
 *       home and the dart ends.</li>
 * </ul>
 */
public final class HealthBarDart extends DartBehavior {
    // Shared by the state / program / visual ids.
    static final String STATE = "fwip:health_bar";
    static final String PROGRAM = "fwip:health_bar";
    public static final String VISUAL = "fwip:health_bar";
    public static final int V_HELD = 1;
    public static final int V_LOOSE = 2;
    public static final int V_BEGGING = 3;
    public static final int V_MOPING = 4;
    public static final int V_RETURNING = 5;
    public static final int PRIORITY = 92;

    public static final ResourceKey<net.minecraft.world.damagesource.DamageType> BREAK_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("health_bar"));
    public static final ResourceKey<net.minecraft.world.damagesource.DamageType> SNAP_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("health_bar_snap"));

    // ---- config ----
    public final ConfigValue.Int duration = cfg.ticks("duration", 400);
    private final ConfigSpec.Builder runCfg = cfg.section("run");
    public final ConfigValue.Dbl runSpeed = runCfg.multiplier("runSpeed", 1.3);
    public final ConfigValue.Dbl fleeRange = runCfg.blocks("fleeRange", 24);
    public final ConfigValue.Int grabTicks = runCfg.ticks("grabTime", 8);
    private final ConfigSpec.Builder barCfg = cfg.section("health_bar");
    private final ConfigValue.Bool untouchable = barCfg.bool("mobUntouchable", true);
    public final ConfigValue.Dbl breakShare = barCfg.chance("breakShare", 0.1);
    private final ConfigValue.Bool knocksLoose = barCfg.bool("hitsKnockItLoose", true);
    public final ConfigValue.Int looseHits = barCfg.integer("knockLooseHits", 3, 1, 64);
    public final ConfigValue.Int hitCooldown = barCfg.ticks("hitCooldown", 10);
    public final ConfigValue.Int pickupDelay = barCfg.ticks("pickupDelay", 10);
    private final ConfigValue.Bool snapKills = barCfg.bool("snappingKills", true);
    public final ConfigValue.Int orphanTicks = barCfg.ticks("orphanTime", 6000);
    private final ConfigSpec.Builder begCfg = cfg.section("begging");
    public final ConfigValue.Dbl followDistance = begCfg.blocks("followDistance", 2.5);
    public final ConfigValue.Dbl followRange = begCfg.blocks("followRange", 48);
    public final ConfigValue.Dbl followSpeed = begCfg.multiplier("followSpeed", 1.0);
    public final ConfigValue.Int begInterval = begCfg.ticks("begSoundInterval", 60);
    private final ConfigValue.Bool barSounds = cfg.section("feedback").bool("barSounds", true);

    /** The registered instance, for static lookups. */
    private static @Nullable HealthBarDart instance;

    public HealthBarDart() {
        super(DartTypes.HEALTH_BAR);
        registerEffect(MobEffectCategory.HARMFUL, 0xD6272B); // health-bar red
        instance = this;
        DartStates.register(STATE, BarState.CODEC);

        // While the bar is out, hits against the mob clink off (cancelled when mobUntouchable is on).
        // Bar break / snap damage and invulnerability-bypassing damage go through.
        FwipServerHooks.onHurt(this::hurt);

        // A mob dying with its bar out marks the bar dead, so its pocketed items crumble.
        FwipServerHooks.onDeath((e, source) -> {
            BarState s = e instanceof Mob m ? state(m) : null;
            // Returning true lets the death go ahead; this hook only records the bar as dead.
            if (s != null) DEAD_BARS.add(s.barId);
            return true;
        });

        // Health bar items never enter the world as items: they are held back and turned into flying
        // bars on the next level tick.
        FwipServerHooks.onEntityJoin((entity, level, fromDisk) -> {
            if (entity instanceof ItemEntity item && level instanceof ServerLevel sl
                    && item.getItem().getItem() instanceof HealthBarItem) {
                TOSSED.computeIfAbsent(sl, k -> new ArrayList<>()).add(item);
                // Returning false keeps the item entity out of the level. It is only ever handled
                // through TOSSED, which turns it into a flying bar on the next level tick.
                return false;
            }
            return true;
        });
        FwipServerHooks.onLevelTick(level -> {
            // remove() takes the whole list, so each held-back item is converted exactly once.
            var list = TOSSED.remove(level);
            if (list != null) for (ItemEntity item : list) thrownBack(level, item);
        });
        FwipServerHooks.onServerStopped(s -> {
            // Both collections live for one server run. Clearing them keeps stopped levels and old
            // bar ids from carrying over.
            TOSSED.clear();
            DEAD_BARS.clear();
        });
    }

    public static HealthBarDart get() {
        // Falls back to the registry when no instance has been constructed yet.
        return instance != null ? instance : (HealthBarDart) DartBehaviors.get(DartTypes.HEALTH_BAR);
    }

    public enum Stage {
        /** Held by the target (after the grab-in). */
        HELD,
        /** Knocked loose, lying around for the target to chase. */
        LOOSE,
        /** In a player's inventory (the BarState just tracks the holder). */
        POCKET,
        /** Thrown, flying back to the mob. */
        RETURNING
    }

    /**
     * The mob's bar. It is a {@link DartState} and persists through its codec.
     */
    public static final class BarState implements DartState {
        static final MapCodec<BarState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("stage").forGetter(s -> s.stage.ordinal()),
                UUIDUtil.CODEC.fieldOf("bar").forGetter(s -> s.barId),
                Codec.INT.optionalFieldOf("hits", 0).forGetter(s -> s.hits),
                Vec3.CODEC.optionalFieldOf("loose_pos").forGetter(s -> Optional.ofNullable(s.loosePos)),
                UUIDUtil.CODEC.optionalFieldOf("holder").forGetter(s -> Optional.ofNullable(s.holder)),
                Codec.INT.optionalFieldOf("orphan", 0).forGetter(s -> s.orphan))
                .apply(i, (stage, bar, hits, loose, holder, orphan) -> {
                    // The stage is stored by ordinal, so reordering Stage changes what saved data
                    // means. floorMod keeps a bad saved number from throwing: with four stages, 5
                    // maps to LOOSE and -1 maps to RETURNING.
                    BarState s = new BarState(Stage.values()[Math.floorMod(stage, Stage.values().length)], bar);
                    s.hits = hits;
                    s.loosePos = loose.orElse(null);
                    s.holder = holder.orElse(null);
                    s.orphan = orphan;
                    return s;
                }));

        public Stage stage;
        /** Matched against the bar entity and the bar item's data, so each piece finds exactly this mob. */
        public final UUID barId;
        public int hits;
        public @Nullable Vec3 loosePos;
        public @Nullable UUID holder;
        /** Ticks the pocketed bar has had no player holding it; at orphanTime it goes home. */
        int orphan;

        // transient
        @Nullable HealthBarEntity entity;
        /** Ticks left before the mob grabs its popped-out bar. */
        public int grabIn;
        /**
         * Starting these far in the past lets the first hit, clink and beg pass their cooldown
         * checks at once. Half of Long.MIN_VALUE keeps "now - last" from overflowing. With now = 0
         * the result is about 4.6e18, whereas Long.MIN_VALUE itself would wrap to a negative gap.
         */
        long lastHit = Long.MIN_VALUE / 2, lastClink = Long.MIN_VALUE / 2, lastBeg = Long.MIN_VALUE / 2;
        /** Wander target while held with nobody to flee. */
        @Nullable Vec3 wander;

        BarState(Stage stage, UUID barId) {
            this.stage = stage;
            this.barId = barId;
        }

        @Override
        public String stateId() {
            return STATE;
        }
    }

    public static @Nullable BarState state(LivingEntity e) {
        return DartDataManager.state(e, STATE, BarState.class);
    }

    /** The mob's health fraction, clamped to 0..1. */
    public static float fill(LivingEntity mob) {
        // The 0.001 floor avoids dividing by zero when max health is 0. For example, 10 of 20
        // health gives 0.5.
        return Mth.clamp(mob.getHealth() / Math.max(0.001f, mob.getMaxHealth()), 0, 1);
    }

    /** A mob counts as upright when it is at least 1.8 times as tall as it is wide. */
    public static boolean upright(float bbWidth, float bbHeight) {
        // For example, a 0.6 by 1.8 box is upright (1.8 >= 1.08), but a 1.4 by 1.4 box is not.
        return bbHeight >= bbWidth * 1.8f;
    }

    /** Where a mob holds its bar: just above the head, slightly forward, for upright mobs; in front of
     * the body at a bit over half height for the rest. */
    public static Vec3 holdPoint(Vec3 feet, float bodyYaw, float bbWidth, float bbHeight) {
        float r = bodyYaw * Mth.DEG_TO_RAD;
        // This is the forward direction for the yaw: 0 degrees faces +z and 90 degrees faces -x.
        double fx = -Mth.sin(r), fz = Mth.cos(r);
        if (upright(bbWidth, bbHeight)) return new Vec3(feet.x + fx * 0.15, feet.y + bbHeight + 0.12, feet.z + fz * 0.15);
        // For example, a 0.9-wide mob holds its bar 0.63 blocks ahead of its feet.
        double ahead = bbWidth * 0.5 + 0.18;
        return new Vec3(feet.x + fx * ahead, feet.y + bbHeight * 0.55, feet.z + fz * ahead);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        if (MetaUtil.playerImmune(this, hit)) return;
        // A mob that already has a bar out keeps it; a second hit does not pop another.
        if (hit.target() instanceof Mob mob && mob.isAlive() && !(mob instanceof TemporaryEntity) && state(mob) == null) {
            popOut(hit.level(), mob, hit.duration(duration.i()));
        }
    }

    /** Pop the bar out of a fresh mob: state, effect, bar entity, AI program and visual. */
    public void popOut(ServerLevel level, Mob mob, int ticks) {
        BarState s = new BarState(Stage.HELD, UUID.randomUUID());
        // A negative grabTime counts as no grab-in.
        s.grabIn = Math.max(0, grabTicks.i());
        DartDataManager.putState(mob, s);
        // The effect lasts at least one tick, whatever duration is passed in.
        mob.addEffect(new MobEffectInstance(effectHolder(), Math.max(1, ticks), 0, false, true, true));
        Vec3 c = mob.getBoundingBox().getCenter();
        // Spawn at the body's center; the grab-in arc starts from here.
        HealthBarEntity bar = HealthBarEntity.create(level, mob, s.barId, c.subtract(0, 0.15625, 0), HealthBarEntity.HELD);
        // Gravity is applied before each move, so the bar rises 0.24, 0.16, 0.08 and 0 in the
        // first four ticks: a peak 0.48 above the spawn point. With the default 8-tick grab time
        // it then drops 0.08 to 0.32 per tick and ends 0.32 below where it started.
        bar.setDeltaMovement(0, 0.32, 0);   // the pop upward
        s.entity = bar;
        MindAi.set(mob, PROGRAM, new Program(mob));
        DartDataManager.setVisual(mob, VISUAL, V_HELD);
        level.sendParticles(MetaParticles.BAR_SHARD.get(),
                c.x, c.y, c.z, 8, mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.25, mob.getBbWidth() * 0.3, 0.06);
        if (barSounds.on()) MetaUtil.sound(level, c, MetaSounds.BAR_POP.get(), SoundSource.NEUTRAL, 1f, 1f);
    }

    // ---- lifecycle ----

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true;
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (!(e instanceof Mob mob)) return;
        BarState s = state(mob);
        if (s == null) return;
        // If the program is missing, it is put back, so the mob always acts on its bar while the
        // effect ticks.
        if (!MindAi.has(mob, PROGRAM)) MindAi.set(mob, PROGRAM, new Program(mob));
        long now = level.getGameTime();
        switch (s.stage) {
            case HELD -> {
                HealthBarEntity bar = live(level, mob, s, HealthBarEntity.HELD);
                if (bar == null) return;
                bar.setFill(fill(mob));
                if (s.grabIn > 0) {
                    // The grab-in: the popped bar arcs up and falls back, spinning, until the mob grabs it.
                    s.grabIn--;
                    // Gravity is applied by hand because the held bar is positioned here, not by
                    // its own physics.
                    Vec3 v = bar.getDeltaMovement().add(0, -0.08, 0); // gravity
                    bar.setDeltaMovement(v);
                    bar.setPos(bar.getX() + v.x, bar.getY() + v.y, bar.getZ() + v.z);
                    // 40 degrees a tick gives 320 degrees of spin over the default 8-tick grab-in.
                    bar.setYRot(bar.getYRot() + 40f);
                    if (s.grabIn == 0 && barSounds.on()) MetaUtil.sound(level, mob.position(),
                            MetaSounds.BAR_GRAB.get(), SoundSource.NEUTRAL, 0.9f, 1.1f);
                } else {
                    // Held: hang at the hold point, facing the mob's body rotation (not its head).
                    bar.holdAt(holdPoint(mob.position(), mob.yBodyRot, mob.getBbWidth(), mob.getBbHeight()), mob.yBodyRot);
                }
                DartDataManager.setVisual(mob, VISUAL, V_HELD);
            }
            case LOOSE -> {
                HealthBarEntity bar = live(level, mob, s, HealthBarEntity.LOOSE);
                if (s.stage != Stage.LOOSE || bar == null) return; // live() may have pocketed it or its spot isn't loaded
                bar.setFill(fill(mob));
                // The position is saved every tick, so a lost loose bar respawns where it last
                // was, and this spot persists through the codec.
                s.loosePos = bar.position();
                // Once the bar has settled, a mob that reaches it grabs it back.
                if (bar.onGround() || bar.getDeltaMovement().lengthSqr() < 0.01) {
                    double reach = mob.getBbWidth() * 0.5 + 1.0;
                    // For a 0.6-wide mob, the reach is 1.3; with the extra 1.0, the squared limit
                    // is 2.69, about 1.64 blocks.
                    if (mob.position().distanceToSqr(bar.position()) <= reach * reach + 1.0) {
                        regrab(level, mob, s, bar);
                    }
                }
                DartDataManager.setVisual(mob, VISUAL, V_LOOSE);
            }
            case POCKET -> {
                // Every 10 ticks, look for the player carrying the bar; with nobody holding it for the
                // orphan time, the bar goes home.
                if (now % 10 == 0) {
                    Player holder = findHolder(level, s.barId);
                    s.holder = holder != null ? holder.getUUID() : null;
                    if (holder == null) {
                        s.orphan += 10;
                        if (s.orphan >= orphanTicks.i()) { barHome(level, mob, s); return; }
                    } else s.orphan = 0;
                }
                // Between scans, the holder cached by the last scan is used.
                Player holder = s.holder != null ? level.getPlayerByUUID(s.holder) : null;
                // A holder within 6 blocks (36 squared) makes the mob beg; farther away, it mopes.
                boolean begging = holder != null && holder.distanceToSqr(mob) <= 6 * 6;
                DartDataManager.setVisual(mob, VISUAL, begging ? V_BEGGING : V_MOPING);
                if (begging && now - s.lastBeg >= begInterval.i()) {
                    s.lastBeg = now;
                    if (barSounds.on()) MetaUtil.sound(level, mob.getEyePosition(), MetaSounds.BAR_BEG.get(),
                            mob.getSoundSource(), 0.8f, 0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
                }
            }
            case RETURNING -> {
                DartDataManager.setVisual(mob, VISUAL, V_RETURNING);
                HealthBarEntity bar = s.entity;
                if (bar == null || bar.isRemoved()) barHome(level, mob, s); // flying bar lost: count it as home
            }
        }
    }

    // ---- events ----

    /** The live entity for a HELD/LOOSE bar, respawned if it was lost. Null when a lost loose bar turns
     * out to be in a player's inventory (the stage flips to POCKET) or its spot isn't loaded. Callers
     * must honor that re-stage, not assume the stage they asked for. */
    private @Nullable HealthBarEntity live(ServerLevel level, Mob mob, BarState s, byte stage) {
        HealthBarEntity bar = s.entity;
        // A bar that sits in another level counts as lost, just like a removed one.
        if (bar == null || bar.isRemoved() || bar.level() != level) {
            s.entity = null;
            if (stage == HealthBarEntity.LOOSE) {
                // A lost loose bar may have been picked up: pocket it instead of respawning it.
                Player holder = findHolder(level, s.barId);
                if (holder != null) {
                    s.stage = Stage.POCKET;
                    s.holder = holder.getUUID();
                    upgradeToPocket(mob);
                    return null;     // stage changed – the per-stage dispatch must not run this tick
                }
                Vec3 at = s.loosePos != null ? s.loosePos : mob.position();
                if (!level.isLoaded(BlockPos.containing(at))) return null; // wait until the spot is loaded
                bar = HealthBarEntity.create(level, mob, s.barId, at, HealthBarEntity.LOOSE);
            } else {
                bar = HealthBarEntity.create(level, mob, s.barId,
                        holdPoint(mob.position(), mob.yBodyRot, mob.getBbWidth(), mob.getBbHeight()), stage);
            }
            s.entity = bar;
        }
        return bar;
    }

    /** Any live, non-spectator player carrying this bar, found by scanning every inventory slot. */
    public static @Nullable Player findHolder(ServerLevel level, UUID barId) {
        // Only players in this level are scanned. A holder in another dimension is not found here,
        // so the pocketed bar counts as orphaned.
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            var inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                HealthBarData d = HealthBarItem.data(inv.getItem(i));
                if (d != null && d.bar().equals(barId)) return p;
            }
        }
        return null;
    }

    /** Hits on a mob with its bar out clink off (cancelled when mobUntouchable is on) and count toward
     * knocking the bar loose. Bar break / snap damage and invulnerability-bypassing damage go through. */
    private float hurt(LivingEntity target, DamageSource source, float amount) {
        if (!(target instanceof Mob mob)) return amount;
        BarState s = state(mob);
        if (s == null) return amount;
        // These checks must come before the clink. Otherwise breakPiece's and snap's lethal blows
        // would be cancelled while mobUntouchable is on.
        if (source.is(BREAK_DAMAGE) || source.is(SNAP_DAMAGE)) return amount;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        // Returning -1 cancels the hit, the same as the untouchable case at the end.
        if (!(mob.level() instanceof ServerLevel level)) return -1;
        Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        long now = level.getGameTime();
        // Damage with no entity behind it, or caused by the mob itself, neither clinks nor counts
        // as a hit. It is still cancelled below when the mob is untouchable.
        if (by != null && by != mob) { // the clink
            // The clink effect plays at most once every 4 ticks, however many hits land.
            if (now - s.lastClink >= 4) {
                s.lastClink = now;
                Vec3 c = mob.getBoundingBox().getCenter();
                level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 6, mob.getBbWidth() * 0.3,
                        mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.3, 0.1);
                if (barSounds.on()) MetaUtil.sound(level, c, MetaSounds.BAR_CLINK.get(), SoundSource.NEUTRAL, 0.8f, 1.2f);
            }
            // Hits count only while the bar is held and the grab-in is over, and at most once per
            // hitCooldown. With the defaults (3 hits, 10 ticks), at least 20 ticks pass between
            // the first and the third counted hit.
            if (s.stage == Stage.HELD && s.grabIn <= 0 && now - s.lastHit >= hitCooldown.i()) {
                s.lastHit = now;
                s.hits++;
                // by is non-null here, because the enclosing branch checked it.
                if (s.hits >= looseHits.i() && knocksLoose.on()) knockLoose(level, mob, s, by.position());
            }
        }
        return untouchable.on() ? -1 : amount;
    }

    /** The bar is knocked out of the mob's hold, flying away from the strike. */
    public void knockLoose(ServerLevel level, Mob mob, BarState s, @Nullable Vec3 from) {
        // This is called with the HELD stage so a lost entity is respawned at the hold point
        // instead of being looked for in inventories. The stage switch happens only afterwards.
        HealthBarEntity bar = live(level, mob, s, HealthBarEntity.HELD);
        s.stage = Stage.LOOSE;
        s.hits = 0;
        s.grabIn = 0;
        // The stage stays LOOSE even without an entity; the effect tick respawns the bar at
        // loosePos.
        if (bar == null) return;
        // The bar flies horizontally away from the strike. With no strike point, it goes opposite
        // to where the mob looks, and a near-zero direction falls back to +x.
        Vec3 away = from == null ? mob.getLookAngle().scale(-1) : bar.position().subtract(from);
        away = new Vec3(away.x, 0, away.z);
        away = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
        // That is 0.35 blocks per tick sideways and 0.38 upward.
        bar.knockLoose(away.scale(0.35).add(0, 0.38, 0));
        s.loosePos = bar.position();
        DartDataManager.setVisual(mob, VISUAL, V_LOOSE);
        Vec3 c = bar.position().add(0, 0.15625, 0);
        level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 14, 0.6, 0.1, 0.6, 0.2);
        if (barSounds.on()) MetaUtil.sound(level, c, MetaSounds.BAR_KNOCK_LOOSE.get(), SoundSource.NEUTRAL, 1f, 1f);
    }

    private void regrab(ServerLevel level, Mob mob, BarState s, HealthBarEntity bar) {
        s.stage = Stage.HELD;
        s.hits = 0;
        s.grabIn = 0;
        bar.setStage(HealthBarEntity.HELD);
        bar.holdAt(holdPoint(mob.position(), mob.yBodyRot, mob.getBbWidth(), mob.getBbHeight()), mob.yBodyRot);
        DartDataManager.setVisual(mob, VISUAL, V_HELD);
        if (barSounds.on()) MetaUtil.sound(level, mob.position(), MetaSounds.BAR_GRAB.get(), SoundSource.NEUTRAL, 1f, 1f);
    }

    /** A piece breaks off the bar: the mob loses breakShare of its max health. If that would leave it
     * with nothing, it is killed with break damage instead. */
    public void breakPiece(ServerLevel level, Mob mob, HealthBarEntity bar, @Nullable DamageSource cause) {
        BarState s = state(mob);
        // Only a bar that matches the mob's current state can be broken. An old bar entity from an
        // earlier pop does nothing.
        if (s == null || !s.barId.equals(bar.barId())) return;
        Entity attacker = cause == null ? null : cause.getEntity() != null ? cause.getEntity() : cause.getDirectEntity();
        // For example, 20 max health with the default share of 0.1 breaks off 2 health per piece.
        float piece = (float) (mob.getMaxHealth() * breakShare.d());
        Vec3 c = bar.position().add(0, 0.15625, 0);
        // The chip particles come from the bar's current fill end: -1 along the bar's axis when
        // empty, +1 when full.
        Vec3 end = c.add(HealthBarEntity.axis(bar.getYRot()).scale((fill(mob) - 0.5) * 2));
        level.sendParticles(MetaParticles.BAR_SHARD.get(),
                end.x, end.y, end.z, 12, 0.12, 0.1, 0.12, 0.12);
        if (barSounds.on()) MetaUtil.sound(level, c, MetaSounds.BAR_CHIP.get(), SoundSource.NEUTRAL, 1f,
                0.9f + FwipRandom.get(level).nextFloat() * 0.3f);
        bar.chipped();
        // Credit the breaker BEFORE dealing: whoever breaks the last piece is who the kill counts for.
        if (attacker instanceof Player p) mob.setLastHurtByPlayer(p, 100);
        else if (attacker instanceof LivingEntity l) mob.setLastHurtByMob(l);
        // The kill path runs when the piece would leave 0.001 health or less, not only below zero.
        // For example, 2 health minus a 2-health piece is killed with break damage, so the death
        // carries the breaker's credit instead of a bare health change.
        if (mob.getHealth() - piece <= 0.001f) {
            // The last piece: kill the mob, and shatter the bar if it died.
            var src = FwipDamageTypes.source(level, BREAK_DAMAGE, cause != null ? cause.getDirectEntity() : null, attacker);
            mob.damageCooldownTime = 0; // a break must not be ignored for invulnerability frames
            mob.hurtServer(level, src, lethal(mob));
            // If the mob survives the lethal blow, the bar entity is left as it is.
            if (!mob.isAlive()) shatter(level, bar, true);
            return;
        }
        // Below the lethal point, health is set directly, so armor and other damage reduction
        // never shrink the share. The damage event only plays the hurt feedback.
        mob.setHealth(mob.getHealth() - piece);
        level.broadcastDamageEvent(mob, FwipDamageTypes.source(level, BREAK_DAMAGE, cause != null ? cause.getDirectEntity() : null, attacker));
        bar.setFill(fill(mob));
    }

    /** A player picks the bar up: it becomes an inventory item carrying the mob's fill. */
    public void pickUp(ServerLevel level, HealthBarEntity bar, Player player) {
        if (bar.isRemoved() || bar.barId() == null || bar.mobUuid() == null) return;
        Mob mob = level.getEntity(bar.mobUuid()) instanceof Mob m ? m : null;
        BarState s = mob != null ? state(mob) : null;
        Component name = mob != null ? mob.getDisplayName() : Component.translatable("entity.fwip.health_bar");
        // A loaded mob that no longer owns this bar: shatter it instead of issuing an item. An
        // unloaded mob still gets its item.
        if (mob != null && (s == null || !s.barId.equals(bar.barId()))) {
            shatter(level, bar, false);
            return;
        }
        ItemStack stack = new ItemStack(AbsurdMeta.HEALTH_BAR_ITEM.get());
        // The fill is a snapshot at pickup; checkPocketed keeps it current while the bar is
        // carried.
        stack.set(AbsurdMeta.HEALTH_BAR_DATA.get(), new HealthBarData(bar.mobUuid(), bar.barId(), name, bar.fill()));
        MetaUtil.give(player, stack);
        Vec3 c = bar.position();
        if (barSounds.on()) MetaUtil.sound(level, c, MetaSounds.BAR_PICKUP.get(), SoundSource.PLAYERS, 1f, 1f);
        bar.discard();
        // The state is changed only when the mob is loaded. An unloaded mob's state is fixed up
        // when its own tick finds the holder.
        if (s != null && mob != null) {
            s.entity = null;
            s.stage = Stage.POCKET;
            s.holder = player.getUUID();
            s.orphan = 0;
            upgradeToPocket(mob);
            DartDataManager.setVisual(mob, VISUAL, V_BEGGING);
        }
    }

    /** While the bar is pocketed, the effect lasts indefinitely. */
    private void upgradeToPocket(Mob mob) {
        Holder<MobEffect> eff = effectHolder();
        // A duration of -1 makes the effect last until the bar comes home, replacing the timed
        // one.
        if (eff != null) mob.addEffect(new MobEffectInstance(eff, -1, 0, false, true, true));
    }

    /**
     * Snap a pocketed bar: the item is used up and its mob, if still alive and still owning this bar,
     * takes lethal snap damage from the player. Otherwise the item just crumbles.
     */
    public void snap(ServerLevel level, Player player, ItemStack stack, HealthBarData d) {
        // With snapping off, nothing happens and the item is kept.
        if (!snapKills.on()) return;
        Mob mob = find(level, d.mob());
        BarState s = mob != null ? state(mob) : null;
        Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(0.6));
        // The item is used up before the checks, so a stale item is consumed and crumbles instead
        // of staying.
        stack.shrink(1);
        if (mob == null || s == null || !s.barId.equals(d.bar()) || !mob.isAlive()) {
            crumble(level, at);
            return;
        }
        level.sendParticles(MetaParticles.BAR_SHARD.get(),
                at.x, at.y, at.z, 24, 0.25, 0.1, 0.25, 0.15);
        if (barSounds.on()) MetaUtil.sound(level, at, MetaSounds.BAR_SNAP.get(), SoundSource.PLAYERS, 1f, 1f);
        mob.setLastHurtByPlayer(player, 100);
        mob.damageCooldownTime = 0;
        ServerLevel mobLevel = (ServerLevel) mob.level();
        mob.hurtServer(mobLevel, FwipDamageTypes.source(mobLevel, SNAP_DAMAGE, player, player), lethal(mob));
    }

    /** Damage far beyond the mob's health plus absorption. */
    private static float lethal(LivingEntity mob) {
        // For example, 20 health and 4 absorption give 340 damage.
        return (mob.getHealth() + mob.getAbsorptionAmount()) * 10f + 100f;
    }

    private static void crumble(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 8, 0.15, 0.1, 0.15, 0.02);
        level.sendParticles(MetaParticles.BAR_SHARD.get(),
                at.x, at.y, at.z, 6, 0.15, 0.1, 0.15, 0.05);
        if (get().barSounds.on()) MetaUtil.sound(level, at, MetaSounds.BAR_CHIP.get(), SoundSource.PLAYERS, 0.6f, 0.6f);
    }

    /** Inventory tick for a pocketed bar: keeps its fill current, and crumbles it once its bar is gone,
     * no longer belongs to the mob, or is held by the mob again. */
    public void checkPocketed(ServerLevel level, Entity owner, ItemStack stack, HealthBarData d) {
        // This check comes first, so it works even while the mob is unloaded.
        if (DEAD_BARS.contains(d.bar())) { // the bar is gone
            stack.setCount(0);
            crumble(level, owner.getEyePosition());
            return;
        }
        Mob mob = level.getEntity(d.mob()) instanceof Mob m ? m : null;
        if (mob == null) return;   // unloaded mob: check again once it's loaded
        BarState s = state(mob);
        // A bar the mob holds again makes any leftover item of it a duplicate, so the item
        // crumbles.
        if (s == null || !s.barId.equals(d.bar()) || s.stage == Stage.HELD) {
            stack.setCount(0);
            crumble(level, owner.getEyePosition());
            return;
        }
        float f = fill(mob);
        // The item data is rewritten only when the fill has moved by more than 0.001, not on every
        // inventory tick.
        if (Math.abs(f - d.fill()) > 0.001f) stack.set(AbsurdMeta.HEALTH_BAR_DATA.get(), d.withFill(f));
    }

    // ---- thrown-bar return ----

    /** Health bar items held back from joining a level, turned into flying bars on its next tick. */
    private static final java.util.Map<ServerLevel, java.util.List<ItemEntity>> TOSSED = new java.util.IdentityHashMap<>();
    /** Bars that are gone (mob died, bar went home, effect ended); their items crumble. */
    private static final Set<UUID> DEAD_BARS = Collections.synchronizedSet(new HashSet<>());

    /** A health bar item dropped into the world flies back toward its mob as a bar. An item whose bar
     * is gone crumbles instead. */
    private void thrownBack(ServerLevel level, ItemEntity item) {
        HealthBarData d = HealthBarItem.data(item.getItem());
        // The item entity never joined the level, so crumbling needs no discard.
        if (d == null || DEAD_BARS.contains(d.bar())) { crumble(level, item.position()); return; }
        Vec3 m = item.getDeltaMovement();
        // A nearly still drop gets a 0.25 lift; after the 1.6 scale, the bar leaves at 0.4 upward.
        if (m.lengthSqr() < 0.01) m = m.add(0, 0.25, 0);
        HealthBarEntity bar = HealthBarEntity.thrown(level, d, item.position().add(0, 0.2, 0), m.scale(1.6));
        // Only this level is searched. If the mob is elsewhere, the bar still flies, but no state
        // changes.
        Mob mob = level.getEntity(d.mob()) instanceof Mob lm ? lm : null;
        BarState s = mob != null ? state(mob) : null;
        // The holder is cleared because nobody carries the bar while it flies.
        if (s != null && s.barId.equals(d.bar())) {
            s.stage = Stage.RETURNING;
            s.entity = bar;
            s.holder = null;
            DartDataManager.setVisual(mob, VISUAL, V_RETURNING);
        }
        if (barSounds.on()) MetaUtil.sound(level, item.position(), MetaSounds.BAR_POP.get(), SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /** A thrown bar reached its mob. */
    public void returned(ServerLevel level, Mob mob, HealthBarEntity bar) {
        bar.discard();
        BarState s = state(mob);
        if (s == null || !s.barId.equals(bar.barId())) return; // not this mob's bar: just dissolve
        barHome(level, mob, s);
    }

    /** The bar is back with its mob: the dart ends. */
    public void barHome(ServerLevel level, Mob mob, BarState s) {
        if (s.entity != null && !s.entity.isRemoved()) s.entity.discard();
        s.entity = null;
        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(MetaParticles.BAR_SHARD.get(),
                c.x, c.y, c.z, 10, mob.getBbWidth() * 0.3, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.3, 0.02);
        level.sendParticles(ParticleTypes.HEART, c.x, mob.getY() + mob.getBbHeight() + 0.3, c.z, 1, 0, 0, 0, 0);
        if (barSounds.on()) MetaUtil.sound(level, c, MetaSounds.BAR_RETURN.get(), SoundSource.NEUTRAL, 1f, 1f);
        // Leftover items crumble on their next inventory check or drop.
        DEAD_BARS.add(s.barId); // any leftover items of this bar crumble
        Holder<MobEffect> eff = effectHolder();
        // When the effect is still present, removing it ends the dart. finish runs directly only
        // when the effect is already gone.
        if (eff != null && mob.hasEffect(eff)) mob.removeEffect(eff);
        else finish(mob); // effect already gone: clean up here
    }

    /** Shatter a bar entity: loud when a kill was involved, quiet when it's just the bar dissipating. */
    void shatter(ServerLevel level, HealthBarEntity bar, boolean loud) {
        Vec3 c = bar.position().add(0, 0.15625, 0);
        level.sendParticles(MetaParticles.BAR_SHARD.get(),
                c.x, c.y, c.z, loud ? 30 : 12, 0.7, 0.1, 0.7, loud ? 0.2 : 0.05);
        if (loud && barSounds.on()) MetaUtil.sound(level, c, MetaSounds.BAR_SNAP.get(), SoundSource.NEUTRAL, 1f, 0.8f);
        bar.discard();
    }

    private static @Nullable Mob find(ServerLevel level, UUID id) {
        if (level.getEntity(id) instanceof Mob m) return m;
        // Every level is searched, so a bar can be snapped while its mob is in another dimension.
        for (ServerLevel l : level.getServer().getAllLevels()) {
            if (l != level && l.getEntity(id) instanceof Mob m) return m;
        }
        return null;
    }

    // ---- endings ----

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // The effect is over: a bar still out with a living mob goes back with a puff, any bar entity is
        // removed, and the dart's state is cleared.
        if (!(e instanceof Mob mob)) return;
        BarState s = state(mob);
        if (s == null) return;
        // The return puff plays only for a bar that is visibly out with a living mob. Pocketed and
        // returning bars end silently here.
        if ((s.stage == Stage.HELD || s.stage == Stage.LOOSE) && s.entity != null && !s.entity.isRemoved() && mob.isAlive()) {
            Vec3 c = s.entity.position();
            level.sendParticles(MetaParticles.BAR_SHARD.get(),
                    c.x, c.y + 0.15, c.z, 8, 0.5, 0.05, 0.5, 0.02);
            if (barSounds.on()) MetaUtil.sound(level, mob.getBoundingBox().getCenter(), MetaSounds.BAR_RETURN.get(),
                    SoundSource.NEUTRAL, 1f, 1f);
        }
        if (s.entity != null && !s.entity.isRemoved()) s.entity.discard();
        // Adding the id here makes every leftover item crumble, even those of an unloaded mob.
        DEAD_BARS.add(s.barId); // its pocket items crumble on the next inventory check
        finish(mob);
    }

    private void finish(Mob mob) {
        MindAi.clear(mob, PROGRAM);
        DartDataManager.clearVisual(mob, VISUAL);
        DartDataManager.removeState(mob, STATE);
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // The effect is back on a loaded mob: re-attach the program and restore the visual. A HELD or
        // LOOSE bar entity is respawned by the next tick.
        if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)) return;
        BarState s = state(mob);
        if (s == null) return;
        // After a resume, the entity reference may be stale. Dropping it lets live() respawn the
        // bar.
        s.entity = null;
        MindAi.set(mob, PROGRAM, new Program(mob));
        if (s.stage == Stage.RETURNING) { barHome(level, mob, s); return; } // a bar in flight counts as home
        // A pocketed bar shows moping until the next tick finds out whether its holder is close.
        DartDataManager.setVisual(mob, VISUAL, s.stage == Stage.HELD ? V_HELD : s.stage == Stage.LOOSE ? V_LOOSE : V_MOPING);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MetaParticles.BAR_SHARD.get();
    }

    @Override
    public boolean endPuff() {
        return false;       // barHome and effectEnded play their own ending
    }

    // ---- stacking ----

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Pops a bar out of a mob that has none yet, unless it is temporary or control-immune.
        if (target instanceof Mob mob && target.level() instanceof ServerLevel level
                && state(mob) == null && !(target instanceof TemporaryEntity) && !DartHit.isControlImmune(mob)) {
            popOut(level, mob, ticks);
        }
    }

    @Override
    public boolean trigger(LivingEntity target) {
        // Knocks a held bar loose; already loose, pocketed or returning → no-op.
        BarState s = state(target);
        if (s == null || s.stage != Stage.HELD || !(target instanceof Mob mob) || !(target.level() instanceof ServerLevel level)) return false;
        s.grabIn = 0;
        knockLoose(level, mob, s, null);
        return true;
    }

    // ---- the mob's behavior while its bar is out ----

    private final class Program implements MindAi.Program {
        private final Mob mob;

        Program(Mob mob) {
            this.mob = mob;
        }

        @Override
        public int priority() {
            return PRIORITY;
        }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            BarState s = state(m);
            if (s == null || !(m.level() instanceof ServerLevel level)) return null;
            switch (s.stage) {
                case HELD:
                    // Mid grab-in: stand still.
                    if (s.grabIn > 0) return MindAi.Move.stand();
                    // Flee the nearest player, else whoever hit it last, else wander.
                    Player threat = level.getNearestPlayer(m, fleeRange.d());
                    // Creative and spectator players are not fled from.
                    if (threat != null && !threat.isSpectator() && !threat.isCreative()) {
                        return MindAi.Move.flee(threat.position(), runSpeed.d());
                    }
                    LivingEntity hitter = m.getLastHurtByMob();
                    // The last attacker is fled only while it is alive and within the flee range.
                    if (hitter != null && hitter.isAlive() && hitter.distanceToSqr(m) < fleeRange.d() * fleeRange.d()) {
                        return MindAi.Move.flee(hitter.position(), runSpeed.d());
                    }
                    // A new wander point is picked once the mob is within about 1.41 blocks of the
                    // old one. It lies 8 blocks away in a random direction.
                    if (s.wander == null || s.wander.distanceToSqr(m.position()) < 2.0) {
                        RandomSource r = FwipRandom.get(level);
                        double a = r.nextDouble() * Mth.TWO_PI;
                        s.wander = m.position().add(Math.cos(a) * 8.0, 0, Math.sin(a) * 8.0);
                    }
                    return MindAi.Move.path(s.wander, runSpeed.d());
                case LOOSE:
                    HealthBarEntity bar = s.entity;
                    return bar == null ? MindAi.Move.stand() : MindAi.Move.path(bar.position(), runSpeed.d());
                case POCKET:
                    Player holder = s.holder != null ? level.getPlayerByUUID(s.holder) : null;
                    // Past followRange (48 blocks by default), this program gives no move.
                    if (holder == null || holder.distanceToSqr(m) > followRange.d() * followRange.d()) return null;
                    return MindAi.Move.follow(holder, followSpeed.d(), followDistance.d());
                case RETURNING: return MindAi.Move.stand();
                default: return null;
            }
        }

        @Override
        public @Nullable Vec3 look(Mob m) {
            BarState s = state(m);
            if (s == null || !(m.level() instanceof ServerLevel level)) return null;
            // Watch a nearby holder, else the loose or returning bar.
            if (s.stage == Stage.POCKET && s.holder != null) {
                Player holder = level.getPlayerByUUID(s.holder);
                // A holder within 8 blocks (64 squared) is watched.
                if (holder != null && holder.distanceToSqr(m) < 64.0) return holder.getEyePosition();
            }
            if ((s.stage == Stage.LOOSE || s.stage == Stage.RETURNING) && s.entity != null) return s.entity.position();
            return null;
        }

        @Override
        public boolean blocksAllTargets(Mob m) {
            // A mob with its bar out acquires no targets.
            return true;
        }
    }

    // ---- item handoff ----

    /** Hands a held or loose bar straight to the player, as if picked up. */
    public boolean giveTo(ServerLevel level, Mob mob, Player player) {
        BarState s = state(mob);
        if (s == null) return false;
        // Only HELD and LOOSE bars can be handed over. live() may move a lost loose bar to POCKET
        // and return null, and then nothing is given.
        HealthBarEntity bar = s.stage != Stage.HELD && s.stage != Stage.LOOSE ? null
                : live(level, mob, s, s.stage == Stage.HELD ? HealthBarEntity.HELD : HealthBarEntity.LOOSE);
        if (bar == null) return false;
        pickUp(level, bar, player);
        return true;
    }

    /** Breaks a piece off the mob's bar right away, credited to the given entity. */
    public boolean breakNow(ServerLevel level, Mob mob, @Nullable Entity by) {
        BarState s = state(mob);
        if (s == null) return false;
        HealthBarEntity bar = s.entity;
        if (bar == null || bar.isRemoved()) return false;
        // A damage source is built only for living entities; anything else breaks the piece
        // without credit.
        breakPiece(level, mob, bar, by instanceof LivingEntity l ? level.damageSources().mobAttack(l) : null);
        return true;
    }

    public @Nullable HealthBarEntity barOf(Mob mob) {
        BarState s = state(mob);
        return s == null ? null : s.entity;
    }
}
