// Stand-in for Minecraft's WeatherCommand: /weather clear.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** Clears the weather of every level: no rain, no thunder. */
public class WeatherCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only clear is registered, without the real command's rain, thunder and optional
        // duration.
        dispatcher.register(Commands.literal("weather").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear").executes(c -> setClear(c.getSource()))));
    }

    private static int setClear(CommandSourceStack source) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setWeather(0.0F, 0.0F);
        source.sendSuccess(() -> Component.translatable("commands.weather.set.clear"), true);
        return 1;
    }
}
