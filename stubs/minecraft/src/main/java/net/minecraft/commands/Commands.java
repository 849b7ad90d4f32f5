// Stand-in for Minecraft's Commands: only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.AttributeCommand;
import net.minecraft.server.commands.ClearCommand;
import net.minecraft.server.commands.DamageCommand;
import net.minecraft.server.commands.DataCommands;
import net.minecraft.server.commands.DifficultyCommand;
import net.minecraft.server.commands.EffectCommands;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.FillBiomeCommand;
import net.minecraft.server.commands.FillCommand;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.ItemCommands;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.LootCommand;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.server.commands.RotateCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.commands.WeatherCommand;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

/** The server's command tree and the entry that runs a typed command line against it. */
public class Commands {
    /** Which kind of server the tree is built for. */
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    public static final Permission LEVEL_GAMEMASTERS = Permissions.COMMANDS_GAMEMASTER;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** An empty tree; the loaders' command-registration events fill it (with a selection and build context of the launcher's choosing). */
    public Commands() {
        CommandBuildContext context = new CommandBuildContext(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        AttributeCommand.register(dispatcher, context);
        ClearCommand.register(dispatcher);
        DamageCommand.register(dispatcher);
        DataCommands.register(dispatcher);
        DifficultyCommand.register(dispatcher);
        EffectCommands.register(dispatcher, context);
        ExecuteCommand.register(dispatcher);
        FillBiomeCommand.register(dispatcher);
        FillCommand.register(dispatcher, context);
        GameModeCommand.register(dispatcher);
        GameRuleCommand.register(dispatcher);
        GiveCommand.register(dispatcher, context);
        ItemCommands.register(dispatcher, context);
        KillCommand.register(dispatcher);
        LootCommand.register(dispatcher);
        PlaceCommand.register(dispatcher);
        RotateCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher, context);
        SummonCommand.register(dispatcher, context);
        TeleportCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        WeatherCommand.register(dispatcher);
        net.minecraft.gametest.framework.TestCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The source's permission set must grant {@code permission}. */
    public static Predicate<CommandSourceStack> hasPermission(Permission permission) {
        return source -> source.permissions().hasPermission(permission);
    }

    /**
     * Runs a command line as typed (a leading slash is dropped): syntax errors and failures of the
     * command itself come back to the source as failure messages.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // A message the project built as a Component keeps its translation key; others carry the position.
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }
}
