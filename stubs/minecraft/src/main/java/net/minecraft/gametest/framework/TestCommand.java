// Stand-in for Minecraft's TestCommand: only what running the mod's game tests needs.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * {@code /test run <test>} runs one registered test function, {@code /test runall [namespace]} all of them (or
 * those of one namespace), in registration order; {@link GameTestTicker} runs them on the following ticks.
 */
public class TestCommand {
    private static final Dynamic2CommandExceptionType NOT_FOUND = new Dynamic2CommandExceptionType(
            (id, registry) -> () -> "Can't find element '" + id + "' of type '" + registry + "'");
    private static final DynamicCommandExceptionType NO_TESTS = new DynamicCommandExceptionType(
            namespace -> () -> "No tests found in namespace " + namespace);

    /**
     * Registers only the run and runall subcommands. Minecraft's /test command also has others,
     * such as create, locate and clearall.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("test")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("run")
                        .then(Commands.argument("test", IdentifierArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                                        BuiltInRegistries.TEST_FUNCTION.keySet(), builder))
                                .executes(context -> run(context.getSource(),
                                        IdentifierArgument.getId(context, "test")))))
                .then(Commands.literal("runall")
                        .executes(context -> runAll(context.getSource(), null))
                        .then(Commands.argument("namespace", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(namespaces(), builder))
                                .executes(context -> runAll(context.getSource(),
                                        StringArgumentType.getString(context, "namespace"))))));
    }

    private static int run(CommandSourceStack source, Identifier id) throws CommandSyntaxException {
        if (!BuiltInRegistries.TEST_FUNCTION.containsKey(id)) {
            throw NOT_FOUND.create(id, Registries.TEST_FUNCTION.identifier());
        }
        GameTestTicker.SINGLETON.runTests(source, List.of(id));
        return 1;
    }

    private static int runAll(CommandSourceStack source, String namespace) throws CommandSyntaxException {
        List<Identifier> tests = new ArrayList<>();
        for (var key : BuiltInRegistries.TEST_FUNCTION.registryKeySet()) {
            Identifier id = key.identifier();
            if (namespace == null || id.getNamespace().equals(namespace)) tests.add(id);
        }
        if (tests.isEmpty()) throw NO_TESTS.create(namespace == null ? "any" : namespace);
        GameTestTicker.SINGLETON.runTests(source, tests);
        return tests.size();
    }

    private static TreeSet<String> namespaces() {
        TreeSet<String> out = new TreeSet<>();
        for (Identifier id : BuiltInRegistries.TEST_FUNCTION.keySet()) out.add(id.getNamespace());
        return out;
    }
}
