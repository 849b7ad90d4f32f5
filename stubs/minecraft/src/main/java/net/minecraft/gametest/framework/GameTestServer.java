// Stand-in for Minecraft's GameTestServer: only what this mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** A server that runs the registered game tests. */
public class GameTestServer extends MinecraftServer {
    public GameTestServer(Commands commands) {
        super(commands);
    }

    /** The registered test functions' ids, in registration order. */
    public List<Identifier> testIds() {
        List<Identifier> out = new ArrayList<>();
        for (Consumer<GameTestHelper> test : BuiltInRegistries.TEST_FUNCTION) out.add(BuiltInRegistries.TEST_FUNCTION.getKey(test));
        return out;
    }

    public Consumer<GameTestHelper> testFunction(Identifier id) {
        return BuiltInRegistries.TEST_FUNCTION.getValue(id);
    }
}
