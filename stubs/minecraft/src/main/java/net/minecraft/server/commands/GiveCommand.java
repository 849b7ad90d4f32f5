// Stand-in for Minecraft's GiveCommand: /give <targets> <item> [count].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Puts stacks of an item in each target's inventory; what does not fit lands at their feet, for them alone. */
public class GiveCommand {
    /** At most this many full stacks at once. */
    public static final int MAX_ALLOWED_ITEMSTACKS = 100;
    private static final Dynamic2CommandExceptionType ERROR_TOO_MANY_ITEMS = new Dynamic2CommandExceptionType(
            (max, item) -> Component.translatable("commands.give.failed.toomanyitems", max, item));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                        EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                                EntityArgument.getPlayers(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int giveItem(CommandSourceStack source, ItemInput input, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        ItemStack one = input.createItemStack(1);
        int max = one.getMaxStackSize() * MAX_ALLOWED_ITEMSTACKS;
        if (count > max) throw ERROR_TOO_MANY_ITEMS.create(max, one.getHoverName());
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; ) {
                ItemStack stack = input.createItemStack(Math.min(one.getMaxStackSize(), left));
                left -= stack.getCount();
                // A stack is dropped only when add returns false; vanilla also drops what is left
                // of a partly added stack, and for a fully added one plays the pickup sound and
                // refreshes the open menu.
                if (!player.getInventory().add(stack)) {
                    ItemEntity dropped = player.drop(stack, false);
                    if (dropped != null) {
                        dropped.setNoPickUpDelay();
                        dropped.setTarget(player.getUUID());
                    }
                }
            }
        }
        Component name = Component.literal("[").append(one.getHoverName()).append("]");
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatable("commands.give.success.single", count, name,
                    targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.give.success.multiple", count, name,
                    targets.size()), true);
        }
        return targets.size();
    }
}
