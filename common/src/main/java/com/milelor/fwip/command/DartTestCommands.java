/*
 * Builds three test setups for dart behaviour, reached through Brigadier command handlers. The
 * pull test summons one living, non-player mob in front of the caller and hits it directly with a
 * dart. It then registers a Watch observer with PullManager, which prints each pull event until
 * DONE removes it. The arena lays out a fenced square with obstacles and spawns up to fifteen mobs
 * from a tag. The gallery builds one row of item frames and display husks per dart group. Every
 * block position comes from `at`, as a sideways and forward offset from the caller's facing, and
 * `init` must run for gallery husks to have their darts re-stamped.
 */
package com.milelor.fwip.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartGroup;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.pull.PullPhase;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.synchronization.SuggestionProviders;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Behaviour-verification commands: a combat arena, a static appearance gallery, and a pull test rig. */
public final class DartTestCommands {
    /**
     * The class holds only static members, so it is never instantiated.
     */
    private DartTestCommands() {}

    /** Which entity types the arena spawns. */
    public static final TagKey<EntityType<?>> ARENA_MOBS = TagKey.create(Registries.ENTITY_TYPE, Fwip.id("arena_mobs"));

    /**
     * Gives the distance, in blocks, from the caller's block along the facing direction to the
     * arena centre.
     */
    public static final int ARENA_DISTANCE = 8;
    /**
     * Gives the half-width of the arena square: the loops run from -6 to 6, which makes a 13-by-13
     * footprint whose outer ring becomes fence.
     */
    public static final int ARENA_RADIUS = 6;

    /**
     * Thrown when the chosen mob type produces a non-living entity or a player, with the type's id
     * as the message argument.
     */
    private static final DynamicCommandExceptionType NOT_LIVING =
            new DynamicCommandExceptionType(id -> Component.translatable("fwip.command.pull_test.not_living", id));

    /** Registers the level tick that keeps gallery darts fresh. */
    public static void init() {
        // The hook runs on every level tick, and `keepGalleryDarts` itself skips all but every
        // GALLERY_KEEP_TICKS-th tick.
        FwipServerHooks.onLevelTick(DartTestCommands::keepGalleryDarts);
    }

    // --- pull test -------------------------------------------------------------------------------

    static LiteralArgumentBuilder<CommandSourceStack> pullTest(CommandBuildContext ctx) {
        // Builds `test <mob> <dart> [barbed] [instant]`. When `barbed` is left out it is false,
        // and `instant` may follow either the dart directly or the barbed flag.
        return Commands.literal("test")
                .then(Commands.argument("mob", ResourceArgument.resource(ctx, Registries.ENTITY_TYPE))
                        .suggests(SuggestionProviders.cast(SuggestionProviders.SUMMONABLE_ENTITIES))
                        .then(Commands.argument("dart", StringArgumentType.word())
                                .suggests(FwipCommands.DARTS)
                                .executes(c -> pullTest(c, false, false))
                                .then(Commands.literal("instant").executes(c -> pullTest(c, false, true)))
                                .then(Commands.argument("barbed", BoolArgumentType.bool())
                                        .executes(c -> pullTest(c, BoolArgumentType.getBool(c, "barbed"), false))
                                        .then(Commands.literal("instant")
                                                .executes(c -> pullTest(c, BoolArgumentType.getBool(c, "barbed"), true))))));
    }

