/*
 * Holds a set of ripped blocks as one moving entity and manages its whole life on the server, from
 * capture to its end. The package-private factories `terrain` and `cloud` build the piece list,
 * place the entity, absorb an optional dart and stamp `heldAt`. Each server tick compares `heldAt`
 * with game time and picks the mode's per-tick step. The chunk ends through `breakInto`, which
 * drops items, or `dissolve`, which drops none; both discard it. Clients never see `pieces`: they
 * rebuild the layout and size from the synced string through `blocks()` and the size getters.
 */
package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A ripped-out world fragment, optionally carrying a fishing dart.
 *
 * <p>Three modes, one entity:
 * <ul>
 *   <li>{@link #TERRAIN} — real terrain held on the line: no physics,
 *       trailing falling-dust and block particles of its pieces.</li>
 *   <li>{@link #CLOUD} — a flat square of cloud blocks, kept within
 *       {@code lineLength} of its anchor; it dissolves when let go.</li>
 *   <li>{@link #FALLING} — physics on: it falls and, on landing, after
 *       100 ticks or in water or lava, shatters into its block drops.</li>
 * </ul>
 *
 * <p>The block layout is synced to clients as an encoded string
 * ({@code "sx,sy,sz;x,y,z,id;..."}) and decoded lazily by {@link #blocks()}.
 */
public class RealityChunk extends Entity {
    /**
     * Mode values are stored in DATA_MODE; `setMode` also turns physics on only for FALLING.
     */
    public static final int TERRAIN = 0;
    public static final int CLOUD = 1;
    public static final int FALLING = 2;

    /**
     * One decoded block for clients, with coordinates relative to the chunk's minimum corner.
     */
    public record ClientBlock(int x, int y, int z, BlockState state) {
    }

    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(RealityChunk.class, EntityDataSerializers.INT);
    /**
     * The encoded layout. The default "1,1,1" decodes to a 1×1×1 size with no blocks.
     */
    private static final EntityDataAccessor<String> DATA_BLOCKS =
            SynchedEntityData.defineId(RealityChunk.class, EntityDataSerializers.STRING);
    /**
     * The hooked dart's offset in blocks from `corner()`. The default (0.5, 0.5, 0.5) is the
     * middle of the first block cell.
     */
    private static final EntityDataAccessor<Vector3fc> DATA_HOOK =
            SynchedEntityData.defineId(RealityChunk.class, EntityDataSerializers.VECTOR3);
    /**
     * The dart's flight direction when caught. `releaseDart` relaunches along it, and loaded
     * chunks fall back to the default straight down because it is not saved.
     */
    private static final EntityDataAccessor<Vector3fc> DATA_HOOK_DIR =
            SynchedEntityData.defineId(RealityChunk.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> DATA_HAS_DART =
            SynchedEntityData.defineId(RealityChunk.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_BARBED =
            SynchedEntityData.defineId(RealityChunk.class, EntityDataSerializers.BOOLEAN);

    /**
     * The authoritative pieces exist only on the server. They are emptied by `breakInto`, which
     * also makes `shouldBeSaved` false.
     */
    private final List<TerrainRip.Piece> pieces = new ArrayList<>();
    private ItemStack dart = ItemStack.EMPTY;
    private AbstractArrow.Pickup pickup = AbstractArrow.Pickup.DISALLOWED;
    private double dartBonus;
    private int age;
    private int fallTicks;
    /**
     * The game time of the last hold. `Long.MIN_VALUE` means never held, so `tick` converts such a
     * chunk on its first server tick.
     */
    long heldAt = Long.MIN_VALUE;
    /**
     * The anchor and line length are read only by `cloudTick`, and only while the anchor is
     * non-null.
     */
    @Nullable Vec3 anchor;
    double lineLength;
    private String decodedFrom = "";
    private List<ClientBlock> decoded = List.of();
    /**
     * The bounding-box size in blocks. `encode` sets it on the server and `blocks()` sets it from
     * the synced string.
     */
    private int sx = 1;
    private int sy = 1;
    private int sz = 1;

    public RealityChunk(final EntityType<?> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * The chunk is centred horizontally on the pieces' footprint, with its bottom at the lowest
     * piece. For example, pieces spanning x 10..12 give sx 3, a minimum of 10 and a position x of
     * 11.5.
     */
    static RealityChunk terrain(final ServerLevel level, final List<TerrainRip.Piece> pieces,
                                final @Nullable DartEntity hooked) {
        final RealityChunk c = new RealityChunk(FishingContent.CHUNK.get(), level);
        c.setMode(TERRAIN);
        c.setPieces(pieces);
        // This is called after `setPieces`, so sx and sz already hold the sizes computed by
        // `encode`.
        final BlockPos min = c.minCorner();
        c.setPos(min.getX() + c.sx / 2.0, min.getY(), min.getZ() + c.sz / 2.0);
        if (hooked != null) {
            // The hook offset is measured from the block minimum corner, which equals `corner()`
            // because the position is that corner plus half the size.
            c.takeDart(hooked, Vec3.atLowerCornerOf(min));
        }
        // Stamping the hold time keeps the first tick from treating the chunk as released.
        c.heldAt = level.getGameTime();
        return c;
    }

    static RealityChunk cloud(final ServerLevel level, final Vec3 at, final int size,
                              final @Nullable DartEntity hooked) {
        final RealityChunk c = new RealityChunk(FishingContent.CHUNK.get(), level);
        c.setMode(CLOUD);
        final List<TerrainRip.Piece> list = new ArrayList<>();
        final BlockPos base = BlockPos.containing(at);
        final BlockState cloud = FishingContent.CLOUD_CHUNK.get().defaultBlockState();
        // Java division truncates, so size 3 gives lo -1 and offsets -1..1, while size 4 gives lo
        // -1 and offsets -1..2.
        final int lo = -(size - 1) / 2;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                list.add(new TerrainRip.Piece(base.offset(lo + i, 0, lo + j), cloud));
            }
        }
        c.setPieces(list);
        c.minCorner();
        // Unlike terrain, the cloud is centred on the exact point `at`, not on the block grid, and
        // its bottom sits half a block below it.
        c.setPos(at.x, at.y - 0.5, at.z);
        // This mirrors `corner()` for the new position, so the hook offset lines up with what
        // clients compute.
        final Vec3 corner = new Vec3(at.x - c.sx / 2.0, at.y - 0.5, at.z - c.sz / 2.0);
        if (hooked != null) {
            c.takeDart(hooked, corner);
        }
        c.heldAt = level.getGameTime();
        return c;
    }

    /**
     * Moves the dart into the chunk: it keeps a one-item copy of the pickup stack, pickup rule and
     * damage bonus, syncs the hook offset and direction, then discards the dart entity.
     */
    private void takeDart(final DartEntity d, final Vec3 corner) {
        final ItemStack stack = d.getPickupItemStackOrigin().copyWithCount(1);
        this.dart = stack;
        this.pickup = d.pickup;
        this.dartBonus = d.damageBonus();
        this.entityData.set(DATA_HAS_DART, true);
        this.entityData.set(DATA_BARBED, d.isBarbed());
        final Vec3 off = d.position().subtract(corner);
        this.entityData.set(DATA_HOOK, new Vector3f((float) off.x, (float) off.y, (float) off.z));
        final Vec3 fly = FishingPhysics.dartDirection(d);
        this.entityData.set(DATA_HOOK_DIR, new Vector3f((float) fly.x, (float) fly.y, (float) fly.z));
        d.discard();
    }

    /**
     * `encode` also recomputes sx, sy and sz, so `refreshDimensions` must come after it to see the
     * new size.
     */
    private void setPieces(final List<TerrainRip.Piece> list) {
        this.pieces.clear();
        this.pieces.addAll(list);
        this.entityData.set(DATA_BLOCKS, encode());
        refreshDimensions();
    }

    /**
     * Takes the component-wise minimum, which need not be a piece itself. With no pieces it falls
     * back to the block containing the entity.
     */
    private BlockPos minCorner() {
        int x = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;
        int z = Integer.MAX_VALUE;
        for (final TerrainRip.Piece p : this.pieces) {
            x = Math.min(x, p.home().getX());
            y = Math.min(y, p.home().getY());
            z = Math.min(z, p.home().getZ());
        }
        return this.pieces.isEmpty() ? BlockPos.containing(position()) : new BlockPos(x, y, z);
    }

    /**
     * For example, pieces at (5,64,5) and (6,65,5) give the minimum (5,64,5) and the string
     * "2,2,1;0,0,0,id;1,1,0,id". As a side effect, the size fields are set from the largest
     * relative offset plus one, at least 1 each.
     */
    private String encode() {
        final BlockPos min = minCorner();
        int mx = 0;
        int my = 0;
        int mz = 0;
        final StringBuilder b = new StringBuilder();
        for (final TerrainRip.Piece p : this.pieces) {
            final int x = p.home().getX() - min.getX();
            final int y = p.home().getY() - min.getY();
            final int z = p.home().getZ() - min.getZ();
            mx = Math.max(mx, x + 1);
            my = Math.max(my, y + 1);
            mz = Math.max(mz, z + 1);
            b.append(';').append(x).append(',').append(y).append(',').append(z).append(',')
                    .append(Block.getId(p.state()));
        }
        this.sx = Math.max(1, mx);
        this.sy = Math.max(1, my);
        this.sz = Math.max(1, mz);
        return this.sx + "," + this.sy + "," + this.sz + b;
    }

    /**
     * Re-decodes only when the synced string changed since the last call. Malformed data yields an
     * empty list, though any sizes already parsed before the error stay set.
     */
    public List<ClientBlock> blocks() {
        final String s = this.entityData.get(DATA_BLOCKS);
        if (!s.equals(this.decodedFrom)) {
            this.decodedFrom = s;
            final List<ClientBlock> out = new ArrayList<>();
            try {
                final String[] parts = s.split(";");
                final String[] size = parts[0].split(",");
                this.sx = Integer.parseInt(size[0]);
                this.sy = Integer.parseInt(size[1]);
                this.sz = Integer.parseInt(size[2]);
                for (int i = 1; i < parts.length; i++) {
                    final String[] q = parts[i].split(",");
                    out.add(new ClientBlock(Integer.parseInt(q[0]), Integer.parseInt(q[1]),
                            Integer.parseInt(q[2]), Block.stateById(Integer.parseInt(q[3]))));
                }
            } catch (final RuntimeException ex) {
                out.clear();
            }
            this.decoded = List.copyOf(out);
        }
        return this.decoded;
    }

    /**
     * Each size getter calls `blocks()` first, so on clients the size follows the latest synced
     * string.
     */
    public int sizeX() {
        blocks();
        return this.sx;
    }

    public int sizeY() {
        blocks();
        return this.sy;
    }

    public int sizeZ() {
        blocks();
        return this.sz;
    }

    public int mode() {
        return this.entityData.get(DATA_MODE);
    }

    void setMode(final int mode) {
        this.entityData.set(DATA_MODE, mode);
        this.noPhysics = mode != FALLING;
    }

    public boolean hasDart() {
        return this.entityData.get(DATA_HAS_DART);
    }

    public boolean dartBarbed() {
        return this.entityData.get(DATA_BARBED);
    }

    public Vector3fc hookOffset() {
        return this.entityData.get(DATA_HOOK);
    }

    public Vector3fc hookDirection() {
        return this.entityData.get(DATA_HOOK_DIR);
    }

    /**
     * Returns the interpolated minimum corner: the horizontal centre minus half the size, with y
     * at the bottom.
     */
    public Vec3 corner(final float partialTick) {
        final Vec3 p = getPosition(partialTick);
        return new Vec3(p.x - sizeX() / 2.0, p.y, p.z - sizeZ() / 2.0);
    }

    public Vec3 hookPoint(final float partialTick) {
        final Vector3fc h = hookOffset();
        return corner(partialTick).add(h.x(), h.y(), h.z());
    }

    /**
     * Returns the middle of the bounding box; the position is bottom-centre, so it adds half the
     * height.
     */
    public Vec3 centre() {
        return position().add(0.0, sizeY() / 2.0, 0.0);
    }

    /**
     * The server counts real pieces; clients have none, so they count the decoded blocks instead.
     */
    public int pieceCount() {
        return this.pieces.isEmpty() ? blocks().size() : this.pieces.size();
    }

    List<TerrainRip.Piece> pieces() {
        return List.copyOf(this.pieces);
    }

    /**
     * These defaults describe a plain 1×1×1 terrain chunk with no dart.
     */
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(DATA_MODE, TERRAIN);
        builder.define(DATA_BLOCKS, "1,1,1");
        builder.define(DATA_HOOK, new Vector3f(0.5F, 0.5F, 0.5F));
        builder.define(DATA_HOOK_DIR, new Vector3f(0.0F, -1.0F, 0.0F));
        builder.define(DATA_HAS_DART, false);
        builder.define(DATA_BARBED, false);
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A new layout changes the size, so clients refresh their bounding box.
        if (DATA_BLOCKS.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(final Pose pose) {
        // The footprint is square, using the larger horizontal extent, with each dimension at
        // least 0.5.
        final float w = Math.max(sizeX(), sizeZ());
        return EntityDimensions.scalable(Math.max(0.5F, w), Math.max(0.5F, sizeY()));
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour runs on the server; on clients `clientTick` does nothing.
        if (level() instanceof ServerLevel level) {
            this.age++;
            final int mode = mode();
            // Not held for more than 5 ticks: clouds dissolve, terrain starts falling.
            if (mode != FALLING && (this.heldAt == Long.MIN_VALUE || level.getGameTime() - this.heldAt > 5)) {
                if (mode == CLOUD) {
                    dissolve(level, true);
                } else {
                    setMode(FALLING);
                }
                // After a mode change the new mode's step starts on the next tick.
                return;
            }
            switch (mode) {
                case TERRAIN -> trail(level);
                case CLOUD -> cloudTick(level);
                case FALLING -> fallTick(level);
                default -> {
                }
            }
            return;
        }
        clientTick();
    }

    private void clientTick() {
    }

    /**
     * Each tick one random piece sets the particle state: dust falls every tick, and block
     * fragments fall every third tick of age.
     */
    private void trail(final ServerLevel level) {
        if (this.pieces.isEmpty()) {
            return;
        }
        final RandomSource r = FwipRandom.get(level);
        final TerrainRip.Piece p = this.pieces.get(r.nextInt(this.pieces.size()));
        final Vec3 c = centre();
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, p.state()),
                c.x, c.y - sizeY() * 0.4, c.z, 3, sizeX() * 0.3, 0.1, sizeZ() * 0.3, 0.0);
        if (this.age % 3 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, p.state()),
                    c.x, c.y - sizeY() * 0.5, c.z, 2, sizeX() * 0.3, 0.05, sizeZ() * 0.3, 0.02);
        }
    }

    /**
     * Blends velocity toward a desired velocity aimed at the target, whose length is min(speed,
     * dist) so it never overshoots. For example, speed 0.5 at distance 0.2 wants 0.2. `steer` sets
     * the blend, and the move uses `setPos`, so it ignores collisions.
     */
    void flyToward(final Vec3 target, final double speed, final double steer) {
        final Vec3 c = centre();
        final Vec3 to = target.subtract(c);
        final double dist = to.length();
        final Vec3 want = dist < 1.0E-4 ? Vec3.ZERO : to.scale(Math.min(speed, dist) / dist);
        Vec3 v = getDeltaMovement();
        v = v.add(want.subtract(v).scale(steer));
        setDeltaMovement(v);
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
    }

    private void cloudTick(final ServerLevel level) {
        // Beyond the line length, pull toward the anchor by at most 0.8 blocks per tick.
        if (this.anchor != null) {
            final Vec3 c = centre();
            final Vec3 to = this.anchor.subtract(c);
            final double d = to.length();
            if (d > this.lineLength && d > 1.0E-4) {
                // For example, with line length 4 and distance 4.5 the step is 0.5, which puts the
                // chunk exactly at line length; larger gaps close by 0.8 per tick.
                final double step = Math.min(d - this.lineLength, 0.8);
                final Vec3 move = to.scale(step / d);
                setPos(getX() + move.x, getY() + move.y, getZ() + move.z);
            }
        }
        if (this.age % 4 == 0) {
            final Vec3 c = centre();
            level.sendParticles(FishingContent.CLOUD_WISP.get(),
                    c.x, c.y, c.z, 1, sizeX() * 0.35, 0.2, sizeZ() * 0.35, 0.005);
        }
    }

    /**
     * Gravity of 0.04 with 0.98 drag is applied, and `move` handles collisions. The first two
     * ticks ignore ground contact, so a chunk already touching ground does not shatter at once.
     */
    private void fallTick(final ServerLevel level) {
        this.fallTicks++;
        Vec3 v = getDeltaMovement().scale(0.98).add(0.0, -0.04, 0.0);
        setDeltaMovement(v);
        move(MoverType.SELF, v);
        if ((this.fallTicks > 2 && (onGround() || this.horizontalCollision))
                || this.fallTicks > 100 || isInWater() || isInLava()) {
            // A fall breaks at the chunk's own block position and with no breaker.
            breakInto(level, position(), null, BlockPos.containing(position()));
        }
    }

    /**
     * Shatter into blocks: each piece's drops (computed at its home
     * position) pop out at {@code dropPos}, with particles and up to
     * four break sounds; a pickup-allowed dart drops as an item too.
     */
    void breakInto(final ServerLevel level, final Vec3 at, final @Nullable Entity breaker,
                   final BlockPos dropPos) {
        // This guard stops a chunk that has already broken or dissolved from dropping its items
        // twice.
        if (isRemoved()) {
            return;
        }
        final RandomSource r = FwipRandom.get(level);
        int sounds = 0;
        for (final TerrainRip.Piece p : this.pieces) {
            // Drops use no block entity and an empty tool, with only the optional breaker as
            // context.
            for (final ItemStack s : Block.getDrops(p.state(), level, p.home(), null, breaker,
                    ItemStack.EMPTY)) {
                Block.popResource(level, dropPos, s);
            }
            p.state().spawnAfterBreak(level, dropPos, ItemStack.EMPTY, true);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, p.state()),
                    at.x, at.y + 0.4, at.z, 12, 0.4, 0.3, 0.4, 0.08);
            // Only the first four pieces play their break sound, which limits sound spam from
            // large chunks.
            if (sounds++ < 4) {
                final SoundType st = p.state().getSoundType();
                level.playSound(null, at.x, at.y, at.z, st.getBreakSound(), SoundSource.BLOCKS,
                        (st.getVolume() + 1.0F) / 2.0F,
                        st.getPitch() * (0.8F + r.nextFloat() * 0.1F));
            }
        }
        level.playSound(null, at.x, at.y, at.z, FishingSounds.CHUNK_BREAK.get(),
                SoundSource.BLOCKS, 0.9F, 0.9F + r.nextFloat() * 0.2F);
        // A dart that may not be picked up is lost with the chunk.
        if (!this.dart.isEmpty() && this.pickup == AbstractArrow.Pickup.ALLOWED) {
            Block.popResource(level, dropPos, this.dart.copy());
        }
        this.dart = ItemStack.EMPTY;
        this.pieces.clear();
        discard();
    }

    /** Puff the chunk away; drops no blocks, optionally releases the dart as a projectile. */
    void dissolve(final ServerLevel level, final boolean dropDart) {
        // The same removal guard applies here: calling it again is a no-op.
        if (isRemoved()) {
            return;
        }
        final Vec3 c = centre();
        level.sendParticles(FishingContent.CLOUD_WISP.get(),
                c.x, c.y, c.z, 24, sizeX() * 0.4, 0.3, sizeZ() * 0.4, 0.02);
        level.playSound(null, c.x, c.y, c.z, FishingSounds.CLOUD_PUFF.get(),
                SoundSource.NEUTRAL, 0.8F, 1.0F);
        // Without `dropDart`, the dart stack is discarded along with the chunk.
        if (dropDart) {
            releaseDart(level);
        }
        discard();
    }

    /**
     * Spawns a new dart at the current hook point, drifting at 0.05 blocks per tick along the
     * stored direction. Clearing the synced flag tells clients the dart is gone.
     */
    void releaseDart(final ServerLevel level) {
        if (this.dart.isEmpty()) {
            return;
        }
        final Vec3 at = hookPoint(1.0F);
        final DartEntity d = new DartEntity(level, at.x, at.y, at.z, this.dart.copy());
        d.pickup = this.pickup;
        d.setDamageBonus(this.dartBonus);
        final Vector3fc dir = hookDirection();
        d.setDeltaMovement(dir.x() * 0.05, dir.y() * 0.05, dir.z() * 0.05);
        level.addFreshEntity(d);
        this.dart = ItemStack.EMPTY;
        this.entityData.set(DATA_HAS_DART, false);
    }

    /** Drop the dart as an item at {@code pos} if it may be picked up, then forget it. */
    void dropDartAt(final ServerLevel level, final BlockPos pos) {
        // Unlike `releaseDart`, this yields an item rather than a projectile, and nothing happens
        // when the stack is empty.
        if (!this.dart.isEmpty() && this.pickup == AbstractArrow.Pickup.ALLOWED) {
            Block.popResource(level, pos, this.dart.copy());
        }
        this.dart = ItemStack.EMPTY;
        this.entityData.set(DATA_HAS_DART, false);
    }

    /**
     * Release the chunk: clouds dissolve and release their dart;
     * terrain releases its dart and starts falling.
     */
    void letGo(final ServerLevel level) {
        // A FALLING chunk is already released, so it is left unchanged.
        if (mode() == CLOUD) {
            dissolve(level, true);
        } else if (mode() == TERRAIN) {
            releaseDart(level);
            setMode(FALLING);
            // Halving the velocity keeps a sudden release from flinging the chunk far.
            setDeltaMovement(getDeltaMovement().scale(0.5));
        }
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // The chunk cannot be damaged; it ends only through `breakInto` or `dissolve`.
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    /**
     * The chunk cannot be targeted, pushed, collided with, moved by pistons or sent through
     * portals.
     */
    public boolean canBeCollidedWith(final @Nullable Entity other) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    public boolean canUsePortal(final boolean allowPassengers) {
        return false;
    }

    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    /**
     * A chunk with no pieces is not saved either, which covers broken chunks and clients.
     */
    @Override
    public boolean shouldBeSaved() {
        // Clouds are never saved.
        return mode() != CLOUD && !this.pieces.isEmpty() && super.shouldBeSaved();
    }

    /**
     * Stores each piece's absolute home and state, plus the dart data and hook offset. The hook
     * direction is not stored, and the saved mode is not read back.
     */
    protected void addAdditionalSaveData(final ValueOutput output) {
        output.putInt("mode", mode());
        final ValueOutput.ValueOutputList list = output.childrenList("pieces");
        for (final TerrainRip.Piece p : this.pieces) {
            final ValueOutput c = list.addChild();
            c.store("pos", BlockPos.CODEC, p.home());
            c.store("state", BlockState.CODEC, p.state());
        }
        if (!this.dart.isEmpty()) {
            output.store("dart", ItemStack.CODEC, this.dart);
        }
        output.putString("pickup", this.pickup.name());
        output.putDouble("dart_bonus", this.dartBonus);
        final Vector3fc h = hookOffset();
        output.putFloat("hook_x", h.x());
        output.putFloat("hook_y", h.y());
        output.putFloat("hook_z", h.z());
    }

    /**
     * Rebuilds the pieces and skips any entry missing its position or state. It then re-encodes
     * the synced layout, which also resets the size fields.
     */
    protected void readAdditionalSaveData(final ValueInput input) {
        this.pieces.clear();
        for (final ValueInput c : input.childrenListOrEmpty("pieces")) {
            final Optional<BlockPos> pos = c.read("pos", BlockPos.CODEC);
            final Optional<BlockState> state = c.read("state", BlockState.CODEC);
            if (pos.isPresent() && state.isPresent()) {
                this.pieces.add(new TerrainRip.Piece(pos.get(), state.get()));
            }
        }
        this.entityData.set(DATA_BLOCKS, encode());
        this.dart = input.read("dart", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        this.entityData.set(DATA_HAS_DART, !this.dart.isEmpty());
        try {
            // An unknown or missing pickup name falls back to DISALLOWED.
            this.pickup = AbstractArrow.Pickup.valueOf(input.getStringOr("pickup", "DISALLOWED"));
        } catch (final IllegalArgumentException ex) {
            this.pickup = AbstractArrow.Pickup.DISALLOWED;
        }
        this.dartBonus = input.getDoubleOr("dart_bonus", 0.0);
        this.entityData.set(DATA_HOOK, new Vector3f(
                input.getFloatOr("hook_x", 0.5F), input.getFloatOr("hook_y", 0.5F),
                input.getFloatOr("hook_z", 0.5F)));
        // A loaded chunk is no longer held: it always falls.
        setMode(FALLING);
        // `encode` changed the size without going through `setPieces`, so the bounding box is
        // refreshed here.
        refreshDimensions();
    }

    /** Does this chunk still carry a recoverable dart? */
    boolean carriesDart() {
        // Reads the server-side stack, not the synced flag behind `hasDart`.
        return !this.dart.isEmpty();
    }
}
