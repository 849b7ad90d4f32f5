// Stand-in for Minecraft's SignBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a sign (where its text is kept). */
public class SignBlockEntity extends BlockEntity {
    public static final BlockEntityType<SignBlockEntity> TYPE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "minecraft:sign", new BlockEntityType<>(SignBlockEntity::new,
            java.util.Set.of(Blocks.OAK_WALL_SIGN)));

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