    /** Spawn the mob three blocks in front, stick one dart, and summarise the mechanics that apply. */
    private static int pullTest(CommandContext<CommandSourceStack> c, boolean barbed, boolean instant)
            throws CommandSyntaxException {
        CommandSourceStack src = c.getSource();
        DartType dart = FwipCommands.dart(c, "dart");
        // Types that are not summonable are rejected here with a syntax error.
        Holder.Reference<EntityType<?>> type = ResourceArgument.getSummonableEntityType(c, "mob");
        ServerLevel level = src.getLevel();
        // Only the yaw is used, and the pitch passed in is zero, so the spawn point stays level
        // with the caller. For example, yaw 0 gives forward (0, 0, 1), so the mob appears three
        // blocks toward positive Z.
        float yaw = src.getRotation().y;
        Vec3 forward = Vec3.directionFromRotation(0.0f, yaw);
        Entity created = SummonCommand.createEntity(src, type, src.getPosition().add(forward.scale(3)),
                new CompoundTag(), true);
        // The rejected entity is discarded before throwing, so a failed test leaves nothing behind
        // in the world.
        if (!(created instanceof LivingEntity mob) || created instanceof Player) {
            created.discard();
            throw NOT_LIVING.create(type.key().identifier().toString());
        }
        // Face the shooter.
        mob.setYRot(yaw + 180);
        // Adding 180 degrees turns the mob back toward the caller, and head, body and entity yaw
        // are all set so they agree.
        mob.setYHeadRot(yaw + 180);
        mob.setYBodyRot(yaw + 180);
        // Persistence keeps the test mob from despawning while the pull plays out.
        if (mob instanceof Mob m) m.setPersistenceRequired();
        // Decides both which summary line is printed and whether the non-instant path must force a
        // pull itself.
        boolean smart = mob.is(FwipTags.PULLS_DARTS);
        FwipCommands.ok(c, Component.translatable("fwip.command.pull_test.spawned", mob.getDisplayName(),
                FwipCommands.name(dart), FwipCommands.yesNo(barbed),
                Component.translatable("fwip.pull_rule." + DartBehaviors.get(dart).effectivePullRule().name().toLowerCase(Locale.ROOT))));
        FwipCommands.line(src, smart
                ? Component.translatable("fwip.command.pull_test.smart")
                : Component.translatable("fwip.command.pull_test.not_smart", CoreValues.Stuck.FALL_OUT_TICKS.i()));

        // The observer records the game time before the hit and is registered before the hit, so
        // any event the hit itself raises is timed from zero and still reaches it.
        Watch watch = new Watch(src, mob, level.getGameTime());
        PullManager.observe(mob, watch);
        // Aim from the shooter's eyes at the mob's centre.
        Entity shooter = src.getEntity();
        // When there is no shooter entity, as with a console source, the dart travels along the
        // flat forward vector.
        Vec3 line = shooter != null
                ? mob.getBoundingBox().getCenter().subtract(shooter.getEyePosition()).normalize()
                : forward;
        // The damage is the base damage plus the barbed bonus only when barbed; for example, a
        // base of 4 with a bonus of 2 deals 6 for a barbed dart.
        float damage = (float) (CoreValues.Firing.BASE_DAMAGE.d()
                + (barbed ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0.0));
        DartHits.applyDirect(level, dart, mob, shooter, barbed, damage, line);

        // Looks for the newest stuck dart of this type. If there is none, the hit left nothing
        // stuck, so the observer is removed and the command reports failure with 0.
        StuckDart stuck = StuckDarts.newest(mob, s -> s.dartType().equals(dart.id()));
        if (stuck == null) {
            PullManager.observe(mob, null);
            FwipCommands.line(src, Component.translatable("fwip.command.pull_test.not_stuck", FwipCommands.name(dart)));
            return 0;
        }
        // Reports a snapshot of the mob's fwip effects taken right after the hit, before any pull.
        FwipCommands.line(src, Component.translatable("fwip.command.pull_test.effects_now", effects(mob)));
        if (instant) {
            // In instant mode the observer is removed right after the forced pull, and the done
            // line reports 0 elapsed ticks.
            PullManager.forcePull(mob, false, true);
            PullManager.observe(mob, null);
            FwipCommands.line(src, Component.translatable("fwip.command.pull_test.done", 0));
        } else if (!smart) {
            // A mob that does not pull darts by itself gets a forced pull.
            PullManager.forcePull(mob, false, false);
        }
        // Reports success once a dart is stuck. Any later narration comes from Watch as pull
        // events arrive.
        return 1;
    }

    /** Narrates each step of the pull, timed in ticks since the hit. */
    private static final class Watch implements PullManager.PullObserver {
        /**
         * Holds the command source that receives the narration lines.
         */
        private final CommandSourceStack src;
        private final LivingEntity mob;
        /**
         * Holds the game time of the hit, from which each event's elapsed time is measured: a hit
         * at tick 1000 and an event at tick 1035 print 35.
         */
        private final long hitAt;
        /**
         * Holds the effects captured at BEFORE_TEAR_OUT, so TORN_OUT can show before and after. If
         * that event never came, the current effects are shown for both.
         */
        private @Nullable Component before;

