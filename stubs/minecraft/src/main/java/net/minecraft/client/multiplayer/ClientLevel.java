// Stand-in for Minecraft's ClientLevel: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import org.jspecify.annotations.Nullable;

/** The level as the client holds it: the entities the server sent (and the local player), time, light, sky flash. */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Queue<Runnable> lightUpdateQueue = new ArrayDeque<>();
    private final CardinalLighting cardinalLighting;
    private @Nullable LevelExtractor levelExtractor;
    private int skyFlashTime;
    private final List<Fireworks> fireworks = new ArrayList<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    private final RegistryAccess registryAccess;
    /** Each chunk's ground column as the server sent it, from the level's bottom up; air above it and elsewhere. */
    private final Map<Long, List<BlockState>> grounds = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
            CardinalLighting cardinalLighting) {
        super(dimension, dimensionType, true);
        this.registryAccess = registryAccess;
        this.cardinalLighting = cardinalLighting;
    }

    @Override
    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    /** Adds or replaces the entity under its id, among the level's entities (where getEntity finds it). */
    public void addEntity(Entity entity) {
        Entity old = getEntity(entity.getId());
        if (old != null && old != entity) old.setRemoved(Entity.RemovalReason.DISCARDED);
        this.entities.put(entity.getId(), entity);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                entities.remove(entity.getId(), entity);
            }
        });
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** The block entities of the blocks the server sent, for the frame's level pass. */
    public Iterable<BlockEntity> blockEntitiesForRendering() {
        return this.blockEntities.values();
    }

    public CardinalLighting cardinalLighting() {
        return this.cardinalLighting;
    }

    public void setSkyFlashTime(int ticks) {
        this.skyFlashTime = ticks;
    }

    public void queueLightUpdate(Runnable update) {
        this.lightUpdateQueue.add(update);
    }

    /** The colour the resolver reads off the biome at the position. */
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(this.getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    @Override
    protected BlockState groundState(BlockPos pos) {
        List<BlockState> ground = this.grounds.get(ChunkPos.pack(pos));
        int i = pos.getY() - getMinY();
        return ground != null && i >= 0 && i < ground.size() ? ground.get(i) : Blocks.AIR.defaultBlockState();
    }

    /** A chunk the server sent: its ground and the blocks set in it replace what the client held there. */
    public void replaceChunk(int chunkX, int chunkZ, List<BlockState> ground, Map<BlockPos, BlockState> set) {
        this.grounds.put(ChunkPos.pack(chunkX, chunkZ), ground);
        for (BlockPos pos : List.copyOf(this.blocks.keySet())) {
            if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ && !set.containsKey(pos)) {
                setServerVerifiedBlockState(pos, groundState(pos), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        set.forEach((pos, state) -> setServerVerifiedBlockState(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));
    }

    /** A block as the server has it (no neighbour updates follow with these flags). */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        setBlock(pos, state, flags);
    }

    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) entity.setRemoved(reason);
    }

    /** The server's game time, as its time packet tells it. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** A firework burst shown at a position; kept in the list of bursts since no particles are drawn. */
    public record Fireworks(double x, double y, double z, double xd, double yd, double zd,
            List<FireworkExplosion> explosions, boolean trail) {
    }

    public void createFireworks(double x, double y, double z, double xd, double yd, double zd,
            List<FireworkExplosion> explosions, boolean trail) {
        this.fireworks.add(new Fireworks(x, y, z, xd, yd, zd, List.copyOf(explosions), trail));
    }

    public List<Fireworks> fireworks() {
        return this.fireworks;
    }

    /**
     * Ticks every entity the client holds, riders after their vehicle (their timers, item use and the mods' client
     * hooks run); each stays where the server's packets put it, but for the client's own player, which the client
     * moves.
     */
    public void tickEntities() {
        for (Entity entity : List.copyOf(this.entities.values())) {
            if (!entity.isRemoved() && !entity.isPassenger()) tickStayingPut(entity);
        }
    }

    private void tickStayingPut(Entity entity) {
        net.minecraft.world.phys.Vec3 at = entity.position();
        if (entity.isPassenger()) {
            entity.rideTick();
        } else {
            entity.tick();
        }
        if (!entity.isPassenger() && !entity.isLocalInstanceAuthoritative() && !entity.position().equals(at)) {
            entity.setPos(at);
        }
        for (Entity rider : entity.getPassengers()) {
            if (!rider.isRemoved() && rider.level() == this) tickStayingPut(rider);
        }
    }

    /** Advances the game time, runs the queued light updates and counts the sky flash down. */
    public void tick() {
        this.gameTime++;
        while (!this.lightUpdateQueue.isEmpty()) this.lightUpdateQueue.poll().run();
        if (this.skyFlashTime > 0) this.skyFlashTime--;
    }
}
