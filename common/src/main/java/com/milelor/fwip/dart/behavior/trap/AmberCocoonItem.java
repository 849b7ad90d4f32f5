/*
 * Lets a player carry a sealed mob (the AMBER_MOB component) and set it back down as a cocoon
 * block. The item's name and tooltip both read the stored AmberMob. place() first works out the
 * master corner with origin() and gets the footprint from AmberCocoonBlock.cells. It checks every
 * cell before it writes anything. On the server it then fills each cell, hands the turned mob data
 * to the master's block entity, and uses up one item.
 */
package com.milelor.fwip.dart.behavior.trap;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class AmberCocoonItem extends BlockItem {

    public AmberCocoonItem(final Block block, final Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public Component getName(final ItemStack stack) {
        // A stack without the component keeps the plain block name; otherwise mobName supplies the
        // custom name or the entity type's name.
        final AmberMob amber = stack.get(AmberDart.AMBER_MOB.get());
        if (amber == null) {
            return super.getName(stack);
        }
        return Component.translatable("item.fwip.amber_cocoon.with", AmberDart.mobName(amber));
    }

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
                                final TooltipDisplay tooltipDisplay, final Consumer<Component> tooltip,
                                final TooltipFlag flag) {
        final AmberMob amber = stack.get(AmberDart.AMBER_MOB.get());
        if (amber == null) {
            tooltip.accept(Component.translatable("item.fwip.amber_cocoon.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Health comes from the stored entity tag and is 0 when the tag lacks it; Mth.ceil rounds
        // up, so 3.2 shows as 4.
        final float hp = amber.mob().copyTagWithoutId().getFloatOr("Health", 0f);
        tooltip.accept(Component.translatable("item.fwip.amber_cocoon.health", Mth.ceil(hp))
                .withStyle(ChatFormatting.GOLD));
        // The key is built from the size's serialized name, for example
        // item.fwip.amber_cocoon.size.big.
        tooltip.accept(Component.translatable("item.fwip.amber_cocoon.size." + amber.size().getSerializedName())
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.fwip.amber_cocoon.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult place(final BlockPlaceContext context) {
        final ItemStack stack = context.getItemInHand();
        final AmberMob amber = stack.get(AmberDart.AMBER_MOB.get());
        // An empty cocoon item can never be placed.
        if (amber == null || !context.canPlace()) {
            return InteractionResult.FAIL;
        }
        final Level level = context.getLevel();
        final Player player = context.getPlayer();
        final BlockPos master = origin(context, amber.size());
        final List<BlockPos> cells = AmberCocoonBlock.cells(master, amber.size());

        // validate the whole footprint before touching the world
        final AmberCocoonBlock block = (AmberCocoonBlock) getBlock();
        for (final BlockPos c : cells) {
            if (level.isOutsideBuildHeight(c)) {
                return InteractionResult.FAIL;
            }
            final BlockState here = level.getBlockState(c);
            // Only the clicked cell uses the context-aware replace check; the other cells of a
            // larger footprint must be replaceable on their own.
            final boolean replaceable = c.equals(context.getClickedPos())
                ? here.canBeReplaced(context) : here.canBeReplaced();
            if (!replaceable) {
                return InteractionResult.FAIL;
            }
            final BlockState state = block.stateFor(amber.size(), master, c);
            // Placement without a player, such as from a dispenser, checks collision with an empty
            // context.
            final CollisionContext collision = player == null
                ? CollisionContext.empty() : CollisionContext.of(player);
            if (!level.isUnobstructed(state, c, collision)) {
                return InteractionResult.FAIL;
            }
        }
        // The client runs the same validation so its result matches the server's, but only the
        // server writes the world.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // The mob is turned to face the player. Example: player yaw 30 gives face 210; with a
        // stored body yaw of 90, wrapDegrees(120) = 120, so body and head turn to 210. Without a
        // player the turn is 0.
        final float face = player != null ? player.getYRot() + 180f : amber.pose().bodyYaw();
        final AmberMob placed = new AmberMob(amber.mob(),
            amber.pose().turned(Mth.wrapDegrees(face - amber.pose().bodyYaw())), amber.size());
        // All cells are placed before the block entity is looked up, and only the master cell
        // receives the data.
        for (final BlockPos c : cells) {
            level.setBlock(c, block.stateFor(amber.size(), master, c), Block.UPDATE_ALL);
        }
        if (level.getBlockEntity(master) instanceof AmberCocoonBlockEntity be) {
            be.setData(placed);
        }
        final BlockState ms = level.getBlockState(master);
        level.playSound(null, master, ms.getSoundType().getPlaceSound(),
            net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.8f);
        level.gameEvent(GameEvent.BLOCK_PLACE, master, GameEvent.Context.of(player, ms));
        // One item is consumed only after the world has been changed.
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    /** Master (minimum) corner of the cocoon; a large footprint is offset toward the side the player faces
     *  and the half of the clicked block that was hit. */
    private static BlockPos origin(final BlockPlaceContext context, final AmberMob.Size size) {
        final BlockPos pos = context.getClickedPos();
        // SMALL and TALL footprints are one block wide, so the clicked cell is the master.
        if (size.width < 2) {
            return pos;
        }
        final Direction facing = context.getHorizontalDirection();
        final int ox;
        final int oz;
        // Example: facing west (stepX -1) gives ox = -1. A click at z fraction 0.3 gives oz = -1,
        // so the 2x2 covers pos-1 to pos on both axes. Facing east, or clicking the upper half,
        // leaves that offset at 0.
        if (facing.getAxis() == Direction.Axis.X) {
            ox = facing.getStepX() < 0 ? -1 : 0;
            oz = context.getClickLocation().z - pos.getZ() < 0.5 ? -1 : 0;
        } else {
            oz = facing.getStepZ() < 0 ? -1 : 0;
            ox = context.getClickLocation().x - pos.getX() < 0.5 ? -1 : 0;
        }
        return pos.offset(ox, 0, oz);
    }
}