        Watch(CommandSourceStack src, LivingEntity mob, long hitAt) {
            this.src = src;
            this.mob = mob;
            this.hitAt = hitAt;
        }

        @Override
        public void step(PullManager.PullEvent e) {
            // Each event's elapsed time counts from the hit, while `e.ticks()` and `e.pullTime()`
            // carry the event's own figures.
            long elapsed = e.gameTime() - hitAt;
            switch (e.step()) {
                case PHASE -> {
                    PullPhase phase = e.phase();
                    // A PHASE event that carries no phase prints nothing.
                    if (phase == null) break;
                    switch (phase) {
                        case REACT -> say("fwip.command.pull_test.react", e.ticks());
                        case PANIC -> say("fwip.command.pull_test.panic", e.ticks());
                        // The reach, swipe and tug lines print the time since the hit next to the
                        // pull figure, while the other phases print only the event's tick count.
                        case REACH -> say("fwip.command.pull_test.reach", elapsed, e.pullTime());
                        case SWIPE -> say("fwip.command.pull_test.swipe", elapsed, e.pullTime());
                        case GRIP -> say("fwip.command.pull_test.grip", e.ticks());
                        case HOLD -> say("fwip.command.pull_test.hold", e.ticks());
                        case TUG_FAIL -> say("fwip.command.pull_test.tug", elapsed, e.ticks());
                        case APPROACH -> say("fwip.command.pull_test.approach", e.ticks());
                    }
                }
                case BEFORE_TEAR_OUT -> before = effects(mob);
                case TORN_OUT -> say("fwip.command.pull_test.torn_out", elapsed, before != null ? before : effects(mob), effects(mob));
                case DROPPED_INTACT -> say("fwip.command.pull_test.intact");
                case SNAPPED -> say("fwip.command.pull_test.snapped");
                // The damage of a failed barbed tug is read from config and formatted through
                // FwipCommands.num.
                case BARBED_FAILED -> say("fwip.command.pull_test.barbed_failed", FwipCommands.num(CoreValues.Barbed.FAILED_TUG_DAMAGE.d()));
                case DONE -> {
                    // Removes the observer before printing, so this DONE is the last line of the
                    // test.
                    PullManager.observe(mob, null);
                    say("fwip.command.pull_test.done", elapsed);
                }
            }
        }

        /**
         * Turns a translation key and its arguments into one chat line for the source.
         */
        private void say(String key, Object... args) {
            FwipCommands.line(src, Component.translatable(key, args));
        }
    }

    /** The fwip effects currently on a mob, named and timed. */
    static Component effects(LivingEntity entity) {
        List<Component> out = new ArrayList<>();
        for (MobEffectInstance inst : entity.getActiveEffects()) {
            // Keeps only effects whose registry key has the namespace "fwip". An effect with no
            // key counts as not fwip, through orElse(false).
            if (!inst.getEffect().unwrapKey().map(k -> k.identifier().getNamespace().equals("fwip")).orElse(false)) continue;
            // Adds one to the amplifier so the level counts from 1: amplifier 0 shows as 1.
            out.add(Component.translatable("fwip.command.pull_test.effect", inst.getEffect().value().getDisplayName(),
                    inst.getAmplifier() + 1,
                    inst.isInfiniteDuration() ? Component.translatable("fwip.command.effect.infinite")
                            : Component.literal(String.valueOf(inst.getDuration()))));
        }
        // Prints a "no effect" text instead of an empty join when nothing matched.
        return out.isEmpty() ? Component.translatable("fwip.command.pull_test.no_effect") : FwipCommands.join(out);
    }

    // --- arena -----------------------------------------------------------------------------------

