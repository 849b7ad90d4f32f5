/*
 * Hits give a neutral effect and create or reset a ChickenState, and that state's tick does the
 * work each time it is called. It lays an item behind the mob when the mob leaves the ground,
 * until maxEggs is reached. It also pushes the mob upward after hopInterval grounded ticks in a
 * row. The state finds its config through the static instance set by the constructor. The egg and
 * grounded counts are saved, while takeoff tracking is rebuilt after loading. The state is removed
 * when the effect ends or is cleared.
 */
package com.milelor.fwip.dart.behavior.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Chicken: while the effect lasts the mob lays an egg (the configured
 * {@code laidItem}, falling back to an egg) each time it leaves the ground,
 * up to {@code maxEggs} per shot. When {@code forcedHops} is on, a mob
 * standing on solid ground is made to hop every {@code hopInterval} ticks.
 */
public final class ChickenDart extends DartBehavior {

    static final String STATE = "fwip:chicken";
    /**
     * Codec-built states hold no dart reference, so tick reads config through this field; while it
     * is null, tick returns false.
     */
    private static @Nullable ChickenDart instance;

    private final ConfigSpec.Builder onMob = cfg.section("on_mob");
    private final ConfigValue.Int duration;
    private final ConfigValue.Int maxEggs;
    private final ConfigValue.Str eggItem;
    private final ConfigValue.Bool hops;
    private final ConfigValue.Int hopInterval;
    private final ConfigValue.Dbl hopStrength;

    private final ConfigValue.Bool clucks;

    {
        duration    = onMob.ticks("duration", 200);
        // 0 turns egg laying off entirely.
        maxEggs     = onMob.integer("maxEggs", 6, 0, 1000);
        eggItem     = onMob.string("laidItem", "minecraft:egg");
        hops        = onMob.bool("forcedHops", true);
        // tick uses at least 1, so 0 pushes the mob on every grounded tick.
        hopInterval = onMob.ticks("hopInterval", 40);
        // This is a minimum upward speed, and hop keeps any faster upward motion the mob already
        // has.
        hopStrength = onMob.number("hopStrength", 0.30, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);

        clucks = cfg.section("feedback").bool("clucks", true);
    }

    public ChickenDart() {
        super(DartTypes.CHICKEN);
        registerEffect(MobEffectCategory.NEUTRAL, 0xF2E6C4);
        instance = this;
        DartStates.register(STATE, ChickenState.CODEC);
    }

