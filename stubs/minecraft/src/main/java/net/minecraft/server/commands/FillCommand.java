// Stand-in for Minecraft's FillCommand: /fill <from> <to> <block> [hollow].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Sets every block of the box between two corners (both included). */
public class FillCommand {
    /** The most blocks one fill may change (the game rule's default). */
    private static final int MAX_BLOCKS = 32768;
    private static final Dynamic2CommandExceptionType ERROR_AREA_TOO_LARGE = new Dynamic2CommandExceptionType(
            (max, specified) -> Component.translatable("commands.fill.toobig", max, specified));
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(
            Component.translatable("commands.fill.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // Only plain and hollow fills are registered in this stub, unlike Minecraft, which also
        // has destroy, keep, outline and replace with a filter.
        dispatcher.register(Commands.literal("fill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .then(Commands.argument("block", BlockStateArgument.block(context))
                                        .executes(c -> fillBlocks(c.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(c, "from"),
                                                BlockPosArgument.getLoadedBlockPos(c, "to"),
                                                BlockStateArgument.getBlock(c, "block"), false))
                                        .then(Commands.literal("hollow").executes(c -> fillBlocks(c.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(c, "from"),
                                                BlockPosArgument.getLoadedBlockPos(c, "to"),
                                                BlockStateArgument.getBlock(c, "block"), true)))))));
    }

    /** With {@code hollow} only the box's outer layer gets the block and the inside becomes air. */
    private static int fillBlocks(CommandSourceStack source, BlockPos from, BlockPos to, BlockInput block,
            boolean hollow) throws CommandSyntaxException {
        long volume = (Math.abs((long) to.getX() - from.getX()) + 1) * (Math.abs((long) to.getY() - from.getY()) + 1)
                * (Math.abs((long) to.getZ() - from.getZ()) + 1);
        // The limit here is fixed at 32768, unlike Minecraft, which reads it from a game rule when
        // the command runs.
        if (volume > MAX_BLOCKS) throw ERROR_AREA_TOO_LARGE.create(MAX_BLOCKS, volume);
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            boolean inside = hollow && pos.getX() != from.getX() && pos.getX() != to.getX() && pos.getY() != from.getY()
                    && pos.getY() != to.getY() && pos.getZ() != from.getZ() && pos.getZ() != to.getZ();
            if (inside ? source.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
                    : block.place(source.getLevel(), pos, Block.UPDATE_ALL)) count++;
        }
        if (count == 0) throw ERROR_FAILED.create();
        int filled = count;
        source.sendSuccess(() -> Component.translatable("commands.fill.success", filled), true);
        return count;
    }
}
