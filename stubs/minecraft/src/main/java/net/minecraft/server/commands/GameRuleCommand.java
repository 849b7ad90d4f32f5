// Stand-in for Minecraft's GameRuleCommand: /gamerule <rule> <value>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

/** Sets one of the world's game rules: a true/false rule takes a bool, a number rule an integer. */
public class GameRuleCommand {
    @SuppressWarnings("unchecked")
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the set form is registered; vanilla also accepts /gamerule <rule> with no value and
        // reports the rule's current value.
        LiteralArgumentBuilder<CommandSourceStack> gamerule = Commands.literal("gamerule")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameRule<?> rule : GameRules.rules()) {
            if (rule.defaultValue() instanceof Boolean) {
                gamerule.then(Commands.literal(rule.id()).then(Commands.argument("value", BoolArgumentType.bool())
                        .executes(c -> set(c.getSource(), (GameRule<Boolean>) rule, BoolArgumentType.getBool(c, "value")))));
            } else {
                gamerule.then(Commands.literal(rule.id()).then(Commands.argument("value", IntegerArgumentType.integer())
                        .executes(c -> set(c.getSource(), (GameRule<Integer>) rule,
                                IntegerArgumentType.getInteger(c, "value")))));
            }
        }
        dispatcher.register(gamerule);
    }

    private static <T> int set(CommandSourceStack source, GameRule<T> rule, T value) {
        source.getServer().getGameRules().set(rule, value, source.getServer());
        source.sendSuccess(() -> Component.translatable("commands.gamerule.set", rule.id(), String.valueOf(value)), true);
        return value instanceof Integer i ? i : (Boolean) value ? 1 : 0;
    }
}
