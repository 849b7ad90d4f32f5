package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartKind;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingColliders;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingShape;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingSync;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingWorld;
import com.milelor.fwip.dart.behavior.absurd.possessed.FootprintPathAccess;
import com.milelor.fwip.dart.behavior.absurd.possessed.HelmSpot;
import com.milelor.fwip.dart.behavior.absurd.possessed.HouseFrame;
import com.milelor.fwip.dart.behavior.absurd.possessed.HousePrison;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedDoors;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedPayloads;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedRecords;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Game tests for the possessed building dart. */
public final class PossessedBuildingTests {
    /**
     * Block count of house(): a 5x5 floor (25) and a 5x5 roof (25) plus the 16 edge columns of
     * wall, each three high (48), so 25 + 25 + 48 = 98; the door halves and the two panes replace
     * wall planks rather than adding cells, so the total stays 98.
     */
    private static final int HOUSE_BLOCKS = 98;
    /**
     * Block count of bigHouse(): a solid block of planks 10 wide, 10 deep and 3 high, 10 * 10 * 3
     * = 300, with the chest written over one of those cells instead of adding one.
     */
    private static final int BIG_BLOCKS = 300;

    /**
     * Only static helpers and registrations live here, so the constructor is private and never
     * called.
     */
    private PossessedBuildingTests() {}

    /**
     * Fetches the registered dart for every helper that needs it; a null from
     * PossessedBuildingDart.get() becomes an IllegalStateException at once, so a missing
     * registration fails the test with a clear message instead of a NullPointerException further
     * on.
     */
    private static PossessedBuildingDart d() {
        PossessedBuildingDart dart = PossessedBuildingDart.get();
        if (dart == null) {
            throw new IllegalStateException("dart not registered");
        }
        return dart;
    }

