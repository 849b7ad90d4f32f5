package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Scarecrow Dart.
 *
 * <ul>
 *   <li><b>On a block:</b> plants a {@link ScarecrowEntity} at the hit face. It holds a
 *       {@code PLANTED} zone for its lifetime and, every {@code rangedDecoyInterval} ticks,
 *       may draw nearby ranged hostiles onto itself.</li>
 *   <li><b>On a mob:</b> applies the effect; the mob carries a {@code RIDER} zone (a player
 *       a {@code PLAYER} zone) until it wears off.</li>
 *   <li><b>Zones:</b> hostiles walk out of them, and wild animals too where the zone's kind
 *       is configured to scare them.</li>
 * </ul>
 */
public final class ScarecrowDart extends DartBehavior {

    /** Visual key for the scarecrow drawn on a rider's back. */
    public static final String VISUAL_RIDER = "fwip:scarecrow_rider";

    /** Set by the constructor, gives static access to the config values. */
    private static ScarecrowDart instance;

    /** Config values; some are read statically by the zone tracker and the entity. */
    private final ConfigSpec.Builder onBlock     = cfg.section("on_block");
    private final ConfigValue.Bool   plants      = onBlock.bool("plantsScarecrow", true);
    private final ConfigValue.Int    lifetime    = onBlock.ticks("scarecrowLifetime", 600);
    /**
     * Unfolding is limited to 1–200 ticks, so a planted scarecrow always spends at least one tick
     * unfolding.
     */
    private final ConfigValue.Int    unfoldTicks = onBlock.integer("unfoldTicks", 10, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl    health      = onBlock.health("scarecrowHealth", 6.0);
    private final ConfigValue.Dbl    plantedRadius    = onBlock.blocks("plantedRadius", 6.0);
    private final ConfigValue.Bool   plantedAnimals   = onBlock.bool("plantedScaresAnimals", true);
    private final ConfigValue.Dbl    decoyRange  = onBlock.blocks("rangedDecoyRange", 10.0);
    private final ConfigValue.Dbl    decoyChance = onBlock.chance("rangedDecoyChance", 0.5);
    private final ConfigValue.Int    decoyInterval = onBlock.integer("rangedDecoyInterval", 40, 1, 1200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder onMob           = cfg.section("on_mob");
    private final ConfigValue.Int  riderDuration     = onMob.ticks("riderDuration", 300);
    private final ConfigValue.Dbl  riderRadius       = onMob.blocks("riderRadius", 6.0);

    private final ConfigValue.Bool riderAnimals      = onMob.bool("riderScaresAnimals", false);
    private final ConfigSpec.Builder keepOut = cfg.section("keep_out");
    /**
     * Added to velocity every second tick while a mob stays in a zone, up to 2 blocks per tick.
     */
    private final ConfigValue.Dbl  nudge             = keepOut.number("outwardNudge", 0.08, 0.0, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl  walkOutSpeed   = keepOut.multiplier("walkOutSpeed", 1.2);

    private final ConfigSpec.Builder fx          = cfg.section("feedback");
    private final ConfigValue.Bool   unfoldSound = fx.bool("unfoldSound", true);
    private final ConfigValue.Int    strawParticles = fx.count("strawParticles", 10, 64);

    private final ConfigSpec.Builder players = cfg.section("players");
    private final ConfigValue.Int playerDuration = players.ticks("playerDuration", 150);
    private final ConfigValue.Dbl playerRadius   = players.blocks("playerRadius", 4.0);
    private final ConfigValue.Bool playerAnimals = players.bool("playerScaresAnimals", false);


    /** Registers the dart's effect and makes this the static instance. */
    public ScarecrowDart() {
        super(DartTypes.SCARECROW);
        registerEffect(MobEffectCategory.NEUTRAL, 0xE3C35A);
        // The most recently constructed dart feeds the static getters below. Before any is built
        // they return the same defaults the config declares.
        instance = this;
    }

    /** Static config access for {@link ScarecrowEntity} and {@link ScarecrowZones}, with defaults before construction. */
    static double plantedRadius()    { return instance == null ? 6.0 : instance.plantedRadius.d(); }
    static double decoyRange()  { return instance == null ? 10.0 : instance.decoyRange.d(); }
    static double decoyChance() { return instance == null ? 0.5 : instance.decoyChance.d(); }
    static int    decoyInterval(){ return instance == null ? 40 : instance.decoyInterval.i(); }
    static double nudge()       { return instance == null ? 0.08 : instance.nudge.d(); }
    static double walkOutSpeed(){ return instance == null ? 1.2  : instance.walkOutSpeed.d(); }
    static boolean scaresAnimals(ScarecrowZones.Kind kind) {
        // Before construction only PLANTED scares animals, matching the declared defaults of true,
        // false and false.
        if (instance == null) return kind == ScarecrowZones.Kind.PLANTED;
        return switch (kind) {
            case PLANTED -> instance.plantedAnimals.on();
            case RIDER   -> instance.riderAnimals.on();
            case PLAYER  -> instance.playerAnimals.on();
        };
    }


    // PLACED — the scarecrow takes root at the face hit
    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        var level = hit.level();
        // With planting off the dart only sticks, and no zone appears.
        if (!plants.on()) return BlockOutcome.STICK;

        // create can return null, and the dart then sticks instead of being consumed.
        var scarecrow = MindEntities.SCARECROW.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (scarecrow == null) return BlockOutcome.STICK;

        var planted = hit.adjacent();
        // Feet plant on the top face, or rest on the middle of a side face.
        var feet = hit.face() == Direction.UP
                ? new Vec3(hit.location().x, planted.getY(), hit.location().z)
                : Vec3.atBottomCenterOf(planted);
        // Face the thrower as it unfolds
        // Or face random horizontal direction
        float yaw = hit.shooter() != null
                ? (float) (Math.toDegrees(Math.atan2(hit.shooter().getZ() - feet.z, hit.shooter().getX() - feet.x)) - 90.0)
                : hit.random().nextFloat() * 360.0F;
        // atan2 gives an angle from +X, and subtracting 90 turns it into a yaw where 0 faces +Z. A
        // shooter due +Z of the feet gives atan2(1, 0) = 90, so yaw 0, facing the shooter. Head
        // and body get the same yaw so all three agree from the first tick.
        scarecrow.snapTo(feet.x, feet.y, feet.z, yaw, 0);
        scarecrow.setYHeadRot(yaw);
        scarecrow.setYBodyRot(yaw);
        scarecrow.setLifetime(lifetime.i());
        scarecrow.setOwner(hit.shooter() != null ? hit.shooter().getUUID() : null);
        // Base max health is raised before setHealth, which clamps to the current max. With a
        // configured 10 and the attribute default of 6, the reverse order would leave the
        // scarecrow at 6.
        var maxHp = scarecrow.getAttribute(Attributes.MAX_HEALTH);

        if (maxHp != null) maxHp.setBaseValue(health.d());

        scarecrow.setHealth((float) health.d());
        scarecrow.startUnfolding(unfoldTicks.i());

        // A spawn spot that collides is retried once, a block higher. The entity is added either
        // way.
        if (!level.noCollision(scarecrow)) scarecrow.snapTo(feet.x, feet.y + 1.0, feet.z, yaw, 0);
        // The zone is registered after the entity is in the level. The entity's own tick would
        // also add it if it were missing.
        level.addFreshEntity(scarecrow);
        // Begins to tick and uphold its passive zone
        ScarecrowZones.put(scarecrow, plantedRadius.d(), ScarecrowZones.Kind.PLANTED);

        // Pitch varies between 0.9 and 1.1.
        if (unfoldSound.on())
            level.playSound(null, feet.x, feet.y, feet.z, FwipSounds.SCARECROW_UNFOLD.get(),
                    SoundSource.NEUTRAL, 1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);

        level.sendParticles(MindParticles.SCARECROW_STRAW.get(), feet.x, feet.y + 0.3, feet.z,
                strawParticles.i(), 0.2, 0.2, 0.2, 0.03);

        // CONSUMED is returned only once a scarecrow was actually spawned.
        return BlockOutcome.CONSUMED;
    }

    // ENTITY — the target carries the scarecrow as an effect
    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity target = hit.target();
        if (!target.isAlive()) return;

        // Players always get playerDuration. Other targets go through hit.duration with
        // riderDuration.
        int dur = target instanceof Player ? playerDuration.i() : hit.duration(riderDuration.i());
        // The amplifier is always 0.
        target.addEffect(new MobEffectInstance(effectHolder(), dur, 0), hit.shooter());
        if (unfoldSound.on())
            hit.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    FwipSounds.SCARECROW_UNFOLD.get(), SoundSource.NEUTRAL, 0.7F, 1.3F);
    }


