/*
 * Registers GameTests for the personal-planet dart. Each test lays ground in the test area, starts
 * a planet round a mob, either directly or through a dart hit, and checks it as it forms, rolls
 * and ends. Most checks run through the nested Script, a per-tick step runner that waits for
 * conditions such as the planet reaching phase 1, runs assertions, and lets the test pass only
 * once every step has run. Helpers set the dart's test block count and form time around each start
 * and reset them in finally blocks. They also snapshot the taken blocks by origin, so the world
 * and the WorldChangeLedger can be compared with that snapshot once the planet is gone. A few
 * tests call PlanetLayout or PlanetGravity directly, with no planet in the world.
 */
package com.milelor.fwip.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetActionPayload;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGrid;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetLayout;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetProfile;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetRotations;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetSupport;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetWalker;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/** GameTests for {@link PersonalPlanetDart}: building a planet, its shape, restoring the world, interacting with it, its movement, its rules, walking on it and the player's shrinking. */
public final class PlanetTests {

    /** The number of blocks a small test planet takes. */
    static final int SMALL = 300;
    /** The form time of a small test planet, in ticks. */
    static final int QUICK = 60;

    /**
     * The class holds only static helpers and test registration, so it is never instantiated.
     */
    private PlanetTests() {}

    /**
     * The cast relies on the registry holding a PersonalPlanetDart for this type. Any other
     * behaviour would throw ClassCastException at the first helper call.
     */
    private static PersonalPlanetDart dart() {
        return (PersonalPlanetDart) DartBehaviors.get(DartTypes.PERSONAL_PLANET);
    }

    /**
     * The effect is taken from the dart itself, so effect checks use the same holder the dart
     * applies on a hit.
     */
    private static Holder<MobEffect> effect() {
        return dart().holder();
    }

    /** A flat area of stone, dirt and grass with ore, a patch of sand round a pond, and a few plants and a torch on top. */
    private static void ground(GameTestHelper h) {
        // Four layers cover the 15 by 15 area, x and z from 1 to 15: stone at y 1 and 2, dirt at 3
        // and grass at 4. A mob placed at y 5 therefore stands on grass, and (8.5, 8.5) is near
        // the middle.
        for (int x = 1; x <= 15; x++) {
            for (int z = 1; z <= 15; z++) {
                h.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                h.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
                h.setBlock(new BlockPos(x, 3, z), Blocks.DIRT);
                h.setBlock(new BlockPos(x, 4, z), Blocks.GRASS_BLOCK);
            }
        }
        // Two single ores replace stone just under the middle, so the planet lifts more than one
        // kind of stone.
        h.setBlock(new BlockPos(8, 1, 9), Blocks.COAL_ORE);
        h.setBlock(new BlockPos(7, 2, 8), Blocks.IRON_ORE);
        // Sand covers x 3 to 8 and z 10 to 14 at the surface. The next loop cuts the pond into it,
        // leaving a one-block ring of sand on all four sides.
        for (int x = 3; x <= 8; x++) {
            for (int z = 10; z <= 14; z++) h.setBlock(new BlockPos(x, 4, z), Blocks.SAND);
        }
        // The pond is 4 by 3 and two blocks deep: water replaces both the dirt at y 3 and the sand
        // at y 4, which gives 24 water blocks.
        for (int x = 4; x <= 7; x++) {
            for (int z = 11; z <= 13; z++) {
                h.setBlock(new BlockPos(x, 3, z), Blocks.WATER);
                h.setBlock(new BlockPos(x, 4, z), Blocks.WATER);
            }
        }
        // The poppy, the grass tuft and the torch stand on grass at y 5. They give the planet
        // blocks that are not ground, which the tear-up test expects to land after the ground
        // under them.
        h.setBlock(new BlockPos(10, 5, 8), Blocks.POPPY);
        h.setBlock(new BlockPos(9, 5, 6), Blocks.SHORT_GRASS);
        h.setBlock(new BlockPos(6, 5, 7), Blocks.TORCH);
    }

    /** A mob with no AI at an exact position: spawn takes a block position, these tests want points inside blocks. */
    private static <E extends Mob> E still(GameTestHelper h, EntityType<E> type, double x, double y, double z) {
        // The mob is spawned in the block that holds the point and then snapped to the point
        // itself. For example, (8.5, 5, 8.5) spawns in block (8, 5, 8), and the relative point is
        // converted with absoluteVec before the snap.
        E e = h.spawn(type, new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
        Vec3 at = h.absoluteVec(new Vec3(x, y, z));
        e.snapTo(at.x, at.y, at.z, 0, 0);
        // With no AI and persistence required, the mob neither wanders off its spot nor despawns
        // while a planet forms. The chase test turns AI back on once the planet rolls.
        e.setNoAi(true);
        e.setPersistenceRequired();
        return e;
    }

    /** Starts a planet with the given block count and form time, then puts the dart's test values back. */
    private static @Nullable PersonalPlanet start(GameTestHelper h, LivingEntity target, int blocks, int form, int ticks) {
        // The block count and form time are set just before start. The reset calls with -1 are in
        // the finally block, so they run even if start throws.
        dart().testBlocks(blocks);
        dart().testFormTicks(form);
        try {
            // ticks is handed straight to start. small() passes 600, and the full-size tests call
            // start themselves with 1200. The result may be null, and callers assert on it.
            return dart().start(h.getLevel(), target, null, ticks);
        } finally {
            dart().testBlocks(-1);
            dart().testFormTicks(-1);
        }
    }

    /** A small planet round the target. */
    private static @Nullable PersonalPlanet small(GameTestHelper h, LivingEntity target) {
        // Uses the 300-block count and the 60-tick form time, with 600 as the tick count passed to
        // start.
        return start(h, target, SMALL, QUICK, 600);
    }

    /** A dart hit that makes a small planet. */
    private static void hitSmall(GameTestHelper h, LivingEntity target, @Nullable Entity shooter, boolean barbed) {
        // Same set-and-reset pattern as start, but the planet comes from DartTestKit.hit. The
        // shooter and the barbed flag therefore go through the dart's own hit path, and the
        // protection and barbed tests depend on that.
        dart().testBlocks(SMALL);
        dart().testFormTicks(QUICK);
        try {
            DartTestKit.hit(h, DartTypes.PERSONAL_PLANET, target, shooter, barbed);
        } finally {
            dart().testBlocks(-1);
            dart().testFormTicks(-1);
        }
    }

    /** The planet a mob currently carries, if any. */
    private static @Nullable PersonalPlanet planet(LivingEntity host) {
        // Returns null when the host carries no planet. The rules tests rely on that for bosses,
        // players and mobs in mid-air.
        return dart().planetOf(host);
    }

    /** A planet that is built and rolling. */
    private static boolean rolling(@Nullable PersonalPlanet p) {
        // Phase 1 is what these tests treat as built and rolling, and phase 0 as forming. The null
        // and removed checks let a Script condition poll a planet that was never made or is
        // already gone without throwing.
        return p != null && !p.isRemoved() && p.phase()
                == 1;
    }

    /** The planet's blocks keyed by where they were taken from. */
    private static java.util.Map<BlockPos, BlockState> taken(PersonalPlanet p) {
        // Only blocks with an origin are kept. The map therefore holds each world position the
        // planet emptied and the exact state that must come back there.
        java.util.Map<BlockPos, BlockState> m = new java.util.HashMap<>();
        for (PlanetBlock b : p.blocks) if (b.origin != null) m.put(b.origin, b.state);
        return m;
    }

    /** Whether a block came back as it was; dirt may have grown grass or mycelium again. */
    private static boolean restoredAs(BlockState before, BlockState now) {
        // Exact equality is the rule. The one allowance is dirt that comes back as grass or
        // mycelium, because a restored dirt block can be grown over again after it returns.
        return now.equals(before)
                || before.is(Blocks.DIRT) && (now.is(Blocks.GRASS_BLOCK) || now.is(Blocks.MYCELIUM));
    }

    /** Every taken block back, except the given ones, and none of them left in the ledger. */
    private static void assertRestored(GameTestHelper h, java.util.Map<BlockPos, BlockState> before,
            java.util.Set<BlockPos> except) {
        // Every mismatch is gathered before asserting, so one failure reports how many blocks are
        // wrong and shows the first five.
        java.util.List<String> wrong = new java.util.ArrayList<>();
        for (java.util.Map.Entry<BlockPos, BlockState> e : before.entrySet()) {
            // Skipped positions are left out of the state check only. The ledger loop below does
            // not use the except set.
            if (except.contains(e.getKey())) continue;
            BlockState now = h.getLevel().getBlockState(e.getKey());
            if (!restoredAs(e.getValue(), now))
                wrong.add(e.getKey().toShortString() + " " + e.getValue() + " -> " + now);
        }
        h.assertTrue(wrong.isEmpty(), "blocks not restored exactly (" + wrong.size() + "): "
                + wrong.subList(0, Math.min(5, wrong.size())));
        // The ledger may hold entries from other owners or other positions. Only a personal-planet
        // entry at a taken position fails, because it would mean the planet still claims that
        // block after it has gone.
        for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(h.getLevel())) {
            h.assertTrue(!"fwip:personal_planet".equals(e.owner()) || !before.containsKey(e.pos()),
                    "the ledger still holds " + e.pos());
        }
    }

    /** Every taken block back. */
    private static void assertRestored(GameTestHelper h, java.util.Map<BlockPos, BlockState> before) {
        // An empty set skips nothing, so every taken block must match.
        assertRestored(h, before, java.util.Set.of());
    }

    /** Runs a command through the server's dispatcher and returns its result. */
    private static int command(GameTestHelper h, CommandSourceStack src, String command) {
        try {
            // The string is run without a leading slash, as the dispatcher expects. Its int result
            // is what the command test reads as a block count or a success count.
            return h.getLevel().getServer().getCommands().getDispatcher().execute(command, src);
        } catch (CommandSyntaxException e) {
            // A syntax error is turned into an unchecked exception that carries the command. The
            // GameTest then fails with a readable message, and the test lambdas need no throws
            // clause.
            throw new IllegalStateException("/" + command + " failed: " + e.getMessage(), e);
        }
    }

