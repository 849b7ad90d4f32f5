// Stand-in for Minecraft's ClearCommand: /clear <targets>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/** Empties the players' inventories (every slot, armour and off hand included). */
public class ClearCommand {
    private static final DynamicCommandExceptionType ERROR_SINGLE = new DynamicCommandExceptionType(
            name -> Component.translatable("clear.failed.single", name));
    private static final DynamicCommandExceptionType ERROR_MULTIPLE = new DynamicCommandExceptionType(
            count -> Component.translatable("clear.failed.multiple", count));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // In this stub the targets must be given and every slot is emptied, unlike Minecraft,
        // where the targets default to the source's player and an optional item predicate and max
        // count limit what is removed.
        dispatcher.register(Commands.literal("clear").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(c -> clear(c.getSource(), EntityArgument.getPlayers(c, "targets")))));
    }

    private static int clear(CommandSourceStack source, Collection<ServerPlayer> targets) throws CommandSyntaxException {
        int removed = 0;
        for (ServerPlayer player : targets) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                removed += inventory.removeItemNoUpdate(i).getCount();
            }
            player.containerMenu.broadcastChanges();
        }
        if (removed == 0) {
            throw targets.size() == 1 ? ERROR_SINGLE.create(targets.iterator().next().getName())
                    : ERROR_MULTIPLE.create(targets.size());
        }
        int count = removed;
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatable("commands.clear.success.single", count,
                    targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.clear.success.multiple", count, targets.size()), true);
        }
        return removed;
    }
}