    // ─── Carried zone — persists until the dart wears off ────────────────────────
    @Override
    public boolean effectTicksEvery(int tick, int amp) { return tick % 5 == 0; }

    /**
     * The zone appears as soon as the effect is added. effectTick only runs on ticks that are
     * multiples of 5, so a lost zone stays missing for a few ticks at most.
     */
    @Override
    public void effectAdded(LivingEntity entity, int amp) { zone(entity); }

    /**
     * Only non-player carriers get the rider visual. Players never have one, so effectEnded sends
     * them no straw burst.
     */
    private void zone(LivingEntity entity) {
        if (entity instanceof Player) {
            ScarecrowZones.put(entity, playerRadius.d(), ScarecrowZones.Kind.PLAYER);
        } else {
            ScarecrowZones.put(entity, riderRadius.d(), ScarecrowZones.Kind.RIDER);
            DartDataManager.setVisual(entity, VISUAL_RIDER, /* display value */ 1);
        }
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity entity, int amp) {
        // Re-register in case the zone store lost this entity mid-ride.
        if (!ScarecrowZones.has(entity)) zone(entity);
    }

    @Override // effect expired
    public void effectEnded(ServerLevel level, LivingEntity entity) {
        ScarecrowZones.remove(entity);
        // Rider mounts carry a persisted visual; drop it so the scarecrow doesn't float forever.
        if (DartDataManager.visual(entity, VISUAL_RIDER) != 0) {
            DartDataManager.clearVisual(entity, VISUAL_RIDER);
            // Two fewer straws than configured, never below 0: 10 gives 8, and 1 gives 0.
            level.sendParticles(MindParticles.SCARECROW_STRAW.get(), entity.getX(),
                    entity.getY() + entity.getBbHeight(), entity.getZ(),
                    Math.max(0, strawParticles.i() - 2), 0.15, 0.15, 0.15, 0.03);
        }
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MindParticles.SCARECROW_STRAW.get();
    }

    /**
     * This is the rider duration, though players hit directly get playerDuration instead.
     */
    @Override
    public int defaultDuration() {
        return riderDuration.i();
    }

    /** Give an amount of effect ticks. */
    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int tick, int amp) {
        // tick is the effect duration. amp is ignored, and the amplifier is always 0.
        target.addEffect(new MobEffectInstance(effectHolder(), tick, 0), shooter);
    }

}
