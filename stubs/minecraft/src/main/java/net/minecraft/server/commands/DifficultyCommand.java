// Stand-in for Minecraft's DifficultyCommand: /difficulty <easy|normal>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;

/** Sets the world's difficulty. */
public class DifficultyCommand {
    private static final DynamicCommandExceptionType ERROR_ALREADY_DIFFICULT = new DynamicCommandExceptionType(
            name -> Component.translatable("commands.difficulty.failure", name));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> difficulty = Commands.literal("difficulty")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // In this stub only easy and normal can be chosen and a bare /difficulty does nothing,
        // unlike Minecraft, which offers all four difficulties and reports the current one when
        // none is given.
        for (Difficulty d : List.of(Difficulty.EASY, Difficulty.NORMAL)) {
            difficulty.then(Commands.literal(d.name().toLowerCase(Locale.ROOT)).executes(c -> setDifficulty(c.getSource(), d)));
        }
        dispatcher.register(difficulty);
    }

    private static int setDifficulty(CommandSourceStack source, Difficulty difficulty) throws CommandSyntaxException {
        MinecraftServer server = source.getServer();
        Component name = Component.translatable("options.difficulty." + difficulty.name().toLowerCase(Locale.ROOT));
        if (server.getDifficulty() == difficulty) throw ERROR_ALREADY_DIFFICULT.create(name);
        server.setDifficulty(difficulty, true);
        source.sendSuccess(() -> Component.translatable("commands.difficulty.success", name), true);
        // This stub returns 0, unlike Minecraft, which returns the chosen difficulty's id.
        return 0;
    }
}
