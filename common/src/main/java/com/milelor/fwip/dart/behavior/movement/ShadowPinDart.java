package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.network.payload.PullAnimationPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.pull.PullPhase;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Shadow Pin. A struck target that isn't standing in darkness gets a pin entity placed on the ground below it
 * and is leashed within the pin's radius while the effect lasts. When the effect ends the pin pops back out as
 * a dart.
 *
 * <h3>Smart mobs pulling the pin (configurable):</h3>
 * <ol>
 *   <li><b>React</b> (villagers <b>Panic</b> and run off instead) — a brief reaction beat.</li>
 *   <li><b>Approach</b> — mobs walk over to the pin for up to {@code smartMobApproachTicks} before reaching
 *       from where they stand.</li>
 *   <li><b>Reach</b> — if the pin is barbed, the tug fails: the mob takes minor damage and refuses that pin
 *       from then on.</li>
 *   <li><b>Grip</b> → <b>Jerk</b> → <b>Hold</b> — the pin is pulled out, held for a while and then dropped,
 *       either intact as an item or snapping.</li>
 * </ol>
 */
public final class ShadowPinDart extends DartBehavior {

    /** Visual channel (read by the model). */
    public static final String VISUAL_PULL = "fwip:pin_pull";
    /** Serial carried in the pull-animation payload for a Shadow Pin pull. */
    public static final int PIN_SERIAL = -2;
    /** MobControl hold id for the pull phases. */
    public static final String HOLD = "fwip:shadow_pin_pull";

    /** The Shadow Pin entity. */
    public static final RegistryEntry<EntityType<?>, EntityType<ShadowPin>> PIN = Reg.keyed(Registries.ENTITY_TYPE, "shadow_pin",
            key -> EntityType.Builder
                    .of(ShadowPin::new, MobCategory.MISC)
                    .noLootTable().noSummon().sized(0.35F, 0.5F).clientTrackingRange(10).updateInterval(5)
                    .build(key));

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration = onMob.ticks("duration", 200);
    /** Pinning field radius. */
    private final ConfigValue.Dbl radius = onMob.blocks("radius", 3.0);
    /** The pin only takes hold if block or sky light at the target reaches this level. */
    private final ConfigValue.Int minLight = onMob.integer("minLight", 4, 0, 16);
    /** How far down to look for the floor under the struck mob when the pin lands. */
    private final ConfigValue.Dbl groundSearch = onMob.blocks("groundSearch", 16.0);
    /** Whether smart mobs pull the pin out at all. */
    private final ConfigValue.Bool smartPull = onMob.bool("smartMobsPullThePin", true);
    /** Max ticks a smart mob spends walking over to the pin before it reaches from where it stands. */
    private final ConfigValue.Int approachTicks = onMob.integer("smartMobApproachTicks", 60, 0, 20 * 60, ConfigValue.Unit.TICKS);

    /** The most recently constructed instance. */
    private static @Nullable ShadowPinDart instance;

    private @Nullable Holder<MobEffect> cachedHolder;
    private final Map<LivingEntity, ShadowPin> pins = new IdentityHashMap<>();
    private final Map<LivingEntity, PinPull> pulls = new IdentityHashMap<>();
    /** The target pinned by the current {@link #onHitEntity} call (cleared when {@link #sticks} reads it). */
    private @Nullable LivingEntity pinnedNow;

    /** Per-mob state of a smart pull (see the class doc for the phases). */
    static final class PinPull {
        PullPhase phase = PullPhase.REACT;
        int ticks;
        int pullTime;
        boolean approached;
    }

    public ShadowPinDart() {
        super(DartTypes.SHADOW_PIN);
        registerEffect(MobEffectCategory.HARMFUL, 0x2A2A33);
        // Static access always points at the most recently constructed instance.
        instance = this;
        // Left entities lose their pin entry and any running pull hold. A leaving mob's home
        // restriction is not cleared here.
        FwipServerHooks.onEntityLeave((entity, level) -> {
            if (entity instanceof LivingEntity living) {
                pins.remove(living);
                if (pulls.remove(living) != null) MobControl.release(living, HOLD);
            }
        });
        FwipServerHooks.onServerStopped(server -> {
            pins.clear();
            pulls.clear();
        });
    }

