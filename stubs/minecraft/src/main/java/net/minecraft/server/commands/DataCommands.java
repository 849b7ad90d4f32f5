// Stand-in for Minecraft's DataCommands: /data merge entity <target> <nbt>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** Merges data into an entity's: its saved data with the given keys over it is read back into it. */
public class DataCommands {
    private static final SimpleCommandExceptionType ERROR_MERGE_UNCHANGED = new SimpleCommandExceptionType(
            Component.translatable("commands.data.merge.failed"));
    private static final SimpleCommandExceptionType ERROR_NO_PLAYERS = new SimpleCommandExceptionType(
            Component.translatable("commands.data.entity.invalid"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This stub registers only data merge entity, unlike Minecraft, whose /data also gets,
        // modifies and removes data on blocks, entities and storage.
        dispatcher.register(Commands.literal("data").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("merge").then(Commands.literal("entity")
                        .then(Commands.argument("target", EntityArgument.entity())
                                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                                        .executes(c -> merge(c.getSource(), EntityArgument.getEntity(c, "target"),
                                                CompoundTagArgument.getCompoundTag(c, "nbt"))))))));
    }

    private static int merge(CommandSourceStack source, Entity target, CompoundTag nbt) throws CommandSyntaxException {
        if (target instanceof Player) throw ERROR_NO_PLAYERS.create();
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, target.registryAccess());
        target.saveWithoutId(out);
        CompoundTag old = out.buildResult();
        CompoundTag merged = old.copy().merge(nbt);
        if (merged.equals(old)) throw ERROR_MERGE_UNCHANGED.create();
        UUID uuid = target.getUUID();
        target.load(TagValueInput.create(ProblemReporter.DISCARDING, target.registryAccess(), merged));
        target.setUUID(uuid);
        source.sendSuccess(() -> Component.translatable("commands.data.entity.modified", target.getDisplayName()), true);
        return 1;
    }
}
