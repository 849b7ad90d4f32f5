// Stand-in for Fabric API's ClientGameTestContext: only what this mod calls.
package net.fabricmc.fabric.api.client.gametest.v1.context;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Drives a running client from a test: waits ticks, runs code on the client thread, opens worlds. */
public interface ClientGameTestContext {
    void waitTick();

    void waitTicks(int ticks);

    void runOnClient(Consumer<Minecraft> action);

    /** Saves a screenshot under {@code name} and returns where it went. */
    Path takeScreenshot(String name);

    TestWorldBuilder worldBuilder();
}
