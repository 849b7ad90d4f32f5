package com.milelor.fwip.dart.behavior.absurd.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A moving block's visual + carry. The render offset goes from the cell it came
 * from to home along an ease-out curve, so it visibly skids and decelerates
 * instead of snapping. Each tick the same curve gives the exact displacement,
 * which is passed on to anything standing on the block (PISTON so motion
 * stacks). Once the motion is done the server places the real block.
 */
public final class MoonwalkSlideBlockEntity extends BlockEntity {
    /**
     * Air here means "nothing set up yet": carry() moves nothing while it is air.
     */
    BlockState moved = Blocks.AIR.defaultBlockState();
    int fromX, fromY, fromZ;   // start offset from the home cell
    long start;
    int duration = 4;
    boolean toss;                 // a return-whoosh (no carry); else a glide
    int anchorEntity = -1;        // the slider's entity - never carried

    public MoonwalkSlideBlockEntity(BlockPos pos, BlockState state) {
        super(MoonwalkDart.SLIDE_ENTITY.get(), pos, state);
    }

    /**
     * The source cell is stored as an offset from this block, so offset() shrinks it to zero.
     * Duration is clamped to at least 1 so progress() never divides by zero.
     */
    void setup(BlockState moved, BlockPos from, long start, int duration, boolean toss, int anchorEntity) {
        this.moved = moved;
        this.fromX = from.getX() - worldPosition.getX();
        this.fromY = from.getY() - worldPosition.getY();
        this.fromZ = from.getZ() - worldPosition.getZ();
        this.start = start;
        this.duration = Math.max(1, duration);
        this.toss = toss;
        this.anchorEntity = anchorEntity;
        setChanged();
    }

    public BlockState moved() {
        return moved;
    }

    public boolean toss() {
        return toss;
    }

    /** Eased progress 0->1 (ease-out cubic), interpolated for sub-tick smoothness. */
    public float progress(long gameTime, float partialTick) {
        // Elapsed time before start clamps to 0. Example: duration 4, 2 ticks in, partialTick 0
        // gives t = 0.5 and eased 1 - 0.125 = 0.875, so most of the skid is already done.
        float t = Mth.clamp((gameTime - this.start + partialTick) / this.duration, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** The render offset from home at this instant. */
    public Vec3 offset(long gameTime, float partialTick) {
        float p = progress(gameTime, partialTick);
        double remaining = 1.0 - p;
        // A toss adds an arc that is 0 at both ends and peaks at 0.6 blocks when p = 0.5.
        double lift = this.toss ? Math.sin(p * Math.PI) * 0.6 : 0.0;
        // At p = 0 this is the full start offset; at p = 1 it is zero, the home cell.
        return new Vec3(this.fromX * remaining, this.fromY * remaining + lift, this.fromZ * remaining);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, MoonwalkSlideBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        long now = level.getGameTime();
        // Carry runs before the arrival check, so the final tick's displacement is still applied
        // before the real block replaces this one.
        be.carry(level, now, false);
        // Arrival: the visible move has just completed - settle it.
        if (now >= be.start + be.duration) {
            BlockState moved = be.moved;
            // update clients + known shape + moved by piston
            level.setBlock(pos, moved, 50);
            TerrainUtil.unstick(sl, pos, level.getEntity(be.anchorEntity));
        }
    }

    static void clientTick(Level level, BlockPos pos, BlockState state, MoonwalkSlideBlockEntity be) {
        be.carry(level, level.getGameTime(), true);
    }

    /**
     * Move entities resting on the block's TOP face by this tick's displacement
     * (PISTON), so it stacks with their own motion. The client carries only the
     * local player; the server carries everything except players. Entities below
     * the top are left alone.
     */
    private void carry(Level level, long now, boolean client) {
        // A return toss carries nothing.
        if (this.toss || this.moved.isAir()) return;
        // Both ends are sampled at partialTick 0, giving exactly one tick's step. Example:
        // duration 4, fromX 2, now = start + 1 gives a = 2.0 and b = 2 * 0.421875 = 0.84375, so
        // d.x = -1.15625.
        Vec3 a = offset(now - 1, 0f);
        Vec3 b = offset(now, 0f);
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0e-8) return;   // at rest: carry nothing

        VoxelShape shape = this.moved.getCollisionShape(level, this.worldPosition);
        if (shape.isEmpty()) return;
        // The box sits at the previous tick's offset, where the riders were standing before this
        // step.
        AABB box = shape.bounds().move(this.worldPosition).move(a);  // current extents
        // A thin band from 0.05 below the top to 0.3 above it catches feet resting on, or just
        // above, the face.
        AABB top = new AABB(box.minX, box.maxY - 0.05, box.minZ, box.maxX, box.maxY + 0.3, box.maxZ);
        for (Entity e : level.getEntities((Entity) null, top,
                e -> !e.isSpectator() && !e.noPhysics && e.getId() != this.anchorEntity)) {
            boolean localPlayer = e instanceof Player p && p.isLocalPlayer();
            // On the server no entity is a local player, so every player passes this test and
            // needs the next line to exclude it.
            if (client != localPlayer) continue;        // lane split
            if (!client && e instanceof Player) continue; // client owns the local player
            if (e.getY() < box.maxY - 0.06) continue;   // only what's ON the top
            // The Y part of the step is dropped; only horizontal motion is passed to riders.
            e.move(MoverType.PISTON, new Vec3(d.x, 0, d.z));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("moved", BlockState.CODEC, this.moved);
        output.putInt("fx", this.fromX);
        output.putInt("fy", this.fromY);
        output.putInt("fz", this.fromZ);
        output.putLong("start", this.start);
        output.putInt("duration", this.duration);
        output.putBoolean("toss", this.toss);
        output.putInt("anchor", this.anchorEntity);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.moved = input.read("moved", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
        this.fromX = input.getIntOr("fx", 0);
        this.fromY = input.getIntOr("fy", 0);
        this.fromZ = input.getIntOr("fz", 0);
        this.start = input.getLongOr("start", 0L);
        // Loaded durations are clamped again, so a stored 0 cannot break progress().
        this.duration = Math.max(1, input.getIntOr("duration", 4));
        this.toss = input.getBooleanOr("toss", false);
        this.anchorEntity = input.getIntOr("anchor", -1);
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients need moved, the offset and timing to render the slide, so the full custom data
        // is sent.
        return saveCustomOnly(registries);
    }
}