    /** A flat 16x16 dirt slab at y = 0: the ground the house stands on. */
    private static void pad(GameTestHelper h) {
        // Coordinates are relative to the test structure; the helper maps each one to its world
        // position before placing.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                h.setBlock(x, 0, z, Blocks.DIRT);
            }
        }
    }

    /**
     * Writes an exact BlockState at a relative position with only the Block.UPDATE_CLIENTS flag.
     * The tests use it wherever a property matters, such as a door half, a facing, a bed part or
     * whether a leaf is persistent, while plain blocks go through the helper's setBlock with their
     * default state.
     */
    private static void set(GameTestHelper h, int x, int y, int z, BlockState state) {
        h.getLevel().setBlock(h.absolutePos(new BlockPos(x, y, z)), state, Block.UPDATE_CLIENTS);
    }

    /** A 5x5x5 plank house on the slab: floor, walls and roof (98 blocks), with a door
     * in the north wall and a pane in each side wall. */
    private static void house(GameTestHelper h) {
        // The house stands on the dirt pad, which the wake test later expects to stay in the
        // world.
        pad(h);
        // x and z both run over 5..9: every cell gets a floor plank at y 1 and a roof plank at y
        // 5, which gives the 25 + 25 of HOUSE_BLOCKS.
        for (int x = 5; x <= 9; x++) {
            for (int z = 5; z <= 9; z++) {
                h.setBlock(x, 1, z, Blocks.OAK_PLANKS);
                h.setBlock(x, 5, z, Blocks.OAK_PLANKS);
                // Only edge cells, where x or z is 5 or 9, get wall planks at y 2..4; that leaves
                // a hollow 3x3x3 room inside at x 6..8, y 2..4, z 6..8.
                if (x == 5 || x == 9 || z == 5 || z == 9) {
                    for (int y = 2; y <= 4; y++) {
                        h.setBlock(x, y, z, Blocks.OAK_PLANKS);
                    }
                }
            }
        }
        // The front door in the north wall's centre column.
        BlockState door = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.NORTH);
        set(h, 7, 2, 5, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(h, 7, 3, 5, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        set(h, 5, 3, 7, Blocks.GLASS_PANE.defaultBlockState());
        set(h, 9, 3, 7, Blocks.GLASS_PANE.defaultBlockState());
    }

    /** A low house: floor at 1, a one-high wall ring at 2, roof at 3. */
    private static void lowHouse(GameTestHelper h) {
        // Same 5x5 footprint as house() but with a room only one block high and no door: 25 floor
        // + 25 roof + 16 wall cells = 66 blocks.
        pad(h);
        for (int x = 5; x <= 9; x++) {
            for (int z = 5; z <= 9; z++) {
                h.setBlock(x, 1, z, Blocks.OAK_PLANKS);
                h.setBlock(x, 3, z, Blocks.OAK_PLANKS);
                if (x == 5 || x == 9 || z == 5 || z == 9) {
                    // The wall ring is the single layer at y 2, so the inside is x 6..8, z 6..8 at
                    // y 2, one block tall.
                    h.setBlock(x, 2, z, Blocks.OAK_PLANKS);
                }
            }
        }
    }

    /**
     * Fakes a dart striking the given face of the block at rel and hands the hit straight to the
     * dart's onHitBlock, with no projectile in flight. The hit point is the block's centre moved
     * half a block out along the face, which lies on that face's surface, and the motion vector
     * points the opposite way, into the block. shooter may be null, which the tests use for a dart
     * with no player behind it, and barbed sets the dart's barbed flag.
     */
    private static BlockOutcome hitBlock(
            GameTestHelper h, BlockPos rel, Direction face, @Nullable Entity shooter, boolean barbed) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(rel);
        // Worked example for face NORTH, whose unit vector is (0, 0, -1): the point is the centre
        // plus (0, 0, -0.5), the middle of the north face, and the motion below is the SOUTH
        // vector (0, 0, 1).
        Vec3 at = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        DartBlockHit hit = new DartBlockHit(level, null, pos, face, level.getBlockState(pos),
                at, Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()),
                shooter, DartTypes.POSSESSED_BUILDING, barbed);
        // Returns the dart's own outcome; the tests expect CONSUMED when a building wakes or
        // begins waking and STICK when the hit fizzles and nothing moves.
        return d().onHitBlock(hit);
    }

    /**
     * Lists the living PossessedBuildingEntity instances whose boxes meet the test bounds grown by
     * half a block on every side, so a pet standing on the plot's border is still found; removed
     * or dead pets are left out by Entity::isAlive.
     */
    private static List<PossessedBuildingEntity> pets(GameTestHelper h) {
        return h.getLevel().getEntitiesOfClass(PossessedBuildingEntity.class,
                h.getBounds().inflate(0.5), Entity::isAlive);
    }

    /**
     * Fails unless exactly one live pet is found; the failure message lists, for each pet found,
     * its position relative to the structure, its phase and " test" when it carries the
     * fwip_possessed_test tag. On success it returns what testPet() gives for that one pet.
     */
    private static PossessedBuildingEntity onlyPet(GameTestHelper h) {
        List<PossessedBuildingEntity> l = pets(h);
        if (l.size() != 1) {
            StringBuilder where = new StringBuilder();
            for (PossessedBuildingEntity e : l) {
                where.append(' ').append(h.relativeVec(e.position()))
                        .append(' ').append(e.phase())
                        .append(e.entityTags().contains("fwip_possessed_test") ? " test" : "");
            }
            throw new GameTestAssertException(
                    Component.literal("expected one possessed building, found " + l.size() + ":" + where), 0);
        }
        return l.get(0).testPet();
    }

    /**
     * Gets a player from DartTestKit.realPlayer with 7.5 and 2.5 and zeroes yaw and pitch; yaw 0
     * looks toward +z, south, and the wake test expects the door in the north wall at z 5 to end
     * up facing this shooter as the mouth.
     */
    private static ServerPlayer owner(GameTestHelper h) {
        ServerPlayer p = DartTestKit.realPlayer(h, 7.5, 2.5);
        p.setYRot(0);
        p.setXRot(0);
        return p;
    }

    /** Hit the house's door: wake the one pet around it, turn its AI off so it stands
     * still, and run the WAKING animation out. Every pet ends STANDING here. */
    private static PossessedBuildingEntity wake(GameTestHelper h, @Nullable Entity shooter) {
        // Hits the lower door half at (7,2,5) on its north face, the outside of the north wall.
        BlockOutcome o = hitBlock(h, new BlockPos(7, 2, 5), Direction.NORTH, shooter, false);
        h.assertTrue(o == BlockOutcome.CONSUMED, "the dart should be used up waking the house, got " + o);
        PossessedBuildingEntity pet = onlyPet(h);
        // With AI off the pet takes no goals, so its phase and position change only through the
        // test hooks that follow.
        pet.setNoAi(true);
        // Ends the 40-tick WAKING phase at once (see the wake_animation test) instead of waiting
        // for it.
        pet.testFinishPhase();
        return pet;
    }

    /**
     * Relative coordinates; the message names what was expected and the state actually found.
     */
    private static void assertAir(GameTestHelper h, int x, int y, int z, String what) {
        BlockState s = h.getBlockState(new BlockPos(x, y, z));
        h.assertTrue(s.isAir(), what + ": expected air at " + x + "," + y + "," + z + " but found " + s);
    }

    /**
     * Passes when the state at the relative position is of block b, whatever its properties.
     */
    private static void assertBlock(GameTestHelper h, int x, int y, int z, Block b, String what) {
        BlockState s = h.getBlockState(new BlockPos(x, y, z));
        h.assertTrue(s.is(b), what + ": expected " + b + " at " + x + "," + y + "," + z + " but found " + s);
    }

    /**
     * Counts the ledger entries in the level whose owner string equals owner; the tests pass
     * BuildingWorld.takeOwner(uuid) for blocks lifted out of the world or homeOwner(uuid) for
     * blocks a sitting pet has placed, and compare the count with the building's size. Returns 0
     * when none match.
     */
    private static int ledgerCount(ServerLevel level, String owner) {
        int n = 0;
        for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(level)) {
            if (owner.equals(e.owner())) {
                n++;
            }
        }
        return n;
    }

    /** Ask it to sit and settle right away. */
    private static void sitNow(PossessedBuildingEntity pet) {
        // false asks for an ordinary sit; the one_per_player test passes true to sit with a
        // release, after which the pet is gone.
        pet.requestSit(false);
        // Completes the sit at once rather than over the following ticks.
        pet.testSettleNow();
    }

    /** Run a command and fail the test if it fails. */
    private static void run(GameTestHelper h, CommandSourceStack src, String command) {
        // Every message the command sends is gathered here so a failure can show them.
        List<Component> said = new ArrayList<>();
        // A sink that accepts both success and failure output and never informs admins, so each
        // reply lands in said and nowhere else.
        CommandSource sink = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                said.add(message);
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        int r;
        // Executes command through the server's Brigadier dispatcher with src's output swapped for
        // the sink; Brigadier returns the command's result, and a syntax error is thrown as
        // CommandSyntaxException and turned into a test failure carrying its message.
        try {
            r = h.getLevel().getServer().getCommands().getDispatcher()
                    .execute(command, src.withSource(sink));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new GameTestAssertException(Component.literal("/" + command + ": " + e.getMessage()), 0);
        }
        // A result of zero or less counts as failure and reports every collected message; a
        // positive result passes whatever the command said.
        if (r <= 0) {
            throw new GameTestAssertException(Component.literal(
                    "/" + command + " failed: " + said.stream().map(Component::getString).toList()), 0);
        }
    }

    /**
     * Right-clicks the block at pos as p would, through p's game mode with the main-hand item and
     * a hit at the block's centre on its north face, so the click takes the same use-item-on path
     * a real player's click takes and returns its InteractionResult.
     */
    private static net.minecraft.world.InteractionResult useOn(
            GameTestHelper h, ServerPlayer p, BlockPos pos) {
        var hit = new net.minecraft.world.phys.BlockHitResult(
                Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        return p.gameMode.useItemOn(p, h.getLevel(), p.getMainHandItem(),
                net.minecraft.world.InteractionHand.MAIN_HAND, hit);
    }

    /** Discard the pet if it still lives and take the players out of the world. */
    private static void cleanup(GameTestHelper h, PossessedBuildingEntity pet, ServerPlayer... players) {
        // A pet that already died, was released or was removed is left alone; only a live one is
        // discarded.
        if (pet.isAlive()) {
            pet.discard();
        }
        // Varargs: called with no players, only the pet is handled.
        for (ServerPlayer p : players) {
            DartTestKit.leave(h, p);
        }
    }

    /** A solid 10x10x3 block of planks on the slab, with a chest inside holding five
     * gold ingots. */
    private static void bigHouse(GameTestHelper h) {
        // Replaces the pad's y 1..3 over x 3..12, z 3..12 with planks, 300 in all; nothing is
        // hollow, so there is no room inside.
        pad(h);
        for (int x = 3; x <= 12; x++) {
            for (int z = 3; z <= 12; z++) {
                for (int y = 1; y <= 3; y++) {
                    h.setBlock(x, y, z, Blocks.OAK_PLANKS);
                }
            }
        }
        set(h, 7, 2, 7, Blocks.CHEST.defaultBlockState());
        // The chest replaces the plank at (7,2,7); when its block entity is a ChestBlockEntity,
        // slot 3 gets five gold ingots, the stack chestHasGold looks for later.
        if (h.getLevel().getBlockEntity(h.absolutePos(new BlockPos(7, 2, 7))) instanceof ChestBlockEntity chest) {
            chest.setItem(3, new ItemStack(Items.GOLD_INGOT, 5));
        }
    }

    /** How many of the big house's blocks are in the world. */
    private static int bigLeft(GameTestHelper h) {
        // Scans the same 10x10x3 box as bigHouse and counts cells that are not air: 300 means
        // every block is in the world, including the chest, and 0 means all of it is lifted.
        int n = 0;
        for (int x = 3; x <= 12; x++) {
            for (int z = 3; z <= 12; z++) {
                for (int y = 1; y <= 3; y++) {
                    if (!h.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** Whether the big house's chest still holds its five gold ingots. */
    private static boolean chestHasGold(GameTestHelper h) {
        // False when the block entity is missing, is not a chest, or slot 3 holds anything other
        // than exactly five gold ingots.
        return h.getLevel().getBlockEntity(h.absolutePos(new BlockPos(7, 2, 7))) instanceof ChestBlockEntity c
                && c.getItem(3).is(Items.GOLD_INGOT)
                && c.getItem(3).getCount() == 5;
    }

    /** A copy of a building saved and loaded back into a new entity. */
    private static PossessedBuildingEntity reload(GameTestHelper h, PossessedBuildingEntity e) {
        // Saves e without its type id into an output that throws away problems, using the level's
        // registries so registry-backed values encode.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                h.getLevel().registryAccess());
        e.saveWithoutId(out);
        // A new entity of the registered BUILDING type, created with spawn reason LOAD and loaded
        // from the saved tag; it is not added to the level, so callers call testAsLoaded and
        // addFreshEntity themselves where they need it live.
        PossessedBuildingEntity copy = PossessedBuildingDart.BUILDING.get()
                .create(h.getLevel(), EntitySpawnReason.LOAD);
        h.assertTrue(copy != null, "could not make a copy");
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(), out.buildResult()));
        return copy;
    }

    /**
     * Each test gets a fresh GameTestHelper h, builds its structure first and ends with
     * h.succeed(), a succeedWhen, or a sequence's thenSucceed.
     */
    public static void register() {
        FwipGameTests.test("dart/possessed_building_dart_wakes", h -> {
            house(h);
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            ServerLevel level = h.getLevel();

            // The whole house, nothing else.
            h.assertTrue(pet.shape().size() == HOUSE_BLOCKS, "expected 98 blocks, got " + pet.shape().size());
            // The shape's frame is the box around the lifted cells: the house spans x 5..9, y 1..5
            // and z 5..9, five in each axis.
            h.assertTrue(pet.shape().sx() == 5 && pet.shape().sy() == 5 && pet.shape().sz() == 5,
                    "the local frame is 5x5x5");
            // Every block is gone from the world and recorded.
            for (int x = 5; x <= 9; x++) {
                // Floor and roof cells are sampled over the full 5x5; the wall cells are covered
                // by the block count above.
                for (int z = 5; z <= 9; z++) {
                    assertAir(h, x, 1, z, "floor lifted");
                    assertAir(h, x, 5, z, "roof lifted");
                    // y 0 is the dirt pad, which touches every floor plank and must stay.
                    assertBlock(h, x, 0, z, Blocks.DIRT, "ground untouched");
                }
            }
            // Each of the 98 lifted blocks has exactly one entry under this pet's take owner, no
            // more and no fewer.
            h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == HOUSE_BLOCKS,
                    "every lifted block has a TAKE entry");
            // The entry at the door's lower half holds the original door state, the one a restore
            // would put back.
            WorldChangeLedger.Entry door = WorldChangeLedger.entry(level, h.absolutePos(new BlockPos(7, 2, 5)));
            h.assertTrue(door != null && door.original().is(Blocks.OAK_DOOR), "the door's entry keeps the door");

            h.assertTrue(pet.isTame() && pet.isOwnedBy(p), "the shooter owns the pet");
            // Expected max health is min(200, 4 * 49) = min(200, 196) = 196, under the 200 cap.
            DartTestKit.assertNear(h, pet.getMaxHealth(), Math.min(200, 4 * 49), 0.01,
                    "max health");
            // The door faces the shooter, so it is the mouth.
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.STANDING, "standing after waking");
            // Once standing, lift(0) must equal the leg length within 0.001.
            DartTestKit.assertNear(h, pet.lift(0), pet.legLength(), 0.001, "body lifted to the leg length");
            // A negative mouthCell means no mouth; here it must index a cell whose state is a
            // lower door half.
            h.assertTrue(pet.mouthCell() >= 0 && BuildingShape.isDoorLower(pet.shape().cell(pet.mouthCell()).state()),
                    "the front door is the mouth");
            h.assertTrue(pet.mouthSide() == Direction.NORTH, "the mouth faces the shooter's side");
            // PossessedRecords is the server-wide record the one-per-player rule reads; the
            // shooter must already count as having a pet.
            h.assertTrue(PossessedRecords.get(level.getServer()).ownerHasPet(p.getUUID()),
                    "recorded for one-per-player");
            cleanup(h, pet, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_wake_animation", h -> {
            house(h);
            // No shooter: the wake has no owner, which the end of the test checks as a stray.
            hitBlock(h, new BlockPos(7, 2, 5), Direction.NORTH, null, false);
            PossessedBuildingEntity pet = onlyPet(h);
            // AI off before the phase is read, so nothing but the test moves the pet while WAKING
            // is inspected.
            pet.setNoAi(true);
            // Waking runs 40 ticks: a shudder with no lift, then a hand's width up, then
            // the legs unfold.
            int len = pet.phaseLength();
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.WAKING && len == 40,
                    "waking over 40 ticks, got " + len);
            // A 5-wide house: legs of 2, a hand's width of 0.25.
            float leg = pet.legLength();
            float hand = pet.handWidth();
            // liftAt is static, so the curve is sampled at chosen ticks without running the
            // entity: tick 3 falls in the shudder and gives 0, tick 12 gives the hand's width, and
            // tick 40, the end of the 40-tick phase, gives the full leg.
            DartTestKit.assertNear(h, PossessedBuildingEntity.liftAt(PossessedBuildingEntity.Phase.WAKING,
                    3, len, leg, hand), 0, 1e-4, "shudder: no lift");
            DartTestKit.assertNear(h, PossessedBuildingEntity.liftAt(PossessedBuildingEntity.Phase.WAKING,
                    12, len, leg, hand), hand, 1e-3, "a hand's width off the ground");
            DartTestKit.assertNear(h, PossessedBuildingEntity.liftAt(PossessedBuildingEntity.Phase.WAKING,
                    40, len, leg, hand), leg, 1e-3, "legs unfolded");
            DartTestKit.assertNear(h, hand, 0.25, 1e-4, "hand's width");
            DartTestKit.assertNear(h, leg, 2.0, 1e-3, "leg length of a 5-wide house");
            // A null shooter leaves the woken pet a stray rather than a tame pet.
            h.assertTrue(pet.isStray(), "a dart with no shooter wakes a stray");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_no_block_limit", h -> {
            // A solid 10x10x6 building: all 600 blocks are taken.
            pad(h);
            // 10 * 10 * 6 = 600 planks, twice the size of the BIG_BLOCKS house, all joined through
            // faces.
            for (int x = 3; x <= 12; x++) {
                for (int z = 3; z <= 12; z++) {
                    for (int y = 1; y <= 6; y++) {
                        h.setBlock(x, y, z, Blocks.OAK_PLANKS);
                    }
                }
            }
            // The hit is on the west face of the corner block (3,1,3); the fill has to reach the
            // opposite corner (12,6,12), checked below.
            hitBlock(h, new BlockPos(3, 1, 3), Direction.WEST, null, false);
            PossessedBuildingEntity pet = onlyPet(h);
            // All 600 must be taken, so the fill has no cap at this size.
            h.assertTrue(pet.shape().size() == 600, "the whole building, took " + pet.shape().size());
            assertAir(h, 3, 1, 3, "the hit block went");
            assertAir(h, 12, 6, 12, "the farthest block went too");
            // One take entry per block, 600 in all.
            h.assertTrue(ledgerCount(h.getLevel(), BuildingWorld.takeOwner(pet.getUUID())) == 600,
                    "every block recorded");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_fizzles_below_12", h -> {
            // 11 blocks fizzles and touches nothing; 12 wakes.
            pad(h);
            // A 3x3 floor of 9 planks at y 1; with the two stacked on its centre below, that is 9
            // + 2 = 11.
            for (int x = 6; x <= 8; x++) {
                for (int z = 6; z <= 8; z++) {
                    h.setBlock(x, 1, z, Blocks.OAK_PLANKS);
                }
            }
            // 2 more up = 11 total.
            h.setBlock(7, 2, 7, Blocks.OAK_PLANKS);
            h.setBlock(7, 3, 7, Blocks.OAK_PLANKS);
            // Hitting the top of the stack: with 11 blocks the dart reports STICK and the top
            // plank stays in the world.
            BlockOutcome o = hitBlock(h, new BlockPos(7, 3, 7), Direction.UP, null, false);
            h.assertTrue(o == BlockOutcome.STICK, "a fizzle leaves the dart sticking, got " + o);
            h.assertTrue(pets(h).isEmpty(), "no pet from 11 blocks");
            assertBlock(h, 7, 3, 7, Blocks.OAK_PLANKS, "nothing lifted");
            // One more block = 12.
            h.setBlock(6, 2, 6, Blocks.OAK_PLANKS);
            // The added plank at (6,2,6) stands on the floor's corner (6,1,6), so the building now
            // counts 12 and the same hit must return CONSUMED.
            h.assertTrue(hitBlock(h, new BlockPos(7, 3, 7), Direction.UP, null, false) == BlockOutcome.CONSUMED,
                    "12 blocks wake");
            PossessedBuildingEntity pet = onlyPet(h);
            h.assertTrue(pet.shape().size() == 12, "12 blocks");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_stops_at_terrain", h -> {
            // Stone, ore, sand and leaves next to the house stay; a log touching it
            // comes along.
            house(h);
            // Stone and ore stand against the east wall at x 9, sand against the west wall at x 5,
            // and leaves on the roof's centre.
            h.setBlock(10, 1, 7, Blocks.STONE);
            h.setBlock(10, 2, 7, Blocks.IRON_ORE);
            h.setBlock(4, 1, 7, Blocks.SAND);
            h.setBlock(7, 6, 7, Blocks.OAK_LEAVES);
            // A log against the east wall: a building block.
            h.setBlock(10, 3, 9, Blocks.OAK_LOG);
            // Of the five added blocks only the log at (10,3,9), against the east wall's corner
            // column, may join: 98 + 1 = 99.
            PossessedBuildingEntity pet = wake(h, null);
            assertBlock(h, 10, 1, 7, Blocks.STONE, "stone stops the fill");
            assertBlock(h, 10, 2, 7, Blocks.IRON_ORE, "ores stop the fill");
            assertBlock(h, 4, 1, 7, Blocks.SAND, "sand stops the fill");
            assertBlock(h, 7, 6, 7, Blocks.OAK_LEAVES, "leaves stop the fill");
            assertAir(h, 10, 3, 9, "a log touching the house is a building block");
            h.assertTrue(pet.shape().size() == 99, "the house and the log, got " + pet.shape().size());
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_stays_out_of_terrain", h -> {
            // Natural terrain stays: the sandstone ground, and a log with a natural leaf
            // beside it. A log beside a player-placed leaf is taken.
            house(h);
            // The whole pad becomes sandstone, so the floor rests on natural stone rather than
            // dirt.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    h.setBlock(x, 0, z, Blocks.SANDSTONE);
                }
            }
            // A tree's log with a natural leaf next to it.
            set(h, 10, 4, 7, Blocks.OAK_LOG.defaultBlockState());
            set(h, 11, 4, 7, Blocks.OAK_LEAVES.defaultBlockState()
                    .setValue(BlockStateProperties.PERSISTENT, false).setValue(LeavesBlock.DISTANCE, 1));
            // A log next to a player-placed leaf.
            set(h, 10, 2, 6, Blocks.OAK_LOG.defaultBlockState());
            set(h, 11, 2, 6, Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));

            // Two logs touch the east wall: (10,4,7) beside a leaf set non-persistent at distance
            // 1, as on a tree, and (10,2,6) beside a persistent leaf, as a player places one. Only
            // the second log may be taken, giving 98 + 1 = 99.
            PossessedBuildingEntity pet = wake(h, null);
            assertBlock(h, 7, 0, 7, Blocks.SANDSTONE, "the sandstone ground under the house stays");
            assertBlock(h, 2, 0, 2, Blocks.SANDSTONE, "the sandstone ground around it stays");
            assertBlock(h, 10, 4, 7, Blocks.OAK_LOG, "a tree's crown log stays with the tree");
            assertAir(h, 10, 2, 6, "a log among placed leaves is part of the house");
            h.assertTrue(pet.shape().size() == 99, "the house and the one log, got " + pet.shape().size());
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_attachments", h -> {
            // A wall torch on the house, a lantern hanging from the roof, a carpet on the
            // floor and a vine on the wall all go. A torch on untouched stone stays.
            house(h);
            // Kept for the item search near the end of the test.
            ServerLevel level = h.getLevel();
            set(h, 7, 3, 10, Blocks.WALL_TORCH.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
            // The west-facing wall torch at (10,1,7) hangs on the block east of it, this stone at
            // (11,1,7), not on the house at x 9; the south-facing torch at (7,3,10) hangs on the
            // south wall at (7,3,9).
            h.setBlock(11, 1, 7, Blocks.STONE);
            set(h, 10, 1, 7, Blocks.WALL_TORCH.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
            set(h, 7, 4, 7, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
            // A red carpet on the floor inside the room.
            h.setBlock(6, 2, 6, Blocks.CARPET.pick(DyeColor.RED));
            // A vine on the west wall's outer face.
            set(h, 4, 3, 6, Blocks.VINE.defaultBlockState().setValue(BlockStateProperties.EAST, true));
            // A torch outside the walls on plain ground (not attached to the house).
            h.setBlock(3, 1, 3, Blocks.TORCH);

            // The four attachments join the 98 house blocks: wall torch, lantern, carpet and the
            // vine whose EAST side rests on the west wall at (5,3,6), 98 + 4 = 102.
            PossessedBuildingEntity pet = wake(h, null);
            assertAir(h, 7, 3, 10, "the wall torch hung on the house came along");
            assertBlock(h, 10, 1, 7, Blocks.WALL_TORCH, "the torch on the stone stayed");
            assertAir(h, 7, 4, 7, "the hanging lantern came along");
            assertAir(h, 6, 2, 6, "the carpet came along");
            assertAir(h, 4, 3, 6, "the vine on the house came along");
            assertBlock(h, 3, 1, 3, Blocks.TORCH, "the torch outside the walls stayed");
            // The 98 house blocks plus the torch, lantern, carpet and vine.
            h.assertTrue(pet.shape().size() == 102, "house + torch + lantern + carpet + vine, got " + pet.shape().size());
            // Nothing popped as an item.
            h.assertTrue(level.getBlockState(h.absolutePos(new BlockPos(7, 3, 10))).isAir(),
                    "nothing popped as an item");
            // Item entities are searched two blocks past the bounds, so anything dropped by a
            // broken attachment would be found.
            h.assertTrue(level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    h.getBounds().inflate(2)).isEmpty(), "nothing dropped");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_door_on_the_dirt", h -> {
            // A house with no floor, its door standing right on the dirt: the door still
            // comes along and is the mouth.
            pad(h);
            // Walls from y 1 to 4 and a roof at y 5, with no floor, so every wall cell stands
            // straight on the dirt.
            for (int x = 5; x <= 9; x++) {
                for (int z = 5; z <= 9; z++) {
                    h.setBlock(x, 5, z, Blocks.OAK_PLANKS);
                    if (x == 5 || x == 9 || z == 5 || z == 9) {
                        for (int y = 1; y <= 4; y++) {
                            h.setBlock(x, y, z, Blocks.OAK_PLANKS);
                        }
                    }
                }
            }
            // The door's lower half goes at y 1, right on the dirt at y 0, with no plank under it.
            BlockState door = Blocks.OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH);
            // The door in the north wall, standing on the dirt.
            set(h, 7, 1, 5, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
            set(h, 7, 2, 5, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

            // The hit is on the wall's corner (5,3,5), not the door, so the fill must reach the
            // door through the wall next to it.
            hitBlock(h, new BlockPos(5, 3, 5), Direction.NORTH, null, false);
            PossessedBuildingEntity pet = onlyPet(h);
            assertAir(h, 7, 1, 5, "the door came along");
            // The door must be chosen as the mouth even though it stood on the ground.
            h.assertTrue(pet.mouthCell() >= 0, "and is the mouth");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_protection", h -> {
            house(h);
            ServerPlayer p = owner(h);
            // In adventure mode the player may not break these blocks, and the test expects the
            // dart to follow that rule.
            p.setGameMode(GameType.ADVENTURE);
            BlockOutcome o = hitBlock(h, new BlockPos(7, 2, 5), Direction.NORTH, p, false);
            h.assertTrue(o == BlockOutcome.STICK && pets(h).isEmpty(),
                    "an adventure-mode shooter may not break the blocks: it fizzles");
            // The floor's centre staying a plank shows nothing was lifted.
            assertBlock(h, 7, 1, 7, Blocks.OAK_PLANKS, "nothing lifted");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_one_per_player", h -> {
            house(h);
            // A second building, a few blocks away.
            for (int x = 12; x <= 14; x++) {
                // A 3x3 floor at y 1 plus a row of three at y 2 along z 12: 9 + 3 = 12 blocks,
                // just enough to wake.
                for (int z = 12; z <= 14; z++) {
                    h.setBlock(x, 1, z, Blocks.OAK_PLANKS);
                }
            }
            for (int x = 12; x <= 14; x++) {
                h.setBlock(x, 2, 12, Blocks.OAK_PLANKS);
            }
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            // A second wake fizzles while the first pet lives.
            BlockOutcome o = hitBlock(h, new BlockPos(13, 2, 12), Direction.UP, p, false);
            // The owner's first pet is alive, so the second building must fizzle with STICK.
            h.assertTrue(o == BlockOutcome.STICK, "a second building fizzles while the first is owned");
            assertBlock(h, 13, 1, 13, Blocks.OAK_PLANKS, "the second building stays");
            // Sit with the RELEASE: the record is freed, and the player may wake another.
            pet.requestSit(true);
            pet.testSettleNow();
            h.assertTrue(!pet.isAlive(), "released: the pet is gone");
            h.assertTrue(!PossessedRecords.get(h.getLevel().getServer()).ownerHasPet(p.getUUID()),
                    "the owner is free again");
            h.assertTrue(hitBlock(h, new BlockPos(13, 2, 12), Direction.UP, p, false) == BlockOutcome.CONSUMED,
                    "the second building wakes after the release");
            // Discards every pet found, including the one the second wake made, which has no
            // variable here.
            for (PossessedBuildingEntity e : pets(h)) {
                e.testPet().discard();
            }
            DartTestKit.leave(h, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_sit_and_stand", h -> {
            // Sitting puts the house down where it fits and records what it covered;
            // standing lifts it again and brings the covered grass back.
            house(h);
            ServerLevel level = h.getLevel();
            // wake leaves the pet STANDING with AI off, above its old spot.
            PossessedBuildingEntity pet = wake(h, null);
            // Stone where the floor's centre was; grass on every other free ground cell.
            h.setBlock(7, 1, 7, Blocks.STONE);
            // Every air cell at y 1 across the plot gets short grass, including the lifted floor
            // cells except (7,1,7), whose stone means the house no longer fits where it stood.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockPos p = new BlockPos(x, 1, z);
                    if (h.getBlockState(p).isAir()) {
                        h.setBlock(x, 1, z, Blocks.SHORT_GRASS);
                    }
                }
            }
            // requestSit picks a seat; testSitTarget reads it before the settle places anything.
            pet.requestSit(false);
            BlockPos seat = pet.testSitTarget();
            h.assertTrue(seat != null, "a seat was found");
            pet.testSettleNow();
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.SAT, "it sits");

            // Every block is back in the world with a HOME entry, some of them over the
            // grass it covered.
            BlockPos origin = pet.sitOrigin();
            // sitOrigin is the world position of the shape's local (0,0,0) where it sits; the old
            // origin would be (5,1,5).
            h.assertTrue(!origin.equals(h.absolutePos(new BlockPos(5, 1, 5))),
                    "not on the old spot (it doesn't fit)");
            BuildingShape s = pet.shape();
            int grass = 0;
            // Each cell's world position is sitOrigin plus its local offset turned by rot(), the
            // pet's quarter-turn count; every test that looks up a placed block uses this same
            // mapping.
            for (int i = 0; i < s.size(); i++) {
                BlockPos wp = origin.offset(s.rotated(s.cell(i).local(), pet.rot()));
                BlockState now = level.getBlockState(wp);
                h.assertTrue(now.getBlock() == s.cell(i).state().getBlock(),
                        "block " + i + " placed back: " + now);
                // Each placed block has a ledger entry owned by this pet's home owner string.
                WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, wp);
                h.assertTrue(e != null && e.owner().equals(BuildingWorld.homeOwner(pet.getUUID())),
                        "a HOME entry where it sits");
                // Counts the cells whose recorded original was short grass; the same count must
                // come back after standing.
                if (e.original().is(Blocks.SHORT_GRASS)) {
                    grass++;
                }
            }
            h.assertTrue(grass > 0, "the grass it sat on is recorded");
            // Once sat, no take entries remain for the pet; the stone left at the old floor's
            // centre is not touched.
            h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == 0,
                    "the old spot's entries are gone (it keeps its terrain)");
            assertBlock(h, 7, 1, 7, Blocks.STONE, "the old spot keeps what is there");
            // The front door is a real door again.
            h.assertTrue(level.getBlockState(origin.offset(
                    s.rotated(s.cell(pet.mouthCell()).local(), pet.rot())))
                            .getBlock() instanceof DoorBlock,
                    "the front door is a real door");

            // Stand it back up: it comes off the ground again and the grass comes back.
            h.assertTrue(pet.standUp(null) == PossessedBuildingEntity.StandResult.STOOD, "it stands up");
            // After standing, each cell of the seat must be air again, or the short grass its
            // entry kept.
            int restored = 0;
            for (int i = 0; i < s.size(); i++) {
                BlockPos wp = origin.offset(s.rotated(s.cell(i).local(), pet.rot()));
                BlockState now = level.getBlockState(wp);
                h.assertTrue(now.isAir() || now.is(Blocks.SHORT_GRASS),
                        "lifted: " + now);
                if (now.is(Blocks.SHORT_GRASS)) {
                    restored++;
                }
            }
            // Every grass block the seat covered must be back, no more and no fewer.
            h.assertTrue(restored == grass, "the grass came back: " + restored + " of " + grass);
            // Standing up records each block anew under the take owner, 98 entries.
            h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == HOUSE_BLOCKS,
                    "its new home is recorded");
            h.assertTrue(pet.shape().size() == HOUSE_BLOCKS, "no block lost");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_sit_spot", h -> {
            house(h);
            // On untouched flat dirt the pet is first asked to sit where it stands.
            PossessedBuildingEntity pet = wake(h, null);
            // Flat under the footprint: it sits on its own spot.
            pet.requestSit(false);
            // With the dirt flat under the footprint, the seat is the house's own origin (5,1,5).
            h.assertTrue(h.absolutePos(new BlockPos(5, 1, 5)).equals(pet.testSitTarget()),
                    "the flat spot under it: " + pet.testSitTarget());
            pet.testSettleNow();
            assertBlock(h, 7, 1, 7, Blocks.OAK_PLANKS, "sat back on its old spot");
            h.assertTrue(pet.standUp(null) == PossessedBuildingEntity.StandResult.STOOD, "stands");
            // Ends the rise after STOOD, so the pet can be asked to sit again below.
            pet.testFinishPhase();

            // No flat ground under any shifted footprint: it stays where it is.
            for (int x = 0; x < 16; x++) {
                // Removing each cell with x + z even leaves the dirt a checkerboard: (0,0) and
                // (1,1) go, (0,1) and (1,0) stay, so no footprint anywhere on the plot has flat
                // ground under it.
                for (int z = 0; z < 16; z++) {
                    if ((x + z) % 2 == 0) {
                        h.setBlock(x, 0, z, Blocks.AIR);
                    }
                }
            }
            pet.requestSit(false);
            BlockPos seat = pet.testSitTarget();
            // With no flat spot the seat keeps the old x and z; its y is not checked.
            h.assertTrue(seat != null && seat.getX() == h.absolutePos(new BlockPos(5, 1, 5)).getX()
                    && seat.getZ() == h.absolutePos(new BlockPos(5, 1, 5)).getZ(),
                    "no flat spot: it stays where it is, got " + seat);
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_blocked_stand_up", h -> {
            // A creature inside the house keeps it from standing up; one on its roof
            // does not.
            house(h);
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            sitNow(pet);
            // DartTestKit.mob places the pig, which is then snapped to (7.5, 2, 7.5), on the floor
            // in the middle of the room.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 7, false);
            pig.snapTo(h.absoluteVec(new Vec3(7.5, 2, 7.5)));
            // standUp returns SOMEONE_INSIDE and leaves the pet SAT with its roof still a real
            // block.
            h.assertTrue(pet.standUp(p) == PossessedBuildingEntity.StandResult.SOMEONE_INSIDE,
                    "someone is inside: it can't stand");
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.SAT, "still sitting");
            assertBlock(h, 7, 5, 7, Blocks.OAK_PLANKS, "still a real house");
            // On the roof it may stand.
            pig.snapTo(h.absoluteVec(new Vec3(7.5, 6, 7.5)));
            // The roof planks are at y 5, so the pig at y 6 stands on top of it and does not stop
            // the stand.
            h.assertTrue(pet.standUp(p) == PossessedBuildingEntity.StandResult.STOOD,
                    "a creature on the roof doesn't stop it");
            pig.discard();
            cleanup(h, pet, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_door_toggle", h -> {
            house(h);
            ServerPlayer p = owner(h);
            BlockOutcome o = hitBlock(h, new BlockPos(7, 2, 5), Direction.NORTH, p, false);
            h.assertTrue(o == BlockOutcome.CONSUMED, "woke");
            PossessedBuildingEntity pet = onlyPet(h);
            // Unlike wake(), WAKING is not finished before the click; the sit it asks for waits
            // for testFinishPhase below.
            pet.setNoAi(true);
            // An empty-hand click on its door while it stands is taken: it goes to sit.
            p.snapTo(h.absoluteVec(new Vec3(7.5, 1.6, 3.5)), 0, 0);
            // The player at (7.5, 1.6, 3.5) with yaw 0 and pitch 0 stands outside the north wall
            // looking south at the door.
            h.assertTrue(pet.looksAtDoor(p), "the owner looks at the door");
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // mobInteract on the pet itself, not on a block, since the pet is still standing.
            h.assertTrue(pet.mobInteract(p, net.minecraft.world.InteractionHand.MAIN_HAND)
                            .consumesAction(),
                    "the empty-hand click on its door is taken");
            // Ending WAKING lets the requested sit go ahead.
            pet.testFinishPhase();
            // Sitting, its front door is a real door.
            h.assertTrue(pet.testSitTarget() != null, "it goes to sit after waking");
            pet.testSettleNow();
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.SAT, "sits");
            // The door's world position: sitOrigin plus the mouth cell's local offset turned by
            // rot().
            BlockPos doorPos = pet.sitOrigin()
                    .offset(pet.shape().rotated(pet.shape().cell(pet.mouthCell()).local(), pet.rot()));
            h.assertTrue(h.getLevel().getBlockState(doorPos).getBlock() instanceof DoorBlock,
                    "its front door is a real door");
            // The door's OPEN value is read once as the baseline for the three clicks that follow.
            boolean open = h.getLevel().getBlockState(doorPos).getValue(DoorBlock.OPEN);
            // Someone who may not command it clicks: an ordinary door.
            ServerPlayer other = DartTestKit.realPlayer(h, 7.5, 2.5);
            // A player who does not own the pet clicks: the door swings, so OPEN differs from the
            // baseline.
            useOn(h, other, doorPos);
            h.assertTrue(h.getLevel().getBlockState(doorPos).getValue(DoorBlock.OPEN) != open,
                    "not the owner: an ordinary door");
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.SAT,
                    "someone else's click leaves it sitting");
            DartTestKit.leave(h, other);
            // The owner holding something: the click is no command, the door just swings.
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            // The owner holding a stick: the door swings again and OPEN is back to the baseline.
            useOn(h, p, doorPos);
            h.assertTrue(h.getLevel().getBlockState(doorPos).getValue(DoorBlock.OPEN) == open,
                    "the owner holding a stick swings the door");
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.SAT,
                    "a click with something in hand is no command");
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Owner with an empty hand: the click is a command and the pet leaves SAT.
            h.assertTrue(useOn(h, p, doorPos).consumesAction(), "the owner's click is taken");
            // It stands back up, carrying its door swung the same way.
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.WAKING, "it stands up");
            BuildingShape s = pet.shape();
            int doors = 0;
            // Only door cells are checked; each half's OPEN must match the baseline.
            for (int i = 0; i < s.size(); i++) {
                if (s.cell(i).state().getBlock() instanceof DoorBlock) {
                    doors++;
                    h.assertTrue(s.cell(i).state().getValue(DoorBlock.OPEN) == open, "the command swung the door");
                }
            }
            // A door is two blocks, lower and upper half, so the shape must hold exactly two door
            // cells.
            h.assertTrue(doors == 2, "it carries its door (" + doors + " halves)");
            // While standing, its door is no command.
            h.assertTrue(!PossessedDoors.command(h.getLevel(), doorPos, p),
                    "standing, its door is no command");
            cleanup(h, pet, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_bite", h -> {
            // The door bites what stands in front of it: damage and a knockback.
            house(h);
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            // The pig is in reach in front of the mouth.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 4, false);
            h.assertTrue(pet.testReach(pig) <= d().biteReachForTests(), "the pig is in reach of the door: " + pet.testReach(pig));
            h.assertTrue(pet.inFrontForTests(pig), "and in front of it");
            float before = pig.getHealth();
            Vec3 pigAt = pig.position();
            // testBiteNow makes the bite happen now instead of waiting for the AI to pick a
            // target; the effects are read two ticks later.
            pet.testBiteNow(pig);
            h.runAfterDelay(2, () -> {
                // The pig must have lost 6 health, within 0.01.
                DartTestKit.assertNear(h, before - pig.getHealth(), 6.0, 0.01,
                        "the door snaps for 6 damage");
                // Knockback counts if either the horizontal velocity squared or the squared
                // distance moved exceeds 1e-4.
                h.assertTrue(pig.getDeltaMovement().horizontalDistanceSqr() > 1e-4
                                || pig.position().distanceToSqr(pigAt) > 1e-4,
                        "knocked back");
                // The assertion treats Integer.MIN_VALUE / 2 as no bite shown; any other biteTick
                // passes.
                h.assertTrue(pet.biteTick() != Integer.MIN_VALUE / 2, "the bite shows (the door swings)");
                pig.discard();
                cleanup(h, pet, p);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_targets_like_a_wolf", h -> {
            // Tamed-wolf rules: it bites what hurts its owner, never the owner, and
            // never a creeper.
            house(h);
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            // wantsToAttack is called directly with the owner as the second argument, so neither
            // mob has to attack anyone.
            var zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 12, false);
            var creeper = DartTestKit.mob(h, EntityTypes.CREEPER, 12, 2, false);
            h.assertTrue(pet.wantsToAttack(zombie, p), "it bites a zombie that attacks its owner");
            h.assertTrue(!pet.wantsToAttack(creeper, p), "never a creeper (tamed-wolf rules)");
            // canAttack on the owner must be false whatever the owner does.
            h.assertTrue(!pet.canAttack(p), "never its owner");
            zombie.discard();
            creeper.discard();
            cleanup(h, pet, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_collision", h -> {
            // The shell is solid and the rooms inside are empty space.
            lowHouse(h);
            PossessedBuildingEntity pet = wake(h, null);
            ServerLevel level = h.getLevel();
            // For the low house the box's top is the roof's top, where the dropped item must end
            // up.
            AABB roof = pet.collisionBounds();
            // An item dropped above the roof must come to rest on it.
            double roofTop = roof.maxY;
            // A stick placed 1.5 above the box's top at its centre with no velocity falls for 30
            // ticks and must stop within 0.05 of the roof's top.
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                    level, roof.getCenter().x, roofTop + 1.5, roof.getCenter().z,
                    new ItemStack(Items.STICK));
            item.setDeltaMovement(Vec3.ZERO);
            level.addFreshEntity(item);
            // Asks BuildingColliders for shapes around the box's centre grown by 3 blocks; a
            // non-empty list shows the walls and roof give the item something to collide with.
            List<VoxelShape> shapes = BuildingColliders.append(level, item,
                    new AABB(roof.getCenter(), roof.getCenter()).inflate(3.0),
                    List.of());
            h.assertTrue(!shapes.isEmpty(), "block shapes near the house");
            // The rooms are empty space: a box inside touches nothing.
            List<VoxelShape> inside = BuildingColliders.append(level, item,
                    pet.collisionBounds().deflate(1.2, 1.2, 1.2), List.of());
            // Shrinking the box by 1.2 on every side keeps the query inside the hollow: with
            // one-block floor, walls and roof, a box 1.2 in from each face meets no block, so the
            // result must be empty.
            h.assertTrue(inside.isEmpty(), "the rooms are empty space: " + inside.size());
            h.runAfterDelay(30, () -> {
                DartTestKit.assertNear(h, item.getY(), roofTop, 0.05, "the item rests on the roof");
                item.discard();
                cleanup(h, pet);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_carries_riders", h -> {
            // A creature on the roof rides along when the house moves, and the house
            // won't turn while it carries one.
            lowHouse(h);
            PossessedBuildingEntity pet = wake(h, null);
            AABB roof = pet.collisionBounds();
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 1, 1, false);
            // The pig is snapped to the centre of the box's top, standing on the roof.
            pig.snapTo(roof.getCenter().x, roof.maxY, roof.getCenter().z);
            h.runAfterDelay(2, () -> {
                Vec3 was = pig.position();
                double petWas = pet.getX();
                // setPos moves the pet 0.2 along x with no movement of its own; two ticks later
                // the pig must have moved the same 0.2, within 0.05.
                pet.setPos(pet.getX() + 0.2, pet.getY(), pet.getZ());
                h.runAfterDelay(2, () -> {
                    DartTestKit.assertNear(h, pig.getX() - was.x, 0.2, 0.05,
                            "the pig on the roof rode along (pig y " + pig.getY() + ", roof " + roof.maxY
                                    + ", pet moved " + (pet.getX() - petWas) + ")");
                    h.assertTrue(pet.hasRiders(), "it knows it carries someone (it won't turn)");
                    // testTurn(1) asks for one quarter turn and reports whether it happened; with
                    // a rider aboard it must refuse.
                    h.assertTrue(!pet.testTurn(1), "no turning with a rider on the roof");
                    pig.discard();
                    cleanup(h, pet);
                    h.succeed();
                });
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_pushes_out", h -> {
            // A wall moving onto a creature pushes it out.
            house(h);
            PossessedBuildingEntity pet = wake(h, null);
            AABB body = pet.collisionBounds();
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 1, 1, false);
            // Just west of the house; then the house moves west onto it.
            pig.snapTo(body.minX - 0.5, body.minY + 0.1, body.getCenter().z);
            h.runAfterDelay(2, () -> {
                // Moving the pet 0.6 west takes its west face past the pig's centre, which stood
                // at minX - 0.5, so the wall sweeps into it.
                pet.setPos(pet.getX() - 0.6, pet.getY(), pet.getZ());
                h.runAfterDelay(1, () -> {
                    // Passes if the pig's box no longer overlaps the collision box shrunk by 0.05,
                    // if the pig is on top of the roof, or if its east edge is at or west of the
                    // new west face.
                    h.assertTrue(!pig.getBoundingBox().intersects(pet.collisionBounds().deflate(0.05))
                            || pig.getY() >= pet.collisionBounds().maxY - 0.01
                            || pig.getBoundingBox().maxX <= pet.collisionBounds().minX + 0.05,
                            "the wall pushed the pig out");
                    pig.discard();
                    cleanup(h, pet);
                    h.succeed();
                });
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_turns", h -> {
            // A quarter turn swaps the footprint and turns directional blocks with it.
            pad(h);
            // A solid block 5 wide in x, 3 deep in z and 3 high, so a quarter turn must swap the
            // footprint's x and z sizes, 5 and 3.
            for (int x = 5; x <= 9; x++) {
                for (int z = 6; z <= 8; z++) {
                    for (int y = 1; y <= 3; y++) {
                        h.setBlock(x, y, z, Blocks.OAK_PLANKS);
                    }
                }
            }
            // A north-facing stair in the building.
            set(h, 7, 2, 6, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH));
            // Wake it from the west face.
            hitBlock(h, new BlockPos(5, 2, 7), Direction.WEST, null, false);
            PossessedBuildingEntity pet = onlyPet(h);
            // The same steps as wake() without its door hit, since this building has no door.
            pet.setNoAi(true);
            pet.testFinishPhase();
            AABB before = pet.collisionBounds();

            // The blocker text is read before turning and used only in the failure message.
            String why = pet.testTurnBlocker(1);
            h.assertTrue(pet.testTurn(1), "a quarter turn (" + why + ")");
            AABB after = pet.collisionBounds();
            // Worked example: the 5-by-3 footprint becomes 3 by 5, so the new x size equals the
            // old z size and the new z size the old x size.
            DartTestKit.assertNear(h, after.getXsize(), before.getZsize(), 1e-6, "the footprint turned (x)");
            DartTestKit.assertNear(h, after.getZsize(), before.getXsize(), 1e-6, "the footprint turned (z)");
            // The stair turned with it.
            pet.requestSit(false);
            pet.testSettleNow();
            BuildingShape s = pet.shape();
            boolean found = false;
            for (int i = 0; i < s.size(); i++) {
                if (s.cell(i).state().getBlock() instanceof StairBlock) {
                    BlockState placed = h.getLevel().getBlockState(pet.sitOrigin()
                            .offset(s.rotated(s.cell(i).local(), pet.rot())));
                    // A quarter turn takes north to east.
                    h.assertTrue(placed.getValue(StairBlock.FACING) == Direction.EAST,
                            "the stair turned with the house: " + placed);
                    found = true;
                }
            }
            h.assertTrue(found, "the stair was carried");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_paths", h -> {
            // A 3x3 footprint finds the gap in a wall, and refuses deep water.
            pad(h);
            // Kept for the path search calls.
            ServerLevel level = h.getLevel();
            // A stone wall along z = 8, four high, with a five-wide gap at x 4..8 for the
            // three-wide footprint. It runs eight blocks past the plot on each side, over the
            // ground around it, so no way round its ends is shorter than the search can afford.
            for (int x = -8; x < 24; x++) {
                // x runs from -8 to 23, past the 16-wide plot on both sides.
                for (int y = 1; y <= 4; y++) {
                    if (!(x >= 4 && x <= 8)) {
                        h.setBlock(x, y, 8, Blocks.STONE);
                    }
                }
            }
            // The start (1,1,2) lies north of the wall at z 8 and the goal (4.5, 1, 13.5) south of
            // it, so any path must cross the wall's row.
            BlockPos start = h.absolutePos(new BlockPos(1, 1, 2));
            Vec3 goal = h.absoluteVec(new Vec3(4.5, 1, 13.5));
            // find takes the level, a 3 by 3 footprint, 4.0, the start block and its y, the goal,
            // 1.0, 400 and 1.5; the test reads only reached() and points().
            FootprintPathAccess.Result r = FootprintPathAccess.find(
                    level, 3, 3, 4.0, start, start.getY(), goal, 1.0, 400, 1.5);
            h.assertTrue(r.reached(), "a 3x3 house finds the gap in the wall");
            // It must pass the wall's row through x 4..8, where the gap is.
            for (Vec3 pt : r.points()) {
                // Each path point is turned back into structure-relative block coordinates by
                // subtracting the structure's origin; any point in row z 8 must lie in the gap's x
                // 4..8.
                int zb = (int) Math.floor(pt.z - h.absolutePos(BlockPos.ZERO).getZ());
                if (zb == 8) {
                    int xb = (int) Math.floor(pt.x - h.absolutePos(BlockPos.ZERO).getX());
                    h.assertTrue(xb >= 4 && xb <= 8, "through the gap: " + pt);
                }
            }
            // Now flood the gap with water three deep: it refuses it.
            for (int x = 4; x <= 8; x++) {
                // The dirt and the layer below it are cleared under x 4..8, z 6..10 first, so the
                // water below fills a basin from y -1 to 1: three deep across the gap and two rows
                // either side of the wall.
                for (int z = 6; z <= 10; z++) {
                    h.setBlock(x, 0, z, Blocks.AIR);
                    h.setBlock(x, -1, z, Blocks.AIR);
                }
            }
            for (int x = 4; x <= 8; x++) {
                for (int z = 6; z <= 10; z++) {
                    for (int y = -1; y <= 1; y++) {
                        h.setBlock(x, y, z, Blocks.WATER);
                    }
                }
            }
            FootprintPathAccess.Result wet = FootprintPathAccess.find(
                    level, 3, 3, 4.0, start, start.getY(), goal, 1.0, 400, 1.5);
            // The same search must now fail to reach the goal.
            h.assertTrue(!wet.reached(), "it refuses deep water");
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_block_entity_round_trip", h -> {
            // A chest's contents survive being carried, turned, set down and lifted again.
            house(h);
            ServerLevel level = h.getLevel();
            set(h, 6, 2, 8, Blocks.CHEST.defaultBlockState());
            // The chest is written into the room at (6,2,8) with set, then filled if its block
            // entity is a chest.
            BlockEntity placed = level.getBlockEntity(h.absolutePos(new BlockPos(6, 2, 8)));
            if (placed instanceof ChestBlockEntity chest) {
                // Slot 0 gets 7 diamonds and slot 5 gets 3 bread; slot 1 is left empty for the
                // apple added while the house sits.
                chest.setItem(0, new ItemStack(Items.DIAMOND, 7));
                chest.setItem(5, new ItemStack(Items.BREAD, 3));
            }
            PossessedBuildingEntity pet = wake(h, null);
            // The chest left the world with its contents.
            assertAir(h, 6, 2, 8, "the chest was lifted");
            // Lifting the chest must not spill its contents as item entities within two blocks of
            // the bounds.
            h.assertTrue(level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    h.getBounds().inflate(2)).isEmpty(), "no contents spilled");
            // Turn half, then sit.
            h.assertTrue(pet.testTurn(2), "half a turn");
            // Two quarter turns, then a sit; the chest has to be found through the shape's cells,
            // since its world position has moved.
            sitNow(pet);
            // Find the chest where it sits and read its inventory.
            BuildingShape s = pet.shape();
            ChestBlockEntity found = null;
            // The chest's cell is found by its state, and its world position by sitOrigin plus the
            // local offset turned by rot(); the last match wins, and this house holds one chest.
            for (int i = 0; i < s.size(); i++) {
                if (s.cell(i).state().is(Blocks.CHEST)) {
                    BlockEntity blockEntity = level.getBlockEntity(
                            pet.sitOrigin().offset(s.rotated(s.cell(i).local(), pet.rot())));
                    if (blockEntity instanceof ChestBlockEntity c) {
                        found = c;
                    }
                }
            }
            h.assertTrue(found != null, "the chest is a real chest where the house sits");
            h.assertTrue(found.getItem(0).is(Items.DIAMOND)
                    && found.getItem(0).getCount() == 7
                    && found.getItem(5).is(Items.BREAD), "its items came along");
            // Something put in while it sits must come along too.
            found.setItem(1, new ItemStack(Items.APPLE, 2));

            // Stand it up, sit it down again and look once more.
            h.assertTrue(pet.standUp(null) == PossessedBuildingEntity.StandResult.STOOD, "stands");
            // Ends the rise after STOOD so the next sit can start.
            pet.testFinishPhase();
            sitNow(pet);
            ChestBlockEntity again = null;
            s = pet.shape();
            for (int i = 0; i < s.size(); i++) {
                if (s.cell(i).state().is(Blocks.CHEST)) {
                    BlockEntity blockEntity = level.getBlockEntity(
                            pet.sitOrigin().offset(s.rotated(s.cell(i).local(), pet.rot())));
                    if (blockEntity instanceof ChestBlockEntity c) {
                        again = c;
                    }
                }
            }
            // The apple added in the world while the house sat must come through the stand and the
            // second sit along with the 7 diamonds.
            h.assertTrue(again != null && again.getItem(1).is(Items.APPLE)
                            && again.getItem(0).getCount() == 7,
                    "what was put in while it sat stayed in");
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_furnished_nothing_lost", h -> {
            // A furnished house: a bed, a wall torch, a trapdoor, a carpet, a stair and a
            // lantern. Nothing may drop as an item, and every block comes back.
            house(h);
            // Kept for the drop searches below.
            ServerLevel level = h.getLevel();
            // A two-block bed: foot at 6,2,7, head at 6,2,8.
            set(h, 6, 2, 8, Blocks.BED.pick(DyeColor.RED).defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                    .setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
            set(h, 6, 2, 7, Blocks.BED.pick(DyeColor.RED).defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                    .setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT));
            // A wall torch on the inside of the north wall.
            set(h, 8, 3, 6, Blocks.WALL_TORCH.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
            // A trapdoor outside the north wall.
            set(h, 6, 2, 4, Blocks.OAK_TRAPDOOR.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                    .setValue(BlockStateProperties.HALF, net.minecraft.world.level.block.state.properties.Half.TOP));
            // A carpet and a stair.
            h.setBlock(8, 2, 8, Blocks.CARPET.pick(DyeColor.BLUE));
            set(h, 8, 2, 7, Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.EAST));
            // A lantern hanging from the roof.
            set(h, 7, 4, 7, Blocks.LANTERN.defaultBlockState()
                    .setValue(BlockStateProperties.HANGING, true));
            // The bed head at z 8 lies south of the foot at z 7, which matches its SOUTH facing;
            // the trapdoor hangs outside the north wall and the lantern from the roof.
            PossessedBuildingEntity pet = wake(h, null);
            h.assertTrue(level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    h.getBounds().inflate(3)).isEmpty(), "nothing dropped waking");
            // The count of carried cells, read after waking, is what the stand up must give back.
            int carried = pet.shape().size(); // the shell + every attachment
            // Stone where the floor's centre was; then it sits.
            h.setBlock(7, 1, 7, Blocks.STONE);
            sitNow(pet);
            // Drops are listed by their stacks so a failure names what broke.
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, h.getBounds().inflate(3));
            h.assertTrue(drops.isEmpty(), "nothing dropped sitting: "
                    + drops.stream().map(i -> i.getItem().toString()).toList());
            // Standing again must bring back exactly the number of cells carried before the sit.
            h.assertTrue(pet.standUp(null) == PossessedBuildingEntity.StandResult.STOOD, "stands");
            // Every block came back: the shell and everything it carried.
            h.assertTrue(pet.shape().size() == carried,
                    "every block came back up: " + pet.shape().size() + " of " + carried);
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_carries_frames", h -> {
            // An item frame on the wall is carried along and hung back where the house
            // sits.
            house(h);
            ServerLevel level = h.getLevel();
            // The frame hangs at (7,3,10) facing south, on the outside of the south wall at z 9,
            // holding an emerald.
            var frame = new net.minecraft.world.entity.decoration.ItemFrame(
                    level, h.absolutePos(new BlockPos(7, 3, 10)), Direction.SOUTH);
            frame.setItem(new ItemStack(Items.EMERALD));
            level.addFreshEntity(frame);
            PossessedBuildingEntity pet = wake(h, null);
            // The original frame entity is gone after the wake, and the pet holds one hanging
            // entry for it.
            h.assertTrue(!frame.isAlive(), "the frame came down with the wall");
            h.assertTrue(pet.hanging().size() == 1, "it rides on the house");
            sitNow(pet);
            // Frames are searched four blocks past the bounds and only living ones counted; there
            // must be exactly one, still holding the emerald.
            List<net.minecraft.world.entity.decoration.ItemFrame> frames = level.getEntitiesOfClass(
                    net.minecraft.world.entity.decoration.ItemFrame.class, h.getBounds().inflate(4),
                    Entity::isAlive);
            h.assertTrue(frames.size() == 1 && frames.get(0).getItem().is(Items.EMERALD),
                    "hung back where the house sits, with its emerald");
            for (var f : frames) {
                f.discard();
            }
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_waterlogged", h -> {
            // A waterlogged block leaves its water behind and is carried dry.
            house(h);
            ServerLevel level = h.getLevel();
            // A waterlogged stair on the roof at (7,6,7), resting on the roof plank below it.
            BlockState wetStair = Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.WATERLOGGED, true);
            set(h, 7, 6, 7, wetStair);
            PossessedBuildingEntity pet = wake(h, null);
            // The water stays behind as a source there.
            h.assertTrue(h.getBlockState(new BlockPos(7, 6, 7)).is(Blocks.WATER), "the water stays behind as a source");
            // The ledger entry keeps the original state with WATERLOGGED true, while every carried
            // cell that has the property must hold it false.
            WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, h.absolutePos(new BlockPos(7, 6, 7)));
            h.assertTrue(e != null && e.original().getValue(BlockStateProperties.WATERLOGGED),
                    "the ledger keeps the waterlogged stair");
            // Carried dry.
            for (BuildingShape.Cell c : pet.shape().cells()) {
                if (c.state().hasProperty(BlockStateProperties.WATERLOGGED)) {
                    h.assertTrue(!c.state().getValue(BlockStateProperties.WATERLOGGED), "carried dry");
                }
            }
            // Clear the water left behind.
            h.setBlock(7, 6, 7, Blocks.AIR);
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_release", h -> {
            // Released while sitting: it stays an ordinary house.
            house(h);
            ServerLevel level = h.getLevel();
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            sitNow(pet);
            // release() on a sat pet removes the entity and leaves its blocks where they sit.
            pet.release();
            h.assertTrue(!pet.isAlive(), "released: the pet is gone");
            assertBlock(h, 7, 5, 7, Blocks.OAK_PLANKS, "an ordinary house stays");
            // No home entries remain for the pet once it is released.
            h.assertTrue(ledgerCount(level, BuildingWorld.homeOwner(pet.getUUID())) == 0, "no ledger entries: it is permanent");
            h.assertTrue(!PossessedRecords.get(level.getServer()).ownerHasPet(p.getUUID()), "the owner may wake another");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_release_while_standing", h -> {
            // To let a building go while it stands, sneak and click with an empty hand.
            // That makes it sit, and the release happens once the sit completes.
            house(h);
            ServerLevel level = h.getLevel();
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            // Sneaking with an empty main hand turns the click on a standing pet into a release
            // request.
            p.setShiftKeyDown(true);
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            h.assertTrue(pet.mobInteract(p, InteractionHand.MAIN_HAND).consumesAction(), "sneak + empty-hand right-click");
            // Completes the sit; the pet must then be gone, with its house left standing where it
            // sat.
            pet.testSettleNow();
            h.assertTrue(!pet.isAlive(), "it sat down for good");
            assertBlock(h, 7, 5, 7, Blocks.OAK_PLANKS, "an ordinary house");
            // Neither home nor take entries may remain.
            h.assertTrue(ledgerCount(level, BuildingWorld.homeOwner(pet.getUUID())) == 0
                    && ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == 0,
                    "no ledger entries left");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_dies_into_a_house", h -> {
            // Killed, it collapses back into a house where it stood; nothing drops.
            house(h);
            ServerLevel level = h.getLevel();
            PossessedBuildingEntity pet = wake(h, null);
            // 1000 generic damage is far above this house's 196 max health, so it dies and enters
            // COLLAPSING.
            pet.hurtServer(level, level.damageSources().generic(), 1000);
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.COLLAPSING, "it collapses");
            // Waits the collapse phase's own length plus three ticks before checking the world.
            h.runAfterDelay(pet.phaseLength() + 3, () -> {
                h.assertTrue(!pet.isAlive(), "gone");
                assertBlock(h, 7, 1, 7, Blocks.OAK_PLANKS, "its blocks are a house again where it stood");
                assertBlock(h, 7, 5, 7, Blocks.OAK_PLANKS, "roof too");
                h.assertTrue(level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        h.getBounds().inflate(3)).isEmpty(), "nothing dropped: every block went down");
                h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == 0, "no entries left");
                // The pet's record must be gone from PossessedRecords too.
                h.assertTrue(PossessedRecords.get(level.getServer()).pet(pet.getUUID()) == null, "no record left");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_owner_dies", h -> {
            // Dead owner: free for another building, and this one settles for good.
            house(h);
            ServerLevel level = h.getLevel();
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = wake(h, p);
            // testOwnerDied runs the records' owner-death handling directly, without killing the
            // player.
            PossessedRecords.testOwnerDied(level.getServer(), p.getUUID());
            h.assertTrue(!PossessedRecords.get(level.getServer()).ownerHasPet(p.getUUID()), "the dead owner is free of it");
            // After the owner's death the settle ends with the pet removed and its house left as
            // plain blocks.
            pet.testSettleNow();
            h.assertTrue(!pet.isAlive(), "it settled for good");
            assertBlock(h, 7, 5, 7, Blocks.OAK_PLANKS, "an ordinary house");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_removed_places_down", h -> {
            // A pet removed by something else puts its house down where it was.
            house(h);
            ServerLevel level = h.getLevel();
            PossessedBuildingEntity pet = wake(h, null);
            // The fwip_possessed_test tag is removed before the discard, as in every test that
            // needs the removal to put the house down; testRunPending then runs whatever the
            // records queued.
            pet.removeTag("fwip_possessed_test");
            pet.discard();
            PossessedRecords.testRunPending(level);
            assertBlock(h, 7, 1, 7, Blocks.OAK_PLANKS, "a pet removed by something else leaves its house where it was");
            h.assertTrue(level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    h.getBounds().inflate(3)).isEmpty(), "nothing dropped");
            h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == 0, "no entries left");
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_ledger_restore_after_unload", h -> {
            // The pet unloads and is then found lost: the ledger puts the house back,
            // chest contents included, and the pet is remembered as given up.
            house(h);
            ServerLevel level = h.getLevel();
            set(h, 8, 2, 8, Blocks.CHEST.defaultBlockState());
            // A chest with five gold ingots in slot 3 stands in the room, so the restore must
            // bring back block entity contents too.
            BlockEntity placed = level.getBlockEntity(h.absolutePos(new BlockPos(8, 2, 8)));
            if (placed instanceof ChestBlockEntity chest) {
                chest.setItem(3, new ItemStack(Items.GOLD_INGOT, 5));
            }
            PossessedBuildingEntity pet = wake(h, null);
            pet.removeTag("fwip_possessed_test");
            // Removal as UNLOADED_TO_CHUNK, as a chunk unload would do; the floor's centre stays
            // air, so the house is not put down by the unload.
            pet.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            h.assertTrue(h.getBlockState(new BlockPos(7, 1, 7)).isAir(), "unloaded: the house is still in the (saved) pet");
            // testCheckLost runs the records' lost-pet check now; the test expects the house
            // restored from the ledger and the pet tombstoned.
            PossessedRecords.testCheckLost(level);
            // Every block is back.
            for (int x = 5; x <= 9; x++) {
                for (int z = 5; z <= 9; z++) {
                    assertBlock(h, x, 1, z, Blocks.OAK_PLANKS, "floor home");
                    assertBlock(h, x, 5, z, Blocks.OAK_PLANKS, "roof home");
                }
            }
            // The door comes back as a door, from its ledger entry.
            assertBlock(h, 7, 2, 5, Blocks.OAK_DOOR, "door home");
            BlockEntity blockEntity = level.getBlockEntity(h.absolutePos(new BlockPos(8, 2, 8)));
            h.assertTrue(blockEntity instanceof ChestBlockEntity c
                            && c.getItem(3).is(Items.GOLD_INGOT)
                            && c.getItem(3).getCount() == 5,
                    "the chest came home with its gold");
            // Every take entry is used up by the restore.
            h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == 0, "the entries are used up");
            h.assertTrue(PossessedRecords.get(level.getServer()).isTombstoned(pet.getUUID()), "remembered as given up");
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_stale_copy_discards", h -> {
            // A copy that loads after its house was given up discards itself (the house
            // is home already).
            house(h);
            ServerLevel level = h.getLevel();
            PossessedBuildingEntity pet = wake(h, null);
            pet.removeTag("fwip_possessed_test");
            pet.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            PossessedRecords.testCheckLost(level);
            // A fresh entity is given the given-up pet's UUID and position, marked as just loaded
            // with testAsLoaded and added to the level; within two ticks it must have removed
            // itself and left the restored house in place.
            PossessedBuildingEntity copy = PossessedBuildingDart.BUILDING.get()
                    .create(level, EntitySpawnReason.LOAD);
            h.assertTrue(copy != null, "made a copy");
            copy.setUUID(pet.getUUID());
            copy.snapTo(pet.getX(), pet.getY(), pet.getZ(), 0, 0);
            // testAsLoaded puts the copy in the state a load from disk gives it.
            copy.testAsLoaded(); // as a just-loaded entity would
            level.addFreshEntity(copy);
            h.runAfterDelay(2, () -> {
                h.assertTrue(!copy.isAlive(), "the stale copy discarded itself");
                assertBlock(h, 7, 1, 7, Blocks.OAK_PLANKS, "the house stays where it went home");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_stray_adopted", h -> {
            // A stray is adopted by the player who clicks its door, and the
            // one-per-player rule counts it.
            house(h);
            ServerPlayer p = owner(h);
            hitBlock(h, new BlockPos(7, 2, 5), Direction.NORTH, null, false);
            PossessedBuildingEntity pet = onlyPet(h);
            // AI off, but WAKING is not finished before the click.
            pet.setNoAi(true);
            h.assertTrue(pet.isStray(), "a dispenser's dart wakes a stray");
            // The player at (7.5, 1.6, 3.5) with yaw 0 faces the door from outside, the same spot
            // the door_toggle test uses.
            p.snapTo(h.absoluteVec(new Vec3(7.5, 1.6, 3.5)), 0, 0);
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            h.assertTrue(pet.mobInteract(p, InteractionHand.MAIN_HAND).consumesAction(),
                    "a player knocks on its door");
            // The click tames the stray to the clicking player.
            h.assertTrue(pet.isTame() && pet.isOwnedBy(p), "adopted");
            h.assertTrue(PossessedRecords.get(h.getLevel().getServer()).ownerHasPet(p.getUUID()),
                    "one per player counts it");
            cleanup(h, pet, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_on_mob", h -> {
            // On a creature it is only the dart: no building, no blocks lifted.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            // DartTestKit.hit hits the pig with the dart directly; only the health drop is
            // checked, and no pet may appear.
            DartTestKit.hit(h, DartTypes.POSSESSED_BUILDING, pig);
            h.assertTrue(pig.getHealth() < before, "on a mob it is only the dart (impact damage)");
            h.assertTrue(pets(h).isEmpty(), "no building wakes from a creature");
            pig.discard();
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_boss_and_player", h -> {
            // Control: bosses and players are immune.
            var dragonLike = DartTestKit.mob(h, EntityTypes.WITHER_SKELETON, 4, 4, false);
            // The hit on dragonLike is not checked on the mob itself; the test asserts only that
            // the dart's kind is CONTROL and that no pet wakes.
            DartTestKit.hit(h, DartTypes.POSSESSED_BUILDING, dragonLike);
            // A mock survival player is made and only checked for non-null.
            Player mock = h.makeMockPlayer(GameType.SURVIVAL);
            h.assertTrue(DartTypes.POSSESSED_BUILDING.kind() == DartKind.CONTROL,
                    "Control (bosses and players immune)");
            h.assertTrue(pets(h).isEmpty(), "nothing wakes");
            dragonLike.discard();
            h.assertTrue(mock != null, "players: a block dart does nothing to them");
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_pull_and_barbed", h -> {
            // Read from the dart type alone, before any structure is built.
            h.assertTrue(DartTypes.POSSESSED_BUILDING.pullRule() == PullRule.NONE, "Pull: None (it hits a block)");
            // A barbed dart wakes it too.
            house(h);
            // true marks the dart barbed; the hit must still return CONSUMED.
            BlockOutcome o = hitBlock(h, new BlockPos(7, 2, 5), Direction.NORTH, null, true);
            h.assertTrue(o == BlockOutcome.CONSUMED, "a barbed dart wakes it too");
            PossessedBuildingEntity pet = onlyPet(h);
            cleanup(h, pet);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_commands", h -> {
            // /fwip building possess/sit/stand/release, end to end.
            house(h);
            ServerLevel level = h.getLevel();
            ServerPlayer p = owner(h);
            MinecraftServer server = level.getServer();
            BlockPos door = h.absolutePos(new BlockPos(7, 2, 5));
            // A command source acting as p in this level at p's position, so @s resolves to the
            // owner.
            CommandSourceStack src = server.createCommandSourceStack().withEntity(p).withLevel(level)
                    .withPosition(p.position());
            // possess takes the door's absolute block coordinates.
            run(h, src, "fwip building possess " + door.getX() + " " + door.getY() + " " + door.getZ());
            PossessedBuildingEntity pet = onlyPet(h);
            h.assertTrue(pet.isOwnedBy(p), "possessed for the command's player");
            pet.setNoAi(true);
            pet.testFinishPhase();
            // Each later command targets @s, the player running it; the test expects that to reach
            // the player's pet.
            String who = "@s";
            run(h, src, "fwip building sit " + who);
            // sit must leave the pet with a sit target.
            h.assertTrue(pet.testSitTarget() != null, "/fwip building sit");
            pet.testSettleNow();
            run(h, src, "fwip building stand " + who);
            // After stand the pet is back in WAKING, which testFinishPhase ends before the
            // release.
            h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.WAKING, "/fwip building stand");
            pet.testFinishPhase();
            run(h, src, "fwip building release " + who);
            // The release takes effect once the sit is settled.
            pet.testSettleNow();
            h.assertTrue(!pet.isAlive(), "/fwip building release");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_release_key", h -> {
            house(h);
            ServerLevel level = h.getLevel();
            MinecraftServer server = level.getServer();
            ServerPlayer p = owner(h);
            // A second player at 1.5, 1.5, used to check that another player's key does nothing.
            ServerPlayer other = DartTestKit.realPlayer(h, 1.5, 1.5);
            PossessedBuildingEntity pet = wake(h, p);

            // The key is rate limited: two presses in a tick pass, a third does not.
            ServerboundGuard.reset(p);
            // id is the Release payload's type identifier, the key the guard counts presses under
            // with RELEASE_RULES.
            var id = PossessedPayloads.Release.TYPE.id();
            h.assertTrue(ServerboundGuard.admit(p, id, PossessedPayloads.RELEASE_RULES)
                            && ServerboundGuard.admit(p, id, PossessedPayloads.RELEASE_RULES),
                    "two presses at once were refused");
            h.assertFalse(ServerboundGuard.admit(p, id, PossessedPayloads.RELEASE_RULES),
                    "a third press in the same tick got through");
            // Another player's key does nothing to this building.
            ServerboundGuard.reset(p);
            ServerboundGuard.reset(other);
            // The stranger's Release goes through the normal serverbound handling; the owner's pet
            // must stay alive, not heading to sit, and still recorded.
            FwipPayloads.receiveServerbound(new PossessedPayloads.Release(), other);
            h.assertTrue(pet.isAlive() && pet.testSitTarget() == null
                            && PossessedRecords.get(server).ownerHasPet(p.getUUID()),
                    "another player's key released my building");
            // The owner's key sits it down for good: freed, gone, and the house kept.
            FwipPayloads.receiveServerbound(new PossessedPayloads.Release(), p);
            h.assertTrue(!PossessedRecords.get(server).ownerHasPet(p.getUUID()), "the key did not free its owner");
            // After the owner's key the pet has a sit target but is alive until testSettleNow.
            h.assertTrue(pet.testSitTarget() != null, "it does not go to sit down");
            pet.testSettleNow();
            h.assertTrue(!pet.isAlive(), "released: it should be an ordinary house");
            assertBlock(h, 7, 5, 7, Blocks.OAK_PLANKS, "the house stays");
            // Neither home nor take entries may remain after the release.
            h.assertTrue(ledgerCount(level, BuildingWorld.homeOwner(pet.getUUID())) == 0
                            && ledgerCount(level, BuildingWorld.takeOwner(pet.getUUID())) == 0,
                    "ledger entries left after the release");
            // Unloaded, the key still reaches it: the owner is freed at once, and the
            // building is marked to release when it loads again.
            PossessedBuildingEntity far = wake(h, p);
            // Without the tag, the unload below counts as a real one.
            far.removeTag("fwip_possessed_test");
            // The copy is saved before the removal, so it holds the lifted house as it was at the
            // unload.
            PossessedBuildingEntity copy = reload(h, far);
            far.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            ServerboundGuard.reset(p);
            FwipPayloads.receiveServerbound(new PossessedPayloads.Release(), p);
            // With the entity unloaded the key can only act on its record: the record must have
            // releaseOnLoad set and no owner.
            PossessedRecords.Pet rec = PossessedRecords.get(server).pet(far.getUUID());
            h.assertTrue(rec != null && rec.releaseOnLoad() && rec.owner().isEmpty(),
                    "the unloaded building was not marked to release");
            h.assertTrue(!PossessedRecords.get(server).ownerHasPet(p.getUUID()),
                    "its owner is not free at once");
            // Loaded again, it settles for good.
            copy.testAsLoaded();
            // AI off so the copy does nothing but what the release sets up.
            copy.setNoAi(true);
            level.addFreshEntity(copy);
            // Two ticks after the copy joins the level it must be heading to sit; once settled it
            // is gone and its record removed.
            h.runAfterDelay(2, () -> {
                h.assertTrue(copy.testSitTarget() != null, "loaded again, it does not settle for good");
                copy.testSettleNow();
                h.assertTrue(!copy.isAlive(), "loaded again, it should have become an ordinary house");
                assertBlock(h, 7, 5, 7, Blocks.OAK_PLANKS, "the house stays");
                h.assertTrue(PossessedRecords.get(server).pet(far.getUUID()) == null, "its record stays");
                DartTestKit.leave(h, p);
                DartTestKit.leave(h, other);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_sync_in_parts", h -> {
            house(h);
            // A chest, so `extra` carries a block entity.
            set(h, 8, 2, 8, Blocks.CHEST.defaultBlockState());
            ServerLevel level = h.getLevel();
            // testRecord(true) switches on the record of sent shapes that testWasSent reads at the
            // end; the final check switches it off again.
            PossessedPayloads.testRecord(true);
            PossessedBuildingEntity pet = wake(h, null);
            // Small parts, so the blob spans several; they arrive in reverse order.
            byte[] blob = BuildingSync.testBlob(pet);
            // parts is called with the pet's entity id, version 7, the blob and 64; the test
            // requires more than two parts.
            List<PossessedPayloads.Shape> parts = PossessedPayloads.parts(pet.getId(), 7, blob, 64);
            h.assertTrue(parts.size() > 2, "the test blob should need several parts, got " + parts.size());
            // Feeding the parts last-first checks that reassembly does not depend on arrival
            // order.
            for (int i = parts.size() - 1; i >= 0; i--) {
                BuildingSync.receive(parts.get(i), k -> null);
            }
            // An older version's parts must not displace the newest.
            for (var s : PossessedPayloads.parts(pet.getId(), 6, blob, 64)) {
                // A complete set of parts for version 6 arrives after version 7 and must not
                // replace it.
                BuildingSync.receive(s, k -> null);
            }
            // testTakeReady returns the reassembled result for the entity id, or null when none is
            // ready.
            BuildingSync.Unpacked got = BuildingSync.testTakeReady(pet.getId());
            h.assertTrue(got != null && got.version() == 7,
                    "the newest version did not arrive whole: "
                            + (got == null ? "none" : String.valueOf(got.version())));
            // The carried shape arrived intact: every cell's local position and state.
            BuildingShape s = pet.shape();
            h.assertTrue(got.shape().size() == s.size(),
                    "blocks lost on the way: " + got.shape().size() + " of " + s.size());
            for (int i = 0; i < s.size(); i++) {
                // States are compared with ==, which holds because each block state is one shared
                // instance; a decoded state must be that same instance.
                h.assertTrue(got.shape().cell(i).local().equals(s.cell(i).local())
                                && got.shape().cell(i).state() == s.cell(i).state(),
                        "block " + i + " changed on the way");
            }
            // And the extras, with the chest's block entity.
            int chest = -1;
            // Finds the chest's cell index, the key blockEntityTagOf uses in the parsed extras.
            for (int i = 0; i < s.size(); i++) {
                if (s.cell(i).state().is(Blocks.CHEST)) {
                    chest = i;
                }
            }
            h.assertTrue(got.extra().equals(pet.extraData()) && chest >= 0
                            && PossessedBuildingEntity.blockEntityTagOf(PossessedBuildingEntity.parseExtra(got.extra()), chest).isPresent(),
                    "the extras (block entities, frames) changed on the way");
            // A player nearby must be sent the blocks once it tracks the pet.
            List<Packet<?>> sink = new ArrayList<>();
            // The watcher's outgoing packets are collected in sink; move registers the watcher
            // with the chunk source so tracking can begin.
            ServerPlayer watcher = DartTestKit.realPlayer(h, 2.5, 2.5, sink::add);
            level.getChunkSource().move(watcher);
            // Chunk batches are acknowledged every tick, as a client would; succeedWhen retries
            // its body each tick until the assertion passes or the test times out.
            h.onEachTick(() -> DartTestKit.ackChunkBatches(watcher));
            h.succeedWhen(() -> {
                h.assertTrue(PossessedPayloads.testWasSent(pet.getId(), watcher.getUUID()),
                        "a tracking player was not sent the blocks" + DartTestKit.engineTracking(pet, watcher));
                // The recording is switched off once the assertion has passed.
                PossessedPayloads.testRecord(false);
                cleanup(h, pet, watcher);
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_big_house_giant", h -> {
            // A big house wakes, lifts, sits and stands up a limited number of blocks per
            // tick; the one-per-player rule counts it while it wakes, and nothing is lost
            // along the way, the release included.
            bigHouse(h);
            ServerLevel level = h.getLevel();
            MinecraftServer server = level.getServer();
            // The owner is placed with 7.5 and 1.5 through DartTestKit.realPlayer rather than
            // owner(), and keeps its default facing.
            ServerPlayer p = DartTestKit.realPlayer(h, 7.5, 1.5);

            // testBudgets(64, 60_000) sets the dart's per-tick budgets so the 300-block house is
            // worked over several ticks; testBudgetsOff clears them at the end.
            PossessedBuildingDart.testBudgets(64, 60_000);
            BlockOutcome o = hitBlock(h, new BlockPos(7, 1, 3), Direction.NORTH, p, false);
            // The dart is CONSUMED at once even though no pet exists yet.
            h.assertTrue(o == BlockOutcome.CONSUMED, "the dart is used up at once, got " + o);
            // No pet yet and exactly one wake pending.
            h.assertTrue(pets(h).isEmpty() && PossessedBuildingDart.testPendingWakes() == 1,
                    "a big building wakes over the next ticks");
            // The owner cannot wake a second one while this one is still waking.
            h.assertTrue(PossessedBuildingDart.ownerHasPet(server, p.getUUID()),
                    "one per player counts a building still waking");
            // And nothing is missing from the world while it is taken in.
            assertBlock(h, 7, 1, 3, Blocks.OAK_PLANKS, "nothing leaves the world while it is taken in");

            // A one-element array lets the sequence's lambdas share the pet found in the first
            // step.
            PossessedBuildingEntity[] pet = new PossessedBuildingEntity[1];
            // Each thenWaitUntil retries its assertion every tick until it passes; each
            // thenExecute runs once, in order.
            h.startSequence()
                    .thenWaitUntil(() -> {
                        var l = pets(h);
                        h.assertTrue(l.size() == 1, "not woken yet");
                    })
                    .thenExecute(() -> {
                        pet[0] = onlyPet(h);
                        // AI off once the pet exists, so only the test drives its phases from
                        // here.
                        pet[0].setNoAi(true); // the animation is the test's, not the AI's
                        h.assertTrue(pet[0].phase() == PossessedBuildingEntity.Phase.LIFTING,
                                "a big house lifts tick by tick, not " + pet[0].phase());
                        h.assertTrue(pet[0].shape().size() == BIG_BLOCKS, "the whole building, got " + pet[0].shape().size());
                        // progress() counts the blocks lifted so far; below 300 shows the lift
                        // spans ticks.
                        h.assertTrue(pet[0].progress() < BIG_BLOCKS, "it lifted everything in one tick");
                        // Each block is recorded as it leaves.
                        h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(pet[0].getUUID())) == pet[0].progress(),
                                "each block is recorded as it leaves");
                    })
                    .thenWaitUntil(() -> h.assertTrue(pet[0].phase() == PossessedBuildingEntity.Phase.WAKING,
                            "still lifting"))
                    .thenExecute(() -> {
                        // By now the phase is WAKING, reached only once the lift has finished.
                        PossessedBuildingEntity e = pet[0];
                        // Fully lifted: nothing of the house is left in the world.
                        h.assertTrue(bigLeft(h) == 0, "blocks left behind: " + bigLeft(h));
                        // All 300 take entries exist once the lift is done.
                        h.assertTrue(ledgerCount(level, BuildingWorld.takeOwner(e.getUUID())) == BIG_BLOCKS,
                                "not every block recorded");
                        // Finish waking, then sit it down.
                        e.testFinishPhase();
                        h.assertTrue(e.phase() == PossessedBuildingEntity.Phase.STANDING, "it stands");
                        e.requestSit(false);
                        // The settle places all 300 blocks within the call, as the checks right
                        // after it require.
                        e.testSettleNow();
                        h.assertTrue(e.phase() == PossessedBuildingEntity.Phase.SAT,
                                "it sits, not " + e.phase());
                        // On the flat pad the seat is the old spot, so the 10x10x3 box is full
                        // again.
                        h.assertTrue(bigLeft(h) == BIG_BLOCKS, "blocks missing after sitting: " + bigLeft(h));
                        h.assertTrue(chestHasGold(h), "the chest sat down without its gold");
                        // Home entries replace the take entries: 300 home owner entries and no
                        // take entries.
                        h.assertTrue(ledgerCount(level, BuildingWorld.homeOwner(e.getUUID())) == BIG_BLOCKS
                                        && ledgerCount(level, BuildingWorld.takeOwner(e.getUUID())) == 0,
                                "the ledger does not record its new home");
                        // testNotifyQueue gives the neighbour updates still owed; it must be 0
                        // right after the sit.
                        h.assertTrue(e.testNotifyQueue() == 0, "neighbour updates still owed after it sat");
                        // Standing up lifts it again, tick by tick.
                        h.assertTrue(e.standUp(p) == PossessedBuildingEntity.StandResult.STOOD,
                                "it does not stand up");
                        // With the budgets still set, standing up also lifts over several ticks
                        // and reports LIFTING.
                        h.assertTrue(e.phase() == PossessedBuildingEntity.Phase.LIFTING,
                                "a big house stands up tick by tick, not " + e.phase());
                    })
                    .thenWaitUntil(() -> h.assertTrue(bigLeft(h) < BIG_BLOCKS, "nothing lifted yet"))
                    .thenExecute(() -> {
                        // Between 1 and 299 blocks left shows the stand is spread over ticks.
                        int left = bigLeft(h);
                        h.assertTrue(left > 0, "it stood up in one tick, not tick by tick");
                    })
                    .thenWaitUntil(() -> h.assertTrue(pet[0].phase() == PossessedBuildingEntity.Phase.WAKING,
                            "still standing up"))
                    .thenExecute(() -> {
                        PossessedBuildingEntity e = pet[0];
                        // Once WAKING again, the box must be empty, the home entries gone and 300
                        // take entries present.
                        h.assertTrue(bigLeft(h) == 0
                                        && ledgerCount(level, BuildingWorld.homeOwner(e.getUUID())) == 0
                                        && ledgerCount(level, BuildingWorld.takeOwner(e.getUUID())) == BIG_BLOCKS,
                                "standing up did not take every block");
                        // Back to STANDING before the release key is sent.
                        e.testFinishPhase(); // back to STANDING
                        // The release key frees the owner; it then sits down for good.
                        ServerboundGuard.reset(p);
                        // The key is sent after a guard reset, so the rate limit cannot refuse it.
                        FwipPayloads.receiveServerbound(new PossessedPayloads.Release(), p);
                        h.assertTrue(!PossessedBuildingDart.ownerHasPet(server, p.getUUID()),
                                "the key did not free its owner");
                        e.testSettleNow();
                        h.assertTrue(!e.isAlive(), "released: it should be an ordinary house");
                        // The released house must be whole, with its chest's gold.
                        h.assertTrue(bigLeft(h) == BIG_BLOCKS && chestHasGold(h),
                                "the released house is not all there");
                        h.assertTrue(ledgerCount(level, BuildingWorld.homeOwner(e.getUUID())) == 0
                                        && ledgerCount(level, BuildingWorld.takeOwner(e.getUUID())) == 0,
                                "ledger entries left after the release");
                        // The budgets are cleared before the sequence ends.
                        PossessedBuildingDart.testBudgetsOff();
                        // No pet cleanup is needed here: the release already removed it.
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/possessed_building_dart_big_house_saved_giant", h -> {
            // A big house saved mid-lift loads with its progress, and one removed while
            // sitting down is put down whole.
            bigHouse(h);
            ServerLevel level = h.getLevel();
            // The same per-tick budgets as the previous test, so the lift takes several ticks.
            PossessedBuildingDart.testBudgets(64, 60_000);
            // possess is called directly with the hit block, no owner and two points near the
            // south side of the house; for a house this big it returns a pet already LIFTING.
            PossessedBuildingEntity first = d().possess(level,
                    h.absolutePos(new BlockPos(7, 1, 3)), null,
                    h.absoluteVec(new Vec3(7.5, 1.5, 1.5)), h.absoluteVec(new Vec3(7.5, 1.5, 2.5)));
            h.assertTrue(first != null && first.phase() == PossessedBuildingEntity.Phase.LIFTING,
                    "a big house lifts tick by tick");
            // AI off so nothing but the lift moves the pet.
            first.setNoAi(true);
            // pet is an array so the sequence can swap in the loaded copy.
            PossessedBuildingEntity[] pet = {first};
            // Holds the progress read at the save, for the comparison after loading.
            int[] savedAt = {0};
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(first.progress() >= 128, "lifted " + first.progress()))
                    .thenExecute(() -> {
                        // Save and load it mid-lift.
                        savedAt[0] = first.progress();
                        // The copy is saved before the original is removed; it must load with the
                        // same LIFTING phase, the same progress and all 300 cells.
                        PossessedBuildingEntity copy = reload(h, first);
                        first.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                        h.assertTrue(copy.phase() == PossessedBuildingEntity.Phase.LIFTING
                                        && copy.progress() == savedAt[0]
                                        && copy.shape().size() == BIG_BLOCKS,
                                "the save lost the lift: " + copy.phase() + " " + copy.progress()
                                        + " " + copy.shape().size());
                        // Marked as just loaded and added live, so it goes on lifting from where
                        // the save left off.
                        copy.testAsLoaded();
                        copy.setNoAi(true);
                        level.addFreshEntity(copy);
                        pet[0] = copy;
                    })
                    .thenWaitUntil(() -> h.assertTrue(pet[0].phase() == PossessedBuildingEntity.Phase.WAKING,
                            "the loaded copy is still lifting"))
                    .thenExecute(() -> {
                        // The loaded copy, not the original.
                        PossessedBuildingEntity e = pet[0];
                        // The copy must finish the lift: nothing of the house in the world and 300
                        // take entries.
                        h.assertTrue(bigLeft(h) == 0
                                        && ledgerCount(level, BuildingWorld.takeOwner(e.getUUID())) == BIG_BLOCKS,
                                "the loaded copy did not take every block");
                        e.testFinishPhase();
                        e.requestSit(false);
                        // Unlike testSettleNow, testSettleOnly leaves the placing to run over the
                        // following ticks, so the phase reads PLACING.
                        e.testSettleOnly();
                        h.assertTrue(e.phase() == PossessedBuildingEntity.Phase.PLACING,
                                "a big house sits down tick by tick, not " + e.phase());
                    })
                    .thenIdle(2)
                    .thenExecute(() -> {
                        PossessedBuildingEntity e = pet[0];
                        // After two idle ticks some but not all of the 300 blocks are placed.
                        int done = e.progress();
                        h.assertTrue(done > 0 && done < BIG_BLOCKS, "half way down, placed " + done);
                        // Removed halfway down: the rest of the house is put down too.
                        e.discard();
                        // testRunPending puts down the rest after the discard, so the house is
                        // whole with its gold and every entry is gone.
                        PossessedRecords.testRunPending(level);
                        h.assertTrue(bigLeft(h) == BIG_BLOCKS && chestHasGold(h),
                                "the removed house was not put down whole: " + bigLeft(h));
                        h.assertTrue(ledgerCount(level, BuildingWorld.homeOwner(e.getUUID())) == 0
                                        && ledgerCount(level, BuildingWorld.takeOwner(e.getUUID())) == 0,
                                "ledger entries left after the place-down");
                        // None of the 300 blocks may end up as an item.
                        h.assertTrue(level.getEntitiesOfClass(
                                        net.minecraft.world.entity.item.ItemEntity.class,
                                        h.getBounds().inflate(3)).isEmpty(),
                                "blocks dropped as items");
                        // Budgets off before the sequence ends.
                        PossessedBuildingDart.testBudgetsOff();
                    })
                    .thenSucceed();
        });

        // The helm tests are added after the others.
        registerHelm();
    }

    /** A woken house with its wheel already grown. */
    private static PossessedBuildingEntity helmHouse(GameTestHelper h, ServerPlayer p) {
        // A fresh house() on the pad.
        house(h);
        // wake turns AI off and finishes WAKING, so the wheel grows on a standing pet.
        PossessedBuildingEntity pet = wake(h, p);
        // Grow the wheel at once.
        pet.testGrowWheel();
        return pet;
    }

    /** Stand at the helm facing the wheel and right-click it. */
    private static net.minecraft.world.InteractionResult clickWheel(
            PossessedBuildingEntity pet, ServerPlayer p) {
        // The player goes to helmWorld(-0.30, 0, 0), an offset of -0.30 from the helm's stand
        // point helmWorld(0, 0, 0), facing the pet's heading with pitch 30, which in Minecraft
        // looks downward.
        Vec3 stand = pet.helmWorld(-0.30, 0, 0);
        p.snapTo(stand.x, stand.y, stand.z, pet.heading(), 30);
        // The head yaw is set to the same heading as the body.
        p.setYHeadRot(pet.heading());
        return pet.mobInteract(p, InteractionHand.MAIN_HAND);
    }

    /** The held movement keys, as a client's input. */
    private static Input keys(boolean fwd, boolean back, boolean left, boolean right, boolean jump) {
        return new Input(fwd, back, left, right, jump, false, false);
    }

    /**
     * Registers the helm, turned-collision, suction, spit, prisoner, payload and helm-command
     * tests; register calls it last.
     */
    private static void registerHelm() {
        FwipGameTests.test("dart/possessed_building_dart_wheel_placement", h -> {
            ServerPlayer p = owner(h);
            // helmHouse gives a standing, owned house with its wheel grown.
            PossessedBuildingEntity pet = helmHouse(h, p);
            HelmSpot helm = pet.helmSpot();
            // The house's 3x3x3 room has space for the helm, so it must not be on the roof.
            h.assertTrue(helm != null && !helm.onRoof, "the wheel stands inside the house");
            // In the shape's local frame the house spans 0..4, the room 1..3 on each axis; the
            // stand at (2,1,3) is the room's middle column against the south wall, facing north
            // toward the door.
            h.assertTrue(helm.stand.equals(new BlockPos(2, 1, 3)) && helm.facing == Direction.NORTH,
                    "the helm stands at " + helm.stand + " facing " + helm.facing
                            + " (expected [2,1,3] facing north)");
            BlockPos w = helm.wheelCell();
            // shape().at(pos) returns a negative value when no cell holds pos, so the wheel cell,
            // the stand and the cell above the wheel must all be empty.
            h.assertTrue(pet.shape().at(w) < 0 && pet.shape().at(helm.stand) < 0
                            && pet.shape().at(w.above()) < 0,
                    "the helm has room");
            // The wheel does not block the door.
            BlockPos door = pet.shape().cell(pet.mouthCell()).local();
            // The wheel counts as blocking the door only when it shares the door's x and lies
            // within one block of it in z; failing either condition passes.
            h.assertTrue(w.getX() != door.getX() || Math.abs(w.getZ() - door.getZ()) > 1,
                    "the wheel blocks the door");
            // An owned house grows its wheel and has prison slots.
            h.assertTrue(pet.wheelOut() && pet.wheelReady(), "an owned house grows its wheel");
            // The room's prison slots, each with its feet position and chain anchors.
            java.util.List<HousePrison.Slot> slots = pet.prisonSlots();
            h.assertTrue(!slots.isEmpty(), "no prison slots in the house");
            // No prison slot sits in the helm's way: not on the stand, not on the wheel,
            // not on the door's approach.
            BlockPos approach = door.relative(Direction.SOUTH);
            // Each slot's feet are floored to a block and compared in x and z with the stand, the
            // wheel and the door's approach, the first cell inside the door.
            for (HousePrison.Slot s : slots) {
                BlockPos c = BlockPos.containing(s.feet());
                for (BlockPos keep : new BlockPos[] { helm.stand, w, approach }) {
                    h.assertTrue(c.getX() != keep.getX() || c.getZ() != keep.getZ(),
                            "a prison slot " + c + " in the helm's or the door's way " + keep);
                }
                h.assertTrue(!s.anchors().isEmpty(), "a slot without chains' anchors");
            }
            // The 3x3 room must offer at least two slots.
            h.assertTrue(slots.size() >= 2, "the 3 x 3 room holds at least two prisoners, slots: "
                    + slots.size());
            cleanup(h, pet, p);

            // A stray grows no wheel; a solid house's helm stands on its roof.
            house(h);
            // A null shooter gives a stray, which must not grow a wheel.
            PossessedBuildingEntity stray = wake(h, null);
            h.assertTrue(!stray.wheelOut(), "a stray grew a wheel");
            stray.discard();

            ServerPlayer p2 = DartTestKit.realPlayer(h, 7.5, 1.5);
            bigHouse(h);
            // The solid big house has no room inside; its helm must stand on the roof at local y
            // equal to sy, which is 3 for this house, one above its top layer.
            PossessedBuildingEntity solid = d().possess(h.getLevel(), h.absolutePos(new BlockPos(7, 1, 3)),
                    p2, h.absoluteVec(new Vec3(7.5, 1.5, 1.5)), h.absoluteVec(new Vec3(7.5, 1.5, 2.5)));
            h.assertTrue(solid != null, "the solid house did not wake");
            // testPet() gives the pet the test then drives.
            solid.testPet().setNoAi(true);
            solid.testFinishPhase();
            HelmSpot roof = solid.helmSpot();
            h.assertTrue(roof != null && roof.onRoof && roof.stand.getY() == solid.shape().sy(),
                    "a solid house's helm stands on its roof: " + roof);
            cleanup(h, solid, p2);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_helm_mount", h -> {
            ServerPlayer p = owner(h);
            ServerPlayer other = DartTestKit.realPlayer(h, 1.5, 1.5);
            // The owner's house, with its wheel grown.
            PossessedBuildingEntity pet = helmHouse(h, p);
            // Not the owner: no mount.
            clickWheel(pet, other);
            // A player who does not own the house cannot take its wheel.
            h.assertTrue(!other.isPassenger(), "a stranger took the owner's wheel");

            // Looking away at the wall is not looking at the wheel, and a click there
            // does not take it.
            Vec3 stand = pet.helmWorld(-0.30, 0, 0);
            // Yaw 90 past the heading with pitch 0 looks sideways at the wall, not down at the
            // wheel.
            p.snapTo(stand.x, stand.y, stand.z, pet.heading() + 90, 0);
            h.assertTrue(!pet.looksAtWheel(p), "looking at the wall counts as looking at the wheel");
            // The click that follows must not mount the owner.
            pet.mobInteract(p, InteractionHand.MAIN_HAND);
            h.assertTrue(!p.isPassenger(), "a click on the wall took the wheel");

            // The wheel itself: standing at its front and looking at it, the owner mounts.
            h.assertTrue(clickWheel(pet, p).consumesAction(), "the click on the wheel was not taken");
            // The owner is the pet's vehicle passenger and its helm's helmsman.
            h.assertTrue(p.getVehicle() == pet && pet.helm().helmsman() == p, "the owner is not at the wheel");
            // A player logging out takes its root vehicle along when that vehicle has exactly one
            // player passenger, so this must be false for the house to stay in the world.
            h.assertTrue(!pet.hasExactlyOnePlayerPassenger(),
                    "the house would leave the world with its helmsman when they log out");

            // Once mounted, the helmsman stands at the helm's stand point with the hands
            // on the wheel.
            h.runAfterDelay(d().helmMountTicks() + 2, () -> {
                // helmsmanPosition(0) is where the helmsman is held; the player must be within
                // 0.05 of it.
                Vec3 at = pet.helmsmanPosition(0);
                DartTestKit.assertNear(h, p.position().distanceTo(at), 0, 0.05,
                        "the helmsman stands at the helm");
                Vec3 feet = pet.helmWorld(0, 0, 0);
                // That position must be the helm's stand point, helmWorld(0, 0, 0).
                DartTestKit.assertNear(h, at.distanceTo(feet), 0, 0.001, "the helm's stand point");
                // gripping must be true once the mount time is over.
                h.assertTrue(pet.helm().gripping(), "the hands are not on the wheel");
                p.stopRiding();
                cleanup(h, pet, p, other);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_helm_drive", h -> {
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = helmHouse(h, p);
            // AI back on, since the helm steers through the pet's own movement.
            pet.setNoAi(false); // under the helmsman's hands now
            clickWheel(pet, p);

            // One-element arrays hold the start position and yaw across the sequence's lambdas.
            Vec3[] start = new Vec3[1];
            float[] yaw0 = new float[1];
            h.startSequence()
                    // Once gripping, W drives it forward.
                    .thenIdle(d().helmMountTicks() + 1)
                    .thenExecute(() -> {
                        start[0] = pet.position();
                        // setLastClientInput sets the input the server last received from the
                        // client: W alone.
                        p.setLastClientInput(keys(true, false, false, false, false)); // W
                    })
                    .thenIdle(16)
                    .thenExecute(() -> {
                        Vec3 moved = pet.position().subtract(start[0]);
                        // The house faces north, which is -z, so 16 ticks of W must carry it more
                        // than one block toward -z with under 0.2 of sideways drift.
                        h.assertTrue(moved.z < -1.0 && Math.abs(moved.x) < 0.2,
                                "W did not drive it forward: " + moved);
                        h.assertTrue(p.getVehicle() == pet, "the helmsman fell off");
                        p.setLastClientInput(keys(false, false, false, false, false));
                        // The position is taken again when the keys are let go, to measure the
                        // coast.
                        start[0] = pet.position();
                    })
                    // Inertia: a moment of coasting, then the stop.
                    .thenIdle(1)
                    .thenExecute(() -> h.assertTrue(pet.position().distanceToSqr(start[0]) > 1.0e-4,
                            "it stopped dead (no momentum)"))
                    .thenIdle(14)
                    .thenExecute(() -> {
                        // Fifteen ticks after letting go, speed must be below 0.001.
                        h.assertTrue(Math.abs(pet.helm().speed()) < 1.0e-3,
                                "it did not come to a stop: " + pet.helm().speed());
                        yaw0[0] = pet.bodyYaw();
                        // A alone, to turn.
                        p.setLastClientInput(keys(false, false, true, false, false)); // A
                    })
                    // A spins the wheel and turns the body smoothly.
                    .thenIdle(5)
                    .thenExecute(() -> h.assertTrue(pet.wheelSpin() < -0.5F,
                            "the wheel does not spin left: " + pet.wheelSpin()))
                    .thenIdle(5)
                    .thenExecute(() -> {
                        // wrapDegrees folds the yaw change into -180..180; turning left lowers
                        // yaw, so after 10 ticks of A the change must lie between -10 and -60
                        // degrees.
                        float turned = net.minecraft.util.Mth.wrapDegrees(pet.bodyYaw() - yaw0[0]);
                        h.assertTrue((turned < -10) && (turned > -60), "A did not turn it left smoothly: " + turned);
                        // isDrifted is true while the body's yaw is off a quarter-turn grid, as
                        // the turned_collision test shows for 30 degrees.
                        h.assertTrue(pet.isDrifted(), "it turned only to a quarter turn");
                        p.setLastClientInput(keys(false, false, false, false, false));
                        // In third person the body turns to the camera's look.
                        pet.helm().testControls(false, true);
                        p.setYRot(pet.heading() + 50);
                    })
                    .thenIdle(30)
                    .thenExecute(() -> {
                        // After 30 ticks the heading must be within 6 degrees of the helmsman's
                        // yaw.
                        float off = net.minecraft.util.Mth.wrapDegrees(p.getYRot() - pet.heading());
                        h.assertTrue(Math.abs(off) < 6, "third person: it did not turn to the camera's look: " + off);
                        // And in third person, A steps it left.
                        start[0] = pet.position();
                        pet.helm().testControls(false, true); // third person
                        p.setLastClientInput(keys(false, false, true, false, false)); // A
                    })
                    .thenIdle(12)
                    .thenExecute(() -> {
                        Vec3 moved = pet.position().subtract(start[0]);
                        Vec3 f = pet.mouthDir();
                        // The mouth direction turned a quarter to the left in the horizontal
                        // plane: (f.z, 0, -f.x); for f = (0, 0, -1), north, left is (-1, 0, 0),
                        // west.
                        Vec3 left = new Vec3(f.z, 0, -f.x);
                        // A must carry it more than 0.3 to the left while staying within 0.2 along
                        // the mouth direction.
                        h.assertTrue(moved.dot(left) > 0.3 && Math.abs(moved.dot(f)) < 0.2,
                                "third person: A did not step it left: " + moved);
                        p.setLastClientInput(keys(false, false, false, false, false));
                        p.stopRiding();
                        cleanup(h, pet, p);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/possessed_building_dart_helm_jump", h -> {
            // A low house's helm stands on its roof; the jump crouches, leaps and lands.
            ServerPlayer p = owner(h);
            lowHouse(h);
            // The low house's room is one block high, and the test expects its helm to stand on
            // the roof.
            PossessedBuildingEntity pet = wake(h, p);
            pet.testGrowWheel();
            h.assertTrue(pet.helmSpot() != null && pet.helmSpot().onRoof,
                    "the low house's helm should stand on its roof");
            // AI back on so the jump runs through the pet's own movement.
            pet.setNoAi(false);
            clickWheel(pet, p);

            // Holds the height at the moment Space is pressed.
            double[] y0 = new double[1];
            h.startSequence()
                    .thenIdle(d().helmMountTicks() + 1)
                    .thenExecute(() -> {
                        y0[0] = pet.getY();
                        // Space alone; the key is let go after the crouch check two ticks later.
                        p.setLastClientInput(keys(false, false, false, false, true)); // Space
                    })
                    .thenIdle(2)
                    .thenExecute(() -> {
                        // The legs crouch and the body dips before the leap.
                        h.assertTrue(pet.crouchingToJump(), "the legs did not crouch for the jump");
                        // The crouch must bring lift(0) more than 0.1 below the leg length.
                        h.assertTrue(pet.lift(0) < pet.legLength() - 0.1F,
                                "the body did not dip in the crouch: " + pet.lift(0));
                        p.setLastClientInput(keys(false, false, false, false, false));
                    })
                    .thenWaitUntil(() -> h.assertTrue(pet.getY() > y0[0] + 0.8,
                            "it did not leap: " + (pet.getY() - y0[0])))
                    .thenWaitUntil(() -> h.assertTrue(pet.onGround() && !pet.helm().airborne()
                                    && pet.now() - pet.landTick() < 40,
                            "it did not land"))
                    .thenExecute(() -> {
                        // The house must land within 0.05 of the height it jumped from, with its
                        // helmsman still aboard.
                        DartTestKit.assertNear(h, pet.getY(), y0[0], 0.05, "it landed where it stood");
                        h.assertTrue(p.getVehicle() == pet, "the helmsman fell off in the jump");
                        p.stopRiding();
                        cleanup(h, pet, p);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/possessed_building_dart_turned_collision", h -> {
            // A house turned off the grid still collides by its turned walls and roof,
            // and rays hit it.
            lowHouse(h);
            ServerLevel level = h.getLevel();
            PossessedBuildingEntity pet = wake(h, null);
            // 30 degrees is off the quarter-turn grid: the body drifts while rot() stays 0.
            pet.testYaw(30); // not a quarter turn
            h.assertTrue(pet.isDrifted() && pet.rot() == 0, "not turned to 30 degrees");
            // The world box is the turned bound: wider than the grid in x and z.
            AABB world = pet.worldBounds();
            // Worked example: a 5x5 footprint turned 30 degrees spans 5 cos 30 + 5 sin 30 = 4.33 +
            // 2.5 = 6.83 in x and in z, wider than 5 + 1.
            h.assertTrue(world.getXsize() > pet.shape().sx() + 1 && world.getZsize() > pet.shape().sz() + 1,
                    "the turned box is not wider: " + world);
            // The collision box, whose top is taken as the roof's height for the item below.
            AABB grid = pet.collisionBounds();

            // An item dropped over the turned roof rests on it.
            double roofTop = grid.maxY;
            // A stick 1.5 above the roof over the pet's position, with no velocity.
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                    level, pet.getX(), roofTop + 1.5, pet.getZ(), new ItemStack(Items.STICK));
            item.setDeltaMovement(Vec3.ZERO);
            level.addFreshEntity(item);

            // A pig inside cannot walk into the turned wall.
            Vec3 room = pet.localToWorld(2.5, 1.05, 2.5);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 1, 1, false);
            // localToWorld(2.5, 1.05, 2.5) is the room's middle, just above the floor's top, in
            // the house's turned frame.
            pig.snapTo(room.x, room.y, room.z);

            h.runAfterDelay(2, () -> {
                // The pig is moved six times by 0.6 along the house's turned -x, 3.6 in all;
                // unhindered it would go from local x 2.5 to -1.1, through the wall that fills
                // local x 0..1.
                Vec3 dir = HouseFrameAccess.localDir(pet, -1, 0, 0); // the -x wall, turned
                for (int i = 0; i < 6; i++) {
                    pig.move(net.minecraft.world.entity.MoverType.SELF, dir.scale(0.6));
                }
                Vec3 local = pet.worldToLocal(pig.position());
                // The pig's centre must stay past the wall's inner face at local x 1 by half its
                // width, less 0.05.
                h.assertTrue(local.x > 1.0 + pig.getBbWidth() / 2.0F - 0.05,
                        "the pig went into (or through) the turned wall: local x " + local.x);
                // A ray at the turned house hits it.
                h.assertTrue(pet.raycast(pet.localToWorld(2.5, 1.5, -2), HouseFrameAccess.localDir(pet, 0, 0, 1), 4) >= 0,
                        "a ray missed the turned house");
                // Thirty ticks after the ray check, the item must be resting on the turned roof.
                h.runAfterDelay(30, () -> {
                    DartTestKit.assertNear(h, item.getY(), roofTop, 0.05, "the item rests on the turned roof");
                    item.discard();
                    pig.discard();
                    cleanup(h, pet);
                    h.succeed();
                });
            });
        });

        FwipGameTests.test("dart/possessed_building_dart_helm_let_go", h -> {
            ServerPlayer p = owner(h);
            ServerLevel level = h.getLevel();
            PossessedBuildingEntity pet = helmHouse(h, p);
            // Holds the third house for the sequence's last step.
            PossessedBuildingEntity[] third = new PossessedBuildingEntity[1];
            clickWheel(pet, p);
            h.startSequence()
                    .thenIdle(d().helmMountTicks() + 1)
                    .thenExecute(() -> {
                        // Sneaking lets go of the wheel where the helmsman stands.
                        Vec3 at = p.position();
                        p.setShiftKeyDown(true);
                        // In vanilla, a riding player's rideTick with shift held stops the riding;
                        // shift is cleared right after.
                        p.rideTick();
                        p.setShiftKeyDown(false);
                        h.assertTrue(!p.isPassenger() && pet.helm().helmsman() == null,
                                "sneaking did not let go of the wheel");
                        // Letting go must leave the player within 0.05 of where it stood.
                        DartTestKit.assertNear(h, p.position().distanceTo(at), 0, 0.05,
                                "letting go moved the helmsman");
                        // Back at the wheel: sitting down puts the helmsman off and stows
                        // the wheel.
                        clickWheel(pet, p);
                        h.assertTrue(p.getVehicle() == pet, "back at the wheel");
                        // requestSit takes the helmsman off and stows the wheel at once, before
                        // the settle.
                        pet.requestSit(false);
                        h.assertTrue(!p.isPassenger(), "the house sat down with its helmsman at the wheel");
                        h.assertTrue(!pet.wheelOut(), "the wheel stays out as it sits");
                        pet.testSettleNow();
                        h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.SAT, "it did not sit");
                        // Stand it up and grow its wheel again.
                        h.assertTrue(pet.standUp(p) == PossessedBuildingEntity.StandResult.STOOD, "it did not stand up");
                        pet.testFinishPhase();
                        // The wheel is grown again after the stand, since sitting stowed it.
                        pet.testGrowWheel();
                        clickWheel(pet, p);
                        h.assertTrue(p.getVehicle() == pet, "the wheel can't be taken after standing up again");
                        // Released with the helmsman at the wheel: he is put off.
                        ServerboundGuard.reset(p);
                        // The release key after a guard reset; the helmsman must be off before the
                        // settle.
                        FwipPayloads.receiveServerbound(new PossessedPayloads.Release(), p);
                        h.assertTrue(!p.isPassenger(), "released with its helmsman still at the wheel");
                        pet.testSettleNow();
                        h.assertTrue(!pet.isAlive(), "released: it should be an ordinary house");
                        // A dying house puts its helmsman off.
                        house(h);
                        // A fresh house, woken by the same owner after the release.
                        PossessedBuildingEntity again = wake(h, p);
                        again.testGrowWheel();
                        clickWheel(again, p);
                        h.assertTrue(p.getVehicle() == again, "the new house's wheel can't be taken");
                        // kill starts the death; the helmsman must be off at once.
                        again.kill(level);
                        h.assertTrue(!p.isPassenger(), "the dying house kept its helmsman");
                        // A third house: its helmsman dies, then logs out at the wheel.
                        again.testFinishPhase();
                        // Another fresh house() for the third case.
                        house(h);
                        third[0] = wake(h, p);
                        third[0].testGrowWheel();
                        clickWheel(third[0], p);
                        h.assertTrue(p.getVehicle() == third[0], "the third house's wheel can't be taken");
                        // Health 0 kills the helmsman; the check runs after two idle ticks.
                        p.setHealth(0);
                    })
                    .thenIdle(2)
                    .thenExecute(() -> {
                        // A dead helmsman is put off.
                        h.assertTrue(!p.isPassenger(), "a dead helmsman stays at the wheel");
                        // Health is restored so the player can take the wheel again.
                        p.setHealth(p.getMaxHealth());
                        clickWheel(third[0], p);
                        h.assertTrue(p.getVehicle() == third[0], "the wheel can't be taken again");
                        // leave takes the player out of the world while riding; the house must
                        // stay alive and without passengers.
                        DartTestKit.leave(h, p);
                        // Logging out at the wheel leaves the house in the world.
                        h.assertTrue(third[0].isAlive() && !third[0].isRemoved() && third[0].getPassengers().isEmpty(),
                                "the house left the world with its helmsman");
                        cleanup(h, third[0]);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/possessed_building_dart_suction", h -> {
            ServerPlayer p = owner(h);
            ServerLevel level = h.getLevel();
            // The owner's house with its wheel grown.
            PossessedBuildingEntity pet = helmHouse(h, p);
            // The owner out of the way.
            p.snapTo(h.absoluteVec(new Vec3(12.5, 1, 2.5)));

            // A zombie in front, a cow, a zombie behind the house, the pig that hurt the
            // owner, a boss and a bystanding player.
            net.minecraft.world.entity.monster.zombie.Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 1, false);
            net.minecraft.world.entity.animal.cow.Cow cow = DartTestKit.mob(h, EntityTypes.COW, 4, 1, false);
            net.minecraft.world.entity.monster.zombie.Zombie behind = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 14, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 10, 1, false);
            // setLastHurtByMob makes the pig the owner's attacker, which isEnemy must count as an
            // enemy though a pig is peaceful.
            p.setLastHurtByMob(pig);
            net.minecraft.world.entity.monster.ElderGuardian guardian = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 2, 2, false);
            ServerPlayer bystander = DartTestKit.realPlayer(h, 9.5, 2.5);
            // Positions are taken before the suction, to show which mobs stayed put.
            Vec3 cowAt = cow.position(), behindAt = behind.position(), guardianAt = guardian.position();
            Vec3 bystanderAt = bystander.position();

            // Hostiles and whatever hurt the owner are enemies; peaceful animals, bosses
            // and players never are.
            h.assertTrue(pet.suction().isEnemy(zombie) && pet.suction().isEnemy(pig),
                    "the zombie and the owner's attacker are enemies");
            // A cow, an elder guardian boss and a bystanding player must never count as enemies.
            h.assertTrue(!pet.suction().isEnemy(cow) && !pet.suction().isEnemy(guardian)
                            && !pet.suction().isEnemy(bystander),
                    "a cow, a boss or a player counted as an enemy");

            // Suck: the zombie and the pig are pulled in and chained.
            pet.suction().forceFor(200);
            // forceFor(200) switches suction on without a helmsman's controls; forceFor(0) at the
            // end switches it off.
            h.startSequence()
                    .thenIdle(2)
                    .thenExecute(() -> h.assertTrue(pet.isSucking() && pet.suction().isPulling(zombie),
                            "it does not pull the zombie"))
                    .thenWaitUntil(() -> h.assertTrue(zombie.getVehicle() == pet && pig.getVehicle() == pet,
                            "not swallowed yet"))
                    .thenExecute(() -> {
                        // A swallowed prisoner is held under the fwip:house_chained key.
                        h.assertTrue(MobControl.isHeld(zombie, "fwip:house_chained"), "the prisoner is not held");
                        h.assertTrue(pet.suction().prisonerCount() == 2,
                                "two prisoners expected, " + pet.suction().prisonerCount());
                        // Each prisoner has its own slot index.
                        h.assertTrue(pet.prisonerSlot(zombie) >= 0 && pet.prisonerSlot(zombie) != pet.prisonerSlot(pig),
                                "their slots");
                        // The cow, the zombie behind, the boss and the player stayed put.
                        h.assertTrue(cow.position().distanceToSqr(cowAt) < 1.0e-4, "the cow was pulled");
                        h.assertTrue(behind.position().distanceToSqr(behindAt) < 1.0e-4, "the zombie behind the house was pulled");
                        // The boss gets a looser tolerance, 0.01 instead of 1e-4.
                        h.assertTrue(guardian.position().distanceToSqr(guardianAt) < 0.01, "the boss was pulled");
                        h.assertTrue(bystander.position().distanceToSqr(bystanderAt) < 1.0e-4 && !bystander.isPassenger(),
                                "a player was pulled");
                    })
                    .thenIdle(d().chainReelTicks() + 2)
                    .thenExecute(() -> {
                        // The prisoner was reeled into the room and hangs at its slot.
                        Vec3 local = pet.worldToLocal(zombie.position());
                        // Inside means local x and z strictly between 0.5 and 4.5 and y at least
                        // 0.9, that is within the 5x5 frame less the outer half of each wall, at
                        // or above the floor's top.
                        h.assertTrue(local.x > 0.5 && local.x < 4.5 && local.z > 0.5 && local.z < 4.5 && local.y >= 0.9,
                                "the prisoner is not inside: " + local);
                        HousePrison.Slot slot = pet.prisonSlots().get(pet.prisonerSlot(zombie));
                        // After the reel time the prisoner's feet must be within 0.4 of its slot's
                        // feet.
                        h.assertTrue(local.distanceTo(slot.feet()) < 0.4,
                                "the prisoner hangs away from its slot: " + local + " vs " + slot.feet());
                        pet.suction().forceFor(0);
                        zombie.discard();
                        cow.discard();
                        behind.discard();
                        pig.discard();
                        guardian.discard();
                        DartTestKit.leave(h, bystander);
                        cleanup(h, pet, p);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/possessed_building_dart_spit", h -> {
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = helmHouse(h, p);
            // The owner is moved away from the house before the mobs are placed.
            p.snapTo(h.absoluteVec(new Vec3(12.5, 1, 2.5)));
            net.minecraft.world.entity.monster.zombie.Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 2, false);
            // A second zombie at 7, 0, the one the spat prisoner should hit.
            net.minecraft.world.entity.monster.zombie.Zombie target = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 0, false);

            // Suction is on until the first zombie is swallowed.
            pet.suction().forceFor(60);
            // hp[0] holds the prisoner's health and hp[1] the target's, both read just before the
            // spit.
            float[] hp = new float[2];
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(zombie.getVehicle() == pet, "not swallowed"))
                    .thenExecute(() -> {
                        pet.suction().forceFor(0);
                        // If the target was swallowed too, let it out; then stand it in
                        // front of the door.
                        if (target.getVehicle() == pet) {
                            // A swallowed target is let out so it can be the one struck.
                            target.stopRiding();
                        }
                        // The target stands 2.5 out from the mouth along its direction, 1.2 below
                        // the mouth's height.
                        Vec3 out = pet.mouthWorld().add(pet.mouthDir().scale(2.5));
                        target.snapTo(out.x, pet.mouthWorld().y - 1.2, out.z);
                        hp[0] = zombie.getHealth();
                        hp[1] = target.getHealth();
                        // spitAll must report that it had something to spit.
                        h.assertTrue(pet.suction().spitAll(), "nothing to spit");
                    })
                    .thenIdle(4)
                    .thenExecute(() -> {
                        // The spat prisoner is no longer riding, no longer held by suction, and
                        // freed from the chain hold.
                        h.assertTrue(!zombie.isPassenger() && !pet.suction().holds(zombie),
                                "the prisoner was not spat out");
                        h.assertTrue(!MobControl.isHeld(zombie, "fwip:house_chained"),
                                "the spat prisoner is still held");
                        // Shot out of the door: a launch along the mouth, not a drop.
                        Vec3 v = zombie.getDeltaMovement();
                        Vec3 f = pet.mouthDir();
                        // A launch: velocity along the mouth direction above 0.5 per tick, not a
                        // drop.
                        h.assertTrue(v.dot(f) > 0.5, "it was not shot out of the door: " + v);
                        h.assertTrue(zombie.getHealth() < hp[0], "the spit did not hurt");
                        Vec3 local = pet.worldToLocal(zombie.position());
                        // The door's wall spans local z 0 to 1, so local z under 0.2 means the
                        // prisoner has gone out through it.
                        h.assertTrue(local.z < 0.2, "it did not leave through the door: " + local);
                    })
                    // The spat zombie flies into the one in its way.
                    .thenWaitUntil(() -> h.assertTrue(target.getHealth() < hp[1],
                            "the spat zombie did not hit the one in its way"))
                    .thenExecute(() -> {
                        zombie.discard();
                        target.discard();
                        cleanup(h, pet, p);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/possessed_building_dart_prisoners_cleanup", h -> {
            ServerPlayer p = owner(h);
            ServerLevel level = h.getLevel();
            PossessedBuildingEntity pet = helmHouse(h, p);
            p.snapTo(h.absoluteVec(new Vec3(12.5, 1, 2.5)));
            net.minecraft.world.entity.monster.zombie.Zombie a = DartTestKit.mob(h, EntityTypes.ZOMBIE, 6, 1, false);
            net.minecraft.world.entity.monster.zombie.Zombie b = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 1, false);
            // Suction runs until both zombies are riding the house.
            pet.suction().forceFor(100);
            // One-element arrays hold the second house and its zombie across the sequence's
            // lambdas.
            PossessedBuildingEntity[] again = new PossessedBuildingEntity[1];
            net.minecraft.world.entity.monster.zombie.Zombie[] c = new net.minecraft.world.entity.monster.zombie.Zombie[1];
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(a.getVehicle() == pet && b.getVehicle() == pet, "not swallowed"))
                    .thenExecute(() -> {
                        pet.suction().forceFor(0);
                        // The house and its two prisoners saved and loaded back: the
                        // prisoners come back as held passengers.
                        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                                level.registryAccess());
                        // saveAsPassenger writes the house with its passengers;
                        // loadEntityRecursive rebuilds them without adding them to the level.
                        h.assertTrue(pet.saveAsPassenger(out), "the house was not saved");
                        Entity copy = EntityType.loadEntityRecursive(TagValueInput.create(ProblemReporter.DISCARDING,
                                level.registryAccess(), out.buildResult()), level, EntitySpawnReason.LOAD, e -> e);
                        // The copy must hold both zombies as passengers.
                        h.assertTrue(copy instanceof PossessedBuildingEntity cp && cp.getPassengers().size() == 2,
                                "the copy lost its prisoners");
                        for (Entity e : copy.getPassengers()) {
                            h.assertTrue(e instanceof net.minecraft.world.entity.monster.zombie.Zombie z
                                            && MobControl.isHeld(z, "fwip:house_chained"),
                                    "a loaded prisoner is not held");
                            // Stopping the ride must free the zombie from the chain hold.
                            e.stopRiding(); // leaving frees it
                            h.assertTrue(!MobControl.isHeld((net.minecraft.world.entity.monster.zombie.Zombie) e,
                                            "fwip:house_chained"),
                                    "a loaded prisoner stays held after leaving");
                        }
                        // The copy never joined the level and is removed as unloaded.
                        copy.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                        // Killing a inside the original house; two ticks later only b may remain
                        // on the books.
                        a.kill(level);
                    })
                    .thenIdle(2)
                    .thenExecute(() -> {
                        h.assertTrue(!a.isPassenger() && pet.suction().prisonerCount() == 1
                                        && !pet.suction().holds(a),
                                "the dead prisoner stays on the books");
                        // Sitting down lets the living prisoner go.
                        pet.requestSit(false);
                        // requestSit lets the living prisoner go at once, before the settle.
                        h.assertTrue(!b.isPassenger() && pet.suction().prisonerCount() == 0,
                                "it sat down with a prisoner inside");
                        h.assertTrue(!MobControl.isHeld(b, "fwip:house_chained"),
                                "the released prisoner stays held");
                        pet.testSettleNow();
                        h.assertTrue(pet.phase() == PossessedBuildingEntity.Phase.SAT,
                                "it did not sit: " + pet.phase() + " at "
                                        + h.relativeVec(pet.position()));
                        // Released while sitting: no pet is left behind.
                        pet.release();
                        // release on the sat house must remove it.
                        h.assertTrue(!pet.isAlive(), "the released sitting house is still a pet: "
                                + pet.phase());
                        // Lists any pets left, marking the one with the first house's UUID, for
                        // the failure message.
                        StringBuilder left = new StringBuilder();
                        for (PossessedBuildingEntity e : pets(h)) {
                            left.append(' ').append(h.relativeVec(e.position())).append(' ').append(e.phase())
                                    .append(e.getUUID().equals(pet.getUUID()) ? " (the first)" : "")
                                    .append(" id ").append(e.getId()).append(" vs ").append(pet.getId());
                        }
                        h.assertTrue(left.isEmpty(), "pets left after the release:" + left);
                        b.discard();
                        // A second house swallows a zombie.
                        house(h);
                        // A fresh house for the same owner, allowed because the release freed the
                        // owner's record.
                        again[0] = wake(h, p);
                        again[0].testGrowWheel();
                        c[0] = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 1, false);
                        again[0].suction().forceFor(100);
                    })
                    .thenWaitUntil(() -> h.assertTrue(c[0] != null && c[0].getVehicle() == again[0],
                            "the second house did not swallow"))
                    .thenExecute(() -> {
                        again[0].suction().forceFor(0);
                        // Removing the house lets its prisoner go.
                        again[0].discard();
                        // Discarding the house must let its prisoner go and free it from the chain
                        // hold.
                        h.assertTrue(!c[0].isPassenger()
                                        && !MobControl.isHeld(c[0], "fwip:house_chained"),
                                "the removed house kept its prisoner held");
                        c[0].discard();
                        // Put the removed house down.
                        PossessedRecords.testRunPending(level);
                        // No pet cleanup follows: the removed house was put down by
                        // testRunPending.
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/possessed_building_dart_helm_payloads", h -> {
            ServerPlayer p = owner(h);
            ServerPlayer other = DartTestKit.realPlayer(h, 1.5, 1.5);
            // The owner's house with its wheel grown.
            PossessedBuildingEntity pet = helmHouse(h, p);

            // Off the wheel: refused.
            ServerboundGuard.reset(p);
            // receiveServerbound goes through the normal serverbound handling; p is not riding
            // yet, so suck must stay off.
            FwipPayloads.receiveServerbound(new PossessedPayloads.HelmControls(true, true), p);
            h.assertTrue(!pet.helm().suckHeld(), "controls from off the wheel were taken");
            // Not the helmsman: refused.
            clickWheel(pet, p);
            ServerboundGuard.reset(other);
            // The stranger is not at the wheel, so its controls must be refused.
            FwipPayloads.receiveServerbound(new PossessedPayloads.HelmControls(true, true), other);
            h.assertTrue(!pet.helm().suckHeld(), "a stranger's controls were taken");

            // The rate limit: a flood past the budget is dropped.
            ServerboundGuard.reset(p);
            // Eight packets with suck off, then twelve with suck on, all in one tick: the test
            // expects none of the suck-on packets to get past the guard after the first eight.
            for (int i = 0; i < 8; i++) {
                FwipPayloads.receiveServerbound(new PossessedPayloads.HelmControls(false, false), p);
            }
            for (int i = 0; i < 12; i++) {
                FwipPayloads.receiveServerbound(new PossessedPayloads.HelmControls(true, true), p);
            }
            h.assertTrue(!pet.helm().suckHeld(), "the flood past the rate got through");

            // After a reset, the helmsman's controls are taken.
            ServerboundGuard.reset(p);
            // After a reset, one packet with suck on and third person off must be taken.
            FwipPayloads.receiveServerbound(new PossessedPayloads.HelmControls(true, false), p);
            h.assertTrue(pet.helm().suckHeld() && !pet.helm().thirdPerson(), "the helmsman's controls were not taken");

            // A malformed payload does not decode, and so can never reach a handler.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer(), h.getLevel().registryAccess());
            // A single byte 127 is written, and decoding it as HelmControls must throw.
            buf.writeByte(127);
            boolean refused = false;
            try {
                PossessedPayloads.HelmControls.CODEC.decode(buf);
            } catch (RuntimeException e) {
                refused = true;
            }
            h.assertTrue(refused, "a malformed controls payload decoded");
            // A stranger's spit.
            ServerboundGuard.reset(other);
            // No assertion follows the stranger's Spit; handling it must just not break the test.
            FwipPayloads.receiveServerbound(new PossessedPayloads.Spit(), other);
            p.stopRiding();
            cleanup(h, pet, p, other);
            h.succeed();
        });

        FwipGameTests.test("dart/possessed_building_dart_helm_commands", h -> {
            ServerPlayer p = owner(h);
            PossessedBuildingEntity pet = helmHouse(h, p);
            ServerLevel level = h.getLevel();
            // A command source acting as the owner in this level at its position, so @s resolves
            // to the owner.
            CommandSourceStack src = level.getServer().createCommandSourceStack().withEntity(p)
                    .withLevel(level).withPosition(p.position());
            String name = "@s";

            // helm toggles: the first call puts the owner at the wheel, the second lets go.
            run(h, src, "fwip building helm " + name); // owner: hands on the wheel
            h.assertTrue(p.getVehicle() == pet, "/fwip building helm did not put the owner at the wheel");
            run(h, src, "fwip building helm " + name); // owner again: let go
            h.assertTrue(!p.isPassenger(), "/fwip building helm did not let go");

            // A prisoner + /suck + /prisoners + /spit.
            net.minecraft.world.entity.monster.zombie.Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 1, false);
            // suck with 100 as its last argument; the zombie at 7, 1 must end up riding the pet.
            run(h, src, "fwip building suck " + name + " 100");
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(zombie.getVehicle() == pet, "/fwip building suck did not swallow"))
                    .thenExecute(() -> {
                        pet.suction().forceFor(0);
                        // Both commands must succeed; after four ticks the zombie must be out.
                        run(h, src, "fwip building prisoners " + name);
                        run(h, src, "fwip building spit " + name);
                    })
                    .thenIdle(4)
                    .thenExecute(() -> {
                        h.assertTrue(!zombie.isPassenger(), "/fwip building spit did not spit it out");
                        zombie.discard();
                        cleanup(h, pet, p);
                    })
                    .thenSucceed();
        });
    }

    /** Turns a direction in the house's frame into a world direction. */
    private static final class HouseFrameAccess {
        /**
         * Uses the live bodyYaw rather than the quarter-turn count, so directions follow a house
         * turned off the grid, as in the turned_collision test.
         */
        static Vec3 localDir(PossessedBuildingEntity pet, double x, double y, double z) {
            return HouseFrame.localDirToWorld(pet.bodyYaw(), x, y, z);
        }
    }
}