    /** A flying player at the edge of the test area. */
    private static ServerPlayer outsider(GameTestHelper h) {
        // The player is spawned at relative (8.5, 13.5), five blocks south of the mob at z 8.5, so
        // it starts clear of the planet.
        ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 13.5);
        // Flight is granted and switched on, then sent with onUpdateAbilities. The player
        // therefore stays where snapTo puts it next to a cell, instead of falling away between
        // payloads.
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        return p;
    }

    /** The cell of a ground block with two empty cells over it: the highest one straight over the core, or else the one facing most upward. */
    private static int topCell(PersonalPlanet p) {
        // The first pass scans the column straight over the core, x 0 and z 0, from the top down.
        // indexOrNone gives a negative index for positions outside the grid, and those are
        // skipped.
        PlanetGrid g = p.grid();
        for (int y = g.maxY(); y >= 0; y--) {
            int idx = g.indexOrNone(0, y, 0);
            if (idx < 0) continue;
            PlanetBlock b = g.at(idx);
            // The cell must hold a kind-0 block, the value these tests check for ground. The two
            // cells over it must be empty, which leaves standing room for a player or walker.
            if (b == null || b.kind != 0) continue;
            if (g.at(0, y + 1, 0) != null || g.at(0, y + 2, 0) != null) continue;
            // The first match from the top is the highest such cell in the core column.
            return idx;
        }
        // No open column over the core: take the open ground whose direction from the core points most upward.
        int best = -1;
        // bestY starts at -1, below any real cosine, so the first candidate always wins. -1 is
        // returned when no cell qualifies, and the mine-time test asserts against that.
        double bestY = -1.0;
        for (int x = g.minX(); x <= g.maxX(); x++)
            for (int y = g.minY(); y <= g.maxY(); y++)
                for (int z = g.minZ(); z <= g.maxZ(); z++) {
                    PlanetBlock b = g.at(x, y, z);
                    if (b == null || b.kind != 0) continue;
                    if (g.at(x, y + 1, z) != null || g.at(x, y + 2, z) != null) continue;
                    // up is the cosine of the angle between the cell's direction and straight up:
                    // y over the distance from the core. For example, a cell at (3, 4, 0) gives 4
                    // / 5 = 0.8. The 1e-9 floor avoids dividing by zero at the core cell.
                    double up = y / Math.max(1e-9, Math.sqrt(x * x + y * y + z * z));
                    // Strict greater-than keeps the first cell found in x, y, z order when two
                    // cells tie.
                    if (up > bestY) { bestY = up; best = g.index(x, y, z); }
                }
        return best;
    }

    /** The planet's shrink modifier on an entity's scale, if any. */
    private static @Nullable AttributeModifier shrink(LivingEntity e) {
        // An entity without a scale attribute gives null here. Otherwise the modifier is looked up
        // by the PlanetGravity.SHRINK id, which is null while no shrink is applied.
        AttributeInstance a = e.getAttribute(Attributes.SCALE);
        return a == null ? null : a.getModifier(PlanetGravity.SHRINK);
    }

    /** The world point just over the top face of a cell.
     *
     *  <p>{@code +cell*0.02} lifts the point a little above the face. */
    private static Vec3 onTop(PersonalPlanet p, int idx) {
        PlanetGrid g = p.grid();
        // The cell's local centre plus half a cell is its top face. With a cell of 0.0125 the
        // point ends up 0.00625 + 0.00025 = 0.0065 over the centre. toWorld then turns the local
        // point into world coordinates.
        return p.toWorld(g.cx(idx), g.cy(idx) + g.cell * 0.5 + g.cell * 0.02, g.cz(idx));
    }

    /** Test steps run in order on the game tick: {@code when} waits for its condition, {@code after} waits a number of ticks first, and {@code each} adds an action that runs every tick from then on. */
    private static final class Script {
        /**
         * The helper the script registers its tick callback and its success check with.
         */
        private final GameTestHelper h;
        /**
         * ready is polled once a tick, but only after delay ticks have passed. action runs once,
         * on the first tick ready returns true.
         */
        private record Step(java.util.function.BooleanSupplier ready, Runnable action, int delay) {}
        /**
         * Steps run strictly in order, one at a time. index points at the one currently waited on.
         */
        private final java.util.List<Step> steps = new java.util.ArrayList<>();
        /**
         * Actions added through each(). They run at the start of every tick, before the current
         * step, for the rest of the test.
         */
        private final java.util.List<Runnable> every = new java.util.ArrayList<>();
        private int index;
        /**
         * Ticks counted toward the current step's delay. It is reset to zero each time a step
         * runs, so every delay counts from the step before it.
         */
        private int waited;
        /**
         * Set once the last step has run. The success check registered in start reads it.
         */
        private boolean done;
        /** A failed script does not run again. */
        private boolean failed;

        Script(GameTestHelper h) { this.h = h; }

        /**
         * Adds a step with no delay that waits until ready holds. The builder methods return this,
         * so a test chains them and calls start at the end.
         */
        Script when(java.util.function.BooleanSupplier ready, Runnable action) {
            steps.add(new Step(ready, action, 0));
            return this;
        }

        /**
         * The condition always holds, so the action runs on the first tick the script reaches this
         * step.
         */
        Script then(Runnable action) {
            return when(() -> true, action);
        }

        /**
         * The delay is counted before the action runs. With after(3), ticks one to three only
         * count up, and the action runs on the fourth tick after the step before it.
         */
        Script after(int ticks, Runnable action) {
            steps.add(new Step(() -> true, action, ticks));
            return this;
        }

        /**
         * The repeating action is registered by a then step. On the tick it is added, the every
         * loop has already run, so the action first runs on the following tick.
         */
        Script each(Runnable action) {
            return then(() -> every.add(action));
        }

        void start() {
            // tick runs on every game tick for the life of the test, including after the script is
            // done, where it returns at once.
            h.onEachTick(this::tick);
            // The test only passes once every step has run.
            h.succeedWhen(() -> h.assertTrue(done, "the test's steps did not finish (at step " + index
                    + " of " + steps.size() + ")"));
        }

        /**
         * Each tick runs the repeating actions, then counts the delay, then checks ready, then
         * runs the action. Running a step moves index on and clears waited.
         */
        private void tick() {
            if (done || failed) return;
            try {
                // Repeating actions also run while the current step is still waiting on its delay
                // or its condition.
                for (Runnable r : every) r.run();
                // With no steps left the script is done. For example, a script with no steps
                // finishes on its first tick.
                if (index >= steps.size()) { done = true; return; }
                Step s = steps.get(index);
                // The delay is counted before ready is consulted, so a step's condition is never
                // tested until its delay is over.
                if (waited < s.delay) { waited++; return; }
                if (!s.ready.getAsBoolean()) return;
                s.action.run();
                index++;
                waited = 0;
                // done is set as soon as the last action runs, rather than on the next tick.
                if (index >= steps.size()) done = true;
            } catch (RuntimeException ex) {
                // The exception is rethrown so the GameTest framework records the failure. The
                // flag makes later calls of this tick callback return without running more steps.
                failed = true;
                throw ex;
            }
        }
    }

    /**
     * Each group method registers its own tests through FwipGameTests.test, so this is the one
     * call that makes the whole set known.
     */
    public static void register() {
        onMob();
        shape();
        restores();
        perf();
        interacting();
        movement();
        rules();
        players();
        shrinking();
        giant();
    }

    // ---------------------- on the mob ----------------------

    private static void onMob() {
        FwipGameTests.test("dart/personal_planet_dart", h -> {
            DartTestKit.seed(3);
            ground(h);
            // The zombie stands on the grass at y 5, in the middle of the ground.
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            // The planet comes from a real dart hit with no shooter and no barb, so the effect and
            // the stuck dart are checked as a hit leaves them.
            hitSmall(h, z, null, false);
            DartTestKit.assertEffect(h, z, effect(), true);

            PersonalPlanet p = planet(z);
            h.assertTrue(p != null, "no planet");
            // 300 is SMALL. The cell size of 0.0125 means each block taken from the world becomes
            // a 1/80 cube on the planet.
            h.assertTrue(p.blocks.size() == 300, "the planet took " + p.blocks.size() + " blocks, not 300");
            DartTestKit.assertNear(h, p.cellSize(), 0.0125, 1e-6, "mini block size (1/80)");
            // The blocks are still in the world while the planet forms.
            for (PlanetBlock b : p.blocks)
                h.assertTrue(h.getLevel().getBlockState(b.origin).equals(b.state), "a block left before its turn: " + b.origin);
            // The hit leaves exactly one dart stuck in the zombie.
            DartTestKit.assertStuck(h, z, 1);

            // The script waits for phase 1, because the hollows and ledger entries are only
            // expected once forming is over.
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        for (PlanetBlock b : p.blocks) {
                            // Each emptied origin must now hold the HOLLOW block. Its ledger entry
                            // must record the block as it was, under the personal-planet owner, so
                            // that the world can be put back from the ledger.
                            h.assertTrue(h.getLevel().getBlockState(b.origin).is(PersonalPlanetDart.HOLLOW.get()),
                                    "no hollow at " + b.origin);
                            WorldChangeLedger.Entry e = WorldChangeLedger.entry(h.getLevel(), b.origin);
                            h.assertTrue(e != null && e.original().equals(b.state) && "fwip:personal_planet".equals(e.owner()),
                                    "not in the ledger: " + b.origin);
                        }
                        // One mini block for each block taken.
                        h.assertTrue(p.grid().size() == 300, "the planet has " + p.grid().size()
                                + " mini blocks for 300 blocks taken");
                        // The mob's scale equals the cell size. In cell units the mob therefore
                        // keeps its normal block size, which is why the layout tests pass a mob's
                        // half extents in blocks and compare them with cell coordinates.
                        DartTestKit.assertNear(h, z.getScale(), p.cellSize(), 1e-4, "the mob shrunk to the mini blocks' size");
                    })
                    // The mob rides at the core.
                    .after(3, () -> h.assertTrue(z.getBoundingBox().getCenter()
                            .distanceTo(p.center()) < p.cellSize() * 2, "the mob is not at the core: "
                            + z.getBoundingBox().getCenter() + " vs " + p.center()))
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_tear_up", h -> {
            DartTestKit.seed(4);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            // Kept to check later that the mob has floated up while the planet forms.
            double startY = z.getY();
            // start returns before any tick has run, so the build order and the land and peel
            // ticks can be read at once.
            PersonalPlanet p = small(h, z);
            h.assertTrue(p != null, "no planet");

            // The build order holds indices into p.blocks. It must list every block exactly once,
            // which the length check and the set below prove between them.
            int[] order = p.testBuildOrder();
            h.assertTrue(order.length == p.blocks.size(), "not every block is in the build order");
            // Set.add returns false on a repeat, which fails the assertion at that index.
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            for (int i : order) h.assertTrue(seen.add(i), "a block twice in the build order");

            // The build order is the landing order.
            for (int k = 1; k < order.length; k++)
                h.assertTrue(p.blocks.get(order[k]).landTick >= p.blocks.get(order[k - 1]).landTick,
                        "the build order is not the landing order");
            // In the first third of the ground, a block never lands more than a shell inside the shells already landed.
            double lastShell = -1;
            // Counts the ground blocks walked in build order. The walk stops at the first block
            // that is not ground, or once more than a third of the order has been walked, for
            // example after 101 ground blocks out of 300.
            int ground = 0;
            for (int i : order) {
                PlanetBlock b = p.blocks.get(i);
                if (b.kind != 0) break;
                // The shell is the whole number of cells out from the core. A block may land at
                // most one shell inside the outermost shell so far: after shell 6, shell 5 passes
                // and shell 4 fails.
                double r = Math.floor(b.cellRadius());
                if (ground++ > 0 && r < lastShell - 1) h.assertTrue(false,
                        "a block lands inside the planet after the shells over it (" + r + " after " + lastShell + ")");
                // lastShell only grows, so it is the outermost shell landed so far rather than the
                // last block's shell.
                lastShell = Math.max(lastShell, r);
                if (ground > order.length / 3) break;
            }
            // Each block must leave the ground on an earlier tick than the one it lands on.
            for (PlanetBlock b : p.blocks)
                h.assertTrue(b.landTick > b.peelTick, "a block lands before it leaves the ground");
            // What stands on the ground lands after the ground, give or take two ticks.
            int lastGround = -1;
            int firstStanding = Integer.MAX_VALUE;
            // isGround splits the blocks. The latest ground landing is compared with the earliest
            // landing of anything else. For example, ground finishing at tick 50 lets a plant land
            // from tick 48.
            for (PlanetBlock b : p.blocks) {
                if (b.isGround()) lastGround = Math.max(lastGround, b.landTick);
                else firstStanding = Math.min(firstStanding, b.landTick);
            }
            h.assertTrue(firstStanding >= lastGround - 2,
                    "plants or things land before the ground under them");

            // Halfway through the landings the mob has floated up and the planet is partly filled in.
            int[] midway = {-1};
            // firstLand is the earliest landing tick of any block.
            int firstLand = Integer.MAX_VALUE;
            for (PlanetBlock b : p.blocks) firstLand = Math.min(firstLand, b.landTick);
            // half is the tick midway between the first landing and the end of forming. For
            // example, a first landing at 10 and a formEnd of 60 give 35.
            int half = (firstLand + p.formEnd()) / 2;
            new Script(h)
                    .when(() -> p.age(0) > half && p.phase() == 0, () -> {
                        // The mob must have risen more than 0.05 blocks from where it stood before
                        // the hit.
                        h.assertTrue(z.getY() > startY + 0.05, "the mob does not float up during the build");
                        midway[0] = p.grid().size();
                        // Some but not all blocks are in the grid halfway, so cells fill in as
                        // blocks land rather than all at once at the end.
                        h.assertTrue(midway[0] > 0 && midway[0] < p.blocks.size(),
                                "the planet does not fill in as blocks land (" + midway[0] + ")");
                    })
                    .when(() -> rolling(p), () -> h.assertTrue(p.grid().size() == p.blocks.size(),
                            "the planet is not whole once built"))
                    .start();
        });
    }

    // ---------------------- planet geometry ----------------------

    /** A disc of stone and dirt topped with grass, a pond with a sandy shore, a torch, a poppy and a small tree. */
    private static List<PlanetLayout.Lifted> disc() {
        // Builds the lifted list by hand so the layout can be tested without a world. Each entry
        // gives a world position, the state, null, and the same coordinates again.
        List<PlanetLayout.Lifted> lifted = new java.util.ArrayList<>();
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) {
                // Keeps the columns with x² + z² up to 18, a disc of radius about 4.24. That is 61
                // columns of four layers each, 244 blocks, and with the six things on top, 250
                // blocks in all.
                if (x * x + z * z > 18) continue;
                lifted.add(new PlanetLayout.Lifted(new BlockPos(x, -4, z), Blocks.STONE.defaultBlockState(), null, x, -4, z));
                lifted.add(new PlanetLayout.Lifted(new BlockPos(x, -3, z), Blocks.STONE.defaultBlockState(), null, x, -3, z));
                lifted.add(new PlanetLayout.Lifted(new BlockPos(x, -2, z), Blocks.DIRT.defaultBlockState(), null, x, -2, z));
                // A 3x3 pond with a ring of sand round it.
                boolean pond = x >= 1 && x <= 3 && z >= -1 && z <= 1;
                // The shore is the box x 0 to 4, z -2 to 2, less the pond and less what the disc
                // cuts off. For example, (4, 2) is outside the disc because 16 + 4 > 18.
                boolean shore = !pond && x >= 0 && x <= 4 && z >= -2 && z <= 2;
                BlockState top = pond ? Blocks.WATER.defaultBlockState()
                        : shore ? Blocks.SAND.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
                // The top layer at y -1 holds water, sand or grass. The nine pond cells are the
                // water the shape test counts.
                lifted.add(new PlanetLayout.Lifted(new BlockPos(x, -1, z), top, null, x, -1, z));
            }
        // The torch and the poppy stand at y 0 on grass cells of the disc, so each has ground
        // right under it before the layout moves them.
        lifted.add(new PlanetLayout.Lifted(new BlockPos(-2, 0, 0), Blocks.TORCH.defaultBlockState(), null, -2, 0, 0));
        lifted.add(new PlanetLayout.Lifted(new BlockPos(-1, 0, 2), Blocks.POPPY.defaultBlockState(), null, -1, 0, 2));
        // A tree: two logs and two leaves.
        lifted.add(new PlanetLayout.Lifted(new BlockPos(-2, 0, -2), Blocks.OAK_LOG.defaultBlockState(), null, -2, 0, -2));
        lifted.add(new PlanetLayout.Lifted(new BlockPos(-2, 1, -2), Blocks.OAK_LOG.defaultBlockState(), null, -2, 1, -2));
        lifted.add(new PlanetLayout.Lifted(new BlockPos(-2, 2, -2), Blocks.OAK_LEAVES.defaultBlockState(), null, -2, 2, -2));
        lifted.add(new PlanetLayout.Lifted(new BlockPos(-1, 2, -2), Blocks.OAK_LEAVES.defaultBlockState(), null, -1, 2, -2));
        return lifted;
    }

    /**
     * Builds a layout with default parameters for a mob of half width hw and half height hh. The
     * predicate tells the layout which states count as terrain: those in
     * PersonalPlanetDart.TERRAIN.
     */
    private static PlanetLayout.Result layout(List<PlanetLayout.Lifted> lifted, double hw, double hh) {
        PlanetLayout.Params d = PlanetLayout.Params.defaults();
        return PlanetLayout.build(lifted, hw, hh, d, s -> s.is(PersonalPlanetDart.TERRAIN));
    }

    /**
     * Registers the three geometry tests: the layout on its own, cores for mobs of several sizes,
     * and rays cast at a built planet.
     */
    private static void shape() {
        // The layout alone, without a world: one cell per block, a free core, layered materials, ground facing out, the sea and the things standing on the ground.
        FwipGameTests.test("dart/personal_planet_dart_shape", h -> {
            List<PlanetLayout.Lifted> lifted = disc();
            // 0.3 and 0.975 are half of 0.6 by 1.95, a zombie's size. Because the mob is scaled to
            // one cell per block, these halves are compared with cell coordinates below.
            PlanetLayout.Result r = layout(lifted, 0.3, 0.975);
            h.assertTrue(r.blocks().size() == lifted.size(), "not every block placed: "
                    + r.blocks().size() + "/" + lifted.size());
            // The layout chooses the cell size itself, and it must come out at 1/80 of a block.
            DartTestKit.assertNear(h, r.cell(), 0.0125, 1e-9, "mini block size");

            // A grid is built from the layout's cell size and n, then each block is registered and
            // placed in turn, as a planet would do.
            PlanetGrid g = new PlanetGrid(r.cell(), r.n());
            java.util.Set<Integer> cells = new java.util.HashSet<>();
            for (PlanetBlock b : r.blocks()) {
                g.register(b);
                h.assertTrue(g.inRange(b.x, b.y, b.z), "a block outside the grid: " + b.state);
                // Each cell has its own index, so a repeated index means two blocks share a cell.
                h.assertTrue(cells.add(g.index(b.x, b.y, b.z)), "two blocks in one cell at "
                        + b.x + "," + b.y + "," + b.z);
                h.assertTrue(g.place(b), "a block could not take its cell");
                // The core is free: no block may stand where the mob does.
                h.assertTrue(!(Math.abs(b.x) - 0.5 < 0.3) || !(Math.abs(b.y) - 0.5 < 0.975) || !(Math.abs(b.z) - 0.5 < 0.3),
                        "a block inside the mob at " + b.x + "," + b.y + "," + b.z);
            }

            // Stone lies deeper on average than dirt and the top layer, and no grass or sand is buried.
            double[] sum = new double[4];
            // Index 0 is stone, 1 dirt, 2 grass or sand. Summing cell radius and counting per
            // layer gives each layer's mean distance from the core.
            int[] count = new int[4];
            int topBuried = 0;
            for (PlanetBlock b : r.blocks()) {
                // Water, the torch, the poppy and the tree get layer -1 and are left out of the
                // averages.
                int layer = b.state.is(Blocks.STONE) ? 0 : b.state.is(Blocks.DIRT) ? 1
                        : b.state.is(Blocks.GRASS_BLOCK) || b.state.is(Blocks.SAND) ? 2 : -1;
                if (layer < 0) continue;
                sum[layer] += b.cellRadius();
                count[layer]++;
                if (layer == 2) {
                    // Open if an outer neighbour cell is empty, fluid or not ground.
                    boolean open = false;
                    // r2 is the block's squared distance from the core, and a neighbour farther
                    // out has a larger one. For example, for (0, 5, 0), r2 is 25 and the cell
                    // above gives 36.
                    double r2 = b.x * b.x + b.y * b.y + b.z * b.z;
                    for (Direction d : Direction.values()) {
                        int nx = b.x + d.getStepX(), ny = b.y + d.getStepY(), nz = b.z + d.getStepZ();
                        PlanetBlock n = g.at(nx, ny, nz);
                        // One outward neighbour that is empty, fluid or not ground is enough to
                        // count the block as open to the sky.
                        if ((n == null || !n.isGround() || n.isFluid()) && nx * nx + ny * ny + nz * nz > r2) open = true;
                    }
                    if (!open) topBuried++;
                }
            }
            // Stone's mean cell radius must be below both dirt's and the top layer's.
            h.assertTrue(sum[0] / count[0] < sum[1] / count[1] && sum[0] / count[0] < sum[2] / count[2],
                    "stone is not innermost: stone " + sum[0] / count[0] + ", dirt " + sum[1] / count[1]
                            + ", grass and sand " + sum[2] / count[2]);
            h.assertTrue(topBuried == 0, topBuried + " grass or sand blocks buried under the surface");

            // Ground's rotated up points outward.
            for (PlanetBlock b : r.blocks()) {
                // Only kind-0 blocks are checked. Rotating UP by the block's rotation must give
                // the same direction PlanetLayout.outward gives for that cell.
                if (b.kind != 0) continue;
                h.assertTrue(PlanetRotations.rotate(b.rot, Direction.UP)
                        == PlanetLayout.outward(b.x, b.y, b.z), "ground not facing out: " + b.state);
            }

            // The pond's water: all of it kept, none of it under ground, and sand on its shore.
            int water = 0;
            // seaLevel becomes the largest cell radius of any water cell. It starts at zero, which
            // any real radius exceeds.
            double seaLevel = 0;
            for (PlanetBlock b : r.blocks()) if (b.isFluid()) seaLevel = Math.max(seaLevel, b.cellRadius());
            int sandShore = 0;
            int sandAll = 0;
            for (PlanetBlock b : r.blocks()) {
                if (b.isFluid()) {
                    water++;
                    // The cell one step outward from each water cell may be empty, water, or
                    // something that is not kind 0, but never ground.
                    Direction o = PlanetLayout.outward(b.x, b.y, b.z);
                    PlanetBlock over = g.at(b.x + o.getStepX(), b.y + o.getStepY(), b.z + o.getStepZ());
                    h.assertTrue(over == null || over.isFluid() || over.kind != 0,
                            "water shut in under the ground at " + b.x + "," + b.y + "," + b.z);
                }
                // Sand counts as shore when any of its six neighbours is water. sandAll only goes
                // into the failure message.
                if (b.state.is(Blocks.SAND)) {
                    sandAll++;
                    boolean adjacentSea = false;
                    for (Direction d : Direction.values()) {
                        PlanetBlock n = g.at(b.x + d.getStepX(), b.y + d.getStepY(), b.z + d.getStepZ());
                        if (n != null && n.isFluid()) { adjacentSea = true; break; }
                    }
                    if (adjacentSea) sandShore++;
                }
            }
            // The disc has exactly nine water blocks, so all nine must come through as fluid
            // cells.
            h.assertTrue(water == 9, "the pond's 9 water blocks are not 9 water cells: " + water);
            h.assertTrue(sandShore > 0, "no sand on the sea's shore (" + sandAll + " sand)");
            // No empty cell beside the sea lies below the sea level.
            for (PlanetBlock b : r.blocks()) {
                if (!b.isFluid()) continue;
                for (Direction d : Direction.values()) {
                    int nx = b.x + d.getStepX(), ny = b.y + d.getStepY(), nz = b.z + d.getStepZ();
                    // Each empty neighbour of a water cell must be at least as far from the core
                    // as the farthest water cell, so no open cell lies below the sea's surface.
                    if (g.at(nx, ny, nz) == null) {
                        double nr = Math.sqrt(nx * nx + ny * ny + nz * nz);
                        h.assertTrue(nr >= seaLevel - 1e-9, "an empty cell under the sea level beside the sea"
                                + " (the water would flow there): " + nr + " < " + seaLevel);
                    }
                }
            }

            // The torch and the poppy stand on ground in their rotated support direction.
            for (PlanetBlock b : r.blocks()) {
                if (b.state.is(Blocks.TORCH)) {
                    // A torch's support direction depends on its state, so it comes from
                    // PlanetSupport and is rotated with the block. The cell in that direction must
                    // hold ground.
                    Direction support = PlanetRotations.rotate(b.rot, PlanetSupport.supportOf(b.state));
                    PlanetBlock under = g.at(b.x + support.getStepX(), b.y + support.getStepY(), b.z + support.getStepZ());
                    h.assertTrue(under != null && under.kind == 0, "the torch is not standing on the ground");
                }
                if (b.state.is(Blocks.POPPY)) {
                    // The poppy is taken as supported from below: DOWN rotated by its rotation.
                    Direction support = PlanetRotations.rotate(b.rot, Direction.DOWN);
                    PlanetBlock under = g.at(b.x + support.getStepX(), b.y + support.getStepY(), b.z + support.getStepZ());
                    h.assertTrue(under != null && under.kind == 0, "the poppy is not standing on the ground");
                }
            }

            // The tree's two logs share a rotation, touch, and the lower one stands on ground.
            java.util.List<PlanetBlock> logs = new java.util.ArrayList<>();
            // The disc has exactly two oak logs, so the list must hold both.
            for (PlanetBlock b : r.blocks()) if (b.state.is(Blocks.OAK_LOG)) logs.add(b);
            h.assertTrue(logs.size() == 2, "the tree's logs");
            PlanetBlock l0 = logs.get(0), l1 = logs.get(1);
            Direction up = PlanetRotations.rotate(l0.rot, Direction.UP);
            // The same rotation and a Manhattan distance of 1 mean the trunk stayed one straight
            // piece.
            h.assertTrue(l0.rot == l1.rot
                    && Math.abs(l1.x - l0.x) + Math.abs(l1.y - l0.y) + Math.abs(l1.z - l0.z) == 1,
                    "the tree's trunk came apart");
            // The lower log is found by projecting l1 - l0 onto the rotated up. A positive result
            // means l1 is above, so l0 is lower. For example, l1 - l0 = (0, 1, 0) with up (0, 1,
            // 0) gives 1.
            PlanetBlock lower = (l1.x - l0.x) * up.getStepX() + (l1.y - l0.y) * up.getStepY()
                    + (l1.z - l0.z) * up.getStepZ() > 0 ? l0 : l1;
            // The cell one step below the lower log, against the rotated up, must hold ground.
            PlanetBlock below = g.at(lower.x - up.getStepX(), lower.y - up.getStepY(), lower.z - up.getStepZ());
            h.assertTrue(below != null && below.kind == 0, "the tree does not stand on the ground");
            // The layout check needs no ticks, so the test passes at once.
            h.succeed();
        });

        // Mobs of several widths and heights: every block still gets a cell, and none of them overlaps the mob.
        FwipGameTests.test("dart/personal_planet_dart_core_fits", h -> {
            // Each pair is a width and a height in blocks, from a narrow tall mob to a 3.9 cube.
            // Their halves are passed to the layout.
            for (double[] mob : new double[][] { {0.6, 2.9}, {1.4, 0.9}, {1.4, 2.7}, {0.4, 0.7}, {3.9, 3.9} }) {
                List<PlanetLayout.Lifted> girdle = new java.util.ArrayList<>();
                // A 13 by 13 slab three layers deep, 507 dirt blocks, all below the mob's centre.
                for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = -3; y <= -1; y++)
                    girdle.add(new PlanetLayout.Lifted(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(),
                            null, x, y, z));
                PlanetLayout.Result bowl = layout(girdle, mob[0] * 0.5, mob[1] * 0.5);
                h.assertTrue(bowl.blocks().size() == girdle.size(), "not one cell each for a "
                        + mob[0] + "x" + mob[1] + " mob");
                // A cell overlaps the mob only when its nearest face lies inside the half extent
                // on all three axes at once. This is the same test the shape test uses for the
                // zombie.
                for (PlanetBlock b : bowl.blocks())
                    h.assertTrue(!(Math.abs(b.x) - 0.5 < mob[0] * 0.5 && Math.abs(b.y) - 0.5 < mob[1] * 0.5
                                    && Math.abs(b.z) - 0.5 < mob[0] * 0.5),
                            "a mini block inside a " + mob[0] + "x" + mob[1] + " mob");
            }
            // All five sizes are checked in one go with no ticks, so the test passes at once.
            h.succeed();
        });

        // Rays from all round the planet toward its centre hit the surface, never the mob, and find no deep pits.
        FwipGameTests.test("dart/personal_planet_dart_no_holes", h -> {
            DartTestKit.seed(34);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // The centre is read once the planet rolls, and every ray ends there.
                        Vec3 c = p.center();
                        // 200 directions spread evenly over the sphere (a golden-angle spiral).
                        int misses = 0;
                        for (int i = 0; i < 200; i++) {
                            // th runs from near 0 to near pi as i goes from 0 to 199; i = 0 gives
                            // acos(0.995), about 0.1. ph grows by about 2.4 radians each step, so
                            // neighbouring points do not line up.
                            double th = Math.acos(1 - 2 * (i + 0.5) / 200), ph = i * 2.399963;
                            Vec3 dir = new Vec3(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
                            // Each ray starts boxHalf out from the centre along its direction and
                            // ends at the centre. clipLocal returns null when it hits no cell.
                            Vec3 from = c.add(dir.scale(p.boxHalf()));
                            PlanetGrid.Hit hit = p.clipLocal(from, c, true);
                            if (hit == null) { misses++; continue; }
                            // How far under the planet's radius the ray hit.
                            double depth = p.radius() - Math.sqrt(hit.x() * hit.x() + hit.y() * hit.y() + hit.z() * hit.z());
                            // A hit more than four cells under the planet's radius counts as a
                            // pit.
                            h.assertTrue(depth < p.cellSize() * 4, "a pit " + depth / p.cellSize()
                                    + " mini blocks deep toward " + dir);
                        }
                        // A miss means the ray reached the centre, where the mob is, without
                        // meeting any cell.
                        h.assertTrue(misses == 0, misses + " rays reached the mob through the planet");
                    })
                    .start();
        });
    }

    // ---------------------- server budget ----------------------

    private static void perf() {
        // A full-size planet: the build's median tick cost is logged, and the rolling ticks must stay within 0.5 ms.
        FwipGameTests.test("perf/personal_planet_server_budget", h -> {
            // giantGround returns the prior states, so restoreGround can undo the wide area once
            // the planet is gone.
            java.util.Map<BlockPos, BlockState> world = giantGround(h);
            // The zombie stands at relative y 1, on the grass at y 0 of the giant ground.
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 1.0, 8.5);
            PersonalPlanetDart d = dart();
            // Profiling is cleared and switched on before start, so the build ticks are sampled
            // from the first one.
            PlanetProfile.reset();
            PlanetProfile.on = true;
            // No test values are set here, so the planet takes the dart's own planetBlocks count,
            // which the next assertion checks.
            PersonalPlanet p = d.start(h.getLevel(), z, null, 1200);
            h.assertTrue(p != null, "no planet");
            h.assertTrue(p.blocks.size() == d.planetBlocks.i(), "the planet took "
                    + p.blocks.size() + " blocks, not " + d.planetBlocks.i());

            // rolled counts the ticks since forming ended. result holds the rolling median per
            // planet tick, the manager's median and the build's median, with -1 meaning not
            // measured yet. One-element arrays let the tick lambda write them.
            int[] rolled = {0};
            double[] result = {-1, -1, -1};
            boolean[] restored = {false};
            h.onEachTick(() -> {
                // Nothing happens while forming, nor once result[0] is set, so the measurement
                // runs only once.
                if (p.phase() == 0 || result[0] >= 0) return;
                // On the first tick past forming, keep the build's median and start measuring the rolling ticks.
                if (rolled[0] == 0) { result[2] = PlanetProfile.median(PlanetProfile.Kind.SERVER_TICK); PlanetProfile.reset(); }
                // The 120th rolling tick ends the measurement, and profiling is switched off.
                if (++rolled[0] != 120) return;
                PlanetProfile.on = false;
                result[0] = PlanetProfile.median(PlanetProfile.Kind.SERVER_TICK);
                result[1] = PlanetProfile.median(PlanetProfile.Kind.SERVER_MANAGER);
                // Logs the three medians with the block and cell counts. Locale.ROOT keeps a
                // decimal point in the numbers on any system locale.
                Fwip.LOGGER.info("[fwip perf] Personal Planet server: median {} ms per planet tick "
                        + "+ {} ms manager rolling; build {} ms a tick ({} blocks, {} mini blocks, budget 0.5 ms)",
                        String.format(Locale.ROOT, "%.3f", result[0]),
                        String.format(Locale.ROOT, "%.3f", result[1]),
                        String.format(Locale.ROOT, "%.3f", result[2]), p.blocks.size(), p.grid().size());
                // Homecoming begins right after the measurement. The success check below then
                // waits for the planet to be removed.
                p.beginHomecoming(h.getLevel());
            });
            // The check fails, and is tried again on a later tick, until all three conditions
            // hold. restoreGround runs at most once, on the first try after the planet has been
            // removed.
            h.succeedWhen(() -> {
                h.assertTrue(result[0] >= 0, "waiting for 100 measured rolling ticks");
                // The budget covers the planet's own tick plus the manager's share, both medians
                // in milliseconds.
                h.assertTrue(result[0] + result[1] < 0.5, "one planet takes " + result[0] + " + "
                        + result[1] + " ms a server tick (budget 0.5)");
                h.assertTrue(p.isRemoved(), "waiting for the planet to go home");
                if (!restored[0]) { restored[0] = true; restoreGround(h, world); }
            });
        });
    }

    // ---------------------- restoring the world ----------------------

    private static void restores() {
        // Each way a planet can end must put the world back.
        FwipGameTests.test("dart/personal_planet_dart_restore_end", h -> {
            DartTestKit.seed(5);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            // Kept to check that the mob comes back to within 0.3 blocks of this spot.
            Vec3 stood = z.position();
            PersonalPlanet p = small(h, z);
            h.assertTrue(p != null, "no planet");
            // Taken straight after start, before any tick has moved a block, so the map is the
            // ground as it stood.
            java.util.Map<BlockPos, BlockState> before = taken(p);
            new Script(h)
                    .when(() -> rolling(p), () -> dart().clearEffect(z))
                    .when(p::isRemoved, () -> {
                        // Runs on the first tick the planet is removed, so every block must
                        // already be back by then, with the effect gone.
                        assertRestored(h, before);
                        DartTestKit.assertEffect(h, z, effect(), false);
                    })
                    // The mob comes back to its spot, at full size and not inside the ground.
                    .after(10, () -> {
                        // The mob must be alive near its spot at scale 1, and the block at its
                        // feet must not suffocate it.
                        h.assertTrue(z.isAlive() && z.position().distanceTo(stood) < 0.3,
                                "the mob did not float back to its spot: " + z.position() + " vs " + stood);
                        DartTestKit.assertNear(h, z.getScale(), 1, 1e-4, "the mob's size after its planet");
                        h.assertTrue(!h.getLevel().getBlockState(z.blockPosition())
                                .isSuffocating(h.getLevel(), z.blockPosition()), "the mob ended inside the ground");
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_restore_death", h -> {
            DartTestKit.seed(6);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            // Snapshot taken before any tick, as in the other restore tests.
            java.util.Map<BlockPos, BlockState> before = taken(p);
            new Script(h)
                    .when(() -> rolling(p), () -> z.kill(h.getLevel()))
                    .when(p::isRemoved, () -> assertRestored(h, before))
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_restore_unload", h -> {
            DartTestKit.seed(7);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            java.util.Map<BlockPos, BlockState> before = taken(p);
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // The planet is never written to the chunk. Removing it as if its chunk
                        // unloaded must still put every block back within 12 ticks.
                        h.assertTrue(!p.shouldBeSaved(), "a planet must never be saved");
                        // UNLOADED_TO_CHUNK is the removal reason an entity gets when its chunk
                        // unloads.
                        p.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK);
                    })
                    .after(12, () -> {
                        // Runs 13 ticks after the removal, by the Script's delay count.
                        assertRestored(h, before);
                        DartTestKit.assertEffect(h, z, effect(), false);
                        DartTestKit.assertNear(h, z.getScale(), 1, 1e-4, "the mob's size after its planet unloaded");
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_restore_crash", h -> {
            // The planet is dropped without going home; the world must still come back, less the block mined on it.
            DartTestKit.seed(8);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            java.util.Map<BlockPos, BlockState> before = taken(p);
            BlockPos[] mined = {null};
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // The top cell is popped off as if mined, and its origin is kept, because
                        // that block must not come back.
                        int cell = topCell(p);
                        PlanetBlock b = p.grid().at(cell);
                        mined[0] = b.origin;
                        p.popOff(h.getLevel(), cell, null);
                        // The ledger handle is released and the entity discarded directly, so the
                        // planet is dropped without a homecoming, and the world must come back
                        // without one.
                        WorldChangeLedger.releaseHandle(p.ledgerHandle());
                        p.discard();
                    })
                    .after(12, () -> {
                        // The mined origin is left out of the state check, but it must be air.
                        assertRestored(h, before, java.util.Set.of(mined[0]));
                        h.assertTrue(h.getLevel().getBlockState(mined[0]).isAir(),
                                "a block mined on the planet came back after the crash: "
                                        + h.getLevel().getBlockState(mined[0]));
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_block_entity", h -> {
            // A chest on the planet keeps its contents, can be opened there, and goes home with the changes.
            DartTestKit.seed(9);
            ground(h);
            BlockPos chestRel = new BlockPos(9, 5, 9);
            // A chest at (9, 5, 9), next to the mob, holds five diamonds in slot 3.
            h.setBlock(chestRel, Blocks.CHEST);
            ChestBlockEntity chest = (ChestBlockEntity) h.getLevel().getBlockEntity(h.absolutePos(chestRel));
            chest.setItem(3, new ItemStack(Items.DIAMOND, 5));
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        PlanetBlock cb = null;
                        // The last chest found wins; this ground holds only one.
                        for (PlanetBlock b : p.blocks) if (b.state.is(Blocks.CHEST)) cb = b;
                        h.assertTrue(cb != null && cb.blockEntity != null, "the chest is not on the planet with its data");
                        // Kind 3 is what this test expects for the chest. The grid must hold that
                        // same object at the chest's cell.
                        h.assertTrue(cb.kind == 3
                                && p.grid().at(cb.x, cb.y, cb.z) == cb, "the chest is not one mini chest on the planet");
                        ServerPlayer player = outsider(h);
                        try {
                            Vec3 cw = p.blockWorld(cb);
                            // The player stands 1.5 blocks east of the chest with yaw 90, which
                            // faces west, back toward it.
                            player.snapTo(cw.x + 1.5, cw.y, cw.z, 90, 0);
                            // A serverbound USE payload names the planet, the block key and the UP
                            // face, as a click from a client would.
                            FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.USE,
                                    PlanetBlock.key(cb.x, cb.y, cb.z), Direction.UP.get3DDataValue(), 0), player);
                            h.assertTrue(player.containerMenu != player.inventoryMenu, "the chest did not open on the planet");
                            // Slot 3 of the opened menu must show the chest's own slot 3: five
                            // diamonds.
                            Slot slot = player.containerMenu.slots.get(3);
                            h.assertTrue(slot.getItem().is(Items.DIAMOND) && slot.getItem().getCount() == 5,
                                    "the planet chest does not hold the real contents");
                            // The change goes in through the menu. The home check later expects
                            // seven emeralds in slot 3 of the real chest.
                            slot.set(new ItemStack(Items.EMERALD, 7));
                            player.containerMenu.broadcastChanges();
                            h.assertTrue(player.containerMenu.stillValid(player),
                                    "the planet chest's menu closed at once");
                            player.closeContainer();
                        } finally {
                            DartTestKit.leave(h, player);
                        }
                        // Clearing the effect on the zombie is how these tests end a planet. The
                        // next step waits for its removal.
                        dart().clearEffect(z);
                    })
                    .when(p::isRemoved, () -> {
                        // The block entity at the chest's original spot is read once the planet is
                        // gone.
                        BlockEntity be = h.getLevel().getBlockEntity(h.absolutePos(chestRel));
                        h.assertTrue(be instanceof ChestBlockEntity, "no chest at home");
                        ChestBlockEntity c = (ChestBlockEntity) be;
                        h.assertTrue(c.getItem(3).is(Items.EMERALD) && c.getItem(3).getCount() == 7,
                                "the chest came home without the change: " + c.getItem(3));
                    })
                    .start();
        });
    }

    // ---------------------- interacting with a planet ----------------------

    private static void interacting() {
        FwipGameTests.test("dart/personal_planet_dart_mine", h -> {
            DartTestKit.seed(10);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            ServerPlayer[] player = {null};
            int[] cell = {-1};
            PlanetBlock[] target = {null};
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // The outermost grass block with nothing over it.
                        PlanetGrid g = p.grid();
                        // best starts at -1, so the first candidate is always taken.
                        double best = -1;
                        for (PlanetBlock b : p.blocks) {
                            // Grass that no longer sits in its own cell is skipped. Below, grass
                            // with a block one step outward is skipped too.
                            if (!b.state.is(Blocks.GRASS_BLOCK) || g.at(b.x, b.y, b.z) != b) continue;
                            Direction o = PlanetLayout.outward(b.x, b.y, b.z);
                            if (g.at(b.x + o.getStepX(), b.y + o.getStepY(), b.z + o.getStepZ()) != null) continue;
                            // The largest cell radius wins, so the target is the outermost open
                            // grass.
                            if (b.cellRadius() > best) { best = b.cellRadius(); target[0] = b; }
                        }
                        h.assertTrue(target[0] != null, "no open grass on the planet");
                        cell[0] = g.index(target[0].x, target[0].y, target[0].z);
                        player[0] = outsider(h);
                        // Start mining.
                        Vec3 cw = p.cellWorld(cell[0]);
                        // The player stands 1.2 blocks south of the cell and half a block up. Yaw
                        // 180 faces north toward it, and pitch 20 looks down.
                        player[0].snapTo(cw.x, cw.y + 0.5, cw.z + 1.2, 180, 20);
                        player[0].setOnGround(true);
                        // Face value 1 is UP in Direction's 3D data values, the same face the
                        // other payloads use.
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.MINE_START, g.keyOf(cell[0]), 1, 0), player[0]);
                    })
                    // Finish mining.
                    .after(22, () -> {
                        // cellWorld is read again rather than reused, because it gives the cell's
                        // position at the time of the call.
                        Vec3 cw = p.cellWorld(cell[0]);
                        player[0].snapTo(cw.x, cw.y + 0.5, cw.z + 1.2, 180, 20);
                        player[0].setOnGround(true);
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.MINE_FINISH, p.grid().keyOf(cell[0]), 1, 0), player[0]);
                        h.assertTrue(p.grid().at(cell[0]) == null, "the mined mini block is still on the planet");
                        // Grass broken without silk touch drops dirt, so one dirt in the inventory
                        // is the drop.
                        h.assertTrue(player[0].getInventory().countItem(Items.DIRT) == 1,
                                "the miner was not given the grass block's drop (dirt): "
                                        + player[0].getInventory().countItem(Items.DIRT));
                        // The entry's original must now be air, so the end of the planet puts
                        // nothing back at this spot.
                        WorldChangeLedger.Entry e = WorldChangeLedger.entry(h.getLevel(), target[0].origin);
                        h.assertTrue(e != null && e.original().isAir(), "the ledger would still bring the mined block back: "
                                + (e == null ? null : e.original()));
                        // Until the planet ends, the mined block's origin keeps its hollow.
                        h.assertTrue(h.getLevel().getBlockState(target[0].origin).is(PersonalPlanetDart.HOLLOW.get()),
                                "the mined block's spot changed before the end");
                        DartTestKit.leave(h, player[0]);
                        dart().clearEffect(z);
                    })
                    .when(p::isRemoved, () -> {
                        // After the end the spot is air, as the ledger entry now says.
                        h.assertTrue(h.getLevel().getBlockState(target[0].origin).isAir(),
                                "the mined block's spot is not empty after the planet: "
                                        + h.getLevel().getBlockState(target[0].origin));
                        // The drop went into the inventory, not into the world.
                        h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class,
                                h.getBounds().inflate(4)).isEmpty(), "an item was dropped instead of given");
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_mine_time", h -> {
            // Mining by hand takes time: a stop in the same tick breaks nothing, holding for 40 ticks does.
            DartTestKit.seed(11);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            ServerPlayer[] player = {null};
            int[] target = {-1};
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // topCell picks open ground on top of the planet; -1 would mean there is
                        // none.
                        target[0] = topCell(p);
                        h.assertTrue(target[0] >= 0, "no open ground on top of the planet");
                        player[0] = outsider(h);
                        Vec3 cw = p.cellWorld(target[0]);
                        player[0].snapTo(cw.x, cw.y + 0.5, cw.z + 1.2, 180, 20);
                        player[0].setOnGround(true);
                        int key = p.grid().keyOf(target[0]);
                        // A start and a finish sent in the same tick must not break ground mined
                        // by hand.
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.MINE_START, key, 1, 0), player[0]);
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.MINE_FINISH, key, 1, 0), player[0]);
                        h.assertTrue(p.grid().at(target[0]) != null, "ground mined by hand in one tick");
                        // Mining starts again. The next step finishes it 41 ticks later, by the
                        // Script's delay count.
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.MINE_START, key, 1, 0), player[0]);
                    })
                    .after(40, () -> {
                        try {
                            // The position is read again at finish time, as in the mine test.
                            Vec3 cw = p.cellWorld(target[0]);
                            player[0].snapTo(cw.x, cw.y + 0.5, cw.z + 1.2, 180, 20);
                            player[0].setOnGround(true);
                            FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.MINE_FINISH, p.grid().keyOf(target[0]), 1, 0), player[0]);
                            h.assertTrue(p.grid().at(target[0]) == null, "ground not mined after 40 ticks by hand");
                        } finally {
                            DartTestKit.leave(h, player[0]);
                        }
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_place", h -> {
            // A block placed on the planet fills a mined spot and goes home there; one with no spot left is given back.
            DartTestKit.seed(12);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            BlockPos[] hole = {null};
            ServerPlayer[] player = {null};
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        PlanetGrid g = p.grid();
                        player[0] = outsider(h);
                        // Creative: the first block is mined in one hit.
                        player[0].setGameMode(GameType.CREATIVE);
                        player[0].getAbilities().flying = true;

                        int top = topCell(p);
                        PlanetBlock minedBlock = g.at(top);
                        // The mined block's origin is the hole that a placed block can fill.
                        hole[0] = minedBlock.origin;
                        Vec3 cw = p.cellWorld(top);
                        player[0].snapTo(cw.x + 1.2, cw.y + 0.5, cw.z, 90, 30);
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.MINE_START, g.keyOf(top), 1, 0), player[0]);
                        // The mined cell is now empty, and testHoles must list its origin as
                        // waiting to be filled.
                        h.assertTrue(g.at(top) == null && p.testHoles().contains(hole[0]),
                                "the mined block's spot is not waiting to be filled");

                        // Survival, so placing uses up the item.
                        player[0].setGameMode(GameType.SURVIVAL);
                        // Flight is granted again after the switch to survival and sent with
                        // onUpdateAbilities.
                        player[0].getAbilities().mayfly = true;
                        player[0].getAbilities().flying = true;
                        player[0].onUpdateAbilities();
                        // topCell is called again, since the first top cell is now empty; the new
                        // one may be a different cell.
                        int on = topCell(p);
                        Vec3 ow = p.cellWorld(on);
                        player[0].snapTo(ow.x + 1.2, ow.y + 0.5, ow.z, 90, 30);
                        player[0].setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE, 3));
                        // One more entry in p.blocks is the placed block.
                        int before = p.blocks.size();
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.USE,
                                g.keyOf(on), Direction.UP.get3DDataValue(), 0), player[0]);
                        h.assertTrue(p.blocks.size() == before + 1, "the block was not placed on the planet");
                        // The placed block is appended, so it is the last in the list.
                        PlanetBlock placed = p.blocks.get(p.blocks.size() - 1);
                        h.assertTrue(placed.isPlaced() && placed.state.is(Blocks.COBBLESTONE)
                                && g.at(placed.x, placed.y, placed.z) == placed, "the placed block is wrong");
                        // Placed in the cell over the clicked one.
                        h.assertTrue(placed.x == g.xOf(on) && placed.y == g.yOf(on) + 1 && placed.z == g.zOf(on),
                                "placed in the wrong cell");
                        // Three cobblestone less the one placed leaves two.
                        h.assertTrue(player[0].getMainHandItem().getCount() == 2, "the item was not used up");
                        // testPlacedHome maps the placed block's index to the hole, so the block
                        // goes home to the mined spot.
                        h.assertTrue(hole[0].equals(p.testPlacedHome().get(placed.index)),
                                "the placed block was not bound to the mined spot");
                        WorldChangeLedger.Entry e = WorldChangeLedger.entry(h.getLevel(), hole[0]);
                        h.assertTrue(e != null && e.original().is(Blocks.COBBLESTONE),
                                "the ledger does not know the placed block fills the spot");
                        // A second block, with no mined spot left for it.
                        FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.USE,
                                g.keyOf(g.index(placed.x, placed.y, placed.z)), Direction.UP.get3DDataValue(), 0), player[0]);
                        // Placing on top of the new block uses another item, leaving one. No hole
                        // is left for this second block.
                        h.assertTrue(player[0].getMainHandItem().getCount() == 1, "the second block was not placed");
                        dart().clearEffect(z);
                    })
                    .when(p::isRemoved, () -> {
                        try {
                            h.assertTrue(h.getLevel().getBlockState(hole[0]).is(Blocks.COBBLESTONE),
                                    "the kept block is not in the mined spot: " + h.getLevel().getBlockState(hole[0]));
                            // One cobblestone still in hand plus the one given back makes two.
                            h.assertTrue(player[0].getInventory().countItem(Items.COBBLESTONE) == 2,
                                    "the block with no spot to fill was not given back: " + player[0].getInventory().countItem(Items.COBBLESTONE));
                        } finally {
                            DartTestKit.leave(h, player[0]);
                        }
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_use", h -> {
            // Using blocks on the planet: a door opens, a lever flips and a crafting table opens its screen.
            DartTestKit.seed(23);
            ground(h);
            // A two-block door: the lower half at y 5 with its default state, the upper half at y
            // 6 set to UPPER.
            h.setBlock(new BlockPos(10, 5, 10), Blocks.OAK_DOOR.defaultBlockState());
            h.setBlock(new BlockPos(10, 6, 10), Blocks.OAK_DOOR.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
            h.setBlock(new BlockPos(6, 5, 9), Blocks.LEVER);
            h.setBlock(new BlockPos(9, 5, 7), Blocks.CRAFTING_TABLE);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        ServerPlayer player = outsider(h);
                        try {
                            PlanetBlock door = null, lever = null, table = null;
                            for (PlanetBlock b : p.blocks) {
                                // Only the lower half is kept here. The upper half is found after
                                // use, to check that it opened with it.
                                if (b.state.is(Blocks.OAK_DOOR)
                                        && b.state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER) door = b;
                                if (b.state.is(Blocks.LEVER)) lever = b;
                                if (b.state.is(Blocks.CRAFTING_TABLE)) table = b;
                            }
                            h.assertTrue(door != null && lever != null && table != null,
                                    "the door, lever or table is not on the planet");
                            for (PlanetBlock b : new PlanetBlock[]{door, lever, table}) {
                                Vec3 at = p.blockWorld(b);
                                // 0.6 blocks east of each block, with yaw 90 facing west toward
                                // it.
                                player.snapTo(at.x + 0.6, at.y, at.z, 90, 0);
                                FwipPayloads.receiveServerbound(new PlanetActionPayload(p.getId(), PlanetActionPayload.USE,
                                        b.key(), Direction.UP.get3DDataValue(), 0), player);
                            }
                            // Both halves of the door open.
                            h.assertTrue(p.block(door.index).state.getValue(BlockStateProperties.OPEN),
                                    "the door did not open");
                            // The upper half is looked up again after the use, from the planet's
                            // current blocks.
                            PlanetBlock upper = null;
                            for (PlanetBlock b : p.blocks)
                                if (b.state.is(Blocks.OAK_DOOR) && b.state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                                        == DoubleBlockHalf.UPPER) upper = b;
                            h.assertTrue(upper != null && upper.state.getValue(BlockStateProperties.OPEN),
                                    "the door's upper half did not open with it");
                            // The lever's state is read through p.block(index) after the use.
                            h.assertTrue(p.block(lever.index).state.getValue(BlockStateProperties.POWERED),
                                    "the lever did not flip");
                            h.assertTrue(player.containerMenu instanceof CraftingMenu,
                                    "the crafting table did not open its screen: " + player.containerMenu);
                            h.assertTrue(player.containerMenu.stillValid(player),
                                    "the crafting table's screen closed at once");
                            // The ledger goes home with the door as it is now.
                            WorldChangeLedger.Entry e = WorldChangeLedger.entry(h.getLevel(), door.origin);
                            h.assertTrue(e != null && e.original().getValue(BlockStateProperties.OPEN),
                                    "the ledger would bring the door home shut");
                            player.closeContainer();
                        } finally {
                            DartTestKit.leave(h, player);
                        }
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_hits", h -> {
            DartTestKit.seed(13);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // The arrow only fills the shooter argument of the projectile check. It is
                        // never added to the level.
                        Arrow shooter = new Arrow(EntityTypes.ARROW, h.getLevel());
                        Vec3 pc = p.center();
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            // Each ray starts 2 blocks out along one of the four horizontal
                            // directions and runs to the planet's centre.
                            Vec3 from = pc.add(d.getStepX() * 2.0, 0, d.getStepZ() * 2.0);
                            Vec3 to = pc;
                            // clip must return a point for every ray, within four cells of the
                            // planet's radius.
                            Optional<Vec3> at = p.clip(from, to, true);
                            h.assertTrue(at.isPresent(), "a ray from " + d + " passes through the planet");
                            // Hit on the surface, not at the core.
                            DartTestKit.assertNear(h, at.get().distanceTo(pc), p.radius(), p.cellSize() * 4,
                                    "hit on the surface from " + d);
                            // A projectile aimed at the core hits the planet, not the mob inside.
                            EntityHitResult hit = ProjectileUtil.getEntityHitResult(h.getLevel(), shooter, from,
                                    to.add(to.subtract(from).normalize().scale(0.01)), new AABB(from, to).inflate(1),
                                    e -> e == p || e == z, 0);
                            // The projectile search above pushes its end 0.01 past the centre so
                            // the segment reaches the core. Its filter only considers the planet
                            // and the zombie, so the planet must be hit first.
                            h.assertTrue(hit != null && hit.getEntity() == p,
                                    "a projectile from " + d + " reached " + (hit == null ? null : hit.getEntity()));
                        }
                    })
                    .start();
        });
    }

    // ---------------------- movement ----------------------

    private static void movement() {
        FwipGameTests.test("dart/personal_planet_dart_rolls", h -> {
            // The mob inside walks south: the planet rolls that way, no faster than half the mob's speed scaled to the mini blocks, turning by distance / radius.
            DartTestKit.seed(14);
            ground(h);
            // The zombie starts at z 5.5, leaving room to roll south toward z 15.
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 5.5);
            PersonalPlanet p = small(h, z);
            Vec3[] start = {null};
            Quaternionf q0 = new Quaternionf();
            new Script(h)
                    .when(() -> rolling(p) && p.motion().onGround && Math.abs(p.motion().vy) < 1e-6, () -> {
                        // Recorded only once the planet rests on the ground with no vertical
                        // speed, so the start is not taken mid-bounce.
                        start[0] = p.center();
                        p.rotation(q0);
                    })
                    .each(() -> {
                        // Yaw 0 faces south, +Z, and zza = 1 is forward input. Both are set every
                        // tick, as if the mob walked.
                        z.setYRot(0);
                        z.zza = 1;
                    })
                    .after(60, () -> {
                        Vec3 now = p.center();
                        double moved = Math.hypot(now.x - start[0].x, now.z - start[0].z);
                        // want is the top allowed speed per tick. With a movement speed of 0.23
                        // and a cell of 0.0125, it is 0.5 * 0.23 * 0.0125 = 0.0014375 blocks a
                        // tick.
                        double want = 0.5 * z.getAttributeValue(Attributes.MOVEMENT_SPEED) * p.cellSize();
                        // The planet must have moved south by at least 30 ticks' worth of that
                        // speed.
                        h.assertTrue(now.z - start[0].z > want * 30, "the planet did not roll south: "
                                + (now.z - start[0].z) / p.cellSize() + " mini blocks");
                        // Input is given on 61 ticks: it starts the tick after the each step, and
                        // this step runs 61 ticks after that step. So 61 ticks at the top speed,
                        // plus one cell of slack, is the cap.
                        h.assertTrue(moved <= want * 61 + p.cellSize(), "the planet is faster than half the mob's "
                                + "speed in its own size: " + moved + " > " + want * 61);
                        // The angle of the rotation since the start must equal distance over
                        // radius within 0.1 radians, as for a ball rolling without slipping.
                        double angle = q0.difference(p.rotation(new Quaternionf()), new Quaternionf()).angle();
                        DartTestKit.assertNear(h, angle, moved / p.radius(), 0.1, "roll angle = distance / R");
                    })
                    .after(2, () -> h.assertTrue(z.getBoundingBox().getCenter().distanceTo(p.center()) < p.cellSize() * 2,
                            "the mob is not at the core"))
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_chases", h -> {
            // A zombie inside a planet targets a villager and the planet rolls after it.
            DartTestKit.seed(31);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 3.5);
            // The villager stands ten blocks south of the zombie.
            Villager v = still(h, EntityTypes.VILLAGER, 8.5, 5, 13.5);
            PersonalPlanet p = small(h, z);
            p.testWorldSpeed(true);
            double[] d0 = {0};
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // AI is turned on only once the planet rolls, so the zombie picks its
                        // target from inside it.
                        z.setNoAi(false);
                        d0[0] = Math.hypot(p.centerX() - v.getX(), p.centerZ() - v.getZ());
                    })
                    .after(160, () -> {
                        double d = Math.hypot(p.centerX() - v.getX(), p.centerZ() - v.getZ());
                        h.assertTrue(z.getTarget() == v, "the zombie inside did not target the villager ("
                                + z.getTarget() + ")");
                        // The distance from the planet's centre to the villager must have shrunk
                        // by more than 3 blocks.
                        h.assertTrue(d < d0[0] - 3, "the planet did not go after the villager: "
                                + d0[0] + " -> " + d);
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_walls", h -> {
            // A planet rolls up a 1-block step and stops at a 2-block wall.
            DartTestKit.seed(15);
            ground(h);
            // A one-block step of stone at y 5 covers z 11 to 15 across the whole width.
            for (int x = 1; x <= 15; x++) for (int z = 11; z <= 15; z++) h.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            // The wall on the far edge of the step.
            for (int x = 1; x <= 15; x++) h.setBlock(new BlockPos(x, 6, 15), Blocks.STONE);
            // With y 6 and 7 at z 15, the wall stands two blocks over the step's top.
            for (int x = 1; x <= 15; x++) h.setBlock(new BlockPos(x, 7, 15), Blocks.STONE);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 3.5);
            // A 40-block planet with a 40-tick form time.
            PersonalPlanet p = start(h, z, 40, 40, 600);
            p.testWorldSpeed(true);
            // Relative y 6 is the top face of the step at y 5, in world coordinates.
            double stepTop = h.absoluteVec(new Vec3(0, 6, 0)).y;
            new Script(h)
                    .when(() -> rolling(p) && p.motion().onGround, () -> {})
                    .each(() -> {
                        z.setYRot(0);
                        z.zza = 1;
                    })
                    .after(150, () -> {
                        // The planet's underside is its centre less radius and cushion. It must be
                        // within 0.05 of the step's top.
                        double bottom = p.centerY() - p.radius() - p.cushion();
                        // The wall's near face is at relative z 15. The planet's front may not
                        // pass it by more than 0.05.
                        double wallZ = h.absoluteVec(new Vec3(0, 0, 15)).z;
                        h.assertTrue(Math.abs(bottom - stepTop) < 0.05, "the planet is not resting on top of "
                                + "the 1-block step: its bottom at " + bottom + ", the step's top " + stepTop
                                + " (its middle " + (p.centerZ() - wallZ) + " blocks from the wall)");
                        // centerZ plus radius is the planet's southern edge.
                        h.assertTrue(p.centerZ() + p.radius() <= wallZ + 0.05,
                                "the planet went into the 2-block wall");
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_water", h -> {
            // A planet set over water floats and bobs instead of sinking.
            DartTestKit.seed(16);
            // Water fills the whole area from y 1 to 3.
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) for (int y = 1; y <= 3; y++)
                h.setBlock(new BlockPos(x, y, z), Blocks.WATER);
            // An island for the planet to be made from.
            for (int x = 5; x <= 11; x++) for (int z = 5; z <= 11; z++) {
                h.setBlock(new BlockPos(x, 1, z), Blocks.DIRT);
                h.setBlock(new BlockPos(x, 2, z), Blocks.DIRT);
                h.setBlock(new BlockPos(x, 3, z), Blocks.GRASS_BLOCK);
            }
            // The zombie stands on the island's grass at y 4.
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 4, 8.5);
            PersonalPlanet p = start(h, z, 60, 60, 600);
            // The top of the water.
            net.minecraft.core.BlockPos column = h.absolutePos(new BlockPos(2, 3, 2));
            // The surface height is the block's y plus the fluid height at (2, 3, 2), a water
            // column away from the island.
            double surface = column.getY() + h.getLevel().getFluidState(column)
                    .getHeight(h.getLevel(), column);
            // A point over open water.
            Vec3 open = h.absoluteVec(new Vec3(2.5, 5.5, 2.5));
            // low and high track the lowest and highest centre heights once the planet has had
            // time to settle.
            double[] low = {Double.MAX_VALUE}, high = {-Double.MAX_VALUE};
            new Script(h)
                    .when(() -> rolling(p), () -> p.testPlaceAt(open.x, open.y, open.z))
                    .after(30, () -> {})
                    .each(() -> {
                        low[0] = Math.min(low[0], p.centerY());
                        high[0] = Math.max(high[0], p.centerY());
                    })
                    .after(60, () -> {
                        // bottom is the centre height at which the planet's underside, radius plus
                        // cushion below the centre, would meet the surface. Staying above it means
                        // the planet never went under.
                        double bottom = surface - p.radius() - p.cushion();
                        h.assertTrue(low[0] > bottom, "the planet sank in water: " + (low[0] - surface));
                        // Staying under surface + 0.5 means the planet sits in the water rather
                        // than above it.
                        h.assertTrue(high[0] < surface + 0.5, "the planet does not float on the water ("
                                + (high[0] - surface) + " above it)");
                        // Some movement in the centre's height over the 61 measured ticks counts
                        // as bobbing.
                        h.assertTrue(high[0] - low[0] > 0.001, "the floating planet does not bob");
                    })
                    .start();
        });
    }

    // ---------------------- rules ----------------------

    private static void rules() {
        FwipGameTests.test("dart/personal_planet_dart_on_block", h -> {
            // On a block the dart only sticks.
            BlockPos pos = h.absolutePos(new BlockPos(8, 0, 8));
            // The block hit is built by hand: the block at relative (8, 0, 8), hit on its UP face
            // at the centre of its top, moving straight down, not barbed.
            DartBlockHit hit = new DartBlockHit(h.getLevel(), null, pos, Direction.UP,
                    h.getLevel().getBlockState(pos), Vec3.atCenterOf(pos).add(0, 0.5, 0),
                    new Vec3(0, -1, 0), null, DartTypes.PERSONAL_PLANET, false);
            // Calls the behaviour's block hook directly, with no shooter.
            BlockOutcome out = DartBehaviors.get(DartTypes.PERSONAL_PLANET).onHitBlock(hit);
            h.assertTrue(out == BlockOutcome.STICK, "on a block it should stick, got " + out);
            // The block is expected to stay the smooth stone it was.
            h.assertTrue(h.getLevel().getBlockState(pos).is(Blocks.SMOOTH_STONE), "the block changed");
            h.succeed();
        });

        FwipGameTests.test("dart/personal_planet_dart_barbed", h -> {
            DartTestKit.seed(17);
            ground(h);
            Pig pig = still(h, EntityTypes.PIG, 8.5, 5, 8.5);
            float before = pig.getHealth();
            hitSmall(h, pig, null, true);
            // A barbed hit must deal 2.5 damage, give or take 0.01.
            DartTestKit.assertNear(h, before - pig.getHealth(), 2.5, 0.01, "barbed impact damage");
            DartTestKit.assertEffect(h, pig, effect(), true);
            h.assertTrue(planet(pig) != null, "no planet from a barbed dart");
            // The first stuck dart must carry the barbed flag.
            h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "barbed dart not stuck");
            h.succeed();
        });

        FwipGameTests.test("dart/personal_planet_dart_pull_reduce", h -> {
            DartTestKit.seed(18);
            ground(h);
            // DartTestKit.puller makes the villager for this test. It is then moved onto the
            // ground's surface.
            Villager v = DartTestKit.puller(h, EntityTypes.VILLAGER, 8, 8);
            Vec3 at = h.absoluteVec(new Vec3(8.5, 5, 8.5));
            v.snapTo(at.x, at.y, at.z, 0, 0);
            hitSmall(h, v, null, false);
            PersonalPlanet p = planet(v);
            h.assertTrue(p != null, "no planet round the villager");
            // The effect's duration right after the hit, for the comparison below.
            int start = v.getEffect(effect()).getDuration();
            // Once the dart is pulled out, the effect's time is cut by more than a quarter.
            new Script(h)
                    .when(() -> StuckDarts.list(v).isEmpty(), () -> {
                        MobEffectInstance inst = v.getEffect(effect());
                        // For example, a start of 600 ticks must drop below 450, or the effect
                        // must be gone.
                        h.assertTrue(inst == null || inst.getDuration() < start * 0.75,
                                "the planet's time was not reduced by the pull");
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_boss_immune", h -> {
            // A warden is made through the kit's mob helper and hit with the plain hit call.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.PERSONAL_PLANET, w);
            DartTestKit.assertEffect(h, w, effect(), false);
            h.assertTrue(planet(w) == null, "a boss got a planet");
            // The block under it must stay smooth stone, so nothing was lifted.
            h.assertTrue(h.getLevel().getBlockState(h.absolutePos(new BlockPos(8, 0, 8)))
                    .is(Blocks.SMOOTH_STONE), "the ground moved under a boss");
            h.succeed();
        });

        FwipGameTests.test("dart/personal_planet_dart_player", h -> {
            // Players never get a planet.
            ServerPlayer player = DartTestKit.realPlayer(h, 8.5, 8.5);
            // DartTestKit.leave runs in finally, so the player is removed even when an assertion
            // fails.
            try {
                DartTestKit.hit(h, DartTypes.PERSONAL_PLANET, player);
                DartTestKit.assertEffect(h, player, effect(), false);
                h.assertTrue(planet(player) == null, "a player got a planet");
                h.assertTrue(h.getLevel().getBlockState(h.absolutePos(new BlockPos(8, 0, 8)))
                        .is(Blocks.SMOOTH_STONE), "the ground moved under a player");
            } finally {
                DartTestKit.leave(h, player);
            }
            h.succeed();
        });

        FwipGameTests.test("dart/personal_planet_dart_fizzle", h -> {
            // A mob in mid-air, with nothing in the lift radius, gets no planet and no effect.
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 6, 8.5);
            // Gravity is off so the zombie stays at y 6. With no ground() call, only the test
            // area's floor lies below it.
            z.setNoGravity(true);
            // The lift radius is cut to 3 for the hit and restored in finally, so no block lies
            // within reach of the floating mob.
            double was = dart().liftRadius.d();
            dart().liftRadius.setTyped(3.0);
            try {
                DartTestKit.hit(h, DartTypes.PERSONAL_PLANET, z);
            } finally {
                dart().liftRadius.setTyped(was);
            }
            h.assertTrue(planet(z) == null, "a planet formed in mid-air");
            DartTestKit.assertEffect(h, z, effect(), false);
            h.succeed();
        });

        FwipGameTests.test("dart/personal_planet_dart_excluded", h -> {
            DartTestKit.seed(19);
            ground(h);
            // Bedrock and flowing water next to the mob are never lifted.
            h.setBlock(new BlockPos(9, 4, 8), Blocks.BEDROCK);
            h.setBlock(new BlockPos(8, 4, 9), Blocks.WATER.defaultBlockState()
                    .setValue(LiquidBlock.LEVEL, 3));
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            h.assertTrue(p != null, "no planet");
            boolean source = false;
            for (PlanetBlock b : p.blocks) {
                h.assertTrue(!b.state.is(Blocks.BEDROCK), "bedrock lifted");
                // Every lifted water state must be a source and part of the planet's sea.
                if (b.state.getFluidState().is(Fluids.WATER)) {
                    h.assertTrue(b.state.getFluidState().isSource(), "flowing water lifted");
                    h.assertTrue(b.isFluid(), "a water source is not part of the planet's sea");
                    source = true;
                }
            }
            // The pond's sources make sure at least one water block is lifted.
            h.assertTrue(source, "the water sources were not lifted");
            h.succeed();
        });

        FwipGameTests.test("dart/personal_planet_dart_protection", h -> {
            // A shooter who can't break the blocks can't lift them.
            ground(h);
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.5, 2.5);
            try {
                // Adventure mode cannot break these blocks, so hitting with this shooter must make
                // no planet.
                shooter.setGameMode(GameType.ADVENTURE);
                Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
                hitSmall(h, z, shooter, false);
                h.assertTrue(planet(z) == null, "blocks an adventure-mode shooter can't break were lifted");
            } finally {
                DartTestKit.leave(h, shooter);
            }
            h.succeed();
        });

        FwipGameTests.test("dart/personal_planet_dart_hollow", h -> {
            // The hollow left in the world has no collision, sturdy faces, can't be replaced and lets light through.
            DartTestKit.seed(20);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        ServerLevel level = h.getLevel();
                        // Any taken block's origin will do; the first one is used.
                        PlanetBlock b = p.blocks.get(0);
                        BlockState hollow = level.getBlockState(b.origin);
                        h.assertTrue(hollow.is(PersonalPlanetDart.HOLLOW.get()), "no hollow");
                        h.assertTrue(hollow.getCollisionShape(level, b.origin).isEmpty(), "the hollow has collision");
                        for (Direction d : Direction.values())
                            h.assertTrue(hollow.isFaceSturdy(level, b.origin, d), "the hollow is not sturdy toward " + d);
                        h.assertTrue(!hollow.canBeReplaced(), "the hollow can be replaced");
                        h.assertTrue(hollow.getLightDampening() == 0, "the hollow blocks light");
                        // A torch can stand on a hollow with untouched air above it.
                        boolean floor = false;
                        for (PlanetBlock o : p.blocks) {
                            BlockPos above = o.origin.above();
                            // Only air not recorded in the ledger is used, so the spot over the
                            // hollow is untouched world air.
                            if (level.getBlockState(above).isAir()
                                    && !WorldChangeLedger.isRecorded(level, above)) {
                                // A torch that survives there shows that the hollow's top face can
                                // hold it.
                                h.assertTrue(Blocks.TORCH.defaultBlockState().canSurvive(level, above),
                                        "a torch can't stand on the hollow");
                                floor = true;
                                break;
                            }
                        }
                        h.assertTrue(floor, "found no spot to test a torch on the hollow");
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_commands", h -> {
            // The /fwip planet commands: spawn, ledger check, list, weather and end.
            DartTestKit.seed(21);
            ground(h);
            Chicken c = still(h, EntityTypes.CHICKEN, 8.5, 5, 8.5);
            ServerLevel level = h.getLevel();
            // A command source with no output, placed six blocks north of the chicken, with
            // gamemaster permission so the command can run.
            CommandSourceStack src = new CommandSourceStack(CommandSource.NULL,
                    h.absoluteVec(new Vec3(8.5, 5, 2.5)), Vec2.ZERO, level, LevelBasedPermissionSet.GAMEMASTER,
                    Component.literal("fwip-gametest"), level.getServer());
            // The chicken's UUID string serves as the entity selector in each command.
            String sel = c.getStringUUID();
            // Set directly rather than through start, because here the command makes the planet.
            dart().testBlocks(300);
            dart().testFormTicks(QUICK);
            try {
                // spawn returns the number of blocks taken, 300.
                h.assertTrue(command(h, src, "fwip planet spawn " + sel) == 300, "/fwip planet spawn did not take 300 blocks");
            } finally {
                dart().testBlocks(-1);
                dart().testFormTicks(-1);
            }
            h.assertTrue(planet(c) != null, "/fwip planet spawn made no planet");
            new Script(h)
                    .when(() -> rolling(planet(c)), () -> {
                        // planet(c) is looked up on every tick, because the command made it and no
                        // reference was kept.
                        h.assertTrue(command(h, src, "fwip planet ledger check") > 0,
                                "/fwip planet ledger check found problems");
                        h.assertTrue(command(h, src, "fwip planet list") >= 1, "/fwip planet list lists nothing");
                        h.assertTrue(command(h, src, "fwip planet weather " + sel + " snow") == 1,
                                "/fwip planet weather failed");
                        // end must return 1. The last step then waits for the chicken to have no
                        // planet.
                        h.assertTrue(command(h, src, "fwip planet end " + sel) == 1, "/fwip planet end failed");
                    })
                    .when(() -> planet(c) == null, () -> {})
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_weather", h -> {
            // The planet's own weather: rain, snow and thunder can be forced, and left alone it turns to rain in time.
            DartTestKit.seed(24);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            // d is read in the last step for clearTicksMax, the bound after which the wait for
            // rain gives up with a failure instead of running to the test's time limit.
            PersonalPlanetDart d = dart();
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        // As these checks read it, the low two bits of weather() hold 0 for clear,
                        // 1 for rain and 2 for thunder, and bit value 4 holds snow.
                        h.assertTrue((p.weather() & 3) == 0, "its sky does not start clear");
                        // forceWeather(1, 0) is checked next as rain without snow.
                        p.forceWeather(1, 0);
                    })
                    .after(2, () -> {
                        h.assertTrue((p.weather() & 3) == 1 && (p.weather() & 4) == 0,
                                "no rain on it: " + p.weather());
                        // forceWeather(1, 1) is checked as snow.
                        p.forceWeather(1, 1);
                    })
                    .after(2, () -> {
                        h.assertTrue((p.weather() & 4) != 0, "no snow on it: " + p.weather());
                        // forceWeather(2, -1) is checked as thunder.
                        p.forceWeather(2, -1);
                    })
                    .after(2, () -> {
                        h.assertTrue((p.weather() & 3) == 2, "no thunder on it: " + p.weather());
                        // forceWeather(0, -1) brings the sky back to clear before it is handed
                        // back to its own cycle.
                        p.forceWeather(0, -1);
                    })
                    // Back to its own cycle.
                    .after(2, () -> p.forceWeather(-1, -1))
                    .when(() -> (p.weather() & 3) != 0
                            || p.phaseAge(0) > d.clearTicksMax.i() + 400, () -> h.assertTrue((p.weather() & 3)
                                    != 0, "its own cycle never turned to rain"))
                    .start();
        });
    }

    // ---------------------- walking on a planet ----------------------

    /** A player-shaped walker scaled to a mini block. */
    private static PlanetWalker miniWalker(PersonalPlanet p) {
        // Each length is a player's size in blocks times the cell. For example, height 1.8 *
        // 0.0125 = 0.0225. Gravity 0.08 is scaled the same way, so the walker moves like a full
        // player measured in mini blocks.
        double s = p.cellSize();
        PlanetWalker w = new PlanetWalker();
        w.radius = 0.30 * s;
        w.height = 1.80 * s;
        w.eyeHeight = 1.62 * s;
        w.gravity = 0.08 * s;
        w.stepHeight = 0.6 * s;
        w.scale = s;
        w.world = false;
        w.blend = 1;
        return w;
    }

    /** A rolling planet that has been out for more than 25 ticks and rests on the ground. */
    private static boolean settled(@Nullable PersonalPlanet p) {
        // More than 25 ticks into phase 1, with no vertical speed, and resting on the ground.
        return rolling(p) && p.phaseAge(0) > 25
                && Math.abs(p.motion().vy) < 1e-6 && p.motion().onGround;
    }

    private static void players() {
        FwipGameTests.test("dart/personal_planet_dart_walk_around", h -> {
            // A walker goes once round the planet about a tilted axis, held by its gravity, standing on it and never sinking in.
            DartTestKit.seed(22);
            ground(h);
            // Here a chicken carries the planet.
            Chicken ch = still(h, EntityTypes.CHICKEN, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, ch);
            PlanetWalker[] walker = {null};
            // A tilted axis, not lined up with any grid axis, so the path crosses cells of every
            // facing.
            Vec3 axis = new Vec3(1, 0.8, -1).normalize();
            double[] travelled = {0};
            Vec3[] last = {null};
            ServerPlayer[] player = {null};
            boolean[] zoned = {false};
            double[] smallest = {1};
            double[] deepest = {0};
            double[] crooked = {0};
            int[] ticks = {0};
            int[] onPlanetTicks = {0};
            new Script(h)
                    .when(() -> settled(p), () -> {
                        PlanetWalker w = walker[0] = miniWalker(p);
                        player[0] = DartTestKit.realPlayer(h, 8.5, 13.5);
                        Vec3 c = p.center();
                        w.x = c.x;
                        // The walker starts over the centre, 0.6 of boxHalf up.
                        w.y = c.y + p.boxHalf() * 0.6;
                        w.z = c.z;
                        player[0].snapTo(w.x, w.y, w.z, 0, 0);
                        // last holds the previous direction in the plane across the axis, starting
                        // straight up.
                        last[0] = new Vec3(0, 1, 0);
                    })
                    .each(() -> {
                        PlanetWalker w = walker[0];
                        if (player[0] == null || travelled[0] >= Math.PI * 2 || p.isRemoved()) return;
                        ticks[0]++;
                        double s = p.cellSize();
                        // carry and computeUp run before each step, in the same order as in the
                        // other walker tests.
                        w.carry(p);
                        w.computeUp(p);
                        // Walk along the great circle round the axis, jumping when blocked.
                        Vec3 up = new Vec3(w.upX, w.upY, w.upZ);
                        // axis × up is the forward tangent. With up along the radius, this heads
                        // round the circle that lies across the axis.
                        Vec3 fwd = axis.cross(up).normalize();
                        // A jump is asked for only when blocked and on the ground. The speeds are
                        // scaled by the cell, like the walker's size.
                        w.step(h.getLevel(), p, w.horizontalCollision && w.onGround, false, true, fwd.x, fwd.y, fwd.z,
                                0.3 * s, 0.026 * s, 0.42 * s, fwd.x, fwd.y, fwd.z);
                        // The real player copies the walker's position and ground state, so the
                        // server's gravity zone and shrink act on it.
                        player[0].snapTo(w.x, w.y, w.z, player[0].getYRot(), player[0].getXRot());
                        player[0].setOnGround(w.onGround);
                        Vec3 r = new Vec3(w.x - p.centerX(), w.y - p.centerY(), w.z - p.centerZ());
                        // The walker must stay inside the release radius that PlanetGravity gives
                        // for this planet and the dart's gravity radius.
                        h.assertTrue(r.length() <= PlanetGravity.releaseRadius(p, dart().gravityRadius.d()),
                                "the walker left the planet's pull (" + r.length() + ")");
                        if (w.onPlanet) onPlanetTicks[0]++;
                        deepest[0] = Math.max(deepest[0], w.depthIn(h.getLevel(), p) / s);
                        // up is computed again after the step. Its distance from the unit radial
                        // direction is the crookedness kept below.
                        w.computeUp(p);
                        crooked[0] = Math.max(crooked[0], new Vec3(w.upX, w.upY, w.upZ).distanceTo(r.normalize()));
                        // The angle travelled round the axis, in the plane across it.
                        Vec3 flat = r.subtract(axis.scale(r.dot(axis)));
                        // A position on the axis has no direction in the plane across it, so it is
                        // skipped.
                        if (flat.lengthSqr() > 1e-14) {
                            Vec3 n = flat.normalize();
                            // atan2 of the triple product and the dot product is the signed angle
                            // from last to n about the axis; a quarter turn adds pi/2. The sum
                            // counts the turns made.
                            travelled[0] += Math.atan2(last[0].cross(n).dot(axis), last[0].dot(n));
                            last[0] = n;
                        }
                        // zoned records whether the server ever put the player under this planet's
                        // gravity.
                        if (PlanetGravity.planetOf(player[0]) == p) zoned[0] = true;
                        smallest[0] = Math.min(smallest[0], player[0].getScale());
                    })
                    .when(() -> Math.abs(travelled[0]) >= Math.PI * 2 || ticks[0] > 320, () -> {
                        // The wait ends at a full turn, or after 320 ticks so a stuck walker fails
                        // with a message.
                        try {
                            h.assertTrue(Math.abs(travelled[0]) >= Math.PI * 2, "walked only "
                                    + Math.toDegrees(travelled[0]) + " degrees round the planet in " + ticks[0] + " ticks");
                            h.assertTrue(zoned[0], "the server never put the player under the planet's gravity");
                            h.assertTrue(onPlanetTicks[0] >= 10,
                                    "the walker hardly ever stood on the planet (" + onPlanetTicks[0] + " ticks)");
                            h.assertTrue(deepest[0] < 0.01,
                                    "the walker sank " + deepest[0] + " of a mini block into the planet");
                            h.assertTrue(crooked[0] < 1e-6, "the walker's up was off the planet's (" + crooked[0] + ")");
                            DartTestKit.assertNear(h, smallest[0], p.cellSize(), 1e-4,
                                    "the player shrunk to the mini blocks (1/80)");
                            Vec3 up = PlanetGravity.upOf(player[0]);
                            h.assertTrue(up != null, "no tilted up for the player on the server");
                            Vec3 eye = player[0].getEyePosition();
                            DartTestKit.assertNear(h,
                                    eye.distanceTo(player[0].position().add(up.scale(player[0].getEyeHeight()))), 0, 1e-6,
                                    "tilted eye");
                            // 4.5 times the cell: the usual block reach of 4.5, scaled down with
                            // the player.
                            DartTestKit.assertNear(h, player[0].blockInteractionRange(), 4.5 * p.cellSize(), 1e-4,
                                    "the shrunk player's reach");
                        } finally {
                            DartTestKit.leave(h, player[0]);
                        }
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_stands_on_mob", h -> {
            // With a row of cells cleared down to the mob, a walker there rests on the mob's core ball and doesn't slide.
            DartTestKit.seed(32);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            PlanetWalker[] walker = {null};
            double[] closest = {Double.MAX_VALUE};
            Vec3[] settledAt = {null};
            int[] ticks = {0};
            new Script(h)
                    .when(() -> settled(p), () -> {
                        PlanetGrid g = p.grid();
                        // Clears the cells along local +x, from the core out to n, opening a shaft
                        // down to the mob.
                        for (int x = 0; x <= g.n; x++) {
                            int idx = g.indexOrNone(x, 0, 0);
                            if (idx >= 0 && g.at(idx) != null) g.clear(idx);
                        }
                        PlanetWalker w = walker[0] = miniWalker(p);
                        // The feet start 0.3 cell outside the core ball along local +x.
                        Vec3 feet = p.toWorld(p.coreBall() + 0.3 * p.cellSize(), 0, 0);
                        w.x = feet.x;
                        w.y = feet.y;
                        w.z = feet.z;
                    })
                    .each(() -> {
                        PlanetWalker w = walker[0];
                        // The post-increment runs 40 steps, while ticks goes from 0 to 39, then
                        // stops.
                        if (w == null || ticks[0]++ >= 40) return;
                        w.carry(p);
                        w.computeUp(p);
                        w.step(h.getLevel(), p, false, false, false, 0, 0, 0, 0.1 * p.cellSize(), 0.02 * p.cellSize(),
                                0.42 * p.cellSize(), 0, 0, 0);
                        closest[0] = Math.min(closest[0], p.center().distanceTo(new Vec3(w.x, w.y, w.z)));
                        // The position at tick 25 in planet-local coordinates, compared with the
                        // final one to catch sliding.
                        if (ticks[0] == 25) settledAt[0] = p.toLocal(w.x, w.y, w.z);
                    })
                    .when(() -> ticks[0] >= 40, () -> {
                        PlanetWalker w = walker[0];
                        double ball = p.coreBall();
                        Vec3 feet = p.toLocal(w.x, w.y, w.z);
                        h.assertTrue(w.onGround && w.onPlanet, "the walker is not standing on the mob (ground "
                                + w.onGround + ", planet " + w.onPlanet + ")");
                        DartTestKit.assertNear(h, feet.length(), ball, 0.05 * p.cellSize(),
                                "resting on the mob's ball (local " + feet + ")");
                        // The closest point must never come more than 0.05 cell inside the ball.
                        h.assertTrue(closest[0] > ball - 0.05 * p.cellSize(), "the walker went into the mob, to " + closest[0]);
                        h.assertTrue(settledAt[0].distanceTo(feet) < 0.01 * p.cellSize(),
                                "the walker still slides: " + settledAt[0].distanceTo(feet) + " in 15 ticks");
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_stands_still", h -> {
            // A walker standing still on a leaning top face stays where it is.
            DartTestKit.seed(33);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            PlanetWalker[] walker = {null};
            Vec3[] settledAt = {null};
            double[] lean = {0};
            double[] wander = {0};
            int[] ticks = {0};
            new Script(h)
                    .when(() -> settled(p), () -> {
                        // The most leaning open ground top, up to a lean of 0.75.
                        PlanetGrid g = p.grid();
                        // best stays -1 until a face qualifies.
                        int best = -1;
                        for (int x = g.minX(); x <= g.maxX(); x++)
                            for (int y = 1; y <= g.maxY(); y++)
                                for (int zz = g.minZ(); zz <= g.maxZ(); zz++) {
                                    PlanetBlock b = g.at(x, y, zz);
                                    // The face needs three empty cells over it, more headroom than
                                    // topCell asks for.
                                    if (b == null || b.kind != 0 || g.at(x, y + 1, zz) != null
                                            || g.at(x, y + 2, zz) != null || g.at(x, y + 3, zz) != null) continue;
                                    // lean is the horizontal distance over the height of the top
                                    // face. For example, x 3, z 0, y 5 gives 3 / 5.5, about 0.55.
                                    double l = Math.hypot(x, zz) / (y + 0.5);
                                    // Keeps the steepest face with a lean of at most 0.75.
                                    if (l <= 0.75 && (best < 0 || l > lean[0])) { best = g.index(x, y, zz); lean[0] = l; }
                                }
                        h.assertTrue(best >= 0 && lean[0] > 0.2,
                                "no leaning open top face on the planet (lean " + lean[0] + ")");
                        PlanetWalker w = walker[0] = miniWalker(p);
                        Vec3 feet = onTop(p, best);
                        w.x = feet.x;
                        w.y = feet.y;
                        w.z = feet.z;
                    })
                    .each(() -> {
                        PlanetWalker w = walker[0];
                        // ticks is checked before it is counted, so the walker steps 61 times, for
                        // ticks 1 to 61.
                        if (w == null || ticks[0] > 60) return;
                        ticks[0]++;
                        w.carry(p);
                        w.computeUp(p);
                        w.step(h.getLevel(), p, false, false, false, 0, 0, 0, 0.1 * p.cellSize(), 0.02 * p.cellSize(),
                                0.42 * p.cellSize(), 0, 0, 0);
                        // From tick 10 on, the farthest drift from that spot is kept.
                        if (ticks[0] == 10) settledAt[0] = p.toLocal(w.x, w.y, w.z);
                        if (settledAt[0] != null)
                            wander[0] = Math.max(wander[0], settledAt[0].distanceTo(p.toLocal(w.x, w.y, w.z)));
                    })
                    .when(() -> ticks[0] > 60, () -> {
                        PlanetWalker w = walker[0];
                        h.assertTrue(w.onGround && w.onPlanet, "the walker is not standing on the planet");
                        // The drift must stay under a thousandth of a cell.
                        h.assertTrue(wander[0] < 0.001 * p.cellSize(), "the walker moved " + wander[0] / p.cellSize()
                                + " of a mini block standing still on a face leaning " + lean[0]);
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_swim", h -> {
            // A walker in the planet's sea doesn't float up by itself, and rises when it swims up.
            DartTestKit.seed(25);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            PlanetWalker[] walker = {null};
            ServerPlayer[] player = {null};
            double[] r0 = {0};
            int[] ticks = {0};
            boolean[] wasIn = {false};
            new Script(h)
                    .when(() -> settled(p), () -> {
                        // The deepest water cell.
                        PlanetBlock deep = null;
                        // The deepest water cell is the one with the smallest cell radius.
                        for (PlanetBlock b : p.blocks)
                            if (b.isFluid() && (deep == null || b.cellRadius() < deep.cellRadius())) deep = b;
                        h.assertTrue(deep != null, "the planet has no sea");
                        PlanetWalker w = walker[0] = miniWalker(p);
                        Vec3 at = p.blockWorld(deep);
                        w.x = at.x;
                        w.y = at.y;
                        w.z = at.z;
                        // r0 is the starting distance from the centre, the base for both checks.
                        r0[0] = at.distanceTo(p.center());
                        player[0] = DartTestKit.realPlayer(h, 8.5, 13.5);
                        player[0].snapTo(at.x, at.y, at.z, 0, 0);
                    })
                    .each(() -> {
                        PlanetWalker w = walker[0];
                        if (w == null || ticks[0] > 70) return;
                        ticks[0]++;
                        w.carry(p);
                        w.computeUp(p);
                        // Swim up after the first 20 ticks.
                        boolean up = ticks[0] > 20;
                        // The extra arguments carry the swim-up flag, which is true from tick 21
                        // on.
                        w.step(h.getLevel(), p, false, false, false, 0, 0, 0, 0.1 * p.cellSize(), 0.02 * p.cellSize(),
                                0.42 * p.cellSize(), 0, 0, 0, up, 0, 0, 0);
                        if (w.inWater) wasIn[0] = true;
                        player[0].snapTo(w.x, w.y, w.z, 0, 0);
                        // At tick 3 the walker must be in water. If its eyes are in water too, the
                        // player must count as having its eyes underwater.
                        if (ticks[0] == 3) {
                            h.assertTrue(w.inWater, "the walker is not in the planet's water");
                            if (w.eyeInWater)
                                h.assertTrue(player[0].isEyeInFluid(FluidTags.WATER),
                                        "a player's eyes in the planet's sea are not underwater");
                        }
                        if (ticks[0] == 20) {
                            // Over the first 20 ticks the walker may drift at most a quarter cell
                            // outward.
                            double r = new Vec3(w.x, w.y, w.z).distanceTo(p.center());
                            h.assertTrue(r < r0[0] + 0.25 * p.cellSize(),
                                    "the walker floated up without swimming (" + (r - r0[0]) / p.cellSize() + ")");
                        }
                    })
                    .when(() -> ticks[0] > 70, () -> {
                        try {
                            PlanetWalker w = walker[0];
                            double r = new Vec3(w.x, w.y, w.z).distanceTo(p.center());
                            h.assertTrue(wasIn[0], "never in the water");
                            // After about 50 ticks of swimming up it must be more than 0.3 cell
                            // farther out.
                            h.assertTrue(r > r0[0] + 0.3 * p.cellSize(), "swimming up with jump held did not rise ("
                                    + (r - r0[0]) / p.cellSize() + " mini blocks)");
                        } finally {
                            DartTestKit.leave(h, player[0]);
                        }
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_fall_damage", h -> {
            // 0.9 blocks a tick, with gravity 0.08 and drag 0.98 per tick, must count as a fall of
            // 4.5 to 7 blocks.
            double d = PlanetGravity.equivalentFallDistance(0.9, 0.08, 0.98);
            h.assertTrue(d > 4.5 && d < 7.0, "0.9 blocks/tick should be a 5-6 block fall, got " + d);
            // 0.42 is a jump's upward speed. Its landing must count as under 3 blocks, the height
            // from which falls start to hurt.
            h.assertTrue(PlanetGravity.equivalentFallDistance(0.42, 0.08, 0.98) < 3.0, "a jump's landing must not hurt");
            h.succeed();
        });
    }

    // ---------------------- shrinking ----------------------

    private static void shrinking() {
        FwipGameTests.test("dart/personal_planet_dart_shrink", h -> {
            // A player on the planet shrinks smoothly to the mini blocks' size, the shrink isn't saved, and it goes away once they leave.
            DartTestKit.seed(35);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            ServerPlayer[] player = {null};
            List<Double> sizes = new ArrayList<>();
            // riding keeps the player snapped on top of the planet until the first check sends it
            // away.
            boolean[] riding = {true};
            new Script(h)
                    .when(() -> settled(p), () -> player[0] = DartTestKit.realPlayer(h, 8.5, 13.5))
                    .each(() -> {
                        Vec3 c = p.center();
                        // While riding, the player is placed 0.02 cell above the top of the planet
                        // every tick.
                        if (riding[0] && !p.isRemoved())
                            player[0].snapTo(c.x, c.y + p.radius() + p.cellSize() * 0.02, c.z, 0, 0);
                        // The scale is recorded on each of the first 60 ticks that have a player.
                        if (player[0] != null && sizes.size() < 60) sizes.add((double) player[0].getScale());
                    })
                    .after(dart().shrinkTicks.i() + 4, () -> {
                        // Runs shrinkTicks plus a margin after the repeating action began.
                        ServerPlayer pl = player[0];
                        h.assertTrue(PlanetGravity.planetOf(pl) == p, "the planet did not pull the player in");
                        DartTestKit.assertNear(h, pl.getScale(), p.cellSize(), 1e-5, "the shrunk player's scale (1/80)");
                        // ADD_MULTIPLIED_TOTAL multiplies the total by 1 plus the amount. From a
                        // base of 1, with this as the only modifier, reaching 0.0125 takes an
                        // amount of -0.9875.
                        AttributeModifier m = shrink(pl);
                        h.assertTrue(m != null && m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                                "no shrink modifier");
                        // Never growing, and never losing more than a quarter in a tick.
                        for (int i = 1; i < sizes.size(); i++) {
                            double a = sizes.get(i - 1);
                            double b = sizes.get(i);
                            // Each tick's scale is at most the last and at least three quarters of
                            // it. For example, after 0.8 the next must lie between 0.6 and 0.8.
                            h.assertTrue(b <= a + 1e-9 && b >= a * 0.75 - 1e-9,
                                    "the shrink jumped from " + a + " to " + b + " in a tick");
                        }
                        // The player is written to a tag as for saving, and the SHRINK id must not
                        // appear in the result.
                        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                                h.getLevel().registryAccess());
                        pl.saveWithoutId(out);
                        h.assertTrue(!out.buildResult().toString().contains(PlanetGravity.SHRINK.toString()),
                                "the shrink was saved with the player");
                        // Step off, out of the pull.
                        riding[0] = false;
                        // Moves the player 12 blocks east at the same height, out of the planet's
                        // pull.
                        pl.snapTo(p.centerX() + 12, pl.getY(), p.centerZ(), 0, 0);
                    })
                    .after(dart().shrinkTicks.i() + 14, () -> {
                        // The player must be back at scale 1 with the usual reach of 4.5, and no
                        // modifier left.
                        try {
                            DartTestKit.assertNear(h, player[0].getScale(), 1, 0.001,
                                    "the player's size after leaving the pull");
                            h.assertTrue(shrink(player[0]) == null, "the shrink modifier is left over");
                            DartTestKit.assertNear(h, player[0].blockInteractionRange(), 4.5, 1e-6,
                                    "the player's reach after leaving the pull");
                        } finally {
                            DartTestKit.leave(h, player[0]);
                        }
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_shrink_end", h -> {
            // When the planet ends, a shrunk player on it grows back unhurt.
            DartTestKit.seed(36);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            ServerPlayer[] player = {null};
            float[] health = {0};
            new Script(h)
                    .when(() -> settled(p), () -> {
                        player[0] = DartTestKit.realPlayer(h, 8.5, 13.5);
                        // The health on arrival, for the final check that setting the player down
                        // did no harm.
                        health[0] = player[0].getHealth();
                    })
                    .each(() -> {
                        Vec3 c = p.center();
                        // The player is held on top only while the planet is still rolling.
                        if (!p.isRemoved() && p.phase() == 1)
                            player[0].snapTo(c.x, c.y + p.radius() + p.cellSize() * 0.02, c.z, 0, 0);
                    })
                    .after(dart().shrinkTicks.i() + 4, () -> {
                        // A scale below 0.02 means the shrink has run.
                        h.assertTrue(player[0].getScale() < 0.02F, "not shrunk: " + player[0].getScale());
                        dart().clearEffect(z);
                    })
                    .when(p::isRemoved, () -> {})
                    .after(dart().shrinkTicks.i() + 10, () -> {
                        // Runs shrinkTicks plus a margin after the planet was removed.
                        try {
                            DartTestKit.assertNear(h, player[0].getScale(), 1, 0.001,
                                    "the player's size after the planet ended");
                            h.assertTrue(shrink(player[0]) == null, "the shrink modifier is left over");
                            // Health no lower than on arrival.
                            h.assertTrue(player[0].getHealth() >= health[0], "the player was hurt being set down");
                        } finally {
                            DartTestKit.leave(h, player[0]);
                        }
                    })
                    .start();
        });

        FwipGameTests.test("dart/personal_planet_dart_shrink_leave", h -> {
            // A player who leaves the game while shrinking loses the shrink, and a left-over shrink is removed when a player joins a level.
            DartTestKit.seed(37);
            ground(h);
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            PersonalPlanet p = small(h, z);
            ServerPlayer[] player = {null};
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        player[0] = DartTestKit.realPlayer(h, 8.5, 13.5);
                        Vec3 c = p.center();
                        // The player is placed once, 0.05 cell above the surface, and is not held
                        // there afterwards.
                        player[0].snapTo(c.x, c.y + p.radius() + p.cellSize() * 0.05, c.z, 0, 0);
                    })
                    .after(dart().shrinkTicks.i() / 2, () -> {
                        // Runs half of shrinkTicks after the player is placed, while the shrink is
                        // still under way.
                        ServerPlayer pl = player[0];
                        h.assertTrue(shrink(pl) != null, "not shrinking");
                        DartTestKit.leave(h, pl);
                        h.assertTrue(shrink(pl) == null, "the shrink stayed on a player that left");
                        h.assertTrue(PlanetGravity.planetOf(pl) == null, "the planet still holds a player that left");
                        ServerPlayer other = DartTestKit.realPlayer(h, 2.5, 2.5);
                        try {
                            // A transient SHRINK modifier that halves the scale stands in for a
                            // shrink left on a player. joined must remove it.
                            other.getAttribute(Attributes.SCALE).addOrUpdateTransientModifier(new AttributeModifier(
                                    PlanetGravity.SHRINK, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                            PlanetGravity.joined(other, h.getLevel());
                            h.assertTrue(shrink(other) == null, "an orphan shrink survived joining a level");
                        } finally {
                            DartTestKit.leave(h, other);
                        }
                    })
                    .start();
        });
    }

    // ---------------------- full size ----------------------

    /** Wide ground for a full-size planet: stone with ore, dirt, grass, a lake with a sandy shore, a small tree and two flowers. Returns what was there before. */
    private static Map<BlockPos, BlockState> giantGround(GameTestHelper h) {
        Map<BlockPos, BlockState> before = new HashMap<>();
        ServerLevel level = h.getLevel();
        // 45 by 45 columns over 17 layers, y -10 to 6: 34425 positions are recorded and then set.
        for (int x = -14; x <= 30; x++)
            for (int z = -14; z <= 30; z++)
                for (int y = -10; y <= 6; y++) {
                    BlockPos rel = new BlockPos(x, y, z);
                    BlockPos abs = h.absolutePos(rel);
                    before.put(abs, level.getBlockState(abs));
                    BlockState s;
                    // Ore goes where a fixed sum of the coordinates is a multiple of 37 (coal) or
                    // of 53 (iron), and stone everywhere else. Java's % keeps the sign, but a
                    // negative multiple still leaves 0.
                    if (y <= -2) {
                        s = (x * 7 + y * 13 + z * 5) % 37 == 0 ? Blocks.COAL_ORE.defaultBlockState()
                                : (x * 11 + y * 3 + z * 17) % 53 == 0 ? Blocks.IRON_ORE.defaultBlockState()
                                : Blocks.STONE.defaultBlockState();
                    } else if (y <= -1) {
                        s = Blocks.DIRT.defaultBlockState();
                    } else if (y == 0) {
                        s = Blocks.GRASS_BLOCK.defaultBlockState();
                    } else {
                        s = Blocks.AIR.defaultBlockState();
                    }
                    // Flag 18 is 2 + 16 in Minecraft's block update flags: send the change to
                    // clients and skip shape updates. Bit 1 is unset, so no neighbour updates run
                    // as each block is set.
                    level.setBlock(abs, s, 18);
                }
        // A round lake two blocks deep, with a sandy shore.
        for (int x = 14; x <= 22; x++)
            for (int z = 2; z <= 10; z++) {
                // Sand within 4.5 of (18, 6) and water within 3.5 at y 0 and -1: 37 columns, 74
                // water blocks, with the sand left as a ring.
                double d = Math.hypot(x - 18, z - 6);
                if (d <= 4.5) level.setBlock(h.absolutePos(new BlockPos(x, 0, z)), Blocks.SAND.defaultBlockState(), 18);
                if (d <= 3.5) {
                    level.setBlock(h.absolutePos(new BlockPos(x, 0, z)), Blocks.WATER.defaultBlockState(), 18);
                    level.setBlock(h.absolutePos(new BlockPos(x, -1, z)), Blocks.WATER.defaultBlockState(), 18);
                }
            }
        // A tree.
        level.setBlock(h.absolutePos(new BlockPos(2, 0, 12)), Blocks.DIRT.defaultBlockState(), 18);
        // Three logs at y 1 to 3 stand on the dirt set at y 0 just above.
        for (int y = 1; y <= 3; y++)
            level.setBlock(h.absolutePos(new BlockPos(2, y, 12)), Blocks.OAK_LOG.defaultBlockState(), 18);
        // A 3 by 3 crown over two layers, less the trunk cell: 17 leaves, set persistent so they
        // do not decay.
        for (int x = 1; x <= 3; x++)
            for (int z = 11; z <= 13; z++)
                for (int y = 3; y <= 4; y++) {
                    if (x == 2 && z == 12 && y == 3) continue;
                    level.setBlock(h.absolutePos(new BlockPos(x, y, z)), Blocks.OAK_LEAVES.defaultBlockState()
                            .setValue(BlockStateProperties.PERSISTENT, true), 18);
                }
        level.setBlock(h.absolutePos(new BlockPos(10, 1, 6)), Blocks.POPPY.defaultBlockState(), 18);
        level.setBlock(h.absolutePos(new BlockPos(5, 1, 9)), Blocks.DANDELION.defaultBlockState(), 18);
        // The lake and the tree lie inside the recorded box, so restoreGround undoes them too.
        return before;
    }

    /** Puts back what {@link #giantGround} replaced. */
    private static void restoreGround(GameTestHelper h, Map<BlockPos, BlockState> before) {
        // Sets every state back directly with the same flag 18 used to build the ground.
        for (Map.Entry<BlockPos, BlockState> e : before.entrySet())
            h.getLevel().setBlock(e.getKey(), e.getValue(), 18);
    }

    /**
     * Registers the full-size test, which uses the dart's own block count on the giant ground.
     */
    private static void giant() {
        FwipGameTests.test("dart/personal_planet_dart_one_to_one_giant", h -> {
            // A full-size planet: every block taken once, all of them on the planet and in the ledger, the lake along, and all of it back afterwards.
            Map<BlockPos, BlockState> world = giantGround(h);
            // The zombie stands on the grass at y 0 of the giant ground.
            Zombie z = still(h, EntityTypes.ZOMBIE, 8.5, 1.0, 8.5);
            PersonalPlanetDart d = dart();
            PersonalPlanet p = d.start(h.getLevel(), z, null, 1200);
            h.assertTrue(p != null, "no planet");
            Map<BlockPos, BlockState> before = taken(p);
            int n = d.planetBlocks.i();
            h.assertTrue(p.blocks.size() == n, "the planet took " + p.blocks.size() + " blocks, not " + n);
            Set<BlockPos> origins = new HashSet<>();
            // Set.add fails on a repeat, so no world position may be taken twice.
            for (PlanetBlock b : p.blocks) h.assertTrue(origins.add(b.origin), "a block taken twice: " + b.origin);
            int water = 0;
            for (PlanetBlock b : p.blocks) if (b.isFluid()) water++;
            // lake is a copy the lambdas can capture, because water changes in the loop above.
            int lake = water;
            new Script(h)
                    .when(() -> rolling(p), () -> {
                        h.assertTrue(p.grid().size() == n,
                                "the planet has " + p.grid().size() + " mini blocks for " + n + " blocks taken");
                        int hollows = 0;
                        for (PlanetBlock b : p.blocks) {
                            if (h.getLevel().getBlockState(b.origin).is(PersonalPlanetDart.HOLLOW.get())) hollows++;
                            WorldChangeLedger.Entry e = WorldChangeLedger.entry(h.getLevel(), b.origin);
                            h.assertTrue(e != null && e.original().equals(b.state), "not in the ledger: " + b.origin);
                        }
                        // All n origins must hold a hollow while the planet rolls.
                        h.assertTrue(hollows == n, "the world has " + hollows + " hollows for " + n + " blocks taken");
                        h.assertTrue(lake > 20, "the lake's water did not come along (" + lake + ")");
                        // Logs the radius both in cells and in blocks; for example, 24.0 cells at
                        // 0.0125 is 0.300 blocks.
                        Fwip.LOGGER.info("[fwip planet] full-size planet: {} blocks, radius {} mini blocks ({} blocks), "
                                + "{} sea cells, built in {} ticks", n,
                                String.format(Locale.ROOT, "%.1f", p.radius() / p.cellSize()),
                                String.format(Locale.ROOT, "%.3f", p.radius()), lake, p.formEnd());
                        d.clearEffect(z);
                    })
                    .when(p::isRemoved, () -> {
                        List<String> wrong = new ArrayList<>();
                        int hollow = 0;
                        int air = 0;
                        // The hollow and air counts, the ledger entries left, and the home and
                        // gone flags are gathered only for the failure message.
                        for (Map.Entry<BlockPos, BlockState> e : before.entrySet()) {
                            BlockState now = h.getLevel().getBlockState(e.getKey());
                            if (now.is(PersonalPlanetDart.HOLLOW.get())) hollow++;
                            if (now.isAir()) air++;
                            if (!restoredAs(e.getValue(), now))
                                wrong.add(e.getKey().toShortString() + " " + e.getValue() + " -> " + now);
                        }
                        int entries = 0;
                        for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(h.getLevel()))
                            if ("fwip:personal_planet".equals(e.owner())) entries++;
                        int homeFlag = 0;
                        int goneFlag = 0;
                        for (PlanetBlock b : p.blocks) {
                            if (b.home) homeFlag++;
                            if (b.gone) goneFlag++;
                        }
                        // Details for the failure message.
                        String why = " (hollow " + hollow + ", air " + air + ", ledger entries " + entries + ", ended "
                                + p.isEnded() + ", home " + homeFlag + ", gone " + goneFlag + ", removal "
                                + p.getRemovalReason() + ")";
                        // The ground is put back before the assertion, so a failing check does not
                        // leave the giant area changed.
                        restoreGround(h, world);
                        h.assertTrue(wrong.isEmpty(), "blocks not restored exactly (" + wrong.size() + ")" + why + ": "
                                + wrong.subList(0, Math.min(5, wrong.size())));
                    })
                    .start();
        });
    }
}
