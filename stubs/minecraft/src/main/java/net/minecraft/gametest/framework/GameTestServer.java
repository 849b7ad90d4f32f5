// Stand-in for Minecraft's GameTestServer: only what this mod calls.
package net.minecraft.gametest.framework;

import com.mojang.serialization.Lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/** A server that runs the registered game tests. */
public class GameTestServer extends MinecraftServer {
    public GameTestServer(Commands commands) {
        super(commands);
    }

    /**
     * A test server over the test world's dimensions: their stems are baked with the data packs' context, and each
     * baked stem becomes one of the server's levels.
     */
    public static GameTestServer create(Commands commands, RegistryAccess registries, WorldLoader.DataLoadContext context,
            long seed) {
        // Unlike Minecraft's GameTestServer, whose create loads the data packs itself, this stub's
        // caller supplies the registries and the load context.
        GameTestServer server = new GameTestServer(commands);
        server.setRegistryAccess(registries);
        BiConsumer<ResourceKey<LevelStem>, LevelStem> addLevel = (key, stem) -> {
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, key.identifier());
            server.addLevel(dimension, new ServerLevel(server, server.registryAccess(), dimension, stem.type(), seed));
        };
        Function<WorldLoader.DataLoadContext, WorldDimensions.Complete> bake = loadContext -> {
            WorldDimensions dimensions = WorldPresets.createTestWorldDimensions(loadContext.datapackDimensions());
            MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM, Lifecycle.stable());
            for (Map.Entry<ResourceKey<LevelStem>, LevelStem> e : dimensions.dimensions().entrySet()) {
                stems.register(e.getKey(), e.getValue(), RegistrationInfo.BUILT_IN);
            }
            return dimensions.bake(stems.freeze());
        };
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> e : bake.apply(context).dimensions().entrySet()) {
            addLevel.accept(e.getKey(), e.getValue());
        }
        return server;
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
