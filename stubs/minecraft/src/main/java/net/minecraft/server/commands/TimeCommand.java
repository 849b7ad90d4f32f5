// Stand-in for Minecraft's TimeCommand: /time set <day|noon|night|midnight|ticks>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** Sets the time of day of every level. */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only set is registered here, and its number is plain ticks. The real command also has
        // add and query, and accepts times with units such as 1d.
        dispatcher.register(Commands.literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(c -> setTime(c.getSource(), 1000)))
                        .then(Commands.literal("noon").executes(c -> setTime(c.getSource(), 6000)))
                        .then(Commands.literal("night").executes(c -> setTime(c.getSource(), 13000)))
                        .then(Commands.literal("midnight").executes(c -> setTime(c.getSource(), 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        return (int) (source.getLevel().getDayTime() % 24000L);
    }
}
