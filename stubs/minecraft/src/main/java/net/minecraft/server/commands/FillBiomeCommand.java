// Stand-in for Minecraft's FillBiomeCommand: /fillbiome <from> <to> <biome>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceKeyArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

/** Sets the biome of every 4x4x4 cell the box between two corners touches (both included). */
public class FillBiomeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // In this stub there is no replace filter and no check against the game's block limit,
        // unlike Minecraft, which can fill only biomes matching a filter and rejects a box over
        // the limit.
        dispatcher.register(Commands.literal("fillbiome").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .then(Commands.argument("biome", ResourceKeyArgument.key(Registries.BIOME))
                                        .executes(c -> fill(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "from"),
                                                BlockPosArgument.getLoadedBlockPos(c, "to"),
                                                ResourceKeyArgument.resolveKey(c, "biome", Registries.BIOME)))))));
    }

    private static int fill(CommandSourceStack source, BlockPos a, BlockPos b, Holder<Biome> biome)
            throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        BlockPos from = new BlockPos(Math.min(a.getX(), b.getX()) >> 2 << 2, Math.min(a.getY(), b.getY()) >> 2 << 2,
                Math.min(a.getZ(), b.getZ()) >> 2 << 2);
        BlockPos to = new BlockPos((Math.max(a.getX(), b.getX()) >> 2 << 2) + 3,
                (Math.max(a.getY(), b.getY()) >> 2 << 2) + 3, (Math.max(a.getZ(), b.getZ()) >> 2 << 2) + 3);
        int count = 0;
        for (int x = from.getX(); x <= to.getX(); x += 4) {
            for (int y = from.getY(); y <= to.getY(); y += 4) {
                for (int z = from.getZ(); z <= to.getZ(); z += 4) {
                    level.setBiomeAt(new BlockPos(x, y, z), biome);
                    count++;
                }
            }
        }
        int set = count;
        source.sendSuccess(() -> Component.translatable("commands.fillbiome.success.count", set, from.getX(),
                from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ()), true);
        return count;
    }
}