    /** The constructed instance, or {@code null} before one exists. */
    public static @Nullable ShadowPinDart get() {
        return instance;
    }

    private Holder<MobEffect> holder() {
        Holder<MobEffect> h = cachedHolder;
        // The effect holder is looked up on first use and cached after that.
        if (h == null) h = cachedHolder = effectHolder();
        return h;
    }

    /** The live pin holding {@code entity}, or null. */
    public @Nullable ShadowPin pinOf(LivingEntity entity) {
        return pins.get(entity);
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity target = hit.target();
        // Cleared first so that a hit which returns early can't leave an older target behind for
        // sticks to match.
        pinnedNow = null;
        if (!target.isAlive()) return;
        ServerLevel level = hit.level();
        // Light is sampled at the block holding the middle of the target's bounding box, not at
        // its feet, so a mob whose feet are in a dark hole but whose body sits in a lit block
        // still gets pinned.
        BlockPos mouth = BlockPos.containing(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
        // Both layers must fall short to abort: with minLight 4, block light 2 and sky light 9
        // still pins. At minLight 0 the check never fails.
        if (level.getBrightness(LightLayer.BLOCK, mouth) < minLight.i()
                && level.getBrightness(LightLayer.SKY, mouth) < minLight.i()) return; // too dark: no pin
        Vec3 ground = groundUnder(level, target);
        if (ground == null) return; // no floor close below
        ShadowPin old = pins.get(target);
        // One pin per target: a fresh hit discards the previous pin outright, without dropping its
        // dart.
        if (old != null && !old.isRemoved()) old.discard();
        var created = PIN.get().create(level, EntitySpawnReason.TRIGGERED);
        if (created == null) return;
        ShadowPin pin = created;
        // Yaw in the same convention line 441 undoes: x = -sin(yaw), z = cos(yaw). A hit heading
        // +Z gives 0 degrees, one heading -X gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-hit.dir().x, hit.dir().z));
        pin.setup(target, hit.shooter() != null ? hit.shooter().getUUID() : null, (float) radius.d(), hit.barbed(), yaw);
        pin.snapTo(ground.x, ground.y, ground.z, yaw, 0f);
        level.addFreshEntity(pin);
        pins.put(target, pin);
        pinnedNow = target;
        target.addEffect(new MobEffectInstance(holder(), hit.duration(duration.i()), 0), hit.shooter());
        // The home radius rounds up, so radius 3.0 gives 3 and 2.5 also gives 3.
        if (target instanceof Mob mob) mob.setHomeTo(BlockPos.containing(ground), (int) Math.ceil(radius.d()));
        level.playSound(null, ground.x, ground.y, ground.z, FwipSounds.SHADOW_PIN.get(), SoundSource.NEUTRAL, 1f,
                0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.SQUID_INK, ground.x, ground.y + 0.05, ground.z, 8,
                pin.discSize() * 0.3, 0.0, pin.discSize() * 0.3, 0.01);
    }

    /** The dart sticks unless this very hit just pinned the target. */
    @Override
    public boolean sticks(DartHit hit) {
        // Only valid when onHitEntity ran just before for the same hit. Reading clears the mark,
        // so a second sticks call for that target returns true.
        boolean pinned = pinnedNow == hit.target();
        pinnedNow = null;
        return !pinned;
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return ParticleTypes.SQUID_INK;
    }

    /** Floor top under {@code who} (the pin's anchor) or null if there's nothing close below. */
    private @Nullable Vec3 groundUnder(ServerLevel level, LivingEntity who) {
        // Starts a quarter block above the feet so a slab or snow layer the target stands in is
        // found, not only the block below.
        BlockPos.MutableBlockPos probe = BlockPos.containing(who.getX(), who.getY() + 0.25, who.getZ()).mutable();
        // The loop checks max + 1 blocks: the default 16.0 scans 17 blocks, and it stops early at
        // the level's bottom.
        int max = (int) Math.ceil(groundSearch.d());
        for (int i = 0; i <= max; i++) {
            var state = level.getBlockState(probe);
            VoxelShape shape = state.getCollisionShape(level, probe);
            if (!shape.isEmpty()) {
                double top = probe.getY() + shape.max(Direction.Axis.Y);
                // A surface more than 0.3 above the feet doesn't count as the floor, and the
                // search keeps going down.
                if (top <= who.getY() + 0.3) return new Vec3(who.getX(), top, who.getZ());
            }
            probe.move(0, -1, 0);
            if (probe.getY() < level.getMinY()) break;
        }
        return null;
    }

    // --- live pin maintenance ---------------------------------------------------------------------

    void tickPin(ServerLevel level, ShadowPin pin) {
        LivingEntity target = pin.relink(level);
        if (target == null) {
            // A target that can't be relinked gets 40 ticks of grace before the pin gives up and
            // pops out as a dart. Relinking resets the count.
            if (++pin.unlinkedTicks > 40) leaveDart(level, pin);
            return;
        }
        pin.unlinkedTicks = 0;
        // After tearOut the pin only lingers as the held prop. Once the pull ends or the puller
        // dies, it is discarded with no dart.
        if (pin.pulledOut) {
            // the pin is already out; only a running pull keeps it around
            if (pulls.containsKey(target) && target.isAlive()) {
                tickSmartPull(level, target, pin);
            } else {
                pin.discard();
            }
            return;
        }
        if (!target.isAlive() || target.level() != level || !target.hasEffect(holder())) {
            leaveDart(level, pin);
            return;
        }
        // Re-registered under the relinked instance, since the map is keyed by object identity.
        pins.put(target, pin);
        // the pin is defined by a small radius around it:
        Vec3 centre = pin.position();
        if (target instanceof Player player) {
            double dx = target.getX() - centre.x;
            double dz = target.getZ() - centre.z;
            // Players get 2 extra blocks of slack before being leashed. With radius 3 they are
            // pulled back only past 5 blocks (squared distance 25).
            if (dx * dx + dz * dz > (pin.radius() + 2.0) * (pin.radius() + 2.0)) {
                Movement1.leash(player, centre, pin.radius(), true);
                player.syncVelocity = true;
            }
        } else {
            Movement1.leash(target, centre, pin.radius(), true); // drag mobs back within the radius
        }
        // A pin that once failed a tug is never tried again by any mob.
        if (smartPull.on() && !(target instanceof Player) && target.is(FwipTags.PULLS_DARTS) && !pin.pullRefused) {
            tickSmartPull(level, target, pin);
        }
    }

    private void tickSmartPull(ServerLevel level, LivingEntity target, ShadowPin pin) {
        PinPull tug = pulls.get(target);
        // The first smart-pull tick creates the state. PANIC replaces REACT for villagers but
        // counts down the same reaction delay.
        if (tug == null) {
            tug = new PinPull();
            tug.ticks = Movement1.reactionDelay(target);
            tug.pullTime = Movement1.pullTime(target);
            pulls.put(target, tug);
            // villagers panic and run off first
            if (target instanceof Villager villager) panic(villager, pin);
            setPhase(target, pin, tug, target instanceof Villager ? PullPhase.PANIC : PullPhase.REACT, tug.ticks);
        }
        Vec3 centre = pin.position();
        if (tug.phase == PullPhase.APPROACH && target instanceof Mob mob) {
            // walking over to the pin:
            double dx = target.getX() - centre.x;
            double dz = target.getZ() - centre.z;
            // Arrived means within 1 block horizontally. The approach countdown only decrements on
            // ticks when the mob is not yet there.
            if (dx * dx + dz * dz <= 1.0 || --tug.ticks <= 0) {
                mob.getNavigation().stop();
                // Villagers follow their brain's walk target, so stopping the navigator alone
                // would let them set off again.
                if (mob instanceof Villager villager) villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                startReach(level, target, pin, tug); // here, or gave up walking - reach from where it stands
            } else {
                walkTo(mob, centre);
            }
            return;
        }
        // Re-applied every tick so the puller stays put and keeps facing the pin through the
        // restricting phases.
        if (tug.phase.restrictsPuller() && target instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(centre.x, centre.y, centre.z);
        }
        // Every phase ends when its countdown reaches zero. setPhase clamps it to at least 1, so
        // each phase lasts a tick or more.
        if (--tug.ticks > 0) {
            // The failure sound lands halfway through the failed tug.
            if (tug.phase == PullPhase.TUG_FAIL && tug.ticks == CoreValues.Barbed.FAILED_TUG_TICKS.i() / 2) {
                level.playSound(null, centre.x, centre.y, centre.z, FwipSounds.DART_TUG_FAIL.get(), SoundSource.HOSTILE, 0.7f, 0.9f);
            }
            return;
        }
        switch (tug.phase) {
            // Only a Mob can walk over to the pin. Other living entities reach for it right away.
            case REACT, PANIC -> {
                if (target instanceof Mob mob) {
                    tug.phase = PullPhase.APPROACH; // walk over to the pin first
                    tug.ticks = approachTicks.i();
                    walkTo(mob, centre);
                } else {
                    startReach(level, target, pin, tug);
                }
            }
            case REACH -> {
                // a barbed pin can't be pulled: the tug fails
                if (pin.barbed()) {
                    setPhase(target, pin, tug, PullPhase.TUG_FAIL, CoreValues.Barbed.FAILED_TUG_TICKS.i());
                } else {
                    // The pull time is split into reach 1/4, grip 1/2 and jerk 1/4. For example, a
                    // pullTime of 40 gives 10, 20 and 10 ticks, each at least 1.
                    setPhase(target, pin, tug, PullPhase.GRIP, Math.max(1, tug.pullTime / 2));
                }
            }
            case GRIP -> {
                // The pin comes out at the end of GRIP, so the target is free for the jerk and
                // hold phases.
                tearOut(level, target, pin);
                setPhase(target, pin, tug, PullPhase.JERK, Math.max(1, tug.pullTime / 4));
            }
            case JERK -> setPhase(target, pin, tug, PullPhase.HOLD, CoreValues.Pulling.HOLD_IN_HAND.i());
            case HOLD -> {
                // then let fall and drop the dart:
                dropPulled(level, target, pin);
                endPull(target, pin);
            }
            case TUG_FAIL -> {
                // flinch / minor damage / never again:
                pin.pullRefused = true;
                target.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.BARB_TUG), CoreValues.Barbed.FAILED_TUG_DAMAGE.f());
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER, target.getX(), target.getEyeY() + 0.3, target.getZ(),
                        CoreValues.Barbed.FAILED_TUG_PARTICLES.i(), 0.3, 0.2, 0.3, 0.0);
                endPull(target, pin);
            }
            default -> endPull(target, pin);
        }
    }

    /** Walk a mob over to the pin. Villagers' pathing is their Brain; everyone else's is the navigator. */
    private static void walkTo(Mob mob, Vec3 centre) {
        if (mob instanceof Villager villager) {
            villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(centre, 0.6f, 0));
        } else if (mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(centre.x, centre.y, centre.z, 1.0);
        }
    }

    /** Stop moving and reach for the pin: the pull proper starts. */
    private void startReach(ServerLevel level, LivingEntity target, ShadowPin pin, PinPull tug) {
        MobControl.hold(target, HOLD, new MobControl.Hold(false, true, false));
        setPhase(target, pin, tug, PullPhase.REACH, Math.max(1, tug.pullTime / 4));
    }

    /** Panic: run away from the shooter, or from the pin if the shooter isn't around. */
    private static void panic(Villager villager, ShadowPin pin) {
        // Flattened to the horizontal so the panic destination stays at the villager's height.
        Vec3 away = villager.position().subtract(pin.position()).multiply(1, 0, 1);
        if (pin.shooterId() != null && villager.level() instanceof ServerLevel serverLevel
                && serverLevel.getEntity(pin.shooterId()) instanceof Entity shooter) {
            away = villager.position().subtract(shooter.position()).multiply(1, 0, 1);
        }
        // A villager standing on the pin (or the shooter) has no usable direction, so it flees
        // along +X.
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
        Vec3 where = villager.position().add(away.normalize().scale(CoreValues.Pulling.VILLAGER_PANIC_DISTANCE.d()));
        villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(where, 0.6f, 0));
    }

    private void setPhase(LivingEntity target, ShadowPin pin, PinPull tug, PullPhase phase, int ticks) {
        tug.phase = phase;
        tug.ticks = Math.max(1, ticks);
        pin.setPull(target.getId(), phase.ordinal(), tug.ticks);
        DartDataManager.setVisual(target, VISUAL_PULL, phase.ordinal());
        // The animation payload has no approach or panic pose: both are sent as REACT.
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(target, new PullAnimationPayload(target.getId(), target.getId(), PIN_SERIAL,
                phase == PullPhase.APPROACH || phase == PullPhase.PANIC ? PullPhase.REACT.ordinal() : phase.ordinal(), tug.ticks));
    }

    private void endPull(LivingEntity target, ShadowPin pin) {
        // A no-op when no pull is registered, so breakPin, leaveDart and the phase switch can all
        // call it.
        if (pulls.remove(target) == null) return;
        MobControl.release(target, HOLD);
        DartDataManager.clearVisual(target, VISUAL_PULL);
        // -1 stands in for the puller's entity id while no pull runs.
        pin.setPull(-1, 0, 1);
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(target, new PullAnimationPayload(target.getId(), target.getId(), PIN_SERIAL, PullPhase.NONE.ordinal(), 0));
    }

    /** Pull the pin out: the target is freed and loses the effect. */
    private void tearOut(ServerLevel level, LivingEntity target, ShadowPin pin) {
        Vec3 at = pin.position();
        level.playSound(null, at.x, at.y, at.z, FwipSounds.DART_PLUCK.get(), SoundSource.NEUTRAL, 1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.1, at.z, CoreValues.Pulling.CRIT_PARTICLES.i(), 0.1, 0.1, 0.1, 0.1);
        pin.pulledOut = true;
        // Unpinned before the effect is removed, and the pull is still registered. If effectEnded
        // runs for this removal, it finds neither a live pin nor a free target, so no dart pops
        // out.
        release(target);
        target.removeEffect(holder());
    }

    /** Drop the pulled pin: an intact Shadow Pin dart item, or a snap effect if it breaks. */
    private void dropPulled(ServerLevel level, LivingEntity target, ShadowPin pin) {
        ItemStack stack = pinItem(pin);
        boolean keep = FwipRandom.get(level).nextDouble() < Movement1.intactChance(target);
        if (keep) {
            var item = new ItemEntity(level, target.getX(), target.getY() + 0.1, target.getZ(), stack);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        } else {
            snap(level, target.position().add(0, 0.8, 0), stack);
        }
        // The dropped item or snap replaces the pin. Since pulledOut is set, leaveDart would not
        // create a second dart.
        pin.discard();
    }

    /** The dart a Shadow Pin is: the Shadow Pin dart item, barbed if its pin was. */
    private static ItemStack pinItem(ShadowPin pin) {
        ItemStack stack = new ItemStack(FwipItems.dart(DartTypes.SHADOW_PIN));
        if (pin.barbed()) DartItem.barb(stack);
        return stack;
    }

    private static void snap(ServerLevel level, Vec3 at, ItemStack dropped) {
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, dropped.getItem()),
                at.x, at.y, at.z, 6, 0.05, 0.05, 0.05, 0.05);
        level.playSound(null, at.x, at.y, at.z, FwipSounds.DART_SNAP.get(), SoundSource.NEUTRAL, 0.6f, 1.1f + FwipRandom.get(level).nextFloat() * 0.3f);
    }

    /** Break a pin: snap effect, end any pull, free the target of this pin and discard it. */
    void breakPin(ServerLevel level, ShadowPin pin) {
        // The flag makes breaking run only once, even if several paths reach it.
        if (pin.broken) return;
        pin.broken = true;
        snap(level, pin.position().add(0, 0.25, 0), pinItem(pin));
        level.playSound(null, pin.getX(), pin.getY(), pin.getZ(), FwipSounds.SHADOW_TUG.get(), SoundSource.NEUTRAL, 0.8f, 1.3f);
        LivingEntity target = pin.target();
        if (target != null) {
            endPull(target, pin);
            // A pin that has already been replaced by a newer one must not free the target or
            // strip the newer pin's effect.
            if (pins.get(target) == pin) {
                release(target);
                target.removeEffect(holder());
            }
        }
        pin.discard();
    }

    /** Normal end: unless broken or pulled out, the pin pops back out as a dart entity. */
    private void leaveDart(ServerLevel level, ShadowPin pin) {
        // A pin already discarded (replaced, broken or dropped) leaves nothing behind.
        if (pin.isRemoved()) return;
        LivingEntity target = pin.target();
        if (target != null) {
            endPull(target, pin);
            if (pins.get(target) == pin) release(target);
        }
        // Broken or pulled-out pins have already produced their snap or item, so no dart entity is
        // made here.
        if (!pin.broken && !pin.pulledOut) {
            DartEntity parting = new DartEntity(level, pin.getX(), pin.getY() + 0.45, pin.getZ(), pinItem(pin));
            UUID shooter = pin.shooterId();
            if (shooter != null && level.getEntity(shooter) instanceof Entity owner) parting.setOwner(owner);
            float yaw = pin.getYRot();
            double pitch = Math.toRadians(70.0);
            // The dart leaves along the pin's yaw, pitched 70 degrees down. Scaled by 0.6 that is
            // about 0.56 down and 0.21 forward per tick.
            Vec3 dir = new Vec3(-Math.sin(Math.toRadians(yaw)) * Math.cos(pitch), -Math.sin(pitch), Math.cos(Math.toRadians(yaw)) * Math.cos(pitch));
            parting.setDeltaMovement(dir.scale(0.6));
            parting.setYRot(yaw);
            parting.setXRot(70.0f);
            level.addFreshEntity(parting);
            level.sendParticles(ParticleTypes.SMOKE, pin.getX(), pin.getY() + 0.05, pin.getZ(), 6,
                    pin.discSize() * 0.3, 0.0, pin.discSize() * 0.3, 0.01);
        }
        pin.discard();
    }

    private void release(LivingEntity target) {
        pins.remove(target);
        if (target instanceof Mob mob) mob.clearHome();
    }

    // --- dart-effect contract ---------------------------------------------------------------------

    @Override
    public void effectEnded(ServerLevel level, LivingEntity target) {
        ShadowPin pin = pins.get(target);
        // While a pull runs, effect removal belongs to tearOut, and the pin must not pop out as a
        // dart.
        if (pin != null && !pin.isRemoved() && !pulls.containsKey(target)) {
            leaveDart(level, pin); // timed out (or their effect ran out otherwise): the dart is left behind
        } else if (pin == null && target instanceof Mob mob) {
            mob.clearHome();
        }
    }

    /** Dispel: break the pin without the dart reappearing. */
    @Override
    public void cancel(LivingEntity host) {
        ShadowPin pin = pins.get(host);
        if (pin != null && host.level() instanceof ServerLevel level) breakPin(level, pin);
        // Also covers a target whose pin is gone or not the registered one, since breakPin only
        // strips the effect for the registered pin.
        host.removeEffect(holder());
    }

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Unlike a dart hit, this skips the light check, is never barbed, faces the target's own
        // yaw and doesn't mark pinnedNow.
        if (!(target.level() instanceof ServerLevel level)) return;
        Vec3 ground = groundUnder(level, target);
        if (ground == null) return;
        ShadowPin old = pins.get(target);
        if (old != null) old.discard();
        var created = PIN.get().create(level, EntitySpawnReason.TRIGGERED);
        if (created == null) return;
        ShadowPin pin = created;
        pin.setup(target, shooter != null ? shooter.getUUID() : null, (float) radius.d(), false, target.getYRot());
        pin.snapTo(ground.x, ground.y, ground.z, target.getYRot(), 0f);
        level.addFreshEntity(pin);
        pins.put(target, pin);
        target.addEffect(new MobEffectInstance(holder(), ticks, 0), shooter);
        if (target instanceof Mob mob) mob.setHomeTo(BlockPos.containing(ground), (int) Math.ceil(radius.d()));
    }

    @Override
    public void clearEffect(LivingEntity target) {
        ShadowPin pin = pins.get(target);
        if (pin != null && target.level() instanceof ServerLevel level) breakPin(level, pin);
        target.removeEffect(holder());
    }

    /** Current pull phase for {@code entity}, or null. */
    public @Nullable PullPhase pullPhase(LivingEntity entity) {
        PinPull tug = pulls.get(entity);
        return tug == null ? null : tug.phase;
    }
}
