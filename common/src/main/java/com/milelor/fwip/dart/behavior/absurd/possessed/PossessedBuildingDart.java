/*
 * Turns a block struck by this dart into a pet entity, and holds the server and client settings
 * that the pet's other classes read through clamped accessors. A hit runs onHitBlock, then wake:
 * it refuses owners who already have a pet or a pending wake, starts a BuildingScan.Fill, and
 * steps it once with the per-tick scan budget. An unfinished scan goes to PendingWakes, and a
 * finished one goes through wakeFilled, which checks the block count and creates the entity.
 * possess follows the same path in one unbounded step. The static get and cfg resolve the live
 * instance; release and spit handlers find the owner's pet through PossessedRecords.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import static com.milelor.fwip.config.ConfigValue.Unit.BLOCKS_PER_TICK;
import static com.milelor.fwip.config.ConfigValue.Unit.DEGREES;
import static com.milelor.fwip.config.ConfigValue.Unit.TICKS;

/**
 * A dart that wakes the struck building into a pet following its owner.
 *
 * <p>Each player may own one pet at a time. Large buildings are scanned over several
 * ticks before the pet appears.
 */
public final class PossessedBuildingDart extends DartBehavior {

    /**
     * The possessed-building entity type: MISC category, no loot table, not summonable by command,
     * a 1×1 hitbox, a client tracking range of 10 chunks, and position updates sent every tick.
     */
    public static final RegistryEntry<EntityType<?>, EntityType<PossessedBuildingEntity>> BUILDING = Reg.keyed(
            Registries.ENTITY_TYPE, "possessed_building",
            key -> EntityType.Builder.of(PossessedBuildingEntity::new, MobCategory.MISC)
                    .noLootTable()
                    .noSummon()
                    .sized(1.0f, 1.0f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(key));

    // Waking: scanning and lifting the building.
    private final ConfigSpec.Builder wakeCfg = cfg.section("waking");
        /**
         * Fewest scanned blocks a wake accepts, from 1 to 4096; wakeFilled compares the finished
         * scan's block count against it.
         */
        private final ConfigValue.Int minBlocks   = wakeCfg.integer("minBlocks", 12, 1, 4096);
        /**
         * Read only through scanPerTick(), which floors it at 16 and yields to a live test
         * override; wake passes that value to the first fill.step.
         */
        private final ConfigValue.Int    scanPerTick   = wakeCfg.integer("scanBlocksPerTick", 2_048, 16, 1_048_576);
        /**
         * Read only through movePerTick(), floored at 16 there and replaced by a live test
         * override.
         */
        private final ConfigValue.Int    movePerTick   = wakeCfg.integer("moveBlocksPerTick", 2_048, 16, 1_048_576);
        /**
         * Read only through notifyPerTick(), floored at 16 there and replaced by a live test
         * override.
         */
        private final ConfigValue.Int    notifyPerTick = wakeCfg.integer("neighbourUpdatesPerTick", 4_096, 16, 1_048_576);
        /**
         * Its accessor floors it at 1,000, matching the configured minimum.
         */
        private final ConfigValue.Int    sitSearchBudget = wakeCfg.integer("sitSearchBudget", 2_000_000, 1_000, 1 << 30);
        /**
         * The accessor never returns less than 8 ticks.
         */
        private final ConfigValue.Int       wakeTicks        = wakeCfg.ticks("wakeTicks", 40);
        private final ConfigValue.Dbl          handWidth        = wakeCfg.blocks("liftHandWidth", 0.25);
        /**
         * Multiplies the footprint in legLength before the 0.5 offset and the min/max clamp.
         */
        private final ConfigValue.Dbl              legScale         = wakeCfg.number("legLengthPerFootprint", 0.3, 0.0, 4.0);
        private final ConfigValue.Dbl                  legMin           = wakeCfg.blocks("legLengthMin", 1.25);
        /**
         * If set below legMin, legLength uses legMin as the upper bound too, so every footprint
         * gets legMin.
         */
        private final ConfigValue.Dbl                      legMax           = wakeCfg.blocks("legLengthMax", 8.0);
        private final ConfigValue.Dbl                          shakeRange       = wakeCfg.blocks("screenShakeRange", 16.0);

    // The pet itself.
    private final ConfigSpec.Builder petCfg = cfg.section("the_pet");
        private final ConfigValue.Dbl    healthPerBlock      = petCfg.health("healthPerBlock", 2.0);
        /**
         * Its accessor floors it at 1.0, so the pet's health cap is never zero or negative.
         */
        private final ConfigValue.Dbl        maxHealth           = petCfg.health("maxHealth", 200.0);
        private final ConfigValue.Dbl           speed               = petCfg.number("speed", 0.20, 0.0, 2.0, BLOCKS_PER_TICK);
        private final ConfigValue.Dbl               stepUp              = petCfg.blocks("stepHeight", 1);
        private final ConfigValue.Dbl                  wadeDepth           = petCfg.blocks("wadeDepth", 1.5);
        private final ConfigValue.Dbl                      teleportAfter       = petCfg.blocks("teleportToOwnerBeyond", 48);
        /**
         * followStart() returns the larger of this and followStopGap; for example, a start of 2
         * with a stop of 3 yields 3, so the start gap is never below the stop gap.
         */
        private final ConfigValue.Dbl                          followStart         = petCfg.blocks("followStartGap", 6);
        private final ConfigValue.Dbl                              followStop          = petCfg.blocks("followStopGap", 3);
        private final ConfigValue.Dbl                                  biteDamage          = petCfg.health("biteDamage", 6);
        private final ConfigValue.Dbl                                      biteKnockback       = petCfg.number("biteKnockback", 0.40, 0.0, 8.0);
        private final ConfigValue.Dbl                                          biteReach           = petCfg.blocks("biteReach", 1.5);
        /**
         * Floored at 1 tick by biteCooldown().
         */
        private final ConfigValue.Int                                              biteCooldown        = petCfg.ticks("biteCooldown", 20);
    // How long between wags.
        private final ConfigValue.Int                                                wagEvery            = petCfg.ticks("wagEvery", 200);
        private final ConfigValue.Bool                                                   bites               = petCfg.bool("bitesEnemies", true);

    // Where it decides to put itself down, and how it sits once it has.
    private final ConfigSpec.Builder sitCfg = cfg.section("sitting");
        /**
         * Search radius for a place to sit, from 0 to 32 blocks; its accessor returns it
         * unclamped.
         */
        private final ConfigValue.Int                                                        sitSearch           = sitCfg.integer("sitSearchRadius", 8, 0, 32);
        private final ConfigValue.Int                                                            sitWalk             = sitCfg.ticks("sitWalkTimeout", 200);
        /**
         * Floored at 6 ticks by settleTicks().
         */
        private final ConfigValue.Int                                                                settleTicks         = sitCfg.ticks("settleTicks", 30);
        /**
         * Floored at 4 ticks by collapseTicks().
         */
        private final ConfigValue.Int                                                                    collapseTicks       = sitCfg.ticks("collapseTicks", 16);
        private final ConfigValue.Int                                                                        strayRadius         = sitCfg.integer("strayWanderRadius", 8, 0, 64);
        private final ConfigValue.Int                                                                    straySettle         = sitCfg.ticks("straySettlesAfter", 2_400);
        /**
         * Floored at 20 ticks by lostAfter().
         */
        private final ConfigValue.Int                                                                            lostAfter           = sitCfg.ticks("lostPetAfter", 200);

    // The steering wheel used to drive the building.
        private final ConfigSpec.Builder wheelCfg = cfg.section("steering_wheel");
        private final ConfigValue.Bool       wheelOn       = wheelCfg.bool("steeringWheel", true);
        /**
         * helmGrowTicks(), helmShrinkTicks() and helmMountTicks() each floor their value at 1
         * tick.
         */
        private final ConfigValue.Int            helmGrow      = wheelCfg.ticks("wheelGrowTicks", 24);
        private final ConfigValue.Int                helmShrink    = wheelCfg.ticks("wheelFoldTicks", 12);
        private final ConfigValue.Int                    helmMount     = wheelCfg.ticks("wheelMountTicks", 10);
        private final ConfigValue.Dbl               helmSpeed     = wheelCfg.number("helmSpeed", 0.25, 0.0, 4.0, BLOCKS_PER_TICK);
        private final ConfigValue.Dbl               helmReverse   = wheelCfg.multiplier("helmReverseFactor", 0.6);
        private final ConfigValue.Dbl               helmStrafe    = wheelCfg.multiplier("helmSidestepFactor", 0.5);
        private final ConfigValue.Dbl                   helmAccel     = wheelCfg.number("helmAcceleration", 0.025, 0.001, 4.0, BLOCKS_PER_TICK);
        private final ConfigValue.Dbl                       helmBrake     = wheelCfg.number("helmBraking", 0.04, 0.001, 4.0, BLOCKS_PER_TICK);
        // Per tick; the wheel spins at the house turn rate times the gear below.
        private final ConfigValue.Dbl                           helmTurn      = wheelCfg.number("helmTurnRate", 3.5, 0.0, 45.0, DEGREES);
        private final ConfigValue.Dbl                               helmTurnAccel = wheelCfg.number("helmTurnAcceleration", 0.6, 0.01, 45.0, DEGREES);
        /**
         * With the defaults, the house turns 3.5 degrees per tick, so the wheel spins 3.5 × 2.0 =
         * 7.0 degrees per tick.
         */
        private final ConfigValue.Dbl                                   helmGear      = wheelCfg.multiplier("wheelTurnsPerHouseTurn", 2.0);
        private final ConfigValue.Dbl                                       helmJump      = wheelCfg.number("helmJumpVelocity", 0.62, 0.0, 4.0, BLOCKS_PER_TICK);
        /**
         * Ticks spent crouching before a helm jump, from 1 to 40; helmJumpCrouch() also floors it
         * at 1.
         */
        private final ConfigValue.Int                                           helmCrouch    = wheelCfg.integer("helmJumpCrouchTicks", 4, 1, 40, TICKS);
        /**
         * Returned by helmJumpCooldown() without a floor, so zero is passed through.
         */
        private final ConfigValue.Int                                               helmJumpCooldown = wheelCfg.ticks("helmJumpCooldown", 10);

    // Sucking in mobs and spitting them back out.
    private final ConfigSpec.Builder suckCfg = cfg.section("suction_and_spit");
        private final ConfigValue.Bool           suctionOn        = suckCfg.bool("suction", true);
        private final ConfigValue.Dbl                suctionRange     = suckCfg.blocks("suctionRange", 12);
        private final ConfigValue.Dbl                    suctionPull      = suckCfg.number("suctionPull", 0.42, 0.0, 8.0, BLOCKS_PER_TICK);
        private final ConfigValue.Dbl                        suctionSwirl     = suckCfg.number("suctionSwirl", 0.22, 0.0, 8.0, BLOCKS_PER_TICK);
        /**
         * Configured between -1.0 and 1.0; suctionCone() returns it unchanged.
         */
        private final ConfigValue.Dbl                            suctionCone      = suckCfg.number("suctionFrontCone", 0.1, -1.0, 1.0);
        private final ConfigValue.Dbl                                swallowDistance  = suckCfg.blocks("swallowDistance", 0.6);
        private final ConfigValue.Int                                    suctionMemory    = suckCfg.ticks("suctionAttackerMemory", 200);
        /**
         * Cap on held mobs, from 0 to 64, returned unclamped by maxPrisoners().
         */
        private final ConfigValue.Int                                        maxPrisoners     = suckCfg.integer("maxPrisoners", 6, 0, 64);
        private final ConfigValue.Int                                            chainReel        = suckCfg.ticks("chainReelTicks", 12);
        private final ConfigValue.Dbl                                                spitSpeed        = suckCfg.number("spitSpeed", 1.5, 0.0, 8.0, BLOCKS_PER_TICK);
        private final ConfigValue.Dbl                                                    spitLift         = suckCfg.number("spitLift", 0.35, 0.0, 4.0, BLOCKS_PER_TICK);
        private final ConfigValue.Int                                                        spitInterval     = suckCfg.ticks("spitInterval", 5);
        private final ConfigValue.Dbl                                                                spitDamage       = suckCfg.health("spitDamage", 4.0d);
        private final ConfigValue.Dbl                                                                    spitImpactDamage = suckCfg.health("spitImpactDamage", 3.0d);
        /**
         * Returned by spitImpactTicks() with no floor, unlike spitInterval() and chainReelTicks(),
         * which are floored at 1.
         */
        private final ConfigValue.Int                                                                spitImpactTicks  = suckCfg.ticks("spitImpactTicks", 20);
    /**
     * Client-only settings in their own client config under the section "client". They are static,
     * so they are created when this class is first initialised, not per dart instance.
     */
    public static final class Client {
        private Client() {}

        /**
         * The config builder every client value below is registered on; it is created during class
         * initialisation, before those fields.
         */
        private static final ConfigSpec.Builder C = com.milelor.fwip.config.FwipConfig
                .client("possessed", "absurd", "possessed_building_dart").section("client");

        /**
         * Camera settings for helm driving, read as public statics by client code.
         */
        public static final ConfigValue.Dbl CAMERA_MARGIN = C.blocks("helmCameraMargin", 4.5);
        public static final ConfigValue.Dbl CAMERA_REACH = C.multiplier("helmCameraReach", 1.6);
        public static final ConfigValue.Int CAMERA_EASE = C.integer("helmCameraEaseTicks", 14, 1, 200, TICKS);
        /**
         * Release and regrip timings are bounded to 1–100 and 1–40 ticks respectively.
         */
        public static final ConfigValue.Int RELEASE_TICKS = C.integer("helmReleaseTicks", 9, 1, 100, TICKS);
        public static final ConfigValue.Int REGRIP_TICKS = C.integer("helmRegripTicks", 4, 1, 40, TICKS);
        /** Degrees the look tilts when mounting the wheel. */
        public static final ConfigValue.Dbl MOUNT_PITCH = C.number("helmMountPitch", 22.0, -90.0, 90.0, DEGREES);

        /**
         * An empty body: calling it is enough to make the JVM initialise Client, which registers
         * the static values above.
         */
        static void init() {}
    }

    /**
     * Sets the static fallback instance first, then initialises the helper classes and registers
     * the entity's attributes. From that point on, get() can return this object even if
     * DartBehaviors has not stored it.
     */
    public PossessedBuildingDart() {
        super(DartTypes.POSSESSED_BUILDING);
        instance = this;
        Client.init();
        PossessedSounds.init();
        PossessedParticles.init();
        // Links the BUILDING type to the entity's attribute builder; the entity needs these
        // attributes, such as health and speed, to be created.
        FwipRegistry.INSTANCE.registerAttributes(BUILDING, PossessedBuildingEntity::createAttributes);
        PossessedRecords.init();
        PossessedCommands.init();
        PossessedDoors.init();
        PossessedPayloads.register();
        PendingWakes.init();
        BuildingSync.init();
    }

    /**
     * Prefers the instance stored in DartBehaviors under this dart type, falls back to the most
     * recently constructed one, and returns null if neither exists.
     */
    public static @org.jspecify.annotations.Nullable PossessedBuildingDart get() {
        return DartBehaviors.get(DartTypes.POSSESSED_BUILDING) instanceof PossessedBuildingDart d ? d : instance;
    }
    // The most recently constructed one, used when DartBehaviors has none.
    private static @org.jspecify.annotations.Nullable PossessedBuildingDart instance;

    /**
     * The non-null form of get(), used when settings must be read; it throws IllegalStateException
     * if no dart was ever constructed.
     */
    static PossessedBuildingDart cfg() {
        PossessedBuildingDart d = get();
        if (d == null) throw new IllegalStateException("Possessed Building Dart not registered");
        return d;
    }
    // Test override for the per-tick budgets.
    private static volatile int testBudget;
    // The override lapses by itself once this time has passed.
    private static volatile long testBudgetUntil;

    /**
     * The accessors below read live config values on every call, so config changes take effect
     * without rebuilding the dart.
     */
    int minBlocks()     { return minBlocks.i(); }
    // Each budget has its own knob; a live test override replaces all three.
    int scanPerTick()   { int t = testBudget();
        // For example, with an override of 512 active, all three budgets return 512; once it
        // lapses, each returns its own config value raised to at least 16.
        return t > 0 ? t : Math.max(16, scanPerTick.i()); }
    int movePerTick()   { int t = testBudget();
        return t > 0 ? t : Math.max(16, movePerTick.i()); }
    int notifyPerTick() { int t = testBudget();
        return t > 0 ? t : Math.max(16, notifyPerTick.i()); }

    /** Overrides the per-tick budgets for the given number of milliseconds. */
    public static void testBudgets(int budget, int millis) {
        // A budget of zero or less never takes effect, because testBudget() only honours positive
        // values. The deadline is wall-clock time, not game ticks.
        testBudget = budget;
        testBudgetUntil = System.currentTimeMillis() + millis;
    }

    public static void testBudgetsOff() {
        // Only the budget is cleared; the stale deadline is harmless because a zero budget already
        // reads as "no override".
        testBudget = 0;
    }

    /** Zero once the override has lapsed. */
    private static int testBudget() {
        int t = testBudget;
        // Both the positive budget and the unexpired deadline must hold; for example, budget 64
        // with a deadline already passed returns 0.
        return t > 0 && System.currentTimeMillis() < testBudgetUntil ? t : 0;
    }

    /** Number of wakes still scanning. */
    public static int testPendingWakes() { return PendingWakes.count(); }
    int sitSearchBudget() { return Math.max(1_000, sitSearchBudget.i()); }
    int   wakeTicks() { return Math.max(8, wakeTicks.i()); }
    float handWidth() { return (float) handWidth.d(); }

    /** Leg length scaled by footprint, clamped to the configured range. */
    float legLength(int footprint) {
        // Example: footprint 10 gives 0.3 × 10 + 0.5 = 3.5, inside [1.25, 8], so 3.5. Footprint 30
        // gives 9.5, clamped to 8. Footprint 0 gives 0.5, raised to 1.25.
        double lo = legMin.d();
        // A min above the max wins instead of throwing.
        double hi = Math.max(lo, legMax.d());
        return (float) Math.max(lo, Math.min(hi, legScale.d() * footprint + 0.5));
    }
    public double shakeRange() { return shakeRange.d(); }

    double healthPerBlock() { return healthPerBlock.d(); }
    double maxHealth()      { return Math.max(1.0, maxHealth.d()); }
    double speed()          { return speed.d(); }
    double stepUp()         { return stepUp.d(); }
    double wadeDepth()      { return wadeDepth.d(); }

    double teleportAfter()  { return teleportAfter.d(); }
    /**
     * Returns followStop when followStart is smaller, keeping the start gap at least as wide as
     * the stop gap.
     */
    double followStart()    { return Math.max(followStop.d(), followStart.d()); }
    double followStop()     { return followStop.d(); }
    float  biteDamage()     { return (float) biteDamage.d(); }
    double biteKnockback()  { return biteKnockback.d(); }
    double biteReach()      { return biteReach.d(); }
    int    biteCooldown()   { return Math.max(1, biteCooldown.i()); }
    int    wagEvery()       { return Math.max(20, wagEvery.i()); }
    int    sitSearch()      { return sitSearch.i(); }
    int    sitWalk()        { return sitWalk.i(); }
    int    settleTicks()    { return Math.max(6, settleTicks.i()); }
    int    collapseTicks()  { return Math.max(4, collapseTicks.i()); }
    int    strayRadius()    { return strayRadius.i(); }
    int    straySettle()    { return straySettle.i(); }
    int    lostAfter()      { return Math.max(20, lostAfter.i()); }
    /**
     * Whether the pet bites enemies, from the bitesEnemies switch.
     */
    boolean bites()         { return bites.on(); }

    public boolean steeringWheel() { return wheelOn.on(); }

    public boolean suction() { return suctionOn.on(); }

    public int helmGrowTicks()        { return Math.max(1, helmGrow.i()); }
    public int helmShrinkTicks()      { return Math.max(1, helmShrink.i()); }
    public int helmMountTicks()       { return Math.max(1, helmMount.i()); }
    float      helmSpeed()            { return (float) helmSpeed.d(); }
    float      helmReverse()          { return (float) helmReverse.d(); }
    float      helmStrafe()           { return (float) helmStrafe.d(); }
    float      helmAccel()            { return (float) helmAccel.d(); }
    float      helmBrake()            { return (float) helmBrake.d(); }
    public float helmTurnRate()       { return (float) helmTurn.d(); }
    public float helmTurnAccel()      { return (float) helmTurnAccel.d(); }
    public float helmWheelGear()      { return (float) helmGear.d(); }
    float      helmJumpVelocity()     { return (float) helmJump.d(); }
    public int helmJumpCrouch()       { return Math.max(1, helmCrouch.i()); }
    /**
     * Every helm value is cast from double to float for the entity's movement code.
     */
    int        helmJumpCooldown()     { return helmJumpCooldown.i(); }

    public double suctionRange()   { return suctionRange.d(); }
    double        suctionPull()    { return suctionPull.d(); }
    double        suctionSwirl()   { return suctionSwirl.d(); }
    double        suctionCone()    { return suctionCone.d(); }
    double        swallowDistance(){ return swallowDistance.d(); }
    /**
     * Floored at 1 tick, as are chainReelTicks() and spitInterval() below.
     */
    int           suctionAttackerMemory() { return Math.max(1, suctionMemory.i()); }
    public int    maxPrisoners()   { return maxPrisoners.i(); }
    public int    chainReelTicks() { return Math.max(1, chainReel.i()); }
    double        spitSpeed()      { return spitSpeed.d(); }
    double        spitLift()       { return spitLift.d(); }
    int           spitInterval()   { return Math.max(1, spitInterval.i()); }
    float spitDamage()       { return (float) spitDamage.d(); }
    float spitImpactDamage() { return (float) spitImpactDamage.d(); }
    int   spitImpactTicks()  { return spitImpactTicks.i(); }

    /**
     * Gives tests access to the package-private biteReach().
     */
    public double biteReachForTests() { return biteReach(); }

    /**
     * Hitting an entity has no effect; only block hits wake a building.
     */
    @Override public void onHitEntity(DartHit hit) {}

    @Override protected @Nullable ParticleOptions immuneParticle() { return PossessedParticles.SPARK.get(); }

    /**
     * The effect has no duration; the dart's result is the summoned pet.
     */
    @Override public int defaultDuration() { return 0; }

    /**
     * Wakes the struck block's building. A fizzled wake returns STICK, so the dart stays where it
     * hit; a created pet or a pending scan returns CONSUMED.
     */
    @Override public BlockOutcome onHitBlock(DartBlockHit hit) {
        // Without a shooter the hit location stands in for its eyes.
        Entity shooter = hit.shooter();
        Vec3 near = shooter != null ? shooter.getEyePosition() : hit.location();
        Wake w = wake(hit.level(), hit.pos(), shooter, near, hit.location());
        // A pending scan counts as success here even though it may still fizzle later, when the
        // scan finishes.
        return w.fizzled() ? BlockOutcome.STICK : BlockOutcome.CONSUMED;
    }

    /// Outcome of a wake: the pet, a scan still pending, or neither (fizzled).
    public record Wake(@org.jspecify.annotations.Nullable PossessedBuildingEntity pet, boolean pending) {
        /**
         * One shared instance for every failed wake, since its fields never vary.
         */
        static final Wake FIZZLED = new Wake(null, false);
        /**
         * A pending wake has no pet yet but is not a fizzle.
         */
        public boolean fizzled() { return pet == null && !pending; }
    }

    /**
     * Starts a wake that is spread over ticks. It returns the pet, a pending marker when the scan
     * needs more ticks, or FIZZLED.
     */
    public Wake wake(net.minecraft.server.level.ServerLevel level, BlockPos pos,
                     @org.jspecify.annotations.Nullable Entity shooter, Vec3 near, Vec3 fizzleAt) {
        // Shooters that are not players get no owner, so the one-pet check is skipped for them.
        Player owner = shooter instanceof Player p ? p : null;
        // One pet per player.
        if (owner != null && ownerHasPet(level.getServer(), owner.getUUID())) {
            fizzle(level, fizzleAt, owner, alreadyOwned()); return Wake.FIZZLED;
        }
        // A null fill is reported as "too small" with a count of 0.
        BuildingScan.Fill fill = BuildingScan.Fill.start(level, pos, shooter, near);
        if (fill == null) {
            fizzle(level, fizzleAt, owner,
                    Component.translatable("fwip.possessed_building.fizzle.too_small", 0, minBlocks()));
            return Wake.FIZZLED;
        }
        // Too big to finish this tick: PendingWakes keeps scanning.
        if (!fill.step(scanPerTick())) {
            // The unfinished fill is handed over with its owner; from then on ownerHasPet sees
            // this owner through PendingWakes.
            PendingWakes.add(fill, owner, pos);
            return new Wake(null, true);
        }
        // The finished scan can still fizzle in wakeFilled, which then returns null.
        PossessedBuildingEntity pet = wakeFilled(level, fill, owner, pos, fizzleAt);
        return pet == null ? Wake.FIZZLED : new Wake(pet, false);
    }

    /// Summons the pet from a finished scan, or fizzles if the building is too small.
    @org.jspecify.annotations.Nullable PossessedBuildingEntity wakeFilled(
            net.minecraft.server.level.ServerLevel level, BuildingScan.Fill fill,
            @org.jspecify.annotations.Nullable Player owner,
            BlockPos hit, Vec3 fizzleAt) {
        // Finishing the fill turns the scanned data into the block list and footprint the entity
        // wakes from.
        BuildingScan.Result scan = fill.finish();
        // Example: with minBlocks at 12, a scan of 8 blocks fizzles, and the message receives 8
        // and 12.
        if (scan.blocks().size() < minBlocks()) {
            fizzle(level, fizzleAt, owner, Component.translatable("fwip.possessed_building.fizzle.too_small",
                    scan.blocks().size(), minBlocks()));
            return null;
        }
        PossessedBuildingEntity pet = BUILDING.get().create(level, EntitySpawnReason.TRIGGERED);
        // If the entity cannot be created, this returns null without particles, sound or message.
        if (pet == null) return null;
        // The pet receives the scan, its owner, the fill's reference point and the struck block.
        pet.wake(level, scan, owner, fill.near, hit);
        return pet;
    }

    /**
     * Wakes synchronously, finishing the whole scan in one call.
     */
    public @org.jspecify.annotations.Nullable PossessedBuildingEntity possess(net.minecraft.server.level.ServerLevel level, BlockPos pos,
            @org.jspecify.annotations.Nullable Entity shooter, Vec3 near, Vec3 fizzleAt) {
        // Applies the same owner and start checks as wake, but never hands work to PendingWakes.
        Player owner = shooter instanceof Player p ? p : null;
        if (owner != null && ownerHasPet(level.getServer(), owner.getUUID())) {
            fizzle(level, fizzleAt, owner, alreadyOwned());
            return null;
        }
        BuildingScan.Fill fill = BuildingScan.Fill.start(level, pos, shooter, near);
        if (fill == null) {
            fizzle(level, fizzleAt, owner,
                    Component.translatable("fwip.possessed_building.fizzle.too_small", 0, minBlocks()));
            return null;
        }
        // Uses Integer.MAX_VALUE as the budget in place of scanPerTick(); the step result is not
        // checked before finishing.
        fill.step(Integer.MAX_VALUE);
        return wakeFilled(level, fill, owner, pos, fizzleAt);
    }

    /// Whether this owner has a recorded pet or one still waking.
    public static boolean ownerHasPet(net.minecraft.server.MinecraftServer server, UUID owner) {
        // Counting pending wakes makes a second dart fired during a long scan fizzle as "already
        // owned".
        return PossessedRecords.get(server).ownerHasPet(owner) || PendingWakes.has(owner);
    }

    /// What [#releaseOwned] did.
    public enum Released { NOW, WHEN_LOADED, WAKING_STOPPED, NONE }

    /// Stops a pending wake, releases a loaded pet, or marks the pet for release once it loads.
    public static Released releaseOwned(MinecraftServer server, UUID owner) {
        // Checked in order: pending scan, then loaded pet, then the stored record; the first match
        // wins.
        if (PendingWakes.cancel(owner)) return Released.WAKING_STOPPED;
        PossessedBuildingEntity pet = petOf(server, owner);
        if (pet != null) {
            pet.release();
            return Released.NOW;
        }
        // Used when the recorded pet is not loaded; a false result means there was no record to
        // mark.
        return PossessedRecords.get(server).releaseWhenLoaded(owner)
                ? Released.WHEN_LOADED : Released.NONE;
    }

    /// The release key.
    static void releaseByKey(ServerPlayer player) {
        // Runs the release and reports the outcome to the player as an overlay message.
        Released r = releaseOwned(player.level().getServer(), player.getUUID());
        String key = switch (r) {
            case NOW -> "fwip.possessed_building.key.released";
            case WHEN_LOADED ->"fwip.possessed_building.key.released_later";
            case WAKING_STOPPED -> "fwip.possessed_building.key.waking_stopped";
            case NONE -> "fwip.possessed_building.key.none";
        };
        player.sendOverlayMessage(Component.translatable(key));
    }

    /** The spit key: spits out everything held. */
    static void spitByKey(ServerPlayer player) {
        // Works only on a loaded, living pet; an unloaded pet gets the same "none" message as no
        // pet at all.
        PossessedBuildingEntity pet = petOf(player.level().getServer(), player.getUUID());
        if (pet == null) { player.sendOverlayMessage(Component.translatable("fwip.possessed_building.key.none"));
            return; }
        // spitAll returns false when nothing was held, which produces the empty message.
        if (!pet.suction().spitAll()) {
            player.sendOverlayMessage(Component.translatable("fwip.possessed_building.spit.empty"));
        }
    }

    /** The one-pet message, naming the release key. */
    static Component alreadyOwned() {
        // The keybind component shows whichever key the player has bound to release.
        return Component.translatable("fwip.possessed_building.fizzle.already_owned",
                Component.keybind("key.fwip.release_building"));
    }
    static void fizzle(net.minecraft.server.level.ServerLevel level, Vec3 at, @org.jspecify.annotations.Nullable Player who, Component why) {
        // Ten particles with a spread of 0.2 on each axis and a speed of 0.02.
        level.sendParticles(PossessedParticles.FIZZLE.get(), at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.02);
        // A null player argument plays the sound to every nearby player, the shooter included.
        level.playSound(null, at.x, at.y, at.z, PossessedSounds.FIZZLE.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        // The message reaches only server players; other shooters and null get just the particles
        // and sound.
        if (who instanceof ServerPlayer sp) sp.sendOverlayMessage(why);
    }

    public static List<? extends PossessedBuildingEntity> all(net.minecraft.server.level.ServerLevel level) {
        // Only loaded entities in the given level are returned, and dead ones are filtered out.
        return level.getEntities(BUILDING.get(), e -> e.isAlive());
    }

    /// Finds the owner's live pet, by its recorded id, in any loaded level.
    public static @org.jspecify.annotations.Nullable PossessedBuildingEntity petOf(MinecraftServer server, UUID owner) {
        // Looks up the recorded pet id, then searches each loaded level. It returns null when
        // there is no record, or when the entity is unloaded or dead.
        Optional<UUID> id = PossessedRecords.get(server).petOf(owner);
        if (id.isEmpty()) return null;
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id.get()) instanceof PossessedBuildingEntity pet && pet.isAlive()) return pet;
        }
        return null;
    }
}
