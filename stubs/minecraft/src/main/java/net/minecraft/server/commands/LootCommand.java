// Stand-in for Minecraft's LootCommand: only what this mod calls.
package net.minecraft.server.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** {@code /loot give <players> loot <table>}: rolls the table as a chest at the source into the players' inventories. */
public final class LootCommand {
    private static final Dynamic2CommandExceptionType ERROR_NO_SUCH_ELEMENT = new Dynamic2CommandExceptionType(
            (id, registry) -> Component.translatable("argument.resource_or_id.no_such_element", id, registry));

    private LootCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the give target with a named table is registered; vanilla /loot also has spawn,
        // insert and replace targets and fish, kill and mine sources.
        dispatcher.register(Commands.literal("loot").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("give").then(Commands.argument("players", EntityArgument.players())
                        .then(Commands.literal("loot").then(Commands.argument("loot_table", IdentifierArgument.id())
                                .executes(c -> give(c.getSource(), EntityArgument.getPlayers(c, "players"),
                                        IdentifierArgument.getId(c, "loot_table"))))))));
    }

    private static int give(CommandSourceStack source, Collection<ServerPlayer> players, Identifier id)
            throws CommandSyntaxException {
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, id);
        LootTable table = source.getServer().reloadableRegistries().getLootTable(key);
        if (table == LootTable.EMPTY) {
            throw ERROR_NO_SUCH_ELEMENT.create(id.toString(), Registries.LOOT_TABLE.identifier().toString());
        }
        LootParams params = new LootParams.Builder(source.getLevel())
                .withOptionalParameter(LootContextParams.THIS_ENTITY, source.getEntity())
                .withParameter(LootContextParams.ORIGIN, source.getPosition())
                .create(LootContextParamSets.CHEST);
        List<ItemStack> given = new ArrayList<>();
        for (ItemStack stack : table.getRandomItems(params)) {
            for (ServerPlayer player : players) {
                if (player.getInventory().add(stack.copy())) {
                    given.add(stack);
                }
            }
        }
        if (given.size() == 1) {
            ItemStack stack = given.get(0);
            source.sendSuccess(() -> Component.translatable("commands.drop.success.single_with_table",
                    stack.getCount(), stack.getDisplayName(), id.toString()), false);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.drop.success.multiple_with_table",
                    given.size(), id.toString()), false);
        }
        return given.size();
    }
}