    /** Build the range and spawn up to fifteen mobs from the arena tag. A player shooter gets a stack of the dart. */
    static int arena(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        DartType dart = FwipCommands.dart(c, "dart");
        CommandSourceStack src = c.getSource();
        // The yaw is snapped to the nearest horizontal direction; yaw 100 rounds to west.
        Direction facing = Direction.fromYRot(src.getRotation().y);
        // The arena centre lies 8 blocks ahead, so its near fence row, at depth -6, sits 2 blocks
        // in front of the caller.
        BlockPos origin = BlockPos.containing(src.getPosition()).relative(facing, ARENA_DISTANCE);
        List<LivingEntity> mobs = buildArena(src.getLevel(), origin, facing);
        int given = 0;
        // Only a player source receives the 64 darts. For others, `given` stays 0, and the message
        // says so.
        if (src.getEntity() instanceof ServerPlayer player) {
            player.getInventory().placeItemBackInInventory(new net.minecraft.world.item.ItemStack(FwipItems.dart(dart), 64),
                    net.minecraft.util.Prediction.SERVER_ONLY);
            given = 64;
        }
        FwipCommands.ok(c, Component.translatable("fwip.command.arena.built", mobs.size(), given, FwipCommands.name(dart)));
        // The command result is the number of mobs actually added to the level.
        return mobs.size();
    }

