package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Shape;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** At night the dart lifts its target up to a star. Stars from the same shooter join into a
 *  constellation; a finished one summons something for the shooter, and after a countdown its
 *  stars fall as meteors. */
public final class ConstellationDart extends DartBehavior {
    public static final String STATE = "fwip:constellation";
    public static final String VISUAL = "fwip:constellation";
    public static final String LILY_OWNER = "fwip:constellation_dart";
    private static final String HOLD = "fwip:constellation";
    public static final Identifier FX_SUMMON = Fwip.id("constellation_summon");
    public static final Identifier FX_FIZZLE = Fwip.id("constellation_fizzle");
    public static final Identifier FX_SPLASH = Fwip.id("meteor_splash");

    /** The point of light that rises to a thrown host and draws itself into a constellation. */
    public static final RegistryEntry<EntityType<?>, EntityType<ConstellationStar>> STAR = Reg.keyed(Registries.ENTITY_TYPE, "constellation_star",
            key -> EntityType.Builder.of(ConstellationStar::new, MobCategory.MISC).noLootTable().noSummon()
                    .sized(0.5F, 0.5F).clientTrackingRange(16).updateInterval(2).build(key));

    /** What the bow constellation drops on the shooter's target. */
    public static final RegistryEntry<EntityType<?>, EntityType<StarArrow>> ARROW = Reg.keyed(Registries.ENTITY_TYPE, "star_arrow",
            key -> EntityType.Builder.of(StarArrow::new, MobCategory.MISC).noLootTable().noSummon().sized(0.6F, 2.5F)
                    .clientTrackingRange(16).updateInterval(1).build(key));

    /** The tamed wolf the hound constellation summons. */
    public static final RegistryEntry<EntityType<?>, EntityType<StarHound>> HOUND = Reg.keyed(Registries.ENTITY_TYPE, "star_hound",
            key -> EntityType.Builder.of(StarHound::new, MobCategory.MISC).noLootTable().sized(0.6F, 0.85F)
                    .eyeHeight(0.68F).clientTrackingRange(10).build(key));

    /** The frog the frog constellation summons. */
    public static final RegistryEntry<EntityType<?>, EntityType<StarFrog>> FROG = Reg.keyed(Registries.ENTITY_TYPE, "star_frog",
            key -> EntityType.Builder.of(StarFrog::new, MobCategory.MISC).noLootTable().sized(1.2F, 1.1F)
                    .eyeHeight(0.8F).passengerAttachments(new float[] { 1.05F }).clientTrackingRange(10).build(key));

    /** Rock thrown out by a meteor impact. */
    public static final RegistryEntry<EntityType<?>, EntityType<MeteorDebris>> DEBRIS = Reg.keyed(Registries.ENTITY_TYPE, "meteor_debris",
            key -> EntityType.Builder.of(MeteorDebris::new, MobCategory.MISC).noLootTable().noSummon().noSave()
                    .sized(0.45F, 0.45F).clientTrackingRange(10).updateInterval(5).build(key));

