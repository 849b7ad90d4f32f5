// Stand-in for Minecraft's PlaceCommand: /place feature <feature> <pos>, for the features this mod's scenes place.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places a feature at a position, in its plainest form: a tree (a log trunk with a leaf crown, on dirt or grass), or a
 * patch of grass tufts or flowers scattered on the grass around it.
 */
public class PlaceCommand {
    private static final DynamicCommandExceptionType ERROR_FEATURE_INVALID = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.place.feature.invalid", id));
    private static final SimpleCommandExceptionType ERROR_FEATURE_FAILED = new SimpleCommandExceptionType(
            Component.translatable("commands.place.feature.failed"));

    /** Places a feature; false when it found no room. */
    private interface Feature {
        boolean place(ServerLevel level, BlockPos pos, RandomSource random);
    }

    /**
     * Only these four ids are known, each built by hand below in a simple shape; vanilla looks the
     * id up among configured features and runs their real generation.
     */
    private static final Map<Identifier, Feature> FEATURES = Map.of(
            Identifier.withDefaultNamespace("oak"), (level, pos, random) ->
                    tree(level, pos, 4 + random.nextInt(3), Blocks.OAK_LOG, Blocks.OAK_LEAVES),
            Identifier.withDefaultNamespace("birch"), (level, pos, random) ->
                    tree(level, pos, 5 + random.nextInt(3), Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES),
            Identifier.withDefaultNamespace("patch_grass_plain"), (level, pos, random) ->
                    patch(level, pos, random, Blocks.SHORT_GRASS, Blocks.SHORT_GRASS),
            Identifier.withDefaultNamespace("flower_plain"), (level, pos, random) ->
                    patch(level, pos, random, Blocks.DANDELION, Blocks.POPPY));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The position is required here; vanilla defaults it to the source's position, and its
        // /place also has jigsaw, structure and template forms.
        dispatcher.register(Commands.literal("place").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("feature").then(Commands.argument("feature", IdentifierArgument.id())
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> placeFeature(c.getSource(), IdentifierArgument.getId(c, "feature"),
                                        BlockPosArgument.getLoadedBlockPos(c, "pos")))))));
    }

    private static int placeFeature(CommandSourceStack source, Identifier id, BlockPos pos) throws CommandSyntaxException {
        Feature feature = FEATURES.get(id);
        if (feature == null) throw ERROR_FEATURE_INVALID.create(id.toString());
        ServerLevel level = source.getLevel();
        if (!feature.place(level, pos, level.getRandom())) throw ERROR_FEATURE_FAILED.create();
        source.sendSuccess(() -> Component.translatable("commands.place.feature.success", id.toString(), pos.getX(),
                pos.getY(), pos.getZ()), true);
        return 1;
    }

    /** A trunk {@code height} blocks tall on dirt or grass, with leaves two wide round its top two and one wide above. */
    private static boolean tree(ServerLevel level, BlockPos pos, int height, Block log, Block leaves) {
        BlockState ground = level.getBlockState(pos.below());
        if (!ground.is(Blocks.DIRT) && !ground.is(Blocks.GRASS_BLOCK)) return false;
        for (int y = 0; y < height; y++) {
            if (!level.getBlockState(pos.above(y)).canBeReplaced()) return false;
        }
        BlockPos top = pos.above(height - 1);
        for (int dy = -2; dy <= 1; dy++) {
            int r = dy < 0 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = top.offset(dx, dy, dz);
                    boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                    if (!corner && level.getBlockState(at).isAir()) {
                        level.setBlock(at, leaves.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        for (int y = 0; y < height; y++) level.setBlock(pos.above(y), log.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(pos.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    /** Up to 32 tries around the position to set one of two plants on a grass block with air above it. */
    private static boolean patch(ServerLevel level, BlockPos pos, RandomSource random, Block one, Block other) {
        boolean placed = false;
        for (int i = 0; i < 32; i++) {
            BlockPos at = pos.offset(random.nextInt(7) - random.nextInt(7), random.nextInt(3) - random.nextInt(3),
                    random.nextInt(7) - random.nextInt(7));
            if (level.getBlockState(at).isAir() && level.getBlockState(at.below()).is(Blocks.GRASS_BLOCK)) {
                level.setBlock(at, (random.nextBoolean() ? one : other).defaultBlockState(), Block.UPDATE_CLIENTS);
                placed = true;
            }
        }
        return placed;
    }
}
