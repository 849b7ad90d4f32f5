package com.milelor.fwip.dart.behavior.trap;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Matryoshka dart
///
/// Hitting something puts a marking effect on the target.
/// Upon death of this marked target, it will release a smaller copy of its original self.
/// This smaller copy follows the shooter and attacks first what the shooter attacks
/// (its target, or whatever it hit recently), and otherwise the nearest mob targeting the shooter.
/// Each shooter can have at most `maxMinis` minis active at the same time; once that maximum is
/// exceeded by a new one, the oldest one vanishes to free space.
///
public final class MatryoshkaDart extends DartBehavior {

    /**
     * A persisted DartDataManager state id. Line 82 reuses the same text as the key of the MindAi
     * program, which is a separate namespace.
     */
    public static final String MARK_ID = "fwip:matryoshka_mark";
    public static final String MINI_ID = "fwip:matryoshka_mini";
    private static final String PROGRAM = "fwip:matryoshka_mini";
    private static final int PRIORITY = 45;

    public static final Identifier SCALE_MODIFIER = Fwip.id("matryoshka_scale");
    public static final Identifier HEALTH_MODIFIER = Fwip.id("matryoshka_health");
    public static final Identifier DAMAGE_MODIFIER = Fwip.id("matryoshka_damage");

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> RING =
        FwipParticles.simple("matryoshka_ring");

    /**
     * Set by the constructor and read from static code. While it is null, isMarked is always false
     * and MiniState.tick drops the state.
     */
    private static @Nullable MatryoshkaDart instance;

    // ── mark ──
    private final ConfigSpec.Builder markCfg = cfg.section("mark");
    private final ConfigValue.Int duration = markCfg.ticks("duration", 600);
    private final ConfigValue.Int ringInterval = markCfg.integer("ringInterval", 10, 1, 200, ConfigValue.Unit.TICKS);
    // ── mini ──
    private final ConfigSpec.Builder miniCfg = cfg.section("mini");
    private final ConfigValue.Dbl miniScale = miniCfg.multiplier("miniScale", 0.4);
    private final ConfigValue.Dbl miniHealth = miniCfg.multiplier("miniHealth", 0.3);
    private final ConfigValue.Dbl miniDamage = miniCfg.multiplier("miniDamage", 0.5);
    private final ConfigValue.Int miniLifetime = miniCfg.ticks("miniLifetime", 600);
    private final ConfigValue.Int maxMinis = miniCfg.integer("maxMinis", 3, 0, 64);
    private final ConfigValue.Bool minisDrop = miniCfg.bool("minisDropLootAndXp", false);
    // ── fighting ──
    private final ConfigSpec.Builder fightCfg = cfg.section("fighting");
    private final ConfigValue.Bool joinsAttacks = fightCfg.bool("attacksWhatShooterAttacks", true);
    private final ConfigValue.Bool defends = fightCfg.bool("attacksWhatTargetsShooter", true);
    private final ConfigValue.Dbl followWithin = fightCfg.blocks("followWithin", 3.0);
    private final ConfigValue.Dbl followSpeed = fightCfg.multiplier("followSpeed", 1.2);
    private final ConfigValue.Dbl attackSpeed = fightCfg.multiplier("attackSpeed", 1.3);
    private final ConfigValue.Dbl guardRange = fightCfg.blocks("guardRange", 16.0);
    private final ConfigValue.Int attackMemory = fightCfg.integer("shooterAttackMemory", 100, 0, 1200, ConfigValue.Unit.TICKS);
    // ── feedback ──
    private final ConfigValue.Bool popSound = cfg.section("feedback").bool("popSound", true);

    // runtime
    private static final Map<LivingEntity, Boolean> DYING = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Targets whose mark was newly added by the current hit. Only these lose the mark again if the
     * damage is refused.
     */
    private static final Map<LivingEntity, Boolean> FRESH = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Owner UUID to that owner's minis, kept sorted by MiniState.born so that index 0 is always
     * the oldest.
     */
    private static final Map<UUID, List<Mob>> MINIS = new HashMap<>();
    /**
     * Keyed by reference, so a mini is found by identity and not by equals.
     */
    private static final Map<Mob, Program> PROGRAMS = new IdentityHashMap<>();

    /// Remembers who shot the mark.
    public record MarkState(Optional<UUID> shooter) implements DartState {