    /** Per-mob egg counter, ticks spent on the ground since the last hop,
     *  and takeoff edge tracking. Stops ticking once the effect is gone or
     *  the mob is dead. */
    public static final class ChickenState implements DartDataManager.TickingState {
        static final MapCodec<ChickenState> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("eggs", 0).forGetter(s -> s.eggs),
                Codec.INT.optionalFieldOf("grounded", 0).forGetter(s -> s.grounded)
            ).apply(i, ChickenState::new));
        int eggs;
        int grounded;
        /**
         * wasOnGround starts true and known starts false, so the first tick after creation or
         * loading only records the ground state. A mob that is mid-air when loaded therefore lays
         * nothing.
         */
        private boolean wasOnGround = true;
        private boolean known;

        ChickenState(int eggs, int grounded) {
            this.eggs = eggs;
            this.grounded = grounded;
        }

        public int eggs() { return eggs; }

        @Override public String stateId() { return STATE; }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            ChickenDart dart = instance;
            // Returning false ends this state's ticking once the effect is gone, the mob is dead,
            // or no dart has been constructed.
            if (dart == null || !host.hasEffect(dart.effectHolder()) || !host.isAlive()) return false;

            boolean onGround = host.onGround();

            // A takeoff is being on the ground last tick and off it now; passengers never lay.
            // With maxEggs 6, the seventh takeoff lays nothing.
            if (known && wasOnGround && !onGround && !host.isPassenger() && eggs < dart.maxEggs.i()) {
                eggs++;
                dart.layEgg(level, host);
            }

            // Forced hops only on solid ground, not while riding or in liquid.
            if (onGround && !host.isPassenger() && !host.isInLiquid() && dart.hops.on()) {
                // grounded counts consecutive qualifying ticks; with an interval of 40, the 40th
                // such tick hops and resets the count. Any tick off the ground, riding, in liquid,
                // or with hops off resets it to 0.
                if (++grounded >= Math.max(1, dart.hopInterval.i())) {
                    grounded = 0;
                    dart.hop(level, host);
                }
            } else {
                grounded = 0;
            }

            wasOnGround = onGround;
            known = true;
            return true;
        }
    }

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        applyEffect(t, hit.shooter(), hit.duration(duration.i()), 1);
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        target.addEffect(new MobEffectInstance(effectHolder(), ticks, 0), shooter);
        ChickenState st = DartDataManager.state(target, STATE, ChickenState.class);
        // A re-hit keeps the existing state object and zeroes only its egg count, so the grounded
        // count and takeoff tracking carry over.
        if (st == null) DartDataManager.putState(target, new ChickenState(0, 0));
        else st.eggs = 0; // a fresh shot starts a fresh nesting instinct
    }

    @Override public int defaultDuration() { return duration.i(); }

    @Override protected @Nullable ParticleOptions immuneParticle() {
        return new ItemParticleOption(ParticleTypes.ITEM, Items.FEATHER);
    }

    void layEgg(ServerLevel level, LivingEntity host) {
        RandomSource r = FwipRandom.get(level);
        // This is the mob's horizontal body facing, reversed and scaled by 0.4 of its width, so a
        // 0.6-wide mob lays 0.24 blocks behind itself.
        Vec3 back = Vec3.directionFromRotation(0, host.yBodyRot).scale(-host.getBbWidth() * 0.4);
        // The configured id is trimmed, and ids not found in the item registry fall back to an
        // egg.
        Item laid = BuiltInRegistries.ITEM
            .getOptional(Identifier.tryParse(eggItem.get().strip()))
            .orElse(Items.EGG);
        // An id that names air would give an empty stack, so it becomes an egg as well.
        if (laid == Items.AIR) laid = Items.EGG;

        ItemEntity egg = new ItemEntity(level,
            host.getX() + back.x, host.getY() + 0.1, host.getZ() + back.z,
            new ItemStack(laid));
        // The item drifts backward at a fifth of the offset, with up to ±0.025 sideways jitter,
        // and a small 0.05 upward lift.
        egg.setDeltaMovement(back.x * 0.2 + (r.nextDouble() - 0.5) * 0.05,
            0.05, back.z * 0.2 + (r.nextDouble() - 0.5) * 0.05);
        egg.setDefaultPickUpDelay();
        level.addFreshEntity(egg);

        if (clucks.on())
            level.playSound(null, host.getX(), host.getY(), host.getZ(), FwipSounds.CHICKEN_CLUCK.get(),
                SoundSource.NEUTRAL, 1.0f, (r.nextFloat() - r.nextFloat()) * 0.2f + 1.0f);
        // A tiny feather puff at the tail end.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.FEATHER),
            host.getX() + back.x, host.getY() + 0.3, host.getZ() + back.z, 3, 0.1, 0.05, 0.1, 0.03);
    }

    void hop(ServerLevel level, LivingEntity host) {
        Vec3 v = host.getDeltaMovement();
        host.setDeltaMovement(v.x, Math.max(v.y, hopStrength.d()), v.z);
        // This marks the entity so its changed velocity is sent to clients.
        host.needsSync = true;
    }

    /** Drop the egg counter when the effect is cleared so the next shot
     *  starts fresh. */
    @Override
    public void clearEffect(LivingEntity target) {
        // The state is removed before the base clearing runs.
        DartDataManager.removeState(target, STATE);
        super.clearEffect(target);
    }

    /** Drop the leftover egg counter once the effect has run out. */
    @Override
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        // tick would also stop on its own, but removing the state here keeps a stale egg count
        // from carrying over.
        DartDataManager.removeState(entity, STATE);
    }
}
