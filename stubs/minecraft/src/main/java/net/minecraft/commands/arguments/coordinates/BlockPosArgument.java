// Stand-in for Minecraft's BlockPosArgument: only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** A block position {@code x y z}, absolute (whole numbers) or {@code ~}-relative. */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType OUT_OF_WORLD = new SimpleCommandExceptionType(
            () -> "That position is out of this world!");

    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, which must lie within the source level's height. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        if (!context.getSource().getLevel().isInWorldBounds(pos)) throw OUT_OF_WORLD.create();
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Coordinates.parse(reader, true, false);
    }
}