        public static final MapCodec<MarkState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.optionalFieldOf("shooter").forGetter(MarkState::shooter)
        ).apply(i, MarkState::new));

        public String stateId() {
            return MARK_ID;
        }
    }

    /// State of the mini copy released once the marked entity is dead.
    public static final class MiniState implements DartDataManager.TickingState {

        /**
         * A state stored without "born" decodes as 0, so it sorts as the oldest and vanishes first
         * when the limit is hit.
         */
        public static final MapCodec<MiniState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(s -> s.owner),
            Codec.INT.fieldOf("left").forGetter(s -> s.left),
            Codec.LONG.optionalFieldOf("born", 0L).forGetter(s -> s.born) // oldest melts
        ).apply(i, MiniState::new));

        final UUID owner;
        int left;
        final long born;

        public MiniState(UUID owner, int left, long born) {
            this.owner = owner;
            this.left = left;
            this.born = born;
        }

        public UUID owner() {
            return owner;
        }

        public int left() {
            return left;
        }

        public String stateId() {
            return MINI_ID;
        }

        /**
         * Runs once per state tick. With miniLifetime 600, the mini vanishes on the 600th call.
         * Returning true keeps the state for the next tick.
         */
        public boolean tick(ServerLevel level, LivingEntity host) {
            MatryoshkaDart d = instance;
            if (!(host instanceof Mob mob) || d == null) {
                return false;
            }
            // The "<= 0" check also ends a state that was decoded with left already at or below
            // zero.
            if (--left <= 0) {
                d.vanish(level, mob);
                return false; // discards + forgets
            }
            // After a reload the state survives but PROGRAMS and MINIS start empty. This call puts
            // the mini back into both.
            d.keep(mob, this); // re-arm a program/minis lost to a save reload
            return true;
        }
    }

    public MatryoshkaDart() {
        super(DartTypes.MATRYOSHKA);
        registerEffect(MobEffectCategory.NEUTRAL, 0xC8323C);
        instance = this;
        DartStates.register(MARK_ID, MarkState.CODEC);
        DartStates.register(MINI_ID, MiniState.CODEC);
        // death of a MARKED entity -> release the mini (deferred to the next level tick).
        FwipServerHooks.onDeath((entity, source) -> {
            if (isMarked(entity) && !(entity instanceof Player))
                DYING.putIfAbsent(entity, Boolean.TRUE);
            return true;
        });
        FwipServerHooks.onLevelTick(this::popDying);
        // minis drop no loot unless configured.
        FwipServerHooks.onDrops((entity, source, drops) -> {
            if (isMini(entity) && !minisDrop.on())
                drops.clear();
        });
        // Scales damage dealt by minis. Melee damage is excluded because it already comes from
        // ATTACK_DAMAGE, which carries DAMAGE_MODIFIER, so scaling it here would apply the factor
        // twice. With miniDamage 0.5, an 8-point arrow deals 4.
        FwipServerHooks.onHurt((target, source, amount) -> {
            Entity cause = source.getEntity();
            if (!(cause instanceof LivingEntity l) || !isMini(l))
                return amount;
            if (source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO))
                return amount;
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                // damage that bypasses invulnerability is never scaled
                return amount;
            return (float) (amount * miniDamage.d());
        });
        // Only entities under a program count here. A mini that leaves by chunk unload loses its
        // program and list entry until its next state tick calls keep again.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof Mob m && PROGRAMS.remove(m) != null)
                forgetMini(m);
        });
        // Clears the static maps so that entities from a stopped server are not carried into the
        // next one.
        FwipServerHooks.onServerStopped(s -> {
            MINIS.clear();
            PROGRAMS.clear();
            DYING.clear();
        });
    }

    public static boolean isMarked(LivingEntity e) {
        MatryoshkaDart d = instance;
        return d != null && d.effectHolder() != null && e.hasEffect(d.effectHolder());
    }

    /**
     * The persisted state counts as well, so a reloaded mini is recognised before its first tick
     * re-arms the program.
     */
    public static boolean isMini(LivingEntity e) {
        return e instanceof Mob m && (PROGRAMS.containsKey(m)
            || DartDataManager.state(e, MINI_ID, MiniState.class) != null);
    }

    // ── hit / mark ──────────────────────────────────────────────────────────

    @Override
    public void beforeDamage(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Bosses and minis are never marked, so a mini can never release another mini.
        if (hit.isBoss() || isMini(t)) return; // bosses + mini's are immune
        // A target that was already marked is not recorded, so refusing the damage keeps its
        // earlier mark.
        if (!isMarked(t))
            FRESH.put(t, Boolean.TRUE); // new mark: ours to undo
        // Re-marking overwrites the stored shooter with the latest one.
        mark(t, hit.shooter(), hit.duration(duration.i()));
    }

    @Override
    public void damageRefused(DartHit hit) {
        if (FRESH.remove(hit.target()) != null)
            clearEffect(hit.target());
    }

    @Override
    public void onHitEntity(DartHit hit) {
        FRESH.remove(hit.target());
        LivingEntity t = hit.target();
        // Bosses and minis only get the short burst, because no mark was applied to them.
        rings(hit.level(), t, hit.isBoss() || isMini(t) ? 3 : 6);
    }

    private void mark(LivingEntity t, @Nullable Entity shooter, int ticks) {
        // A null shooter stores an empty Optional, and such a mark never releases a mini.
        DartDataManager.putState(t, new MarkState(Optional.ofNullable(shooter).map(Entity::getUUID)));
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
    }

    // ── the lingering dart-effect while marked ──

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        // With ringInterval 10, this fires on ticks 0, 10, 20 and so on. The max(1, ...) keeps the
        // modulo away from zero.
        return tickCount % Math.max(1, ringInterval.i()) == 0;// every N ticks just for particles while the marking is alive
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        rings(level, e, 1); // every once in a while a marked entity spawns particles
    }

    private static void rings(ServerLevel level, LivingEntity e, int n) {
        level.sendParticles(RING.get(), e.getX(), e.getY() + e.getBbHeight() * 0.55, e.getZ(),
            n, e.getBbWidth() * 0.35, e.getBbHeight() * 0.25, e.getBbWidth() * 0.35, 0.0);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // While the entity is queued in DYING, the mark state must survive so popDying can still
        // read the shooter.
        if (!DYING.containsKey(e))
            DartDataManager.removeState(e, MARK_ID);
    }

    @Override
    public void cancel(LivingEntity host) {
        clearEffect(host);
    }

    @Override
    public void clearEffect(LivingEntity target) {
        super.clearEffect(target);
        DartDataManager.removeState(target, MARK_ID);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return RING.get();
    }

    // ── death → mini (deferred) ─────────────────────────────────────────────

    private void popDying(ServerLevel level) {
        if (DYING.isEmpty())
            return;
        List<LivingEntity> dead = new ArrayList<>();
        // Matching entries are collected first and removed afterwards, so the key set is never
        // changed while it is being iterated. Entries from other levels wait for their own level's
        // tick.
        synchronized (DYING) {
            for (LivingEntity e : DYING.keySet())
                if (e.level() == level)
                    dead.add(e);
            for (LivingEntity e : dead)
                DYING.remove(e);
        }
        for (LivingEntity e : dead) {
            // The state is read before it is removed, because the shooter is needed below.
            MarkState mark = DartDataManager.state(e, MARK_ID, MarkState.class);
            DartDataManager.removeState(e, MARK_ID); // the body is gone
            // only spawn if it really died and a shooter is known
            if (e.isDeadOrDying() && e instanceof Mob mob && mark != null && !mark.shooter().isEmpty())
                spawnMini(level, mob, mark.shooter().get());
        }
    }

    // ── the mini ────────────────────────────────────────────────────────────

    /// Summon a shrunken copy of `source` for `owner`.
    public @Nullable Mob spawnMini(ServerLevel level, Mob source, UUID owner) {
        // A maxMinis of 0 turns minis off entirely.
        if (DartHit.isBoss(source) || isMini(source) || maxMinis.i() <= 0)
            return null;
        CompoundTag tag = copyData(source);
        Entity made;
        try (ProblemReporter.ScopedCollector reporter =
                 new ProblemReporter.ScopedCollector(source.problemPath(), Fwip.LOGGER)) {
            made = EntityType.create(source.getType(), TagValueInput.create(reporter, level.registryAccess(), tag),
                level, EntitySpawnReason.MOB_SUMMONED).orElse(null);
        }
        if (!(made instanceof Mob mini))
            return null;
        FwipPlatform.INSTANCE.removeEntityData(mini);
        RandomSource r = FwipRandom.get(level);
        // place it where the source died, facing the same way
        mini.snapTo(source.getX(), source.getY() + 0.1, source.getZ(), source.getYRot(), 0f);
        mini.setYHeadRot(source.getYHeadRot());
        mini.yBodyRot = source.yBodyRot;
        // ADD_MULTIPLIED_TOTAL multiplies the total by (1 + amount), so passing factor - 1 gives
        // total × factor. For example, miniHealth 0.3 turns a 20 HP mob into 6 HP, and miniScale
        // 0.4 gives an amount of -0.6.
        modify(mini, Attributes.SCALE, SCALE_MODIFIER, miniScale.d() - 1.0);
        modify(mini, Attributes.MAX_HEALTH, HEALTH_MODIFIER, miniHealth.d() - 1.0);
        modify(mini, Attributes.ATTACK_DAMAGE, DAMAGE_MODIFIER, miniDamage.d() - 1.0);
        // This runs after the health modifier, and copyData dropped "Health", so the mini starts
        // full at its reduced maximum.
        mini.setHealth(mini.getMaxHealth());
        mini.setPersistenceRequired(); // a snapshot must not despawn out from under us
        if (!minisDrop.on()) {
            mini.skipDropExperience();
        }
        mini.setNoAi(false); // (a full copy carries over an NoAI that was set)
        // a little hop in a random direction.
        double a = r.nextDouble() * Math.PI * 2.0;
        mini.setDeltaMovement(Math.cos(a) * 0.12, 0.32, Math.sin(a) * 0.12);
        MiniState st = new MiniState(owner, miniLifetime.i(), level.getGameTime());
        // On refusal, nothing has been stored yet. No state, program or list entry exists for an
        // entity that is not in the world.
        if (!level.addFreshEntity(mini))
            return null; // spawn refused - no effects
        DartDataManager.putState(mini, st);
        keep(mini, st);
        // The limit check runs after keep, so the new mini already counts toward maxMinis.
        enforceLimit(level, owner, mini);
        // the pop: sound and particles
        Vec3 c = mini.position().add(0, source.getBbHeight() * 0.4, 0);
        if (popSound.on())
            level.playSound(null, c.x, c.y, c.z, FwipSounds.MATRYOSHKA_POP.get(),
                SoundSource.NEUTRAL, 1.0F, 1.1F + r.nextFloat() * 0.2F);
        level.sendParticles(RING.get(), c.x, c.y, c.z, 10, 0.25, 0.25, 0.25, 0.05);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 6, 0.2, 0.2, 0.2, 0.02);
        return mini;
    }

    /**
     * A snapshot for the copy - the dead original's full data, {@link Trap2Util#forRespawn}'d,
     * stripped of what is death-soaked or per-instance, and of this mod's attribute
     * modifiers (the copy makes its own).
     */
    private static CompoundTag copyData(Mob source) {
        // The keys listed below are removed by name. A key missing from the tag is simply skipped.
        CompoundTag tag = Trap2Util.forRespawn(Trap2Util.save(source));
        // what the death soaked, a fresh body should not carry: hp, timers, effects, anger.
        for (String k : new String[]{"Health", "DeathTime", "HurtTime", "AbsorptionAmount", "active_effects",
            "Brain", "fall_distance", "Fire", "Air", "Motion", "OnGround", "NoAI", "PortalCooldown",
            "invulnerable_time", "TicksFrozen", "HasVisualFire", "Glowing", "FallFlying", "sleeping_pos",
            "home_pos", "home_radius", "last_hurt_by_player_memory_time", "ticks_since_last_hurt_by_mob",
            "DeathLootTable", "DeathLootTableSeed", "AngerTime", "AngryAt", "anger_end_time", "angry_at",
            "InLove", "LoveCause", "ConversionTime", "DrownedConversionTime", "InWaterTime",
            "StrayConversionTime"})
            tag.remove(k);
        // drop every "fwip:" attribute modifier; the copy sets its own.
        if (tag.get("attributes") instanceof ListTag list)
            for (Tag t : list)
                if (t instanceof CompoundTag attr && attr.get("modifiers") instanceof ListTag mods)
                    mods.removeIf(m -> m instanceof CompoundTag mc
                        && mc.getStringOr("id", "").startsWith("fwip:"));
        return tag;
    }

    private static void modify(Mob mob, Holder<Attribute> attr, Identifier id, double amount) {
        AttributeInstance inst = mob.getAttribute(attr);
        // A mob type without this attribute is left unchanged.
        if (inst == null) {
            return;
        }
        // Removing the id first makes a second call replace the modifier instead of clashing with
        // the existing one.
        inst.removeModifier(id);
        inst.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Put a mini (back) under our program (no-op if it already is), and put it on the
     * owner's list if it is not yet there - the list mirrors runtime entities, so this
     * is what re-arms a program/list lost to a save reload.
     */
    void keep(Mob mini, MiniState st) {
        Program p = PROGRAMS.get(mini);
        // re-set if the mind program is missing.
        if (p == null || !MindAi.has(mini, PROGRAM)) {
            if (p == null) {
                p = new Program(st.owner);
                PROGRAMS.put(mini, p);
            }
            MindAi.set(mini, PROGRAM, p);
            if (!minisDrop.on()) {
                mini.skipDropExperience();
            }
        }
        List<Mob> list = MINIS.computeIfAbsent(st.owner, k -> new ArrayList<>());
        // The list is re-sorted on every insert. A mini with no state sorts as born 0, which makes
        // it the oldest.
        if (!list.contains(mini)) {
            list.add(mini);
            list.sort(Comparator.comparingLong(m -> {
                MiniState s = DartDataManager.state(m, MINI_ID, MiniState.class);
                return s == null ? 0L : s.born;
            }));
        }
    }

    private void enforceLimit(ServerLevel level, UUID owner, Mob fresh) {
        List<Mob> list = MINIS.get(owner);
        if (list == null)
            return;
        // Minis that died or were removed free their slot without a vanish.
        list.removeIf(m -> m.isRemoved() || !m.isAlive());// drop the dead/gone ones
        // oldest first (the list is born-ordered) - the new arrival is exempt.
        while (list.size() > maxMinis.i()) {
            Mob oldest = list.get(0);
            // This stops the loop if the new arrival is at the head of the list, so it is never
            // removed.
            if (oldest == fresh) {
                break;// never remove the new arrival
            }
            vanish(level, oldest);
        }
    }

    /**
     * Make a mini vanish.
     */
    void vanish(ServerLevel level, Mob mini) {
        // All bookkeeping is dropped before discard. The leave hook then finds no program, and the
        // particles use the position before the entity is gone.
        forgetMini(mini);
        PROGRAMS.remove(mini);
        MindAi.clear(mini, PROGRAM);
        DartDataManager.removeState(mini, MINI_ID);
        Vec3 c = mini.position().add(0, mini.getBbHeight() * 0.5, 0);
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 10,
            mini.getBbWidth() * 0.4, mini.getBbHeight() * 0.3, mini.getBbWidth() * 0.4, 0.02);
        level.sendParticles(RING.get(), c.x, c.y, c.z, 4, 0.2, 0.2, 0.2, 0.02);
        if (popSound.on())
            level.playSound(null, c.x, c.y, c.z, FwipSounds.MATRYOSHKA_POP.get(),
                SoundSource.NEUTRAL, 0.8F, 1.6F);
        mini.discard();
    }

    private static void forgetMini(Mob m) {
        for (List<Mob> l : MINIS.values())
            l.remove(m);
        // Owners left with no minis are removed from the map entirely.
        MINIS.values().removeIf(List::isEmpty);
    }

    public static List<Mob> minisOf(UUID owner) {
        List<Mob> l = MINIS.get(owner);
        // Callers get a snapshot that later changes to MINIS do not affect.
        return l == null ? List.of() : List.copyOf(l);
    }

    // ── the mini's follower/fighter ─────────────────────────────────────────

    private final class Program implements MindAi.Program {

        final UUID owner;
        /**
         * Game time is never -1, so the first prey call always searches.
         */
        long cacheTick = -1;
        @Nullable LivingEntity cached;

        Program(UUID owner) {
            this.owner = owner;
        }

        public int priority() {
            return PRIORITY;
        }

        private @Nullable LivingEntity ownerEntity(Mob m) {
            if (!(m.level() instanceof ServerLevel level)) return null;
            Entity e = level.getEntity(owner);
            // The owner must be alive and in the mini's level. Otherwise the mini has no prey and
            // no one to follow.
            if (e == null) e = level.getServer().getPlayerList().getPlayer(owner);
            return e instanceof LivingEntity l && l.level() == m.level() && l.isAlive() ? l : null;
        }

        /**
         * The mini's PREY, looked up once per game tick: what the owner attacks first,
         * then the nearest mob targeting the owner.
         */
        private @Nullable LivingEntity prey(Mob m) {
            long now = m.level().getGameTime();
            if (now == cacheTick) {
                // A result cached earlier in the same tick is checked again, in case it died
                // since.
                return cached != null && cached.isAlive() ? cached : null;
            }
            cacheTick = now;
            cached = findPrey(m);
            return cached;
        }

        private @Nullable LivingEntity findPrey(Mob m) {
            LivingEntity o = ownerEntity(m);
            if (o == null)
                return null;
            LivingEntity attacked = !joinsAttacks.on() ? null
                // 1. the owner's own target, if the owner is a mob
                : o instanceof Mob om ? MindAi.currentTarget(om) : null;
            if (attacked == null && joinsAttacks.on()) {
                LivingEntity hit = o.getLastHurtMob();
                // Example: with an attackMemory of 100, the owner's last hit counts for 100 ticks.
                // A value of 0 only counts a hit from the same tick.
                if (hit != null && o.tickCount - o.getLastHurtMobTimestamp() <= attackMemory.i())
                    //2. or whoever it hit last, inside the memory window
                    attacked = hit;
            }
            if (valid(m, o, attacked))
                return attacked;
            // 3.otherwise whatever targets the owner - the nearest of them.
            if (defends.on() && m.level() instanceof ServerLevel level) {
                LivingEntity best = null;
                double bestD = Double.MAX_VALUE;
                double r = guardRange.d();
                // The search box is centred on the owner, but ranking uses squared distance to the
                // mini.
                for (Mob other : level.getEntitiesOfClass(Mob.class, o.getBoundingBox().inflate(r),
                    x -> x != m && x.isAlive()))
                    if (MindAi.currentTarget(other) == o && valid(m, o, other)) {
                        double d = other.distanceToSqr(m);
                        if (d < bestD) {
                            bestD = d;
                            best = other;
                        }
                    }
                return best;
            }
            return null;
        }

        private boolean valid(Mob m, LivingEntity o, @Nullable LivingEntity t) {
            if (t == null || !t.isAlive() || t == m || t == o || t.isRemoved() || t.level() != m.level())
                return false;
            if (t instanceof Player p && (p.isCreative() || p.isSpectator()))
                return false;
            if (Trap2Util.isPetOf(t, o))
                return false; // our owner's pets are not prey
            // another mini of the same owner - we never fight our own kind.
            return !(t instanceof Mob tm) || PROGRAMS.get(tm) == null || !PROGRAMS.get(tm).owner.equals(owner);
        }

        @Override
        public @Nullable LivingEntity forcedTarget(Mob m) {
            return prey(m);
        }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            LivingEntity t = prey(m);
            if (t != null)
                return MindAi.Move.attack(t, attackSpeed.d());
            LivingEntity o = ownerEntity(m);
            return o == null ? null : MindAi.Move.follow(o, followSpeed.d(), followWithin.d());
        }

        @Override
        public boolean blocksTarget(Mob m, LivingEntity candidate) {
            // only the chosen prey may be targeted.
            return candidate != prey(m);
        }
    }

    // ── trigger ─────────────────────────────────────────────────────────────

    @Override
    public boolean trigger(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || !isMarked(target) || !(target instanceof Mob mob))
            return false;
        // The state is read before clearEffect removes it. The mark is consumed even when no mini
        // is spawned.
        MarkState mark = DartDataManager.state(target, MARK_ID, MarkState.class);
        clearEffect(target);
        // Here the source is still alive, unlike the death path.
        return mark != null && !mark.shooter().isEmpty() && spawnMini(level, mob, mark.shooter().get()) != null;
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        mark(target, shooter, ticks);
    }

    // ── config accessors ────────────────────────────────────────────────────

    public int miniLifetime() {
        return miniLifetime.i();
    }

    /*
     * Every live mini this dart's programs are running.
     */
    static Set<Mob> liveMinis() {
        // This is a live view of PROGRAMS, not a copy, so it changes as minis come and go.
        return PROGRAMS.keySet();
    }
}