    /** The glowing lily path the lily constellation lays. */
    public static final RegistryEntry<Block, StarLilyBlock> STAR_LILY = Reg.block("star_lily", StarLilyBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).instabreak()
                    .sound(SoundType.LILY_PAD).noOcclusion().lightLevel(s -> 10).emissiveRendering(s -> true)
                    .pushReaction(PushReaction.DESTROY).noLootTable());

    private static @Nullable ConstellationDart instance;

    // Lift
    private final ConfigSpec.Builder starCfg = cfg.section("constellation_star");
    private final ConfigValue.Dbl lift = starCfg.blocks("liftHeight", 40);
    private final ConfigValue.Int riseTicks = starCfg.integer("riseTicks", 60, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl minSky = starCfg.blocks("minSky", 10);
    private final ConfigValue.Int nightStart = starCfg.integer("nightStart", 13000, 0, 23999);
    private final ConfigValue.Int dawnTime = starCfg.integer("dawnTime", 23000, 0, 23999);
    private final ConfigValue.Dbl starSize = starCfg.number("starSize", 3, 0.5, 16, ConfigValue.Unit.BLOCKS);

    // Building the shape
    private final ConfigSpec.Builder buildCfg = cfg.section("constellation_building");
    /** Off: a new constellation fills in all of its points at once instead of one star per hit. */
    private final ConfigValue.Bool starByStar = buildCfg.bool("starByStar", true);
    /** Whether a random pick may choose the sword shape. */
    private final ConfigValue.Bool swordPick = buildCfg.bool("swordRandomPick", true);
    /** Size a shape is scaled to, in blocks. */
    private final ConfigValue.Dbl span = buildCfg.blocks("constellationSpan", 30);
    private final ConfigValue.Int formTicks = buildCfg.integer("formTicks", 12, 1, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl flySpeed = buildCfg.number("flySpeed", 0.8, 0.05, 8, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** Bounds on how long a joining star flies to its place. */
    private final ConfigValue.Int minFlyTicks = buildCfg.integer("minFlyTicks", 30, 1, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int maxFlyTicks = buildCfg.integer("maxFlyTicks", 120, 1, 2400, ConfigValue.Unit.TICKS);
    /** Farthest a target may be from the next free point and still join the open constellation. */
    private final ConfigValue.Dbl joinRange = buildCfg.blocks("joinRange", 128);
    /** Shining constellations per shooter; reaching it makes the oldest fall. */
    private final ConfigValue.Int maxConstellations = buildCfg.integer("maxConstellations", 4, 1, 64);

    // What a finished constellation summons
    private final ConfigSpec.Builder summonCfg = cfg.section("constellation_summons");
    private final ConfigValue.Bool bowSummon = summonCfg.bool("bowSummon", true);
    private final ConfigValue.Bool houndSummon = summonCfg.bool("houndSummon", true);
    private final ConfigValue.Bool frogSummon = summonCfg.bool("frogSummon", true);
    private final ConfigValue.Bool crownSummon = summonCfg.bool("crownSummon", true);
    private final ConfigValue.Bool lilySummon = summonCfg.bool("lilySummon", true);
    private final ConfigValue.Dbl arrowDamage = summonCfg.health("bowDamage", 10);
    private final ConfigValue.Int arrowFall = summonCfg.integer("bowFallTicks", 30, 1, 400, ConfigValue.Unit.TICKS);
    /** How far the bow looks along the shooter's aim for a target. */
    private final ConfigValue.Dbl crosshairRange = summonCfg.blocks("bowRange", 128);
    /** Frog leap distance, and the upward speed it leaps with. */
    public final ConfigValue.Dbl frogLeap = summonCfg.blocks("frogLeap", 30);
    public final ConfigValue.Dbl frogLift = summonCfg.number("frogLeapLift", 1.3, 0.1, 8, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Int bellRadius = summonCfg.integer("crownBellRadius", 256, 1, 1024, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Int fireworksPerBell = summonCfg.integer("crownFireworksPerBell", 3, 0, 16);
    private final ConfigValue.Int lilyLength = summonCfg.integer("lilyLength", 32, 1, 128, ConfigValue.Unit.BLOCKS);
    /** Width of the lily path. */
    private final ConfigValue.Int lilyWidth = summonCfg.integer("lilyWidth", 3, 1, 9, ConfigValue.Unit.BLOCKS);
    /** Extra ticks lilies stay past dawn. */
    private final ConfigValue.Int ledgerMargin = summonCfg.integer("ledgerMargin", 200, 1, 72000, ConfigValue.Unit.TICKS);

    // Meteors
    private final ConfigSpec.Builder meteorCfg = cfg.section("meteors");
    private final ConfigValue.Bool meteors = meteorCfg.bool("meteors", true);
    /** Ticks from completion until the stars fall; each star adds its own random stagger. */
    private final ConfigValue.Int meteorTimer = meteorCfg.integer("meteorTimer", 600, 0, 72000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int meteorStagger = meteorCfg.integer("meteorStagger", 40, 0, 1200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int igniteTicks = meteorCfg.integer("igniteTicks", 30, 0, 600, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl meteorAngle = meteorCfg.number("meteorAngle", 20, 0, 60, ConfigValue.Unit.DEGREES);
    private final ConfigValue.Dbl meteorStartSpeed = meteorCfg.number("meteorStartSpeed", 0.3, 0.01, 8, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl meteorAccel = meteorCfg.number("meteorAcceleration", 0.15, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl meteorMaxSpeed = meteorCfg.number("meteorMaxSpeed", 3.5, 0.1, 16, ConfigValue.Unit.BLOCKS_PER_TICK);
    /** Explosion power of each meteor impact. */
    private final ConfigValue.Dbl explosionPower = meteorCfg.number("explosionPower", 5, 0, 20);
    private final ConfigValue.Dbl explosionDamage = meteorCfg.multiplier("explosionDamage", 1);
    private final ConfigValue.Dbl explosionKnockback = meteorCfg.multiplier("explosionKnockback", 1);
    /** Whether meteor impacts hit players. */
    private final ConfigValue.Bool hitPlayers = meteorCfg.bool("meteorsHitPlayers", false);

    // Craters
    private final ConfigSpec.Builder craterCfg = cfg.section("meteor_craters");
    private final ConfigValue.Bool craters = craterCfg.bool("craters", true);
    private final ConfigValue.Bool scorch = craterCfg.bool("scorchedGround", true);
    private final ConfigValue.Bool fire = craterCfg.bool("craterFire", true);
    private final ConfigValue.Bool debris = craterCfg.bool("debris", true);
    /** Multiplies every crater size. */
    private final ConfigValue.Dbl craterScale = craterCfg.multiplier("craterScale", 1);
    private final ConfigValue.Dbl craterRadius = craterCfg.blocks("craterRadius", 4.5);
    private final ConfigValue.Dbl craterDepth = craterCfg.blocks("craterDepth", 2.2);
    private final ConfigValue.Dbl rimHeight = craterCfg.blocks("craterRimHeight", 1.0);
    private final ConfigValue.Dbl rimWidth = craterCfg.blocks("craterRimWidth", 2.5);
    private final ConfigValue.Dbl roughness = craterCfg.number("craterRoughness", 0.15, 0, 0.9);
    private final ConfigValue.Dbl scorchRadius = craterCfg.blocks("scorchRadius", 8);
    /** Highest blast resistance a crater may remove. */
    private final ConfigValue.Dbl maxResistance = craterCfg.number("craterMaxResistance", 50, 0, 1e7);
    private final ConfigValue.Dbl fireChance = craterCfg.chance("fireChance", 0.25);
    /** 0 leaves removed blocks gone; otherwise the ledger restores them after this many ticks. */
    private final ConfigValue.Int restoreTicks = craterCfg.integer("craterRestoreTicks", 0, 0, 1728000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int debrisCount = craterCfg.integer("debrisCount", 10, 0, 64);
    private final ConfigValue.Dbl debrisSpeed = craterCfg.number("debrisSpeed", 0.9, 0, 4, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl debrisDamage = craterCfg.health("debrisDamage", 3);

    // Client effects
    private final ConfigSpec.Builder fxCfg = cfg.section("meteor_effects");
    private final ConfigValue.Dbl shakeRange = fxCfg.blocks("shakeRange", 48);
    private final ConfigValue.Dbl fxRange = fxCfg.blocks("impactFxRange", 96);

    /** Constellations being built or shining, per level, by group id. */
    private final Map<ServerLevel, Map<UUID, Group>> groups = new IdentityHashMap<>();
    private long seq;

    public static final class Group {
        public final UUID id;
        public final @Nullable UUID shooter;
        public final Set<ConstellationStar> stars = new LinkedHashSet<>();
        /**
         * Starts at Long.MAX_VALUE so the first star registered sets it through Math.min.
         */
        long created = Long.MAX_VALUE;
        /** The plan it was started with, used for stars that join later. */
        @Nullable Plan plan;

        Group(UUID id, @Nullable UUID shooter) {
            this.id = id;
            this.shooter = shooter;
        }

        public List<ConstellationStar> sorted() {
            List<ConstellationStar> l = new ArrayList<>(stars);
            l.sort(Comparator.comparingInt(ConstellationStar::point));
            return l;
        }

        /** True while none of its stars has begun to fall (igniting or falling). */
        public boolean shining() {
            for (ConstellationStar s : stars)
                if (s.phase() == ConstellationStar.IGNITING || s.phase() == ConstellationStar.FALLING) return false;
            return true;
        }

        public @Nullable ConstellationStar at(int point) {
            for (ConstellationStar s : stars) if (s.point() == point && !s.isRemoved()) return s;
            return null;
        }

        public @Nullable ConstellationStar any() {
            for (ConstellationStar s : stars) if (!s.isRemoved()) return s;
            return null;
        }

        /** The shape id every star of the group carries. */
        public String shapeId() {
            ConstellationStar s = any();
            return s == null ? "" : s.shape;
        }

        public ConstellationShapes.@Nullable Shape shape() {
            String id = shapeId();
            if (id.isEmpty()) return null;
            Identifier parsed = Identifier.tryParse(id);
            return parsed == null ? null : ConstellationShapes.get(parsed);
        }

        public boolean complete() {
            for (ConstellationStar s : stars) if (s.summoned) return true;
            return false;
        }

        /** Whether another constellation was started in its place before it was finished. */
        public boolean abandoned() {
            for (ConstellationStar s : stars) if (s.abandoned) return true;
            return false;
        }

        /** Whether a new star may still join: a known shape, not finished or given up, none
         *  falling, none reached by dawn, and a free point left. */
        public boolean open() {
            Shape sh = shape();
            // A group whose shape id is unknown or empty is never open.
            if (sh == null || complete() || abandoned() || !shining()) return false;
            for (ConstellationStar s : stars) if (s.dawned) return false;
            return nextFree(sh) >= 0;
        }

        /** The lowest point of the shape with no star yet, or -1. */
        public int nextFree(Shape sh) {
            for (int i = 0; i < sh.points().size(); i++) if (at(i) == null) return i;
            return -1;
        }
    }

    /** Settings a constellation is built and falls with, taken when it is started. heading is
     *  the xz course of the fall in radians, or NaN for a random one; flyTicks at 0 uses the
     *  default flight time. */
    public record Plan(@Nullable Identifier shape, double span, int formTicks, int timer, int stagger,
            int igniteTicks, double angle, double heading, float power, float craterScale, int debrisCount,
            float debrisSpeed, int flyTicks, StarSword.@Nullable Settings sword) {
        public Plan withShape(@Nullable Identifier s) {
            return new Plan(s, span, formTicks, timer, stagger, igniteTicks, angle, heading, power, craterScale, debrisCount, debrisSpeed, flyTicks, sword);
        }
        public Plan withSpan(double s) {
            return new Plan(shape, s, formTicks, timer, stagger, igniteTicks, angle, heading, power, craterScale, debrisCount, debrisSpeed, flyTicks, sword);
        }
        public Plan withSword(StarSword.@Nullable Settings s) {
            return new Plan(shape, span, formTicks, timer, stagger, igniteTicks, angle, heading, power, craterScale, debrisCount, debrisSpeed, flyTicks, s);
        }
    }

    public ConstellationDart() {
        super(DartTypes.CONSTELLATION);
        registerEffect(MobEffectCategory.NEUTRAL, 0xFFF3A8);
        // The static instance lets Starbound and other callers reach the config without a
        // reference.
        instance = this;
        DartStates.register(STATE, Starbound.CODEC);
        ConstellationShapes.init();
        MeteorScorch.init();
        StarSword.init();
        // Attributes for the summoned mobs.
        FwipRegistry.INSTANCE.registerAttributes(HOUND, Wolf::createAttributes);
        FwipRegistry.INSTANCE.registerAttributes(FROG, StarFrog::createAttributes);

        // Groups are keyed by level identity, so they are cleared when the server stops.
        FwipServerHooks.onServerStopped(s -> groups.clear());

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("constellation")
                .then(Commands.literal("check").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> check(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("fall").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> fallCommand(c.getSource(), EntityArgument.getPlayer(c, "player"), false))
                        .then(Commands.literal("instant").executes(c ->
                                fallCommand(c.getSource(), EntityArgument.getPlayer(c, "player"), true)))))
                .then(Commands.literal("fill").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> fillCommand(c.getSource(), EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("make").then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("shape", IdentifierArgument.id()).suggests(SHAPE_IDS)
                                .executes(c -> makeCommand(c, null))
                                .then(Commands.argument("shooter", EntityArgument.entity())
                                        .executes(c -> makeCommand(c, EntityArgument.getEntity(c, "shooter")))))))
                .then(Commands.literal("swing").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> swingCommand(c.getSource(),
                                EntityArgument.getPlayer(c, "player")))))
        );
    }

    private static final SuggestionProvider<CommandSourceStack> SHAPE_IDS = (c, b)
            -> SharedSuggestionProvider.suggestResource(ConstellationShapes.all().keySet(), b);

    /** When set, overrides the clock's answer to whether it is night. */
    public static @Nullable Boolean testNight;

    public static @Nullable ConstellationDart get() { return instance; }

    /** The plan a hit uses when nothing else is asked for, read from the config now. */
    public Plan defaultPlan() {
        return new Plan(null, span.d(), formTicks.i(), meteorTimer.i(), meteorStagger.i(),
                igniteTicks.i(), meteorAngle.d(), Double.NaN, (float) explosionPower.d(),
                (float) craterScale.d(), debrisCount.i(), (float) debrisSpeed.d(), 0, null);
    }

    public double meteorAcceleration() { return meteorAccel.d(); }
    public double meteorMaxSpeed() { return meteorMaxSpeed.d(); }
    public double meteorStartSpeed() { return meteorStartSpeed.d(); }

    // ---- day and night ----------------------------------------------------------

    /** Time of day in 0..23999, or {@code -1} where the level has a fixed time or no clock. */
    public static long dayTime(Level level) {
        if (level.dimensionType().hasFixedTime() || level.dimensionType().defaultClock().isEmpty()) return -1;
        // floorMod keeps a negative clock time in range as well.
        return Math.floorMod(level.getDefaultClockTime(), 24000);
    }

    /** Night by the clock, unless {@link #testNight} says otherwise. */
    public boolean isNight(Level level) {
        if (testNight != null) return testNight;
        return nightAt(level);
    }

    /** Night by the clock alone, in a level with skylight. */
    public boolean nightAt(Level level) {
        long t = dayTime(level);
        return t >= 0 && level.dimensionType().hasSkyLight() && nightAtTime(t);
    }

    public boolean nightAtTime(long t) {
        int a = nightStart.i(), b = dawnTime.i();
        // When nightStart <= dawnTime, night is the span between them; with the defaults that is
        // 13000 to 22999. Otherwise night wraps past midnight: 20000 and 2000 give t >= 20000 or t
        // < 2000. Equal values give an empty span, so it is never night.
        return a <= b ? t >= a && t < b : t >= a || t < b;
    }

    /** Ticks until dawnTime comes round, 0 where the level has no clock. */
    public int ticksUntilDawn(Level level) {
        long t = dayTime(level);
        if (t < 0) return 0;
        // floorMod keeps the result in 0..23999. With dawn at 23000: t = 13000 gives 10000, t =
        // 23500 gives 23500, and t = 23000 gives 0.
        return (int) Math.floorMod(dawnTime.i() - t, 24000L);
    }

    // ---- arming ------------------------------------------------------

    @Override
    public void onHitEntity(DartHit hit) {
        LivingEntity t = hit.target();
        if (!t.isAlive()) return;
        // Players are never lifted.
        if (hit.targetIsPlayer()) { controlBlocked(hit); return; }
        // A target that gets no star shows the fizzle instead.
        if (star(hit.level(), t, hit.shooter(), null, defaultPlan()) == null) fizzle(hit.level(), t);
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        if (target.level() instanceof ServerLevel level && star(level, target, shooter, null, defaultPlan()) == null)
            fizzle(level, target);
    }

    @Override
    public int defaultDuration() { return 0; }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return AbsurdTerrain.STAR_TWINKLE_PARTICLE.get();
    }

    /** Makes the target's constellation fall now. */
    @Override
    public boolean trigger(LivingEntity target) {
        ConstellationStar s = starOf(target);
        if (s == null || !(target.level() instanceof ServerLevel level)) return false;
        Group g = group(level, s.group);
        // A star with no known group just has its own fall set to now.
        if (g == null) {
            s.fallAt = level.getGameTime();
            return true;
        }
        // The return is true only if at least one star was set to fall.
        return fallNow(level, g, false) > 0;
    }

    /** Shows that no star could be made for the target. */
    void fizzle(ServerLevel level, LivingEntity t) {
        level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), t.getX(), t.getY() + t.getBbHeight() * 0.7,
                t.getZ(), 6, t.getBbWidth() * 0.4, 0.2, t.getBbWidth() * 0.4, 0.01);
        level.playSound(null, t.getX(), t.getY(), t.getZ(), AbsurdTerrain.STAR_FIZZLE.get(),
                SoundSource.NEUTRAL, 0.7F, 1.4F);
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(t, new DartFxPayload(FX_FIZZLE, t.getId(), -1, t.position(), Vec3.ZERO, 0));
    }

    // ---- the star ----------------------------------------------------

    /** Lifts t to a new star, joining the shooter's open constellation when it can. Null when
     *  it is day, t already has a star, or there is too little sky above it. */
    public @Nullable ConstellationStar star(ServerLevel level, LivingEntity t, @Nullable Entity shooter,
            @Nullable Identifier only, Plan plan) {
        // A host carries at most one star at a time.
        if (!isNight(level) || DartDataManager.state(t, STATE, Starbound.class) != null) return null;
        double room = skyRoom(level, t);
        if (room < minSky.d()) return null;
        UUID shooterId = shooter != null ? shooter.getUUID() : null;
        // Join the shooter's open constellation when the shape matches and its next point is in reach.
        Identifier wanted = only != null ? only : plan.shape();
        Group open = shooterId == null ? null : openOf(level, shooterId);
        if (open != null) {
            Shape sh = open.shape();
            // A null wanted shape matches any open constellation.
            boolean sameShape = wanted == null || wanted.toString().equals(open.shapeId());
            if (sh != null && sameShape) {
                int next = open.nextFree(sh);
                Vec3 dest = next < 0 ? null : place(level, open, sh, next);
                // A join needs the next point within joinRange of the host's middle and its chunk
                // loaded. Otherwise the open group is abandoned below and a new one starts.
                if (dest != null && dest.distanceTo(middle(t)) <= joinRange.d()
                        && level.hasChunkAt(BlockPos.containing(dest)))
                    return join(level, open, sh, next, dest, t, shooter);
            }
            // Otherwise the open one is given up and a new one starts.
            abandon(open);
        }
        return start(level, t, shooter, wanted, plan, room);
    }

    /** The shooter's newest open constellation, if any. */
    public @Nullable Group openOf(ServerLevel level, UUID shooter) {
        Group best = null;
        for (Group g : groupsOf(level, shooter))
            if (g.open()) best = g;
        return best;
    }

    private static void abandon(Group g) {
        for (ConstellationStar s : g.stars) s.abandoned = true;
    }

    private static Vec3 middle(LivingEntity t) { return new Vec3(t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ()); }

    private @Nullable ConstellationStar start(ServerLevel level, LivingEntity t, @Nullable Entity shooter,
            @Nullable Identifier shapeId, Plan plan, double room) {
        RandomSource random = FwipRandom.get(level);
        // The requested shape, else a random pick that leaves out the sword unless allowed.
        Map.Entry<Identifier, Shape> picked;
        if (shapeId != null) {
            Shape sh = ConstellationShapes.get(shapeId);
            picked = sh == null ? null : Map.entry(shapeId, sh);
        } else if (swordPick.on()) {
            picked = ConstellationShapes.pick(random);
        } else {
            Map<Identifier, Shape> pool = new LinkedHashMap<>(ConstellationShapes.all());
            pool.values().removeIf(sh -> sh.summon() == ConstellationShapes.Summon.SWORD);
            picked = ConstellationShapes.pick(pool, random);
        }
        Shape shape = picked == null ? null : picked.getValue();
        UUID shooterId = shooter != null ? shooter.getUUID() : null;
        // At the limit the oldest constellation falls instead of the new one being refused.
        if (shooterId != null) limit(level, shooterId);

        long now = level.getGameTime();
        double up = Math.min(lift.d(), room);
        Vec3 mid = middle(t);
        double top = mid.y + up;
        // The shape is laid out pointing away from the shooter.
        Vec3 fwd;
        if (shooter != null) {
            Vec3 d = new Vec3(t.getX() - shooter.getX(), 0, t.getZ() - shooter.getZ());
            // A shooter within half a block horizontally (squared length 0.25) gives no usable
            // direction, so the shooter's yaw is used instead.
            fwd = d.lengthSqr() > 0.25 ? d.normalize() : TerrainUtil.yawDir(shooter.getYRot());
        } else fwd = TerrainUtil.yawDir(random.nextFloat() * 360);

        // Scaled so the shape spans plan.span() blocks.
        double scale = shape == null ? 0 : plan.span() / Math.max(1e-3, shape.span());
        double heading = Double.isNaN(plan.heading()) ? random.nextDouble() * (float) (Math.PI * 2) : plan.heading();
        // The fall direction is fixed once for the whole group.
        double tilt = Math.toRadians(Mth.clamp(plan.angle(), 0, 85));
        Vec3 dir = new Vec3(Math.sin(tilt) * Math.cos(heading), -Math.cos(tilt), Math.sin(tilt) * Math.sin(heading))
                .normalize();

        // The group id is random, not tied to any star's UUID.
        UUID groupId = new UUID(random.nextLong(), random.nextLong());
        Group group = new Group(groupId, shooterId);
        group.plan = plan;
        ConstellationStar s = STAR.get().create(level, EntitySpawnReason.TRIGGERED);
        if (s == null) return null;

        s.group = groupId;
        s.shooter = shooterId;
        s.point = 0;
        // The low six bits take a per-instance counter, so up to 64 stars made in the same tick
        // still get distinct, ordered indices. For example, tick 1000 with seq at 5 gives 1000 *
        // 64 + 5 = 64005.
        s.index = now * 64 + (seq++ & 63);
        s.shape = picked == null ? "" : picked.getKey().toString();
        s.layoutX = t.getX();
        s.layoutY = top;
        s.layoutZ = t.getZ();
        s.layoutFx = (float) fwd.x;
        s.layoutFz = (float) fwd.z;
        s.layoutScale = scale;
        // The plan is copied onto the star, so falling needs nothing but the star. A negative
        // timer counts as zero.
        s.timer = Math.max(0, plan.timer());
        // Each star falls on its own random offset.
        s.stagger = plan.stagger() > 0 ? random.nextInt(plan.stagger() + 1) : 0;
        s.power = plan.power();
        s.craterScale = plan.craterScale();
        s.debrisCount = plan.debrisCount();
        s.debrisSpeed = plan.debrisSpeed();
        // formTicks is kept at 1 or more.
        s.setTimes(Math.max(1, plan.formTicks()), plan.igniteTicks());
        s.setFallDir(dir);
        s.summoned = false;

        s.snapTo(t.getX(), top, t.getZ(), 0, 0);
        // The flight offset points from the star's place down to the host's middle, a vector of
        // (0, -up, 0).
        s.setFlight(new Vec3(0, mid.y - top, 0), plan.flyTicks() > 0 ? plan.flyTicks() : riseTicks.i());
        s.setHeld(t);
        s.setSize(starSize(t));
        s.setPhase(ConstellationStar.RISING, now);

        // The group goes into the map before the star enters the level. This way register() finds
        // this group, with its plan, instead of making a bare one with no plan.
        groups.computeIfAbsent(level, x -> new HashMap<>()).put(groupId, group);
        level.addFreshEntity(s);
        group.stars.add(s);
        // A new group's age is its first star's index.
        group.created = s.index;
        pin(level, t, shooter, s);
        level.playSound(null, t.getX(), t.getY(), t.getZ(), AbsurdTerrain.STAR_RISE.get(),
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        level.sendParticles(AbsurdTerrain.STARDUST.get(), t.getX(), t.getY() + 0.2, t.getZ(), 14,
                t.getBbWidth() * 0.5, 0.1, t.getBbWidth() * 0.5, 0.02);
        // Without star-by-star building, every other point is filled now.
        if (!starByStar.on() && shape != null) fill(level, group);
        return s;
    }

    /** Adds a star for t at the given free point of an open constellation; it flies from t up
     *  to its place. */
    private @Nullable ConstellationStar join(ServerLevel level, Group g, Shape shape, int point, Vec3 dest,
            LivingEntity t, @Nullable Entity shooter) {
        // A group with no live star gives nothing to copy the layout from, so no star is made.
        ConstellationStar like = g.any();
        if (like == null) return null;
        RandomSource random = FwipRandom.get(level);
        long now = level.getGameTime();
        // The group's plan, or the default when it has none.
        Plan plan = g.plan != null ? g.plan : defaultPlan();

        ConstellationStar s = STAR.get().create(level, EntitySpawnReason.TRIGGERED);
        if (s == null) return null;
        s.group = g.id;
        s.shooter = g.shooter;
        s.point = point;
        s.index = now * 64 + (seq++ & 63);
        // Layout and fall settings are copied from a star already in the group.
        s.shape = like.shape;
        s.layoutX = like.layoutX; s.layoutY = like.layoutY; s.layoutZ = like.layoutZ;
        s.layoutFx = like.layoutFx; s.layoutFz = like.layoutFz; s.layoutScale = like.layoutScale;
        s.timer = like.timer;
        // Its own random stagger.
        s.stagger = plan.stagger() > 0 ? random.nextInt(plan.stagger() + 1) : 0;
        s.power = like.power;
        s.craterScale = like.craterScale;
        s.debrisCount = like.debrisCount;
        s.debrisSpeed = like.debrisSpeed;
        s.setTimes(like.formTicks(), like.igniteTicks());
        s.setFallDir(like.fallDir());
        s.summoned = false;

        // The flight offset runs from the star's place back to the host's middle.
        Vec3 from = middle(t).subtract(dest);
        s.snapTo(dest.x, dest.y, dest.z, 0, 0);
        // Flight time scales with distance unless the plan fixes it.
        int fly = plan.flyTicks() > 0 ? plan.flyTicks() : flyTicks(from);
        s.setFlight(from, fly);
        s.setHeld(t);
        s.setSize(starSize(t));
        s.setPhase(ConstellationStar.RISING, now);

        level.addFreshEntity(s);
        g.stars.add(s);
        pin(level, t, shooter, s);
        level.playSound(null, t.getX(), t.getY(), t.getZ(), AbsurdTerrain.STAR_RISE.get(),
                SoundSource.NEUTRAL, 1.0F, 1.1F);
        level.sendParticles(AbsurdTerrain.STARDUST.get(), t.getX(), t.getY() + 0.2, t.getZ(), 14,
                t.getBbWidth() * 0.5, 0.1, t.getBbWidth() * 0.5, 0.02);
        return s;
    }

    /** Flight time over a distance at flySpeed, clamped between minFlyTicks and maxFlyTicks. */
    private int flyTicks(Vec3 from) {
        // The distance is padded by a quarter before dividing by the speed. Forty blocks at 0.8
        // per tick gives 50 / 0.8 = 62.5, which rounds to 63 ticks, then is clamped to 30..120.
        double length = from.length() * 1.25;
        int ticks = (int) Math.round(length / Math.max(0.05, flySpeed.d()));
        // Taking the larger of the two bounds keeps the clamp valid when maxFlyTicks is set below
        // minFlyTicks.
        int lo = minFlyTicks.i(), hi = Math.max(lo, maxFlyTicks.i());
        return Mth.clamp(ticks, lo, hi);
    }

    private static float starSize(LivingEntity t) {
        // The star is 3.5 times the host's larger dimension, kept to 3..8. A 0.6 by 1.95 host
        // gives 6.825; a 0.4 by 0.7 host gives 2.45, which is raised to 3.
        return Math.max(3F, Math.min(8F, Math.max(t.getBbWidth(), t.getBbHeight()) * 3.5F));
    }

    private void pin(ServerLevel level, LivingEntity t, @Nullable Entity shooter, ConstellationStar s) {
        // The near-endless duration means the effect never runs out on its own. The hold ends
        // through Starbound.tick or letGo, and Starbound.tick treats the effect's removal as the
        // signal to let go.
        t.addEffect(new MobEffectInstance(effectHolder(), 1073741823, 0), shooter);
        // The host's own no-gravity and glow flags are saved here, before hold() sets both to
        // true. Swapping these two lines would save true for both, and the host would stay
        // weightless and glowing after release.
        DartDataManager.putState(t, new Starbound(Optional.of(s.getUUID()), t.isNoGravity(), t.hasGlowingTag()));
        hold(t);
    }

    /** Where a point of the shape sits in the world: relative to point 0, scaled, turned to the
     *  layout direction, and raised clear of the ground. */
    Vec3 place(ServerLevel level, Group g, Shape shape, int point) {
        ConstellationStar s = g.any();
        if (s == null) return Vec3.ZERO;
        return place(level, s, shape, point);
    }

    static Vec3 place(ServerLevel level, ConstellationStar like, Shape shape, int point) {
        Vec2 p = shape.points().get(point), q = shape.points().get(0);
        // Offsets are taken from point 0, so point 0 sits at the layout position and every other
        // point is placed relative to it.
        double px = (p.x - q.x) * like.layoutScale, py = (p.y - q.y) * like.layoutScale;
        double fx = like.layoutFx, fz = like.layoutFz;
        // The shape's y axis runs along the forward direction and its x axis runs to the side.
        // With forward (1, 0), x = layoutX + py and z = layoutZ + px.
        double x = like.layoutX - fz * px + fx * py;
        double z = like.layoutZ + fx * px + fz * py;
        // Never below the layout height or within 4 blocks of the ground, never near the build limit.
        double top = like.layoutY;
        // The height is at least the layout height and at least 4 above the motion-blocking
        // ground, and at most 2 below the build limit.
        double y = Math.min(level.getMaxY() - 2.0, Math.max(top, groundAt(level, x, z, top) + 4.0));
        return new Vec3(x, y, z);
    }

    private static double groundAt(ServerLevel level, double x, double z, double fallback) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // In an unloaded column the fallback is the layout height itself, so the point comes out 4
        // above that height.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return fallback;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }

    /** How far the host can rise, up to liftHeight, before something stops it; 0 when
     *  anything is above its head. */
    private double skyRoom(ServerLevel level, LivingEntity t) {
        BlockPos head = BlockPos.containing(t.getX(), t.getY() + t.getBbHeight(), t.getZ());
        // Any motion-blocking block above the head in this column means no room at all.
        if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, head.getX(), head.getZ()) > head.getY()) return 0;
        AABB box = t.getBoundingBox();
        double max = lift.d(), step = 1.0, room = 0;
        // The host is raised in whole-block steps, so the result is a whole number no greater than
        // liftHeight. A liftHeight of 40.5 gives at most 40.
        while (room + step <= max) {
            AABB moved = box.move(0, room + step, 0);
            if (!level.noCollision(t, moved) || moved.maxY > level.getMaxY()) break;
            room += step;
        }
        return room;
    }

    /** At the shooter's limit of shining constellations, the oldest falls. */
    private void limit(ServerLevel level, UUID shooter) {
        List<Group> mine = new ArrayList<>();
        for (Group g : groupsOf(level, shooter)) if (g.shining()) mine.add(g);
        // With a limit of 4 and 4 shining, the oldest is set to fall and the new one is still
        // made. The group that falls keeps counting as shining until one of its stars reaches
        // phase 5.
        if (mine.size() < maxConstellations.i()) return;
        mine.sort(Comparator.comparingLong(g -> g.created));
        fallNow(level, mine.get(0), false);
    }

    /** Freezes the host in place, weightless and glowing, while a star holds it. */
    private static void hold(LivingEntity t) {
        MobControl.hold(t, HOLD, MobControl.Hold.FROZEN);
        t.setNoGravity(true);
        t.setGlowingTag(true);
        t.setDeltaMovement(Vec3.ZERO);
        DartDataManager.setVisual(t, VISUAL, 1);
    }

    /** Hands back the host's own gravity and glow from before it was held. */
    private static void release(LivingEntity t, Starbound st) {
        MobControl.release(t, HOLD);
        DartDataManager.clearVisual(t, VISUAL);
        t.setNoGravity(st.noGravity);
        t.setGlowingTag(st.glowing);
        t.resetFallDistance();
    }

    /** Puts a held mob down: off its mount, free of the hold, the state and the effect. */
    private void letGo(LivingEntity mob) {
        if (mob.isPassenger()) mob.stopRiding();
        // The host's own flags are restored when they were saved.
        Starbound st = DartDataManager.state(mob, STATE, Starbound.class);
        // When state was saved, the host's own flags come back; without it, both flags are cleared
        // to false.
        if (st != null) {
            release(mob, st);
            DartDataManager.removeState(mob, STATE);
        } else {
            MobControl.release(mob, HOLD);
            DartDataManager.clearVisual(mob, VISUAL);
            mob.setNoGravity(false);
            mob.setGlowingTag(false);
        }
        if (mob.hasEffect(effectHolder())) mob.removeEffect(effectHolder());
        mob.resetFallDistance();
    }

    /** Per-host state while a star holds it; lets the host go when its star is gone or the
     *  effect is removed. */
    public static final class Starbound implements DartDataManager.TickingState {
        static final MapCodec<Starbound> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("star").forGetter(s -> Optional.ofNullable(s.star)),
                // The host's own flags, restored when it is let go.
                Codec.BOOL.optionalFieldOf("no_gravity", false).forGetter(s -> s.noGravity),
                Codec.BOOL.optionalFieldOf("glowing", false).forGetter(s -> s.glowing)
        ).apply(i, Starbound::new));

        @Nullable UUID star;
        final boolean noGravity;
        final boolean glowing;
        int missing;
        // Not saved, so the hold is put back on the first tick after loading.
        boolean held;

        Starbound(Optional<UUID> star, boolean noGravity, boolean glowing) {
            this.star = star.orElse(null);
            this.noGravity = noGravity;
            this.glowing = glowing;
        }

        @Override
        public String stateId() { return STATE; }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            ConstellationDart d = instance;
            if (d == null) return false;
            if (!held) { hold(host); held = true; }

            Entity s = star == null ? null : level.getEntity(star);
            if (!(s instanceof ConstellationStar cs) || cs.isRemoved()) {
                // Waits 40 ticks before treating the star as gone, since an unloaded star
                // looks the same.
                if (++missing < 40) return true;
                if (host.isPassenger()) host.stopRiding();
                release(host, this);
                if (host.hasEffect(d.effectHolder())) host.removeEffect(d.effectHolder());
                // 600 ticks of slow falling is 30 seconds to drift down.
                host.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600, 0));
                return false;
            }
            missing = 0;
            // While the effect is present the host stays on its star.
            if (host.hasEffect(d.effectHolder())) return true;

            // The effect was removed: the host leaves its star and drifts down.
            cs.setHeld(null);
            if (host.isPassenger()) host.stopRiding();
            release(host, this);
            host.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600, 0));
            level.playSound(null, host.getX(), host.getY(), host.getZ(), AbsurdTerrain.STAR_DESCEND.get(),
                    SoundSource.NEUTRAL, 0.8F, 1.0F);
            level.sendParticles(AbsurdTerrain.STARDUST.get(), host.getX(), host.getY() + host.getBbHeight() * 0.5,
                    host.getZ(), 12, host.getBbWidth() * 0.5, host.getBbHeight() * 0.4, host.getBbWidth() * 0.5, 0.02);
            return false;
        }
    }

    // ---- the star's own AI ---------------------------------------------------------

    /** One tick of a star: its held mob, dawn, the countdown and its phase.
     *  Phases: 0 rising, 1 shining, 5 igniting, 6 falling, 7 forming a link. */
    void tickStar(ServerLevel level, ConstellationStar star) {
        long now = level.getGameTime();
        Group g = register(level, star);
        // Long.MIN_VALUE marks a start that is not yet set. It is rebuilt from phaseAge so the
        // phase keeps its progress.
        if (star.phaseStart == Long.MIN_VALUE) star.phaseStart = now - star.phaseAge;

        LivingEntity mob = star.held();
        if (star.mob != null) {
            if (mob == null) {
                // A held mob that cannot be found is kept for 200 ticks before the star lets go of
                // it.
                if (++star.missing > 200) star.setHeld(null);
            } else if (!mob.isAlive()) {
                star.setHeld(null);
                mob = null;
                level.sendParticles(AbsurdTerrain.STARDUST.get(), star.getX(), star.getY(), star.getZ(), 16, 0.4, 0.4, 0.4, 0.05);
                level.playSound(null, star.getX(), star.getY(), star.getZ(), AbsurdTerrain.STAR_FADE.get(),
                        SoundSource.NEUTRAL, 1.0F, 0.8F);
            } else {
                star.missing = 0;
            }
        }

        int phase = star.phase();
        // The dawn, sword and countdown checks run only for stars that are not igniting or
        // falling.
        if (phase != ConstellationStar.IGNITING && phase != ConstellationStar.FALLING) {
            dawn(level, star, g, now);
            // A sword that vanished without reporting back frees the stars waiting on it.
            if (star.waitingSword && now % 20 == 0 && StarSword.of(level, star.group) == null
                    && now - star.phaseStart > 40) swordDone(level, star.group);
            if (now >= star.fallAt && !meteors.on()) { fadeAway(level, star, mob); return; }
            if (now >= star.fallAt) {
                // A star still rising ignites where its flight has reached, not at its final
                // place.
                if (phase == ConstellationStar.RISING) {
                    // A star still rising ignites where its flight has reached.
                    Vec3 at = star.flightPoint(now - star.phaseStart);
                    star.setPos(at);
                }
                ignite(level, star, now);
                // Setting the local phase lets the switch below run the igniting case in this same
                // tick.
                phase = ConstellationStar.IGNITING;
            }
        }

        Vec3 heart = null;
        switch (phase) {
            case ConstellationStar.RISING -> {
                long age = now - star.phaseStart;
                heart = star.flightPoint(age);
                if (now % 3 == 0 && mob != null)
                    level.sendParticles(AbsurdTerrain.STARDUST.get(), heart.x, heart.y - mob.getBbHeight() * 0.5,
                            heart.z, 2, 0.2, 0.1, 0.2, 0.01);
                if (age >= star.flyTicks()) {
                    heart = star.position();
                    arrived(level, star, g, now);
                }
            }
            case ConstellationStar.PINNED -> {
                // Spreading the twinkle by entity id keeps the stars of a group from twinkling on
                // the same tick.
                if (now % 40 == star.getId() % 40)
                    level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), star.getX(), star.getY(), star.getZ(),
                            1, star.size() * 0.5, star.size() * 0.5, star.size() * 0.5, 0.0);
            }
            case ConstellationStar.IGNITING -> {
                if (now >= star.phaseStart + star.igniteTicks()) { fall(level, star, mob, now); return; }
            }
            case ConstellationStar.FALLING -> { fallTick(level, star); return; }
            case ConstellationStar.LINKING -> {
                if (now >= star.phaseStart + star.formTicks()) {
                    star.setPhase(ConstellationStar.PINNED, now);
                    level.playSound(null, star.getX(), star.getY(), star.getZ(), AbsurdTerrain.STAR_TWINKLE.get(),
                            SoundSource.NEUTRAL, 1.5F, 0.9F + FwipRandom.get(level).nextFloat() * 0.3F);
                    level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), star.getX(), star.getY(), star.getZ(),
                            8, star.size() * 0.3, star.size() * 0.3, star.size() * 0.3, 0.04);
                    checkComplete(level, g, now);
                }
            }
            default -> {}
        }

        if (mob != null) {
            Vec3 at = heart != null ? heart : star.position();
            // The mob is centred on the star's point, not standing on it.
            mob.setPos(at.x, at.y - mob.getBbHeight() * 0.5, at.z);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.resetFallDistance();
        }
    }

    /** At the first daylight a star is set to fall after its stagger, and a sword still
     *  waiting on its group is cancelled. */
    private void dawn(ServerLevel level, ConstellationStar star, @Nullable Group g, long now) {
        if (star.dawned || isNight(level)) return;
        star.dawned = true;
        // Math.min means dawn never postpones a fall that was already set earlier.
        star.fallAt = Math.min(star.fallAt, now + star.stagger);
        if (star.waitingSword && g != null) {
            StarSword sword = StarSword.of(level, g.id);
            if (sword != null) sword.cancel(level);
        }
    }

    private void arrived(ServerLevel level, ConstellationStar star, @Nullable Group g, long now) {
        level.playSound(null, star.getX(), star.getY(), star.getZ(), AbsurdTerrain.STAR_TWINKLE.get(),
                SoundSource.NEUTRAL, 1.5F, 1.0F);
        level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), star.getX(), star.getY(), star.getZ(),
                10, star.size() * 0.4, star.size() * 0.4, star.size() * 0.4, 0.05);
        star.setPhase(ConstellationStar.PINNED, now);

        Shape shape = g == null ? null : g.shape();
        if (shape == null) {
            // Without a known shape the star stands alone.
            if (g != null) checkComplete(level, g, now); else startTimer(star, now);
            return;
        }
        // Link to the star before this one, and any placed star that was waiting on this one.
        int prev = shape.prev(star.point);
        ConstellationStar before = prev >= 0 ? g.at(prev) : null;
        if (before != null && before.inPlace()) link(level, star, before, now);
        for (ConstellationStar s : new ArrayList<>(g.stars))
            if (s != star && !s.linked() && s.inPlace() && shape.prev(s.point) == star.point)
                link(level, s, star, now);
        checkComplete(level, g, now);
    }

    private static void link(ServerLevel level, ConstellationStar star, ConstellationStar from, long now) {
        star.setPrev(from);
        star.setPhase(ConstellationStar.LINKING, now);
        level.playSound(null, star.getX(), star.getY(), star.getZ(), AbsurdTerrain.STAR_LINK.get(),
                SoundSource.NEUTRAL, 1.2F, 1.1F);
    }

    /** Completes the group once every point has a shining star and every link is formed. */
    private void checkComplete(ServerLevel level, Group g, long now) {
        if (g.complete()) return;
        Shape shape = g.shape();
        if (shape == null) {
            ConstellationStar s = g.any();
            if (s != null && s.phase() == ConstellationStar.PINNED) {
                // A star without a shape counts as complete on its own. It starts its countdown
                // but summons nothing.
                s.summoned = true;
                startTimer(s, now);
            }
            return;
        }
        // A star still forming its link (phase 7) blocks completion. It is checked again when the
        // link finishes.
        int n = shape.points().size();
        for (int i = 0; i < n; i++) {
            ConstellationStar s = g.at(i);
            if (s == null || s.phase() != ConstellationStar.PINNED) return;
            if (shape.prev(i) >= 0 && !s.linked()) return;
        }
        complete(level, g, shape, now);
    }

    private static void startTimer(ConstellationStar s, long now) {
        // Dawn has already set this star's fall.
        if (s.dawned) return;
        // For example, timer 600 and stagger 17 at tick 1000 give a fall at tick 1617, unless an
        // earlier fall is already set.
        s.fallAt = Math.min(s.fallAt, now + Math.max(0, s.timer) + s.stagger);
    }

    /** Flashes the finished shape, summons what it stands for to the shooter, and starts the
     *  countdown -- held back while a sword is out. */
    private void complete(ServerLevel level, Group g, Shape shape, long now) {
        List<ConstellationStar> stars = g.sorted();
        Vec3 centre = Vec3.ZERO;
        for (ConstellationStar s : stars) {
            s.flash(now);
            s.summoned = true;
            centre = centre.add(s.position());
        }
        // The centre is the plain average of the star positions.
        centre = centre.scale(1.0 / stars.size());

        ConstellationShapes.Summon what = shape.summon();
        for (ConstellationStar s : stars)
            FwipNetwork.INSTANCE.sendToTrackingAndSelf(s, new DartFxPayload(
                    FX_SUMMON, s.getId(), s.prevId(), s.position(), centre, what.ordinal()));

        // Only a player shooter in this same level receives the summon.
        ServerPlayer shooter = TerrainUtil.find(level, g.shooter) instanceof ServerPlayer sp && sp.level() == level ? sp : null;
        boolean sword = false;
        if (shooter != null && summons(what)) {
            if (what == ConstellationShapes.Summon.SWORD) {
                // The plan's sword settings, else the configured ones.
                StarSword.Settings settings = g.plan != null && g.plan.sword() != null
                        ? g.plan.sword() : StarSword.Settings.fromConfig();
                sword = StarSword.begin(level, g, shooter, centre, settings) != null;
                if (sword) {
                    level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                            AbsurdTerrain.STAR_SUMMON.get(), SoundSource.PLAYERS, 1.5F, 0.8F);
                    shooter.sendSystemMessage(Component.translatable("fwip.constellation.completed.sword"), true);
                }
            } else summon(level, shooter, what, centre);
        } else {
            level.playSound(null, centre.x, centre.y, centre.z, AbsurdTerrain.STAR_SUMMON.get(),
                    SoundSource.NEUTRAL, 3.0F, 1.0F);
        }

        for (ConstellationStar s : stars) {
            // Stars waiting on a sword get no countdown here; swordDone() or fallNow() starts them
            // later.
            if (sword) {
                // The countdown waits until the sword is done.
                s.setWaitingSword(true);
                continue;
            }
            startTimer(s, now);
        }
    }

    /** Whether the summon for this shape is enabled. */
    private boolean summons(ConstellationShapes.Summon what) {
        return switch (what) {
            case BOW -> bowSummon.on();
            case HOUND -> houndSummon.on();
            case FROG -> frogSummon.on();
            case CROWN -> crownSummon.on();
            case LILY -> lilySummon.on();
            case SWORD -> {
                SwordConstellationDart d = SwordConstellationDart.get();
                // The sword counts as enabled when there is no SwordConstellationDart instance.
                yield d == null || d.runeOn();
            }
        };
    }

    /** Starts the countdown of the group's stars that were waiting on its sword. */
    public void swordDone(ServerLevel level, @Nullable UUID group) {
        Group g = group(level, group);
        if (g == null) return;
        long now = level.getGameTime();
        for (ConstellationStar s : g.stars) {
            if (!s.waitingSword) continue;
            s.setWaitingSword(false);
            startTimer(s, now);
        }
    }

    /** With meteors off a star just fades, setting its host down gently. */
    private void fadeAway(ServerLevel level, ConstellationStar star, @Nullable LivingEntity mob) {
        if (mob != null) {
            letGo(mob);
            mob.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 600, 0));
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), AbsurdTerrain.STAR_DESCEND.get(),
                    SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
        star.setHeld(null);
        level.sendParticles(AbsurdTerrain.STARDUST.get(), star.getX(), star.getY(), star.getZ(),
                16, 0.4, 0.4, 0.4, 0.05);
        level.playSound(null, star.getX(), star.getY(), star.getZ(), AbsurdTerrain.STAR_FADE.get(),
                SoundSource.NEUTRAL, 1.0F, 0.8F);
        star.discard();
    }

    /**
     * Phase 5 lasts igniteTicks before the star falls.
     */
    private void ignite(ServerLevel level, ConstellationStar star, long now) {
        star.setPhase(ConstellationStar.IGNITING, now);
        level.playSound(null, star.getX(), star.getY(), star.getZ(), AbsurdTerrain.METEOR_IGNITE.get(),
                SoundSource.NEUTRAL, 4.0F, 0.85F + FwipRandom.get(level).nextFloat() * 0.2F);
    }

    private void fall(ServerLevel level, ConstellationStar star, @Nullable LivingEntity mob, long now) {
        star.startFall(now, meteorStartSpeed.d());
        // The host rides the meteor down, burning.
        if (mob != null) {
            // The host rides the meteor, which is why letGo() first takes a host off its mount.
            mob.startRiding(star, true, false);
            // The host burns for at least 100 ticks; a longer burn it already has is kept.
            mob.setRemainingFireTicks(Math.max(mob.getRemainingFireTicks(), 100));
        }
    }

    private void fallTick(ServerLevel level, ConstellationStar star) {
        double speed = ConstellationStar.nextSpeed(star.fallSpeed, meteorAccel.d(), meteorMaxSpeed.d());
        Vector3fc d = star.fallDir();
        Vec3 from = star.position();
        Vec3 to = from.add(d.x() * speed, d.y() * speed, d.z() * speed);
        // Below the world there is nothing left to hit.
        if (to.y < level.getMinY() - 16) {
            LivingEntity mob = star.held();
            if (mob != null) letGo(mob);
            star.discard();
            return;
        }
        // Waits at unloaded chunks.
        if (!level.hasChunkAt(BlockPos.containing(to))) return;
        star.fallSpeed = speed;
        Vec3 hit = trace(level, star, from, to);
        if (hit == null) star.setPos(to);
        else impact(level, star, hit);
    }

    /** Where along this step the meteor hits something solid, breaking fragile blocks on the
     *  way. Lava stops it; water splashes once. */
    private @Nullable Vec3 trace(ServerLevel level, ConstellationStar star, Vec3 from, Vec3 to) {
        Entity shooter = TerrainUtil.find(level, star.shooter);
        // traverseBlocks stops at the first non-null result. Returning null passes on to the next
        // block, and a step that hits nothing yields null, so the meteor moves the full step.
        return BlockGetter.traverseBlocks(from, to, star, (s, p) -> {
            BlockPos pos = p.immutable();
            // Blocks in unloaded chunks are passed over rather than hit.
            if (!level.hasChunkAt(pos)) return null;
            FluidState fluid = level.getFluidState(pos);
            // Lava stops the meteor where the step enters the block's box, or at the block's
            // centre if the step line misses the box.
            if (fluid.is(FluidTags.LAVA)) return new AABB(pos).clip(from, to).orElse(Vec3.atCenterOf(pos));
            // The wet flag lives on the star, so a meteor splashes only once however much water it
            // crosses.
            if (fluid.is(FluidTags.WATER) && !s.wet) {
                s.wet = true;
                splash(level, s, new AABB(pos).clip(from, to).orElse(Vec3.atCenterOf(pos)));
            }
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) return null;
            BlockHitResult r = shape.clip(from, to, pos);
            if (r == null) return null;
            // Fragile blocks are smashed through when allowed.
            if (ConstellationStar.fragile(level, pos, state) && smash(level, pos, s, shooter)) return null;
            return r.getLocation();
        }, s -> null);
    }

    /** Breaks a fragile block in the meteor's path, through the ledger when blocks are to be
     *  restored. A block the ledger already holds is left alone. */
    private boolean smash(ServerLevel level, BlockPos pos, ConstellationStar star, @Nullable Entity shooter) {
        // A block the ledger already holds is left alone so its recorded original is not
        // overwritten.
        if (!Protection.mobGriefing(level, star) || WorldChangeLedger.isRecorded(level, pos))
            return false;
        if (!Protection.canBreak(level, pos, shooter)) return false;
        if (restoreTicks.i() > 0) {
            level.levelEvent(2001, pos, Block.getId(level.getBlockState(pos)));
            return WorldChangeLedger.place(level, pos, Blocks.AIR.defaultBlockState(),
                    "fwip:constellation_meteor", restoreTicks.i(), null, 35);
        }
        // Without restoring, the block is destroyed for good, with drops.
        return level.destroyBlock(pos, true, star);
    }

    /** Sound and spray where the meteor enters water. */
    private void splash(ServerLevel level, ConstellationStar star, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, AbsurdTerrain.METEOR_SPLASH.get(),
                SoundSource.BLOCKS, 4.0F, 0.9F);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.5, at.z, 60, 1.2, 0.6, 1.2, 0.4);
        double r = fxRange.d();
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(at) <= r * r)
                FwipNetwork.INSTANCE.sendToPlayer(p, new DartFxPayload(FX_SPLASH, star.getId(), -1, at, Vec3.ZERO, 0));
    }

    private void impact(ServerLevel level, ConstellationStar star, Vec3 at) {
        LivingEntity mob = star.held();
        if (mob != null) {
            letGo(mob);
            mob.snapTo(at.x, at.y + 0.05, at.z, mob.getYRot(), mob.getXRot());
            mob.setDeltaMovement(Vec3.ZERO);
        }
        star.setHeld(null);
        Entity shooter = TerrainUtil.find(level, star.shooter);
        MeteorImpact.Result r = MeteorImpact.strike(level, star, at, shooter, settings(star));
        // The result is kept by star UUID for later lookup. The map keeps only the 64 most recent
        // impacts.
        impacts.put(star.getUUID(), new Impact(r, at));
        star.discard();
    }

    /** Impact settings from the config, with the crater scaled by the star's own crater scale. */
    public MeteorImpact.Settings settings(ConstellationStar star) {
        // Sizes scale with the star's crater scale; roughness does not. Fire chance is 0 when
        // crater fire is off.
        double k = star.craterScale;
        MeteorCrater.Params crater = new MeteorCrater.Params(
                craterRadius.d() * k, craterDepth.d() * k, rimHeight.d() * k,
                rimWidth.d() * k, roughness.d(), scorchRadius.d() * k,
                fire.on() ? fireChance.d() : 0);
        // The debris count is 0 when debris is off.
        return new MeteorImpact.Settings(star.power, (float) explosionDamage.d(),
                (float) explosionKnockback.d(), hitPlayers.on(), crater, (float) maxResistance.d(),
                restoreTicks.i(), debris.on() ? star.debrisCount : 0, star.debrisSpeed,
                (float) debrisDamage.d(), shakeRange.d(), fxRange.d(), craters.on(), scorch.on());
    }

    // ---- For commands ---------------------------------------------------

    /** Sets every star of the group that isn't already falling to fall now, or after its
     *  stagger. Returns how many stars were set. */
    public int fallNow(ServerLevel level, Group g, boolean instant) {
        long now = level.getGameTime();
        int n = 0;
        // A sword still waiting on this constellation is cancelled.
        StarSword sword = StarSword.of(level, g.id);
        if (sword != null) sword.cancel(level);
        for (ConstellationStar s : g.stars) {
            // Stars already igniting or falling keep their own timing.
            if (s.isRemoved() || s.phase() == ConstellationStar.IGNITING || s.phase() == ConstellationStar.FALLING) continue;
            s.setWaitingSword(false);
            // instant drops the stagger, so every star falls on the same tick.
            s.fallAt = now + (instant ? 0 : s.stagger);
            n++;
        }
        return n;
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {}

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        Starbound st = DartDataManager.state(e, STATE, Starbound.class);
        // Clearing held makes the next Starbound tick freeze the host again.
        if (st != null) st.held = false;
    }

    /** No puff when the effect ends. */
    @Override
    public boolean endPuff() { return false; }

    // ---- bookkeeping ----------------------------------------------------

    private Group register(ServerLevel level, ConstellationStar star) {
        // A star with no group becomes a group of its own, keyed by its UUID.
        if (star.group == null) star.group = star.getUUID();
        Map<UUID, Group> m = groups.computeIfAbsent(level, k -> new HashMap<>());
        Group g = m.get(star.group);
        if (g == null) {
            g = new Group(star.group, star.shooter);
            m.put(star.group, g);
        }
        // Whichever star has the lowest index decides the group's age.
        g.created = Math.min(g.created, star.index);
        g.stars.add(star);
        return g;
    }

    void forget(ConstellationStar star) {
        // Every level's map is searched, so the star is removed from whichever level holds its
        // group.
        for (Map<UUID, Group> m : groups.values()) {
            Group g = star.group == null ? null : m.get(star.group);
            if (g == null) continue;
            g.stars.remove(star);
            // A group with no stars left is removed.
            if (g.stars.isEmpty()) m.remove(star.group);
        }
    }

    public @Nullable Group group(ServerLevel level, @Nullable UUID id) {
        if (id == null) return null;
        Map<UUID, Group> m = groups.get(level);
        return m == null ? null : m.get(id);
    }

    public List<Group> groupsOf(ServerLevel level, UUID shooter) {
        List<Group> out = new ArrayList<>();
        Map<UUID, Group> m = groups.get(level);
        if (m == null) return out;
        for (Group g : m.values()) if (shooter.equals(g.shooter)) out.add(g);
        out.sort(Comparator.comparingLong(g -> g.created));
        return out;
    }

    /** Places a bare star at every free point of the group's shape. Returns how many were
     *  placed. */
    public int fill(ServerLevel level, Group g) {
        Shape shape = g.shape();
        ConstellationStar like = g.any();
        if (shape == null || like == null) return 0;
        RandomSource random = FwipRandom.get(level);
        long now = level.getGameTime();
        Plan plan = g.plan != null ? g.plan : defaultPlan();

        int n = 0;
        for (int i = 0; i < shape.points().size(); i++) {
            if (g.at(i) != null) continue;
            Vec3 dest = place(level, like, shape, i);
            ConstellationStar s = STAR.get().create(level, EntitySpawnReason.TRIGGERED);
            // If the entity cannot be created, filling stops and returns the count so far.
            if (s == null) return n;
            s.group = g.id;
            s.shooter = g.shooter;
            s.point = i;
            s.index = now * 64 + (seq++ & 63);
            s.shape = like.shape;
            s.layoutX = like.layoutX; s.layoutY = like.layoutY; s.layoutZ = like.layoutZ;
            s.layoutFx = like.layoutFx; s.layoutFz = like.layoutFz; s.layoutScale = like.layoutScale;
            s.timer = like.timer;
            // Its own random stagger.
            s.stagger = plan.stagger() > 0 ? random.nextInt(plan.stagger() + 1) : 0;
            s.power = like.power;
            s.craterScale = like.craterScale;
            s.debrisCount = like.debrisCount;
            s.debrisSpeed = like.debrisSpeed;
            s.setTimes(like.formTicks(), like.igniteTicks());
            s.setFallDir(like.fallDir());

            s.snapTo(dest.x, dest.y, dest.z, 0, 0);
            // Already in place, so the flight is a single tick.
            s.setFlight(Vec3.ZERO, 1);
            s.setHeld(null);
            // Bare stars vary from 0.8 to 1.25 times starSize: with 3 that is 2.4 to 3.75.
            s.setSize((float) (starSize.d() * (0.8 + random.nextDouble() * 0.45)));
            s.setPhase(ConstellationStar.RISING, now);
            level.addFreshEntity(s);
            g.stars.add(s);
            n++;
        }
        return n;
    }

    // ---- what a completed shape does ----------------------------------

    public void summon(ServerLevel level, ServerPlayer shooter, ConstellationShapes.Summon what, Vec3 centre) {
        FwipNetwork.INSTANCE.sendToPlayer(shooter, new DartFxPayload(
                FX_SUMMON, shooter.getId(), -1, centre, centre, what.ordinal()));
        level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(), AbsurdTerrain.STAR_SUMMON.get(),
                SoundSource.PLAYERS, 1.5F, 1.0F);
        shooter.sendSystemMessage(Component.translatable("fwip.constellation.completed." + what.getSerializedName()), true);
        switch (what) {
            case BOW -> bow(level, shooter);
            case HOUND -> hound(level, shooter);
            case FROG -> frog(level, shooter);
            case CROWN -> crown(level, shooter);
            case LILY -> lily(level, shooter);
            case SWORD -> {} // the sword is started by complete(), not here
        }
    }

    private void bow(ServerLevel level, ServerPlayer shooter) {
        Vec3 eye = shooter.getEyePosition();
        Vec3 look = shooter.getViewVector(1);
        double range = crosshairRange.d();
        Vec3 end = eye.add(look.scale(range));
        // The entity search ends where the aim hits a block, so nothing behind a wall is chosen.
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, shooter));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        EntityHitResult ent = ProjectileUtil.getEntityHitResult(level, shooter, eye, end,
                shooter.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                e -> e instanceof LivingEntity l && l.isAlive() && !e.isSpectator(), 0.3F);
        LivingEntity target = ent != null && ent.getEntity() instanceof LivingEntity l ? l : null;
        // With no target and no block hit, the arrow aims 32 blocks along the look direction.
        Vec3 aim = target != null ? target.position().add(0, target.getBbHeight() * 0.5, 0)
                : block.getType() != HitResult.Type.MISS ? block.getLocation() : eye.add(look.scale(32));
        StarArrow arrow = ARROW.get().create(level, EntitySpawnReason.TRIGGERED);
        if (arrow == null) return;
        // The arrow starts liftHeight above the aim point, but no higher than 2 below the build
        // limit.
        arrow.snapTo(aim.x, Math.min(level.getMaxY() - 2, aim.y + lift.d()), aim.z, 0, 0);
        arrow.setup(shooter, target, aim, (float) arrowDamage.d(), arrowFall.i());
        level.addFreshEntity(arrow);
        level.playSound(null, aim.x, aim.y + 8, aim.z, AbsurdTerrain.STAR_ARROW_FALL.get(),
                SoundSource.PLAYERS, 2.0F, 1.0F);
    }

    private void hound(ServerLevel level, ServerPlayer shooter) {
        StarHound h = HOUND.get().create(level, EntitySpawnReason.TRIGGERED);
        if (h == null) return;
        Vec3 at = besideSafe(level, shooter);
        h.snapTo(at.x, at.y, at.z, shooter.getYRot(), 0);
        h.setTame(true, true);
        h.setOwner(shooter);
        h.setHealth(h.getMaxHealth());
        level.addFreshEntity(h);
        level.sendParticles(AbsurdTerrain.STARDUST.get(), at.x, at.y + 0.5, at.z, 24, 0.4, 0.4, 0.4, 0.05);
    }

    private void frog(ServerLevel level, ServerPlayer shooter) {
        StarFrog f = FROG.get().create(level, EntitySpawnReason.TRIGGERED);
        if (f == null) return;
        Vec3 at = besideSafe(level, shooter);
        f.snapTo(at.x, at.y, at.z, shooter.getYRot(), 0);
        f.setOwner(shooter.getUUID());
        level.addFreshEntity(f);
        level.sendParticles(AbsurdTerrain.STARDUST.get(), at.x, at.y + 0.5, at.z, 24, 0.5, 0.4, 0.5, 0.05);
    }

    /** A clear spot beside the player for a summoned pet, trying either side, then behind,
     *  then the player's own spot. */
    private static Vec3 besideSafe(ServerLevel level, Player p) {
        float yaw = p.getYRot();
        Vec3[] spots = {
                TerrainUtil.yawDir(yaw + 90).scale(1.5),
                TerrainUtil.yawDir(yaw - 90).scale(1.5),
                TerrainUtil.yawDir(yaw + 180).scale(1.5),
                Vec3.ZERO,
        };
        for (Vec3 off : spots) {
            Vec3 base = p.position().add(off);
            // Step up until the box is clear, so a summon beside a low wall stands on it
            // rather than inside it.
            for (double up = 0; up <= 1.5; up += 0.25) {
                Vec3 at = base.add(0, up, 0);
                AABB box = new AABB(at.x - 0.65, at.y, at.z - 0.65, at.x + 0.65, at.y + 1.2, at.z + 0.65);
                if (level.noCollision(box)) return at;
            }
        }
        // If no spot is clear, the pet goes half a block above the player.
        return p.position().add(0, 0.5, 0);
    }

    private void crown(ServerLevel level, ServerPlayer shooter) {
        // Hero of the Village until dawn.
        int until = Math.max(20, ticksUntilDawn(level));
        shooter.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, until, 0, false, true, true));
        PoiManager poi = level.getPoiManager();
        int r = bellRadius.i();
        List<BlockPos> bells = poi.findAll(h -> h.is(PoiTypes.MEETING), p -> true, shooter.blockPosition(), r,
                        PoiManager.Occupancy.ANY).toList();
        RandomSource rand = FwipRandom.get(level);
        for (BlockPos bell : bells) {
            // Bells in unloaded chunks get no fireworks.
            if (!level.isLoaded(bell)) continue;
            for (int i = 0; i < fireworksPerBell.i(); i++) {
                ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
                int c1 = STAR_COLORS[rand.nextInt(STAR_COLORS.length)];
                int c2 = STAR_COLORS[rand.nextInt(STAR_COLORS.length)];
                // First rocket a star, the second a large ball, the rest bursts.
                FireworkExplosion.Shape shape = i == 0
                        ? FireworkExplosion.Shape.STAR : i == 1
                        ? FireworkExplosion.Shape.LARGE_BALL : FireworkExplosion.Shape.BURST;
                // Each rocket has a flight duration of 1 or 2.
                rocket.set(DataComponents.FIREWORKS, new Fireworks(1 + rand.nextInt(2), List.of(new FireworkExplosion(
                        shape,
                        IntList.of(c1, c2), IntList.of(0xFFF3A8), true, true))));
                FireworkRocketEntity fw = new FireworkRocketEntity(level,
                        bell.getX() + 0.5 + (rand.nextDouble() - 0.5) * 2,
                        bell.getY() + 1.5,
                        bell.getZ() + 0.5 + (rand.nextDouble() - 0.5) * 2,
                        rocket);
                level.addFreshEntity(fw);
            }
        }
    }

    /** Colours the crown's fireworks pick from. */
    private static final int[] STAR_COLORS = {
            0xFFF3A8, 0xFFD84A, 0x9FD8FF, 0xFFFFFF, 0xD9A8FF, 0xFFB347,
    };

    /** Lays a lily path from the shooter along their flattened look direction, lasting until
     *  dawn plus the ledger margin. */
    private void lily(ServerLevel level, ServerPlayer shooter) {
        Vec3 look = shooter.getViewVector(1);
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking straight up or down: follow the yaw instead.
        if (dir.lengthSqr() < 1e-4) dir = TerrainUtil.yawDir(shooter.getYRot());
        dir = dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // The 0.1 lifts a player standing just below a whole block into it: 63.95 gives row 64.
        int y = Mth.floor(shooter.getY() + 0.1);
        // Width 3 gives half 1, so columns -1..1. An even width gives one more column: 4 gives
        // half 2, five columns.
        int len = lilyLength.i(), half = lilyWidth.i() / 2;
        // The lilies last until dawn, at least 20 ticks, plus the margin.
        int life = Math.max(20, ticksUntilDawn(level)) + ledgerMargin.i();

        Set<BlockPos> done = new LinkedHashSet<>();
        BlockState lily = STAR_LILY.get().defaultBlockState();
        // The path is sampled every half block; the done set keeps a position from being placed
        // twice.
        for (double t = 0.5; t <= len; t += 0.5) {
            Vec3 c = shooter.position().add(dir.scale(t));
            BlockPos centre = BlockPos.containing(c.x, y, c.z);
            // The path stops at the first block in the way.
            if (TerrainUtil.blocksMovement(level, centre)) break;
            for (int w = -half; w <= half; w++) {
                Vec3 q = c.add(side.scale(w));
                BlockPos p = BlockPos.containing(q.x, y, q.z);
                if (!done.add(p)) continue;
                BlockState now = level.getBlockState(p);
                // Only where it fits, the ledger doesn't already hold the block, and placing is allowed.
                if (!TerrainUtil.replaceable(now) || WorldChangeLedger.isRecorded(level, p)) continue;
                if (!Protection.canPlace(level, p, lily, shooter, Direction.UP)) continue;
                // The other half of a two-block plant is removed too, through the ledger.
                BlockPos other = TerrainUtil.otherHalf(now, p);
                if (other != null) {
                    if (WorldChangeLedger.isRecorded(level, other)) continue;
                    WorldChangeLedger.place(level, other, Blocks.AIR.defaultBlockState(), LILY_OWNER, life, null, 50);
                }
                if (WorldChangeLedger.place(level, p, lily, LILY_OWNER, life, null, 35)) {
                    level.scheduleTick(p, STAR_LILY.get(), 100);
                    // done.size() counts every position tried, not only the lilies placed.
                    if (done.size() % 3 == 0)
                        level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(),
                                p.getX() + 0.5, y + 0.2, p.getZ() + 0.5, 1, 0.2, 0.05, 0.2, 0.0);
                }
            }
        }
    }

    // ---- commands -------------------------------------------------------

    private int check(CommandSourceStack src, ServerPlayer player) {
        ServerLevel level = player.level();
        List<Group> mine = groupsOf(level, player.getUUID());
        long now = level.getGameTime();

        src.sendSuccess(() -> Component.translatable("fwip.command.constellation.list",
                player.getDisplayName(), mine.size(),
                Component.translatable(isNight(level) ? "fwip.command.constellation.night"
                        : "fwip.command.constellation.day")), false);

        for (Group g : mine) {
            List<ConstellationStar> stars = g.sorted();
            if (stars.isEmpty()) continue;
            ConstellationStar first = stars.get(0);
            long fall = Long.MAX_VALUE;
            List<Vec2> pts = new ArrayList<>();
            for (ConstellationStar s : stars) {
                fall = Math.min(fall, s.fallAt);
                // Positions are taken in xz, relative to the lowest-numbered star.
                pts.add(new Vec2((float) (s.getX() - first.getX()), (float) (s.getZ() - first.getZ())));
            }
            String shapeId = first.shape;
            Shape sh = g.shape();
            int n = sh == null ? 1 : sh.points().size();
            // The error is shown only when the star count matches the shape's point count.
            String err = sh == null || sh.points().size() != pts.size() ? "-"
                    : String.format(Locale.ROOT, "%.3f",
                    ConstellationShapes.error(pts, sh.points(), sh.closed()));
            // The first matching state wins: falling, then open, then shining, else unfinished.
            String state = !g.shining() ? "falling" : g.open() ? "open" : g.complete() ? "shining" : "unfinished";
            // -1 means no fall time is set yet.
            long left = fall == Long.MAX_VALUE ? -1 : Math.max(0, fall - now);
            src.sendSuccess(() -> Component.translatable("fwip.command.constellation.group",
                    shapeId.isEmpty() ? "-" : shapeId, stars.size() + "/" + n, err,
                    Component.translatable("fwip.command.constellation." + state), left), false);
            for (ConstellationStar s : stars) {
                LivingEntity held = s.held();
                src.sendSuccess(() -> Component.translatable("fwip.command.constellation.star",
                        s.point() + 1,
                        held == null ? Component.translatable("fwip.command.constellation.bare") : held.getDisplayName(),
                        Math.round(s.getX()), Math.round(s.getY()), Math.round(s.getZ())), false);
            }
        }
        return mine.size();
    }

    private int fallCommand(CommandSourceStack src, ServerPlayer player, boolean instant) {
        ServerLevel level = player.level();
        int n = 0;
        for (Group g : groupsOf(level, player.getUUID())) n += fallNow(level, g, instant);
        int stars = n;
        src.sendSuccess(() -> Component.translatable("fwip.command.constellation.fall",
                player.getDisplayName(), stars), true);
        return n;
    }

    private int fillCommand(CommandSourceStack src, ServerPlayer player) {
        ServerLevel level = player.level();
        // Only an open constellation can be filled.
        Group g = openOf(level, player.getUUID());
        if (g == null) {
            src.sendFailure(Component.translatable("fwip.command.constellation.fill.none", player.getDisplayName()));
            return 0;
        }
        int n = fill(level, g);
        src.sendSuccess(() -> Component.translatable("fwip.command.constellation.fill",
                player.getDisplayName(), n), true);
        return n;
    }

    /** Lifts a mob onto a chosen shape by hand. Players and control-immune mobs are refused. */
    private int makeCommand(CommandContext<CommandSourceStack> c, @Nullable Entity shooterArg) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "target");
        Identifier id = IdentifierArgument.getId(c, "shape");
        CommandSourceStack src = c.getSource();
        if (!(e instanceof LivingEntity t) || !(t.level() instanceof ServerLevel level)
                || t instanceof Player || DartHit.isControlImmune(t)) {
            src.sendFailure(Component.translatable("fwip.command.constellation.make.target"));
            return 0;
        }
        if (ConstellationShapes.get(id) == null) {
            src.sendFailure(Component.translatable("fwip.command.constellation.make.shape", id.toString()));
            return 0;
        }
        Entity shooter = shooterArg != null ? shooterArg : src.getEntity();
        ConstellationStar s = star(level, t, shooter, id, defaultPlan());
        if (s == null) {
            src.sendFailure(Component.translatable("fwip.command.constellation.make.failed"));
            return 0;
        }
        int point = s.point() + 1;
        src.sendSuccess(() -> Component.translatable("fwip.command.constellation.make",
                t.getDisplayName(), point, id.toString()), true);
        // The point is returned 1-based, so even point 0 gives a nonzero command result.
        return point;
    }

    /** Swings the player's star sword now. */
    private int swingCommand(CommandSourceStack src, ServerPlayer player) {
        StarSword s = StarSword.ofShooter(player);
        if (s == null || !s.swing(player.level(), player)) {
            src.sendFailure(Component.translatable("fwip.command.constellation.swing.none", player.getDisplayName()));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("fwip.command.constellation.swing", player.getDisplayName()), true);
        return 1;
    }

    /** What a meteor impact did, and where. */
    public record Impact(MeteorImpact.Result result, Vec3 at) {}

    /**
     * The map keeps insertion order and drops the eldest entry past 64.
     */
    private final Map<UUID, Impact> impacts = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, Impact> eldest) { return size() > 64; }
    };

    public @Nullable Impact impactOf(UUID star) { return impacts.get(star); }

    public List<Impact> recentImpacts() { return new ArrayList<>(impacts.values()); }

    /** Runs the dawn check for every star of a group now. */
    public void dawnCheck(ServerLevel level, Group g) {
        long now = level.getGameTime();
        for (ConstellationStar s : new ArrayList<>(g.stars)) dawn(level, s, g, now);
    }

    /** Removes a group's stars at once, setting their hosts down. */
    public void dismantle(Group g) {
        for (ConstellationStar s : new ArrayList<>(g.stars)) {
            LivingEntity mob = s.held();
            if (mob != null) letGo(mob);
            s.discard();
        }
        // Forgotten only once no star of it is left.
        if (g.any() == null)
            for (Map<UUID, Group> m : groups.values()) m.remove(g.id);
    }

    public static boolean isStar(LivingEntity e) {
        return DartDataManager.state(e, STATE, Starbound.class) != null;
    }

    public @Nullable ConstellationStar starOf(LivingEntity e) {
        Starbound st = DartDataManager.state(e, STATE, Starbound.class);
        if (st == null || st.star == null || !(e.level() instanceof ServerLevel level)) return null;
        return level.getEntity(st.star) instanceof ConstellationStar s ? s : null;
    }

    // ---- config access -----------------------------

    public int riseTicks() { return riseTicks.i(); }
    public double liftHeight() { return lift.d(); }
    public double configuredSpan() { return span.d(); }
    public int configuredTimer() { return meteorTimer.i(); }

    /** Vertical and horizontal leap speed for a frogLeap-long hop at frogLift, in the given
     *  gravity; the horizontal speed is found by bisection. */
    public double[] frogLeapSpeeds(double gravity) {
        return frogLeapSpeeds(gravity, frogLift.d(), frogLeap.d());
    }

    /**
     * Bisection over 0..8 for 50 rounds. It returns the upper bound, so the hop reaches at least
     * the distance. A distance beyond what 8 reaches returns 8.
     */
    public double[] frogLeapSpeeds(double gravity, double vy, double distance) {
        double lo = 0, hi = 8;
        for (int i = 0; i < 50; i++) {
            double mid = (lo + hi) * 0.5;
            if (leapDistance(vy, mid, gravity) < distance) lo = mid; else hi = mid;
        }
        return new double[] { vy, hi };
    }

    /** How far a hop with these speeds lands, with gravity and drag. */
    static double leapDistance(double vy, double vh, double g) {
        double x = 0, y = 0;
        for (int i = 0; i < 400; i++) {
            // Each tick the frog moves, then horizontal speed keeps 0.91 and vertical speed loses
            // gravity and keeps 0.98. With vy 1.3 and g 0.08, after the first tick vy is 1.1956.
            x += vh; y += vy; vh *= 0.91; vy = (vy - g) * 0.98;
            // The walk stops on landing after the first tick, or after 400 ticks.
            if (y <= 0 && i > 0) break;
        }
        return x;
    }
}
