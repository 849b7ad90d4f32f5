// Stand-in for Minecraft's GameModeCommand: /gamemode <creative|survival|spectator> [target].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Switches players' game mode: the source's own, or the targets'. */
public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // This stub omits adventure mode, unlike Minecraft, which offers it with the other three.
        for (GameType mode : List.of(GameType.SURVIVAL, GameType.CREATIVE, GameType.SPECTATOR)) {
            gamemode.then(Commands.literal(mode.name().toLowerCase(Locale.ROOT))
                    .executes(c -> setMode(c.getSource(), List.of(c.getSource().getPlayerOrException()), mode))
                    .then(Commands.argument("target", EntityArgument.players())
                            .executes(c -> setMode(c.getSource(), EntityArgument.getPlayers(c, "target"), mode))));
        }
        dispatcher.register(gamemode);
    }

    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> targets, GameType mode)
            throws CommandSyntaxException {
        int changed = 0;
        Component name = Component.translatable("gameMode." + mode.name().toLowerCase(Locale.ROOT));
        for (ServerPlayer player : targets) {
            if (!player.setGameMode(mode)) continue;
            changed++;
            if (source.getEntity() == player) {
                source.sendSuccess(() -> Component.translatable("commands.gamemode.success.self", name), true);
            } else {
                // Only the source is told in this stub, unlike Minecraft, which can also send the
                // changed player a message about the new mode.
                source.sendSuccess(() -> Component.translatable("commands.gamemode.success.other",
                        player.getDisplayName(), name), true);
            }
        }
        return changed;
    }
}