    /** Build the arena at {@code origin}, facing {@code facing}; returns the spawned mobs. */
    public static List<LivingEntity> buildArena(ServerLevel level, BlockPos origin, Direction facing) {
        // The sideways axis is clockwise of facing: facing north makes it east, so positive
        // sideways offsets lie to the caller's right.
        Direction side = facing.getClockWise();
        int r = ARENA_RADIUS;
        // Flat floor across the whole square, cleared five blocks high.
        for (int side2 = -r; side2 <= r; side2++) for (int depth = -r; depth <= r; depth++) {
            // The floor goes one block below the origin height, so mobs stand at the origin's Y.
            BlockPos base = at(origin, side, facing, side2, depth);
            level.setBlock(base.below(), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_ALL);
            for (int y = 0; y <= 4; y++) level.setBlock(base.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Fence perimeter with a gate on the shooter's side, and a short wall near the far side.
        for (int side2 = -r; side2 <= r; side2++) for (int depth = -r; depth <= r; depth++) {
            // Only the outer ring is fenced, where either offset reaches ±r: (3, -6) is kept and
            // (3, 5) is skipped.
            if (Math.abs(side2) != r && Math.abs(depth) != r) continue;
            BlockPos pos = at(origin, side, facing, side2, depth);
            // The gate sits at the middle of the near edge, at sideways 0 and depth -r, and is
            // oriented along the caller's facing.
            BlockState fence = (side2 == 0 && depth == -r)
                    ? Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(net.minecraft.world.level.block.FenceGateBlock.FACING, facing)
                    : Blocks.OAK_FENCE.defaultBlockState();
            // Each fence state is shaped from its current neighbours as it is placed, so posts
            // link to fence already set earlier in the loop.
            level.setBlock(pos, net.minecraft.world.level.block.Block.updateFromNeighbourShapes(fence, level, pos), Block.UPDATE_ALL);
        }
        for (int side2 = -2; side2 <= 2; side2++) for (int y = 0; y < 3; y++) {
            // Builds a wall 5 blocks wide and 3 tall at depth r-1, one row inside the far fence.
            level.setBlock(at(origin, side, facing, side2, r - 1).above(y), Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
        }
        // A small water pool, with a solid floor beneath it.
        for (int side2 = 2; side2 <= 4; side2++) for (int depth = -4; depth <= -2; depth++) {
            // The water replaces the floor block in a 3-by-3 patch at sideways 2 to 4 and depth -4
            // to -2.
            BlockPos base = at(origin, side, facing, side2, depth).below();
            // Puts stone under the water only where the block below is not solid, so the pool
            // always has a solid bottom.
            if (!level.getBlockState(base.below()).isSolid()) level.setBlock(base.below(), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(base, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        }
        // An unweathered copper block.
        level.setBlock(at(origin, side, facing, -4, -4),
                Blocks.COPPER_BLOCK.weathering().pick(net.minecraft.world.level.block.WeatheringCopper.WeatherState.UNAFFECTED).defaultBlockState(),
                Block.UPDATE_ALL);

        List<LivingEntity> spawned = new ArrayList<>();
        int slot = 0;
        // Mobs come in the tag's iteration order. If the tag is missing, getTagOrEmpty yields
        // nothing and no mobs spawn.
        for (Holder<EntityType<?>> holder : BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(ARENA_MOBS)) {
            // The fifteen slots fill a grid 5 wide and 3 deep.
            if (slot >= 15) break;
            // Maps each slot to a position: slot 7 gives sideways -4 + 2*2 = 0 and forward -1 +
            // 1*2 = 1. A slot is used up even when creation fails, which leaves a gap.
            BlockPos spot = at(origin, side, facing, -4 + (slot % 5) * 2, -1 + (slot / 5) * 2);
            slot++;
            Entity made = holder.value().create(level, EntitySpawnReason.COMMAND);
            if (!(made instanceof LivingEntity ent)) {
                if (made != null) made.discard();
                continue;
            }
            // Centres the mob on its block and turns it to face back toward the caller.
            ent.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, facing.getOpposite().toYRot(), 0.0f);
            if (ent instanceof Mob m) {
                // Runs the normal spawn setup for a command spawn, with no group data.
                m.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), EntitySpawnReason.COMMAND, null);
                m.setPersistenceRequired();
                // A helmet that never drops keeps daylight-burning mobs from burning.
                if (m.is(EntityTypeTags.BURN_IN_DAYLIGHT)) {
                    // Some mobs in this tag burn in daylight.
                    m.setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(Items.LEATHER_HELMET));
                    // Setting the head drop chance to zero means the helmet is never dropped.
                    m.setDropChance(EquipmentSlot.HEAD, 0.0f);
                }
            }
            // Only mobs the level actually accepted are returned and counted.
            if (level.addFreshEntity(ent)) spawned.add(ent);
        }
        return spawned;
    }

    /**
     * Moves `sideways` blocks along `side`, then `forward` blocks along the depth direction.
     */
    private static BlockPos at(BlockPos origin, Direction side, Direction depth, int sideways, int forward) {
        return origin.relative(side, sideways).relative(depth, forward);
    }

    // --- gallery ---------------------------------------------------------------------------------

    /** Tag put on gallery husks so the keep-fresh tick can recognise them. */
    public static final String GALLERY_TAG = "fwip_gallery";

    /** How often, in ticks, gallery darts are re-stamped. */
    public static final int GALLERY_KEEP_TICKS = 600;

    /** Keep gallery darts from ageing: re-stamp them on a slow cadence. */
    private static void keepGalleryDarts(ServerLevel level) {
        // At 20 ticks per second, 600 ticks is once every 30 seconds.
        if (level.getGameTime() % GALLERY_KEEP_TICKS != 0) return;
        // Only entities returned by DartDataManager.tracked are checked, and among them only those
        // carrying GALLERY_TAG.
        for (LivingEntity living : DartDataManager.tracked(level)) {
            if (!living.entityTags().contains(GALLERY_TAG)) continue;
            long now = level.getGameTime();
            for (com.milelor.fwip.stuck.StuckDart s : com.milelor.fwip.stuck.StuckDarts.list(living)) {
                // Replaces each stuck dart with a copy stamped with the current time, so its age
                // restarts.
                com.milelor.fwip.stuck.StuckDarts.update(living, s.withStuckAt(now));
            }
        }
    }

    static int gallery(CommandContext<CommandSourceStack> c) {
        CommandSourceStack src = c.getSource();
        Direction facing = Direction.fromYRot(src.getRotation().y);
        // The first gallery row starts 3 blocks ahead of the caller.
        BlockPos origin = BlockPos.containing(src.getPosition()).relative(facing, 3);
        // The order of the registered types sets both the row order and the column order.
        Gallery g = buildGallery(src.getLevel(), origin, facing, new ArrayList<>(DartBehaviors.registeredTypes()));
        // The frame count is two per dart, and the husk count may be lower if any husk failed to
        // spawn.
        FwipCommands.ok(c, Component.translatable("fwip.command.gallery.built", g.frames().size(), g.mobs().size()));
        return g.mobs().size();
    }

    /** What {@link #buildGallery} made. */
    public record Gallery(List<ItemFrame> frames, List<LivingEntity> mobs) {}

    /**
     * One row per dart group: each dart shown in item frames, plain and barbed, with a husk in front of it
     * that has the dart stuck in both body and head.
     */
    public static Gallery buildGallery(ServerLevel level, BlockPos origin, Direction facing, List<DartType> order) {
        Direction side = facing.getClockWise();
        Map<DartGroup, List<DartType>> rows = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in the order they first appear. For example, A(group X),
        // B(Y), C(X) gives rows X: [A, C] and Y: [B].
        for (DartType t : order) rows.computeIfAbsent(t.group(), g -> new ArrayList<>()).add(t);

        List<ItemFrame> frames = new ArrayList<>();
        List<LivingEntity> mobs = new ArrayList<>();
        int row = 0;
        for (List<DartType> types : rows.values()) {
            // Each row is 4 blocks deep, matching f from -1 to 2, so the rows sit directly behind
            // one another.
            BlockPos baseRow = origin.relative(facing, row * 4);
            // The sideways range from -1 to size leaves one spare column on each side. At f == 2
            // it builds a polished andesite back wall, and the rest is cleared to air.
            for (int s = -1; s <= types.size(); s++) for (int f = -1; f <= 2; f++) {
                BlockPos pos = at(baseRow, side, facing, s, f);
                level.setBlock(pos.below(), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_ALL);
                BlockState inside = f == 2 ? Blocks.POLISHED_ANDESITE.defaultBlockState() : Blocks.AIR.defaultBlockState();
                for (int y = 0; y <= 3; y++) level.setBlock(pos.above(y), inside, Block.UPDATE_ALL);
            }
            for (int i = 0; i < types.size(); i++) {
                DartType type = types.get(i);
                BlockPos pos = at(baseRow, side, facing, i, 0);
                ItemStack item = new ItemStack(FwipItems.dart(type));
                // The frames hang in the air block in front of the wall, facing the caller, with
                // the plain dart on top and the barbed one below.
                frames.add(frame(level, pos.relative(facing).above(3), facing.getOpposite(), item));
                // Copying the stack gives the barbed frame its own item, separate from the plain
                // frame's stack.
                frames.add(frame(level, pos.relative(facing).above(2), facing.getOpposite(), com.milelor.fwip.item.DartItem.barb(item.copy())));

                net.minecraft.world.entity.monster.zombie.Husk husk =
                        EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
                // If the husk cannot be created, the column keeps its frames but has no husk.
                if (husk == null) continue;
                husk.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, facing.getOpposite().toYRot(), 0.0f);
                // Head and body are turned to match the entity's yaw, so the husk faces the
                // caller.
                husk.setYHeadRot(facing.getOpposite().toYRot());
                husk.setYBodyRot(facing.getOpposite().toYRot());
                // With no AI, permanent invulnerability and no sound, the husk stands still as a
                // silent display.
                husk.setNoAi(true);
                husk.setPersistenceRequired();
                husk.setPermanentlyInvulnerable(true);
                husk.setSilent(true);
                // Marks the husk for the keep-fresh tick.
                husk.addTag(GALLERY_TAG);
                // Darts are only stuck once the husk is in the level. If adding it fails, it gets
                // no darts and is not listed.
                if (!level.addFreshEntity(husk)) continue;
                // Stick the dart in the body and in the head.
                StuckDarts.add(husk, type, false, StuckDarts.pointOnPart(husk, BodyPart.BODY),
                        new float[]{180.0f, 0.0f}, BodyPart.BODY, null);
                // Both darts use the same rotation, 180 and 0, and are placed on points taken from
                // the matching body part.
                StuckDarts.add(husk, type, true, StuckDarts.pointOnPart(husk, BodyPart.HEAD),
                        new float[]{180.0f, 0.0f}, BodyPart.HEAD, null);
                mobs.add(husk);
            }
            row++;
        }
        return new Gallery(frames, mobs);
    }

    /**
     * Returns the frame whether or not the level accepted it, since the result of addFreshEntity
     * is not checked.
     */
    private static ItemFrame frame(ServerLevel level, BlockPos pos, Direction facing, ItemStack item) {
        ItemFrame f = new ItemFrame(level, pos, facing);
        // Places the item in the frame through setItem, with false as its second argument.
        f.setItem(item, false);
        level.addFreshEntity(f);
        return f;
    }
}
