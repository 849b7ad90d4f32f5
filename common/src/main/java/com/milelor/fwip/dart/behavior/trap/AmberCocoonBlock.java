package com.milelor.fwip.dart.behavior.trap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * One cell of an amber cocoon. The cocoon is a block STRUCTURE: every cell shares the {@link #SIZE} and
 * stores its offset in {@link #PART}; the captured mob lives on the {@link AmberCocoonBlockEntity} at the
 * anchor cell.
 */
public final class AmberCocoonBlock extends Block implements EntityBlock {
  /**
   * Every cell carries the same SIZE, which sameCocoon relies on to tell neighbouring cocoons
   * apart.
   */
  public static final EnumProperty<AmberMob.Size> SIZE = EnumProperty.create("size", AmberMob.Size.class);
  /** Offset within the structure: bit0 = +x, bit1 = +z, bit2 = +y. */
  public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);

  /**
   * In pixels: inset one pixel on each side and one from the top, so 14 × 15 × 14.
   */
  private static final VoxelShape SMALL_SHAPE = Block.box(1, 0, 1, 15, 15, 15);

  public AmberCocoonBlock(Properties props) {
    super(props);
    registerDefaultState(stateDefinition.any().setValue(SIZE, AmberMob.Size.SMALL).setValue(PART, 0));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(SIZE, PART);
  }

  @Override
  public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    // Only the anchor cell holds the data.
    return state.getValue(PART) == 0 ? new AmberCocoonBlockEntity(pos, state) : null;
  }

  @Override
  protected RenderShape getRenderShape(BlockState state) {
    return RenderShape.INVISIBLE;
  }

  @Override
  protected VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
    // Larger cocoons fill each cell with a full cube.
    return state.getValue(SIZE) == AmberMob.Size.SMALL ? SMALL_SHAPE : Shapes.block();
  }

  /** Let skylight through the amber. */
  @Override
  protected boolean propagatesSkylightDown(BlockState state) {
    return true;
  }

  @Override
  protected float getShadeBrightness(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos) {
    return 1.0F;
  }

  // -- Geometry ---------------------------------------------------------------------------------------

  public static int dx(int part) {
    return part & 1;
  }

  public static int dz(int part) {
    return (part >> 1) & 1;
  }

  public static int dy(int part) {
    return (part >> 2) & 1;
  }

  /** Encode the offset of a cell into a part index. The tall cocoon uses only y. */
  public static int part(AmberMob.Size size, int x, int y, int z) {
    // Each of x, y, z must be 0 or 1 to fit the three bits. Example: x 1, y 1, z 0 gives 5. For a
    // tall cocoon x and z are dropped.
    return size == AmberMob.Size.TALL ? 4 * y : x + 2 * z + 4 * y;
  }

  /** The anchor cell — the structure's corner with the smallest x, y and z. */
  public static BlockPos master(BlockPos cell, BlockState state) {
    int part = state.getValue(PART);
    // Subtracting the bit offsets lands on the anchor, because every offset is 0 or 1.
    return cell.offset(-dx(part), -dy(part), -dz(part));
  }

  /** Every cell of a {@code size} structure whose anchor is {@code master}. */
  public static List<BlockPos> cells(BlockPos master, AmberMob.Size size) {
    // The anchor comes first; order is y, then z, then x, giving width² × height cells.
    var cells = new ArrayList<BlockPos>();
    for (int y = 0; y < size.height; y++) {
      for (int z = 0; z < size.width; z++) {
        for (int x = 0; x < size.width; x++) {
          cells.add(master.offset(x, y, z));
        }
      }
    }
    return cells;
  }

  /** The state for one cell of a {@code size} structure anchored at {@code master}. */
  public BlockState stateFor(AmberMob.Size size, BlockPos master, BlockPos cell) {
    BlockPos off = cell.subtract(master);
    return this.defaultBlockState().setValue(SIZE, size).setValue(PART, part(size, off.getX(), off.getY(), off.getZ()));
  }

  private static boolean sameCocoon(Level level, BlockPos cell, BlockPos master, AmberMob.Size size) {
    BlockState state = level.getBlockState(cell);
    // Checks size and anchor too, so cells of an adjacent cocoon are not cleared.
    return state.getBlock() instanceof AmberCocoonBlock && state.getValue(SIZE) == size && master(cell, state).equals(master);
  }

  // -- The data ---------------------------------------------------------------------------------------

  /** The anchor block entity that holds the captured mob, whichever cell of the structure is passed in. */
  public static @Nullable AmberCocoonBlockEntity masterEntity(Level level, BlockPos cell, BlockState state) {
    BlockPos master = master(cell, state);
    return level.getBlockEntity(master) instanceof AmberCocoonBlockEntity be ? be : null;
  }

  /** Clear every other cell of the structure that {@code cell} belongs to. */
  static void removeStructure(Level level, BlockPos cell, BlockState state) {
    // Each cleared cell runs its own removal and calls back here. Cells already turned to air fail
    // sameCocoon, so the repeat stops.
    BlockPos master = master(cell, state);
    AmberMob.Size size = state.getValue(SIZE);
    for (BlockPos c : cells(master, size)) {
      if (!c.equals(cell) && sameCocoon(level, c, master, size)) {
        level.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      }
    }
  }

  @Override
  protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos cell, boolean moved) {
    // Whatever broke this cell takes the whole structure with it.
    removeStructure(level, cell, state);
    super.affectNeighborsAfterRemoval(state, level, cell, moved);
  }

  // -- Opening ----------------------------------------------------------------------------------------

  /** Right-click opens the cocoon. */
  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos cell, Player player, BlockHitResult hit) {
    if (level instanceof ServerLevel serverLevel) {
      // The mob is released before the cells go, with the player passed along. Removing the anchor
      // later finds no data and spawns nothing more.
      AmberCocoonBlockEntity be = masterEntity(level, cell, state);
      if (be != null) {
        be.crackOpen(serverLevel, player);
      }
      removeStructure(level, cell, state);
      level.removeBlock(cell, false);
    }
    // Returned on the client as well, so the click counts as used there.
    return InteractionResult.SUCCESS;
  }

  @Override
  public BlockState playerWillDestroy(Level level, BlockPos cell, BlockState state, Player player) {
    if (level instanceof ServerLevel serverLevel) {
      // Runs before the block is removed, while the anchor still holds the mob. A pickaxe in
      // survival keeps the mob in the item; creative or any other tool releases it.
      AmberCocoonBlockEntity be = masterEntity(level, cell, state);
      ItemStack held = player.getMainHandItem();
      if (be != null) {
        if (!player.isCreative() && held.is(net.minecraft.tags.ItemTags.PICKAXES)) {
          be.dropAsItem(serverLevel);
        } else {
          be.crackOpen(serverLevel, player);
        }
      }
    }
    return super.playerWillDestroy(level, cell, state, player);
  }

  /** Explosions crack the cocoon open, except {@code TRIGGER_BLOCK} blasts, which leave it alone. */
  @Override
  protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos cell, net.minecraft.world.level.Explosion explosion,
      java.util.function.BiConsumer<ItemStack, BlockPos> onHit) {
    if (explosion.getBlockInteraction() == net.minecraft.world.level.Explosion.BlockInteraction.TRIGGER_BLOCK) {
      return;
    }
    // Released before super so the mob is out before the blast removes the block.
    AmberCocoonBlockEntity be = masterEntity(level, cell, state);
    if (be != null) {
      be.crackOpen(level, null);
    }
    super.onExplosionHit(state, level, cell, explosion, onHit);
  }

  /** Picking a cocoon (creative middle click) yields the cocoon item carrying its mob. */
  @Override
  protected ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level, BlockPos cell, BlockState state, boolean creative) {
    // The mob is copied only for creative picks from a full Level with a loaded mob. Every other
    // case gives an empty cocoon item.
    if (level instanceof Level serverLevel && masterEntity(serverLevel, cell, state) instanceof AmberCocoonBlockEntity be && be.data() != null && creative) {
      return AmberDart.cocoonItem(be.data());
    }
    return new ItemStack(AmberDart.COCOON_ITEM.get());
  }
}
