// Stand-in for Minecraft's EnderChestBlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of an ender chest; the items live in each player's ender chest container. */
public class EnderChestBlockEntity extends BlockEntity {
    public static final BlockEntityType<EnderChestBlockEntity> TYPE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "minecraft:ender_chest", new BlockEntityType<>(EnderChestBlockEntity::new,
            java.util.Set.of(Blocks.ENDER_CHEST)));

    public EnderChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
