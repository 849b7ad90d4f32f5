// Stand-in for Minecraft's GameTestHelper: only what this mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One running game test: its level, its structure's origin and size, its tick count, the tasks it
 * has scheduled, and whether it has passed or failed.
 */
public class GameTestHelper {
    private record Scheduled(long due, Runnable task) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final Vec3i size;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private GameTestAssertException failure;
    private GameTestAssertException lastCheck;

    public GameTestHelper(ServerLevel level, BlockPos origin, Vec3i size) {
        this.level = level;
        this.origin = origin;
        this.size = size;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getTick() {
        return tick;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    public GameTestAssertException getFailure() {
        return failure;
    }

    public boolean isDone() {
        return succeeded || failure != null;
    }

    /** What the last check that did not hold yet said (a success condition, or a sequence's wait), or null. */
    GameTestAssertException lastCheck() {
        return lastCheck;
    }

    void lastCheck(GameTestAssertException notYet) {
        lastCheck = notYet;
    }

    /**
     * Advances the test one tick: runs the tasks now due, the per-tick tasks, and the success
     * conditions (a condition that stops throwing passes the test). A thrown assertion fails it.
     */
    public void tick() {
        if (isDone()) return;
        tick++;
        try {
            for (Iterator<Scheduled> it = new ArrayList<>(scheduled).iterator(); it.hasNext() && !isDone(); ) {
                Scheduled s = it.next();
                if (s.due() <= tick) {
                    scheduled.remove(s);
                    s.task().run();
                }
            }
            for (Runnable r : new ArrayList<>(everyTick)) {
                if (isDone()) break;
                r.run();
            }
            for (Runnable condition : new ArrayList<>(successConditions)) {
                if (isDone()) break;
                try {
                    condition.run();
                    succeed();
                } catch (GameTestAssertException notYet) {
                    // The condition is checked again next tick.
                    lastCheck = notYet;
                }
            }
        } catch (GameTestAssertException e) {
            failure = e;
        }
    }

    public void succeed() {
        if (failure == null) succeeded = true;
    }

    public void fail(String message) {
        fail(new GameTestAssertException(Component.literal(message), (int) tick));
    }

    public void fail(GameTestAssertException exception) {
        throw exception;
    }

    public void succeedWhen(Runnable condition) {
        successConditions.add(condition);
    }

    public void runAfterDelay(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    public void onEachTick(Runnable task) {
        everyTick.add(task);
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) fail(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) fail(message);
    }

    public void assertValueInBetween(double min, double value, double max, String name) {
        if (!(value >= min && value <= max)) fail(name + ": expected " + value + " to be between " + min + " and " + max);
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(origin);
    }

    public Vec3 relativeVec(Vec3 absolute) {
        return absolute.add(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    /** The test's structure, in level coordinates. */
    public AABB getBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(absolutePos(pos), state, 3);
    }

    /** Sets the state turned to face the given way (when it has a horizontal facing). */
    public void setBlock(BlockPos pos, BlockState state, Direction facing) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && facing.getAxis().isHorizontal()) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        setBlock(pos, state);
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(absolutePos(pos));
    }

    public <T extends BlockEntity> T getBlockEntity(BlockPos pos, Class<T> type) {
        BlockEntity be = level.getBlockEntity(absolutePos(pos));
        if (!type.isInstance(be)) fail("Expected block entity " + type.getSimpleName() + " at " + pos.toShortString() + ", got " + be);
        return type.cast(be);
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) fail("Expected " + block + " at " + pos.toShortString() + ", got " + state);
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        if (getBlockState(pos).is(block)) fail("Did not expect " + block + " at " + pos.toShortString());
    }

    /** Creates the entity at the test-relative position (block centre) and adds it to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) fail("Failed to create " + type);
        Vec3 at = absoluteVec(pos);
        entity.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    /** As {@link #spawn}, without the mob's goals (it does nothing of its own will; it still falls and is pushed). */
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos pos) {
        E mob = spawn(type, pos);
        mob.removeAllGoals(goal -> true);
        return mob;
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, Vec3 pos) {
        E mob = spawn(type, pos);
        mob.removeAllGoals(goal -> true);
        return mob;
    }

    public ItemEntity spawnItem(Item item, Vec3 pos) {
        Vec3 at = absoluteVec(pos);
        ItemEntity entity = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(item));
        level.addFreshEntity(entity);
        return entity;
    }

    /** The entities of the type within {@code radius} of the test-relative position. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> List<E> getEntities(EntityType<E> type, BlockPos pos, double radius) {
        Vec3 centre = absoluteVec(Vec3.atBottomCenterOf(pos));
        List<E> out = new ArrayList<>();
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(centre, centre).inflate(radius))) {
            if (e.getType() == type && e.position().distanceTo(centre) <= radius) out.add((E) e);
        }
        return out;
    }

    /** A player joined to the server on an in-memory connection (what it is sent stays there), in the given game mode. */
    public Player makeMockPlayer(GameType mode) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        // No client plays a mock player: the server moves it.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public boolean isClientAuthoritative() {
                return false;
            }
        };
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(mode);
        return player;
    }
}
