// Stand-in for Minecraft's GameTestTicker: only what the /test command needs.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runs the game tests that /test asked for, one after another, on the server's ticks: each test gets its own
 * area (a fresh spot of a grid far from the world's spawn, cleared, with a 16 by 16 smooth stone floor at its
 * relative y 0) and its environment's weather, runs its function, and then ticks with the level until it succeeds,
 * fails or times out. What the test added (entities, players, blocks) is taken away when it ends, and the weather is
 * put back. Failures and the closing summary go to the
 * source that ran the command.
 */
public final class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();

    /** Ticks a test may run before it times out. */
    public static final int TIMEOUT_TICKS = 600;
    /** The test structure's size: a 16 by 16 floor, with room above it. */
    private static final Vec3i SIZE = new Vec3i(16, 16, 16);
    /** How far apart the test areas are, and how many stand in one row of the grid. */
    private static final int SPACING = 64;
    private static final int ROW = 32;
    private static final BlockPos GRID_START = new BlockPos(1024, 0, 1024);
    /** What is cleared around an area: this far beside it, below it and above its floor. */
    private static final int MARGIN = 8;
    private static final int BELOW = 4;
    private static final int ABOVE = 56;

    private final Deque<Identifier> queue = new ArrayDeque<>();
    /** The weather (clear, rain, thunder) of the environment each test function's instance names. */
    private Map<Identifier, String> weathers = Map.of();
    private CommandSourceStack source;
    private Running running;
    private int areasUsed;
    private int ran;
    private int passed;
    private int failed;
    private int timedOut;

    /** The test now ticking, and what the world held before it started. */
    private record Running(Identifier id, GameTestHelper helper, BlockPos origin, Set<Entity> entitiesBefore,
            List<ServerPlayer> playersBefore, float[] weatherBefore) {
    }

    private GameTestTicker() {
    }

    /** The data's test instances: each test function's environment weather. */
    public void setWeathers(Map<Identifier, String> weathers) {
        this.weathers = Map.copyOf(weathers);
    }

    /** Queues the tests; the next server ticks run them. Tells the source how many will run. */
    public void runTests(CommandSourceStack source, List<Identifier> tests) {
        if (!isRunning()) {
            ran = passed = failed = timedOut = 0;
        }
        this.source = source;
        queue.addAll(tests);
        int count = tests.size();
        source.sendSuccess(() -> Component.literal("Running " + count + (count == 1 ? " test" : " tests")), false);
    }

    /** Whether a test is running or waiting to run. */
    public boolean isRunning() {
        return running != null || !queue.isEmpty();
    }

    /** One server tick: starts the next test, or ticks the running one and ends it when it is done. */
    public void tick(MinecraftServer server) {
        if (running == null) {
            if (!queue.isEmpty()) start(server, queue.poll());
            return;
        }
        GameTestHelper helper = running.helper();
        try {
            helper.tick();
        } catch (RuntimeException | LinkageError | StackOverflowError | AssertionError e) {
            finish(server, failure(e, helper.getTick()));
            return;
        }
        if (helper.isDone()) {
            finish(server, helper.getFailure() == null ? null : failure(helper.getFailure(), helper.getTick()));
        } else if (helper.getTick() >= TIMEOUT_TICKS) {
            GameTestAssertException last = helper.lastCheck();
            timedOut++;
            finish(server, "timed out after " + TIMEOUT_TICKS + " ticks"
                    + (last != null ? " (last check: " + last.getMessage() + ")" : ""));
        }
    }

    /** Something the running test set going threw during the world's tick: the test fails with it. */
    public void failRunning(MinecraftServer server, Throwable thrown) {
        if (running != null) {
            finish(server, failure(thrown, running.helper().getTick()));
        }
    }

    private void start(MinecraftServer server, Identifier id) {
        ServerLevel level = source.getLevel();
        int area = areasUsed++;
        BlockPos origin = GRID_START.offset((area % ROW) * SPACING, 0, (area / ROW) * SPACING);
        clearArea(level, origin);
        for (int x = 0; x < SIZE.getX(); x++) {
            for (int z = 0; z < SIZE.getZ(); z++) {
                level.setBlock(origin.offset(x, 0, z), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Set<Entity> before = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerLevel l : server.getAllLevels()) {
            for (Entity e : l.getAllEntities()) before.add(e);
        }
        float[] weatherBefore = null;
        String weather = weathers.get(id);
        if (weather != null) {
            weatherBefore = new float[] {level.getRainLevel(1.0F), level.getThunderLevel(1.0F)};
            level.setWeather(weather.equals("clear") ? 0.0F : 1.0F, weather.equals("thunder") ? 1.0F : 0.0F);
        }
        GameTestHelper helper = new GameTestHelper(level, origin, SIZE);
        running = new Running(id, helper, origin, before, new ArrayList<>(server.getPlayerList().getPlayers()),
                weatherBefore);
        Consumer<GameTestHelper> test = BuiltInRegistries.TEST_FUNCTION.getValue(id);
        try {
            test.accept(helper);
        } catch (GameTestAssertException e) {
            finish(server, failure(e, helper.getTick()));
            return;
        } catch (RuntimeException | LinkageError | StackOverflowError | AssertionError e) {
            finish(server, failure(e, 0));
            return;
        }
        if (helper.isDone()) {
            finish(server, helper.getFailure() == null ? null : failure(helper.getFailure(), 0));
        }
    }

    /** Why the test failed: an assertion's message, or the exception with where the mod threw it. */
    private static String failure(Throwable thrown, long tick) {
        if (thrown instanceof GameTestAssertException e) {
            return "failed at tick " + e.getTick() + ": " + e.getMessage();
        }
        StackTraceElement where = null;
        for (StackTraceElement frame : thrown.getStackTrace()) {
            if (!frame.getClassName().startsWith("java.")) {
                where = frame;
                break;
            }
        }
        return "failed at tick " + tick + ": " + thrown + (where != null ? " at " + where : "");
    }

    /** Counts and reports the test's end (null: it passed), takes away what it added, and ends the run after the last. */
    private void finish(MinecraftServer server, String failure) {
        Running done = running;
        running = null;
        ran++;
        if (failure == null) {
            passed++;
        } else {
            if (!failure.startsWith("timed out")) failed++;
            source.sendFailure(Component.literal(done.id() + " " + failure));
        }
        if (done.weatherBefore() != null) {
            done.helper().getLevel().setWeather(done.weatherBefore()[0], done.weatherBefore()[1]);
        }
        try {
            clearArea(done.helper().getLevel(), done.origin());
            for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
                if (!done.playersBefore().contains(p)) server.getPlayerList().remove(p);
            }
            for (ServerLevel l : server.getAllLevels()) {
                List<Entity> added = new ArrayList<>();
                for (Entity e : l.getAllEntities()) {
                    if (!done.entitiesBefore().contains(e) && !e.isRemoved()) added.add(e);
                }
                for (Entity e : added) e.discard();
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("Clearing up after " + done.id() + " threw " + e));
        }
        if (queue.isEmpty()) {
            String summary = "Ran " + ran + (ran == 1 ? " test: " : " tests: ") + passed + " passed, " + failed
                    + " failed, " + timedOut + " timed out";
            if (failed + timedOut == 0) {
                source.sendSuccess(() -> Component.literal(summary), false);
            } else {
                source.sendFailure(Component.literal(summary));
            }
        }
    }

    /** Puts every block around the area back to the level's ground, without updating neighbours (block entities go). */
    private static void clearArea(ServerLevel level, BlockPos origin) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -MARGIN; x < SIZE.getX() + MARGIN; x++) {
            for (int z = -MARGIN; z < SIZE.getZ() + MARGIN; z++) {
                for (int y = -BELOW; y < ABOVE; y++) {
                    p.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    BlockState ground = level.getChunkSource().getGenerator().layerAt(level, p);
                    if (level.getBlockState(p) != ground) {
                        level.setBlock(p, ground,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
                    }
                }
            }
        }
    }
}
