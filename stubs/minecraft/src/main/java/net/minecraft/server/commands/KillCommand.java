// Stand-in for Minecraft's KillCommand: /kill <targets>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Kills entities (a living one dies as by damage past its health, and drops what it drops). */
public class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Targets are required here; vanilla /kill with no argument kills the command source
        // itself.
        dispatcher.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity target : targets) target.kill((ServerLevel) target.level());
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatable("commands.kill.success.single",
                    targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.kill.success.multiple", targets.size()), true);
        }
        return targets.size();
    }
}
