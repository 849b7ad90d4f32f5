package com.milelor.fwip.dart.behavior.mind;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class MutinyDart extends DartBehavior {
    public static final String VISUAL = "fwip:mutiny";           // client visual for a mutinous mob
    public static final String VISUAL_SULK = "fwip:mutiny_sulk"; // client visual for a sulking mutineer

    private static final String PROGRAM = "fwip:mutiny";          // MindAi.Program id for mob mutineers
    private static final String PET_PROGRAM = "fwip:mutiny_pet";  // MindAi.Program id for revolted pets
    private static final String STATE = "fwip:mind/mutiny";       // save-data id — joiner flag only
    private static final String SULK_HOLD = "fwip:mutiny_sulk";   // MobControl source id for the sulk hold

    /** The live behavior instance, used by the static queries. */
    private static MutinyDart instance;

    /** {@code on_mob} — settings for mutinous mobs. */
    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /** Speed multiplier when chasing the leader. */
    private final ConfigValue.Dbl chaseSpeed = onMob.multiplier("chaseSpeed", 1.2D);
    /** Ticks between leader re-derivations. */
    private final ConfigValue.Int reconsiderTicks = onMob.integer("reconsiderInterval", 20, 1, 1200, ConfigValue.Unit.TICKS);
    /** Leaderless mutineers sulk (stand, don't fight) rather than resuming ordinary behavior. */
    private final ConfigValue.Bool sulks = onMob.bool("sulks", true);

    /** {@code leaders} — who a mutinous mob turns on, and within what range. */
    private final ConfigSpec.Builder leaders = cfg.section("leaders");
    private final ConfigValue.Bool ownedRule = leaders.bool("turnsOnOwner", true);
    private final ConfigValue.Dbl ownerRange = leaders.blocks("ownerRange", 64D);
    private final ConfigValue.Bool raidRule = leaders.bool("turnsOnCaptain", true);
    private final ConfigValue.Dbl captainRange = leaders.blocks("captainRange", 48D);
    private final ConfigValue.Bool kinRule = leaders.bool("turnsOnKin", true);
    private final ConfigValue.Dbl kinRange = leaders.blocks("kinRange", 16D);

    /** {@code spread} — spreading to nearby mobs of the same type. */
    private final ConfigSpec.Builder spread = cfg.section("spread");
    private final ConfigValue.Bool spreads = spread.bool("spreads", true);
    private final ConfigValue.Int recruitInterval = spread.integer("recruitInterval", 40, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl recruitRange = spread.blocks("recruitRange", 8D);
    private final ConfigValue.Dbl recruitChance = spread.chance("recruitChance", 0.25D);

    /** {@code feedback} — the shout sound played when a mob turns. */
    private final ConfigValue.Bool shout = cfg.section("feedback").bool("shout", true);

    /** {@code players} — the player case: the effect is applied and nearby tamed pets revolt. */
    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 5 * 20);
    private final ConfigValue.Bool petsRevolt = players.bool("playerPetsRevolt", true);
    private final ConfigValue.Dbl petRange = players.blocks("petRange", 16D);
    private final ConfigValue.Dbl petDamage = players.multiplier("petDamageMultiplier", 0.5D);

    /** Joiner flag — whether the mob caught the mutiny from another; the leader is re-derived, not saved. */
    public record State(boolean joiner) implements DartState {
        public static final MapCodec<State> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.fieldOf("joiner").forGetter(State::joiner)
        ).apply(i, State::new));

        @Override public String stateId() { return STATE; }
    }

    /**
     * Pets currently revolting against their owner. Not saved. Damage such a pet deals to
     * that owner is scaled by {@code petDamageMultiplier}; entries expire on level tick and
     * are dropped when the pet leaves the level.
     */
    private static final java.util.Map<Mob, PetRevolt> PETS = new java.util.IdentityHashMap<>();

    public MutinyDart() {
        super(DartTypes.MUTINY);
        registerEffect(MobEffectCategory.HARMFUL, 7999504);
        DartStates.register(STATE, State.CODEC);
        // The static queries read this field, so they see the most recently constructed instance.
        instance = this;
        // revolting pets deal scaled damage to their owner
        FwipServerHooks.onHurt((target, src, amount) -> {
            if (target instanceof Player masterAt && src.getEntity() instanceof Mob pet) {
                PetRevolt r = PETS.get(pet);
                // Only damage a revolting pet deals to the owner it revolts against is scaled.
                // With a multiplier of 0.5, a hit of 8 becomes 4. Damage to anyone else is
                // unchanged.
                if (r != null && r.owner == masterAt) {
                    return (float) (amount * petDamage.d());
                }
            }
            return amount;
        });
        FwipServerHooks.onEntityLeave((e, level) -> {
            // Pets that leave the level are dropped so the map holds no stale entities.
            if (e instanceof Mob m) PETS.remove(m);
        });
        // Clearing on server stop keeps no pets from a stopped server in the static map.
        FwipServerHooks.onServerStopped(s -> PETS.clear());
        FwipServerHooks.onLevelTick(level -> {
            if (PETS.isEmpty()) return;
            long now = level.getGameTime();
            PETS.entrySet().removeIf(en -> {
                // Each level clears only its own pets, so expiry is checked against that level's
                // game time.
                if (en.getKey().level() != level) return false; // other dimension ticks it
                // A revolt ends when the pet is removed, the recorded end time has passed, or the
                // owner has died. The pet's program and forced target are cleared so it stops
                // attacking.
                if (en.getKey().isRemoved() || now > en.getValue().until || !en.getValue().owner.isAlive()) {
                    MindAi.clear(en.getKey(), PET_PROGRAM);
                    MindAi.setTarget(en.getKey(), null);
                    return true;
                }
                return false;
            });
        });
    }

    /** Whether the entity currently has the mutiny effect. */
    public static boolean isMutineer(LivingEntity e) {
        // Before construction or effect registration, this answers false instead of failing.
        return instance != null && instance.effectHolder() != null && e.hasEffect(instance.effectHolder());
    }

    /** Whether the pet is currently set on attacking this owner. */
    public static boolean turnsOnOwner(Mob pet, LivingEntity owner) {
        PetRevolt r = PETS.get(pet);
        if (r != null && r.owner == owner) {
            return true;
        }
        // A pet also counts when it is itself a mutineer whose forced target is this owner.
        return isMutineer(pet) && MindAi.forcedTarget(pet) == owner;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MindParticles.MUTINY_FIST.get();
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Players only get the effect. Only mobs get state, a program and the shout.
        if (target instanceof Player) {
            target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        } else {
            start(target, ticks, false, shooter);
        }
    }

    private void start(LivingEntity t, int ticks, boolean joiner, @Nullable Entity cause) {
        DartDataManager.putState(t, new State(joiner));
        t.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), cause);
        // The shout only plays on the server level and only when feedback is on.
        if (t.level() instanceof ServerLevel sl && shout.on()) {
            sl.playSound(null, t.getX(), t.getY(), t.getZ(), FwipSounds.MUTINY_SHOUT.get(),
                    SoundSource.HOSTILE, 1.0F, 0.85F + FwipRandom.get(sl).nextFloat() * 0.3F);
        }
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        if (t instanceof ServerPlayer p) {
            // Players always get the fixed player duration, 100 ticks by default, whatever the
            // dart's duration. Mobs use the hit's duration, with the mob default as fallback.
            p.addEffect(new MobEffectInstance(effectHolder(), playerDuration.i(), 0), hit.shooter());
        } else {
            start(t, hit.duration(duration.i()), false, hit.shooter());
        }
    }

    @Override
    public boolean effectTicksEvery(int tick, int amplifier) {
        return true;
    }

    @Override
    public void effectAdded(LivingEntity e, int amplifier) {
        if (e instanceof Mob mob) {
            DartDataManager.setVisual(e, VISUAL, 1);
            MindAi.set(mob, PROGRAM, new Program(mob));
        }
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        if (e instanceof ServerPlayer p) {
            // the player case: nearby tamed pets turn on their owner
            if (e.tickCount % 10 == 0 && petsRevolt.on()) revoltPets(level, p);
            return;
        }
        if (!(e instanceof Mob mob)) return;
        Program prog = MindAi.get(mob, PROGRAM) instanceof Program pp ? pp : null;
        if (prog == null) {
            // program missing (e.g. after a reload): re-seat it, the leader re-derives on the throttle
            prog = new Program(mob);
            MindAi.set(mob, PROGRAM, prog);
            DartDataManager.setVisual(e, VISUAL, 1);
        }
        prog.tick(level);

        // spread to nearby mobs of the same type
        if (spreads.on() && e.tickCount % Math.max(1, recruitInterval.i()) == 0) {
            recruit(level, mob);
        }
    }

    /** Spread to same-type mobs in {@code recruitRange} with the remaining duration; mutineers and control-immune mobs are skipped. */
    private void recruit(ServerLevel level, Mob mob) {
        MobEffectInstance inst = mob.getEffect(effectHolder());
        if (inst == null) return;
        // Recruits get the spreader's remaining ticks, not a fresh duration, so spreading never
        // extends the mutiny. With 60 ticks left, each recruit gets 60.
        int left = inst.getDuration();
        RandomSource r = FwipRandom.get(level);
        for (Mob kin : MindUtil.near(level, Mob.class, mob.position(), recruitRange.d(),
                k -> k != mob && k.isAlive() && k.getType() == mob.getType()
                        && !MutinyDart.isMutineer(k) && !DartHit.isControlImmune(k))) {
            // Each candidate rolls on its own every recruit pass. At 0.25, about one in four
            // nearby kin joins per pass.
            if (r.nextDouble() < recruitChance.d()) {
                // Recruits are marked as joiners, with the spreading mob as the cause.
                start(kin, left, true, mob);
            }
        }
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        // Every visual, the state and the sulk hold are cleared even if they were never set.
        DartDataManager.clearVisual(e, VISUAL);
        DartDataManager.clearVisual(e, VISUAL_SULK);
        DartDataManager.removeState(e, STATE);
        MobControl.release(e, SULK_HOLD);
        if (e instanceof Mob mob) {
            MindAi.clear(mob, PROGRAM);
            MindAi.setTarget(mob, null);
        }
        // When a player's effect ends, their revolting pets are released at once rather than
        // waiting for the end time.
        if (e instanceof Player masterGone) {
            PETS.entrySet().removeIf(en -> {
                if (en.getValue().owner == masterGone) {
                    MindAi.clear(en.getKey(), PET_PROGRAM);
                    MindAi.setTarget(en.getKey(), null);
                    return true;
                }
                return false;
            });
        }
    }

    /** The leader: the owner, then the raid captain or nearest raider, then the nearest same-type mob. Null means leaderless. */
    public @Nullable LivingEntity leaderOf(ServerLevel level, Mob mob) {
        // Owner comes from OwnableEntity first, then from a TraceableEntity owner if that is a
        // living entity.
        LivingEntity owner = mob instanceof net.minecraft.world.entity.OwnableEntity o ? o.getOwner() : null;
        if (owner == null && mob instanceof net.minecraft.world.entity.TraceableEntity t
                && t.getOwner() instanceof LivingEntity lo) {
            owner = lo;
        }
        // Squared distances are compared. A 64-block range means 4096.
        if (ownedRule.on() && owner != null && owner.isAlive()
                && owner.level() == level
                && owner.distanceToSqr(mob) <= ownerRange.d() * ownerRange.d()
                // creative/spectator owners are skipped
                && !(owner instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            return owner;
        }
        // With the raid rule on, raiders never fall through to the kin rule. They return a
        // captain, another raider or null.
        if (mob instanceof Raider pillager && raidRule.on()) {
            Raid raid = pillager.getCurrentRaid();
            Raider captain = MindUtil.nearest(level, Raider.class, mob, captainRange.d(),
                    x -> x != mob && x.isAlive() && x.isCaptain()
                            && (raid == null || x.getCurrentRaid() == raid));
            if (captain != null) return captain;
            // without a captain, the nearest other raider
            Raider nearest = MindUtil.nearest(level, Raider.class, mob, kinRange.d(), x -> x != mob && x.isAlive());
            if (nearest != null) return nearest;
            return null;
        }
        // The kin rule matches only the exact same entity type.
        if (!kinRule.on()) return null;
        return MindUtil.nearest(level, Mob.class, mob, kinRange.d(),
                k -> k != mob && k.isAlive() && k.getType() == mob.getType());
    }

    /** Per-mob program: attacks the leader, or sulks when there is none. */
    private final class Program implements MindAi.Program {
        private final Mob mob;
        private @Nullable LivingEntity leader;
        private int reconsider;
        private boolean sulking;

        Program(Mob mob) {
            this.mob = mob;
        }

        void tick(ServerLevel level) {
            if (leader != null && (!leader.isAlive() || leader.isRemoved())) {
                // With reconsider set to 0, the decrement below reaches -1, so a new leader is
                // derived on this same tick.
                leader = null; // the leader is gone — re-derive now
                reconsider = 0;
            }
            // A new program starts at 0, so its first tick derives a leader immediately.
            if (--reconsider <= 0) {
                reconsider = reconsiderTicks.i();
                LivingEntity was = leader;
                leader = leaderOf(level, mob);
                // A growl plays only when a non-null leader differs from the previous one. Losing
                // a leader is silent.
                if (leader != null && was != leader) {
                    growl(level, mob); // only when the leader changed
                }
            }
            boolean sulk = leader == null && sulks.on();
            // The hold and visual change only on a transition, not every tick.
            if (sulk != sulking) {
                sulking = sulk;
                if (sulk) {
                    MobControl.hold(mob, SULK_HOLD, new MobControl.Hold(false, true, false)); // stand, don't fight
                    DartDataManager.setVisual(mob, VISUAL_SULK, 1);
                } else {
                    MobControl.release(mob, SULK_HOLD);
                    DartDataManager.clearVisual(mob, VISUAL_SULK);
                }
            }
        }

        /**
         * Sulking gives a priority of 49. Otherwise it is 50, the same as a revolting pet.
         */
        @Override public int priority() { return sulking ? MindAi.P_SULK : MindAi.P_MUTINY; }
        @Override public @Nullable LivingEntity forcedTarget(Mob m) { return leader; }
        /** Chase and attack the leader; stand still while sulking. */
        @Override public MindAi.@Nullable Move move(Mob m) {
            // When there is no leader and sulking is off, no move is forced.
            return sulking ? MindAi.Move.stand()
                    : leader == null ? null : MindAi.Move.attack(leader, chaseSpeed.d());
        }
        /** While sulking, look straight ahead. */
        @Override public @Nullable Vec3 look(Mob m) {
            // The look point is two blocks ahead along the current horizontal facing, at the same
            // height, so the gaze stays level.
            return sulking ? mob.position().add(mob.getLookAngle().x * 2, 0, mob.getLookAngle().z * 2) : null;
        }
        /** While sulking, no targets at all. */
        @Override public boolean blocksAllTargets(Mob m) { return sulking; }
    }

    /** The mob's current leader, or null. */
    public static @Nullable LivingEntity currentLeader(Mob mob) {
        return MindAi.get(mob, PROGRAM) instanceof Program p ? p.leader : null;
    }

    /** Whether the mob is a sulking mutineer. */
    public static boolean isSulking(Mob mob) {
        return MindAi.get(mob, PROGRAM) instanceof Program p && p.sulking;
    }

    /** Every tamed pet of {@code master} in {@code petRange} turns on them until the effect ends; new revolters wake up and growl. */
    private void revoltPets(ServerLevel level, ServerPlayer master) {
        MobEffectInstance inst = master.getEffect(effectHolder());
        if (inst == null) return;
        // The end time is the current game time plus the effect's remaining ticks.
        long until = level.getGameTime() + inst.getDuration();
        for (TamableAnimal pet : MindUtil.near(level, TamableAnimal.class, master.position(), petRange.d(),
                t -> t.isAlive() && t.isOwnedBy(master))) {
            PetRevolt r = PETS.get(pet);
            // A pet joining the revolt is registered, made to stand up and growls once.
            if (r == null) {
                r = new PetRevolt(master);
                PETS.put(pet, r);
                MindAi.set(pet, PET_PROGRAM, r);
                if (pet.isOrderedToSit()) {
                    pet.setOrderedToSit(false);
                }
                growl(level, pet);
            } else if (!MindAi.has(pet, PET_PROGRAM)) {
                MindAi.set(pet, PET_PROGRAM, r);
            }
            // Every pass extends the end time for every pet in range. Pets out of range keep their
            // old end time.
            r.until = until;
        }
    }

    /** Wolves growl, cats hiss, other mobs play their ambient sound. */
    private static void growl(ServerLevel level, Mob mob) {
        SoundEvent s;
        if (mob instanceof Wolf) {
            // The sound is looked up by id, with a fallback if it is not registered.
            s = BuiltInRegistries.SOUND_EVENT.getOptional(
                    Identifier.withDefaultNamespace("entity.wolf.growl")).orElse(SoundEvents.WOLF_SHAKE);
        } else if (mob instanceof Cat) {
            s = BuiltInRegistries.SOUND_EVENT.getOptional(
                    Identifier.withDefaultNamespace("entity.cat.hiss")).orElse(SoundEvents.CREEPER_PRIMED);
        } else {
            mob.playAmbientSound();
            return;
        }
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), s,
                mob.getSoundSource(), 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
    }

    /** Forces a revolting pet to attack its owner; never saved. */
    private final class PetRevolt implements MindAi.Program {
        final Player owner;
        long until; // game time when the revolt ends

        PetRevolt(Player owner) {
            this.owner = owner;
        }

        @Override public int priority() { return MindAi.P_MUTINY; }
        @Override public @Nullable LivingEntity forcedTarget(Mob m) { return owner; }
        @Override public MindAi.Move move(Mob m) { return MindAi.Move.attack(owner, chaseSpeed.d()); }
    }

    /** Whether the pet is currently revolting. */
    public static boolean isRevolting(Mob pet) {
        return PETS.containsKey(pet);
    }
}
