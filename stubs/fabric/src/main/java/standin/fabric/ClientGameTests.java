// Stand-in launcher for Fabric: Fabric API's client game test runner, for the fabric-client-gametest entrypoints.
package standin.fabric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.gametest.v1.FabricClientGameTest;
import net.fabricmc.fabric.api.client.gametest.v1.context.ClientGameTestContext;
import net.fabricmc.fabric.api.client.gametest.v1.context.TestSingleplayerContext;
import net.fabricmc.fabric.api.client.gametest.v1.context.TestWorldBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Fabric API's client game tests ({@code -Dfabric.client.gametest}): once the client shows its title screen, the
 * {@code fabric-client-gametest} entrypoints run one after the other on a thread of their own, in step with the
 * client: while a test runs, the client waits at the end of its tick; while the client ticks ({@link #waitTick}), the
 * test waits. What a test hands {@link #runOnClient} runs on the client's thread. At the end each test's verdict is
 * printed and the client stops, which ends the run.
 */
final class ClientGameTests implements ClientGameTestContext {
    private static final Runnable TICK = () -> {};
    private static final Runnable END = () -> {};

    private final List<FabricClientGameTest> tests;
    /** Where the verdicts go: the console's output. */
    private final Consumer<String> print;
    private final SynchronousQueue<Runnable> requests = new SynchronousQueue<>();
    private final Semaphore ticked = new Semaphore(0);
    private final List<String> verdicts = new ArrayList<>();
    private Minecraft minecraft;
    private Thread thread;
    private boolean done;

    ClientGameTests(List<FabricClientGameTest> tests, Consumer<String> print) {
        this.tests = tests;
        this.print = print;
    }

    /** At the end of each client tick: the first on the title screen starts the tests, each gives them the turn. */
    void clientTick(Minecraft minecraft) {
        if (done) return;
        if (thread == null) {
            if (!(minecraft.gui.screen() instanceof TitleScreen)) return;
            this.minecraft = minecraft;
            thread = new Thread(this::runAll, "Client game tests");
            thread.setDaemon(true);
            thread.start();
        } else {
            ticked.release();
        }
        // The client's thread does what the tests ask until they wait for a tick, or end.
        while (true) {
            Runnable request = take();
            if (request == TICK) return;
            if (request == END) break;
            request.run();
        }
        done = true;
        for (String verdict : verdicts) print.accept("Client game test " + verdict);
        minecraft.stop();
    }

    private void runAll() {
        try {
            for (FabricClientGameTest test : tests) {
                String name = test.getClass().getName();
                try {
                    test.runTest(this);
                    verdicts.add(name + ": passed");
                } catch (Throwable t) {
                    verdicts.add(name + ": failed: " + t);
                }
            }
        } finally {
            put(END);
        }
    }

    private Runnable take() {
        try {
            return requests.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return END;
        }
    }

    private void put(Runnable request) {
        try {
            requests.put(request);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void waitTick() {
        put(TICK);
        ticked.acquireUninterruptibly();
    }

    @Override
    public void waitTicks(int ticks) {
        for (int i = 0; i < ticks; i++) waitTick();
    }

    @Override
    public void runOnClient(Consumer<Minecraft> action) {
        FutureTask<Void> task = new FutureTask<>(() -> action.accept(minecraft), null);
        put(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        }
    }

    @Override
    public Path takeScreenshot(String name) {
        runOnClient(mc -> Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                message -> {}));
        return minecraft.gameDirectory.toPath().resolve("screenshots").resolve(name + ".png");
    }

    /**
     * A new creative world, opened from the title screen: on the console it is the console's world (the run's
     * only one), which the client joins if it is not in it yet; the test goes on once the client is in it.
     */
    @Override
    public TestWorldBuilder worldBuilder() {
        return () -> {
            runOnClient(mc -> mc.createWorldOpenFlows().createFreshLevel("fabric_client_gametest",
                    new LevelSettings("Client game test", GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT,
                            true, WorldDataConfiguration.DEFAULT),
                    new WorldOptions(0L, false, false), WorldPresets::createTestWorldDimensions, mc.gui.screen()));
            boolean[] in = {false};
            while (!in[0]) {
                waitTick();
                runOnClient(mc -> in[0] = mc.level != null && mc.player != null && mc.gui.screen() == null);
            }
            // The console's world stays when the test leaves it: it is the world the run goes on in.
            TestSingleplayerContext world = () -> {};
            return world;
        };
    }
}
