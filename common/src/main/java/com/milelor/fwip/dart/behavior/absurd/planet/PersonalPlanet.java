package com.milelor.fwip.dart.behavior.absurd.planet;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.behavior.movement.Movement1;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ComparatorMode;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A planet rolled up from the world around its host.
 *
 * <p>The shell is a voxel grid — one {@link PlanetBlock} per cell, slotted into a dense array by
 * integer coordinate so ray casts and lookups are O(1). The entity itself sits a boxHalf below the
 * true centre, so its box is centred on the body.
 */
public class PersonalPlanet extends Entity implements TemporaryEntity {

	/**
	 * Phase values live in the synced PHASE byte and rise FORMING, PLANET, HOMECOMING;
	 * beginHomecoming can jump straight from FORMING. The host's visual value is the phase plus
	 * one, so it is never 0.
	 */
	public static final int FORMING = 0;
	public static final int PLANET = 1;
	public static final int HOMECOMING = 2;

	// Weather bits stored in WEATHER: the low two bits are the weather shown; the snow bit marks
	// precipitation falling as snow.
	public static final int CLEAR = 0;
	/**
	 * The shown weather fills the low two bits and SNOW_BIT sits above them, so (w & 3) recovers
	 * it. For example, thunder with snow is 2 | 4 = 6.
	 */
	public static final int RAIN = 1;
	public static final int THUNDER = 2;
	public static final int SNOW_BIT = 4;

	/* ─── synced state ─── */

	private static final EntityDataAccessor<Integer> HOST = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Byte> PHASE = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Integer> START = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PHASE_START = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Quaternionfc> ROT = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.QUATERNION);
	private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> CELL = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> FORM_END = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> HALF = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.INT);
	// Two-part centre transport: an integer origin plus a small float offset. The origin re-bases
	// whenever the centre drifts more than 64 blocks from it.
	private static final EntityDataAccessor<BlockPos> ORIGIN = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Vector3fc> OFFSET = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Byte> WEATHER = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.BYTE);
	/** Tick, counted from the homecoming start, by which every returning block has arrived. */
	private static final EntityDataAccessor<Integer> HOME_END = SynchedEntityData.defineId(PersonalPlanet.class, EntityDataSerializers.INT);

	/** The {@code DartDataManager} visual id that switches the host into the planet render. */
	public static final String VISUAL = "fwip:planet";

	/** Client-registered renderer, invoked after {@link #clientRefresh()} updates the pose. */
	public static @Nullable Consumer<PersonalPlanet> clientTick;
	/** Client-registered release hook, invoked from {@link #remove} on the client. */
	public static @Nullable Consumer<PersonalPlanet> clientRemoved;

	/* ─── the shell ─── */

	/** Every block of the planet, present or not. */
	public final List<PlanetBlock> blocks = new ArrayList<>();

	/** Dense grid of the shell cells by integer coordinate. Never null — a planet without blocks holds an empty grid. */
	private PlanetGrid grid = PlanetGrid.empty();
	/** Which block indices are currently written into {@link #grid}. */
	private final BitSet applied = new BitSet();

	/* ─── motion ─── */

	private final Quaternionf rot = new Quaternionf();
	private final Quaternionf rotO = new Quaternionf();
	/**
	 * m and mo hold the current and previous rotation as row-major 3x3 arrays, written by fill.
	 */
	private final double[] m = new double[9];
	private final double[] mo = new double[9];
	private double cx, cy, cz, pcx, pcy, pcz;
	private boolean centreKnown;
	/** Game tick of the last client pose refresh, so repeat calls within one tick are skipped. */
	private long refreshedAt = Long.MIN_VALUE;

	/** Bumped whenever the block list changes, so the client renderer knows when to rebuild. */
	public int blocksVersion;

	/** Renderer-owned per-planet memory, created lazily by the client renderer. */
	public @Nullable Object clientData;

	/** Peel and land schedules: block-list indices sorted by tick. */
	private int[] byPeel = new int[0];
	private int[] byLand = new int[0];
	/** Highest origin y per world column (x,z), used to set entities down on the shell's footprint. */
	private final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
	/** The {@link #blocksVersion} the schedules were last built for. */
	private int scheduleVersion = -1;

	/* ─── server-only state ─── */

	private @Nullable LivingEntity host;
	private @Nullable UUID shooter;
	private @Nullable UUID handle;

	private final PlanetMotion motion = new PlanetMotion();
	private double hostStartX, hostStartY, hostStartZ;
	private double coreX, coreY, coreZ;

	/** Next free block index, for placed blocks. */
	private int nextIndex;
	private boolean ended;

	/** Distance rolled, in cells, since the last roll sound. */
	private double rollDistance;

	/** gameTime the homecoming started. */
	private long homeStart;

	/**
	 * These are forward-only cursors into byPeel, byLand and byArrive. setup resets the first two
	 * and beginHomecoming resets the third; nothing else moves them back.
	 */
	private int peelCursor, landCursor, arriveCursor;
	/** Block indices of the returning blocks, sorted by arrive tick. */
	private int[] byArrive = new int[0];
	/** The build schedule, kept for the homecoming flights. */
	private int[] buildOrder = new int[0];
	/** block index → the item stack a placed block came from. */
	private final Map<Integer, ItemStack> placedItems = new HashMap<>();
	/** block index → the crater hole a placed block is bound to. */
	private final Map<Integer, BlockPos> placedHome = new HashMap<>();
	/** Free crater holes a placed block can take over. */
	private final List<BlockPos> holes = new ArrayList<>();
	/** Server-side block entities held live for open containers only; block index → entity. */
	private final Map<Integer, BlockEntity> live = new HashMap<>();
	/** Survival mining progress: player → {cell index, gameTime at start}. */
	private final Map<UUID, long[]> mining = new HashMap<>();
	/** Button index → gameTime its press pops. */
	private final Map<Integer, Long> buttons = new HashMap<>();
	/** Entities held on the shell's footprint during the homecoming → their hold position. */
	private final Map<Entity, double[]> setDown = new IdentityHashMap<>();
	/** A full sync is due — cleared by {@link #flushSync}. */
	private boolean syncAll;
	/** Block indices with un-broadcast changes; flushed once per tick into one packet per tracker. */
	private final IntOpenHashSet dirty = new IntOpenHashSet();

	/* ─── the planet's own weather clock ─── */

	private int ownWeather = PersonalPlanet.CLEAR;
	private long ownWeatherUntil;
	private long nextLightning;

	public PersonalPlanet(EntityType<?> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		// The MIN_VALUE default lets columnTop report an unknown column and lets Math.max in
		// computeSchedule seed a column on its first origin.
		this.columnTop.defaultReturnValue(Integer.MIN_VALUE);
		// Fill the matrices at once so toWorld and toLocal work with the identity rotation before
		// the first tick.
		refreshMatrices();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(HOST, -1);
		builder.define(PHASE, (byte) FORMING);
		builder.define(START, 0);
		builder.define(PHASE_START, 0);
		builder.define(RADIUS, 0.1f);
		builder.define(ROT, new Quaternionf());
		builder.define(SEED, 0);
		builder.define(CELL, 0.0125f);
		builder.define(FORM_END, 40);
		builder.define(HALF, 1);
		builder.define(ORIGIN, BlockPos.ZERO);
		builder.define(OFFSET, new Vector3f());
		builder.define(WEATHER, (byte) 0);
		builder.define(HOME_END, 0);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// The box size depends on HALF and CELL, so a change to either must refresh the
		// dimensions.
		if (HALF.equals(key) || CELL.equals(key)) {
			this.refreshDimensions();
		}
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Independent of rotation: the box follows the centre, never where the body points.
		float s = (float) (2.0 * this.boxHalf());
		// For example, half 10 and cell 0.0125 give boxHalf (10 + 1) * 0.0125 = 0.1375, so the box
		// is 0.275 on each side.
		return EntityDimensions.fixed(s, s);
	}

	/* ─── synced reads ─── */

	public int hostId() { return this.entityData.get(HOST); }
	public int phase() { return this.entityData.get(PHASE); }
	public int startTime() { return this.entityData.get(START); }
	public int phaseStart() { return this.entityData.get(PHASE_START); }
	public int formEnd() { return this.entityData.get(FORM_END); }
	public int homeEnd() { return this.entityData.get(HOME_END); }

	/** The rolling sphere's physical radius. */
	public double radius() { return this.entityData.get(RADIUS); }

	public double cellSize() { return this.entityData.get(CELL); }
	public int half() { return this.entityData.get(HALF); }

	/** Half-extent of the entity box: (half+1) cells. */
	public double boxHalf() { return (this.half() + 1) * this.cellSize(); }

	public int seed() { return this.entityData.get(SEED); }

	public int weather() { return this.entityData.get(WEATHER); }

	public PlanetGrid grid() { return this.grid; }

	public @Nullable LivingEntity host() {
		if (this.host != null) return this.host;
		// The host field is set only by setup on the server, so clients always resolve the host
		// from the synced id.
		return this.level().getEntity(this.hostId()) instanceof LivingEntity l ? l : null;
	}

	/** Contact cushion around the shell, in world units. */
	public double cushion() {
		PersonalPlanetDart d = PersonalPlanetDart.get();
		// The setting counts cells, with 4 when no dart is loaded. With cell 0.0125 the cushion is
		// 4 * 0.0125 = 0.05 world units.
		return (d == null ? 4.0 : d.cushion.d()) * this.cellSize();
	}

	/** Height of the ground (fluid surface or collision top) a few blocks under the planet, never above
	 *  the cushioned bottom of the sphere; the bottom itself when nothing is found. */
	public double groundBelow() {
		double bottom = this.centerY() - this.radius() - this.cushion();
		BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
		// The +0.2 lets a surface just above the cushioned bottom still be found. The scan covers
		// five blocks of the column under the centre, from top down to top - 4.
		int top = Mth.floor(bottom + 0.2);
		for (int y = top; y >= top - 4; y--) {
			cur.set(Mth.floor(this.centerX()), y, Mth.floor(this.centerZ()));
			BlockState s = this.level().getBlockState(cur);
			if (!s.getFluidState().isEmpty()) {
				return Math.min(bottom, y + s.getFluidState().getHeight(this.level(), cur));
			}
			VoxelShape shape = s.getCollisionShape(this.level(), cur, CollisionContext.empty());
			if (!shape.isEmpty()) return Math.min(bottom, y + shape.max(Direction.Axis.Y));
		}
		return bottom;
	}

	/** Radius of the core ball: half the host's larger dimension, kept between half a cell and one cell
	 *  inside the radius. */
	public double coreBall() {
		LivingEntity h = this.host();
		double r = h != null ? Math.max(h.getBbHeight(), h.getBbWidth()) * 0.5 : this.cellSize();
		// For example, a host 1.8 tall with radius 2 and cell 0.5 gives r = 0.9, which is then
		// kept within [0.25, 1.5].
		return Math.max(this.cellSize() * 0.5, Math.min(r, this.radius() - this.cellSize()));
	}

	/* ─── duration math, shared by server and client ─── */

	/** Ticks since launch. */
	public float age(float partialTick) {
		// START is synced as an int, so game time is cut to an int before subtracting, and both
		// sides then agree.
		return (int) this.level().getGameTime() - this.startTime() + partialTick;
	}

	/** Ticks since the current phase began. */
	public float phaseAge(float partialTick) {
		return (int) this.level().getGameTime() - this.phaseStart() + partialTick;
	}

	/** Logical centre of the planet. */
	public Vec3 center() { return new Vec3(this.cx, this.cy, this.cz); }

	public double centerX() { return this.cx; }
	public double centerY() { return this.cy; }
	public double centerZ() { return this.cz; }
	public double centerXO() { return this.pcx; }
	public double centerYO() { return this.pcy; }
	public double centerZO() { return this.pcz; }

	public Quaternionf rotation(Quaternionf dest) { return dest.set(this.rot); }
	public Quaternionf rotationO(Quaternionf dest) { return dest.set(this.rotO); }

	private void refreshMatrices() {
		fill(this.rot, this.m);
		fill(this.rotO, this.mo);
	}

	/**
	 * JOML's mXY field is column X, row Y, so out is filled row by row. toWorld then multiplies by
	 * the matrix, and the inverse transforms multiply by its transpose.
	 */
	private static void fill(Quaternionf q, double[] out) {
		Matrix3f mat = q.get(new Matrix3f());
		out[0] = mat.m00; out[1] = mat.m10; out[2] = mat.m20;
		out[3] = mat.m01; out[4] = mat.m11; out[5] = mat.m21;
		out[6] = mat.m02; out[7] = mat.m12; out[8] = mat.m22;
	}

	public double[] matrix(boolean previous) { return previous ? this.mo : this.m; }

	/* ─── coordinates ─── */

	public Vec3 toWorld(double lx, double ly, double lz) {
		double[] e = this.m;
		return new Vec3(this.cx + e[0] * lx + e[1] * ly + e[2] * lz,
				this.cy + e[3] * lx + e[4] * ly + e[5] * lz,
				this.cz + e[6] * lx + e[7] * ly + e[8] * lz);
	}

	public Vec3 toLocal(double wx, double wy, double wz) {
		// A rotation's inverse is its transpose, so the matrix is read by columns here.
		double dx = wx - this.cx, dy = wy - this.cy, dz = wz - this.cz;
		double[] e = this.m;
		return new Vec3(e[0] * dx + e[3] * dy + e[6] * dz,
				e[1] * dx + e[4] * dy + e[7] * dz,
				e[2] * dx + e[5] * dy + e[8] * dz);
	}

	public Vec3 dirToLocal(double dx, double dy, double dz) {
		double[] e = this.m;
		return new Vec3(e[0] * dx + e[3] * dy + e[6] * dz,
				e[1] * dx + e[4] * dy + e[7] * dz,
				e[2] * dx + e[5] * dy + e[8] * dz);
	}

	public Vec3 dirToWorld(double lx, double ly, double lz) {
		double[] e = this.m;
		return new Vec3(e[0] * lx + e[1] * ly + e[2] * lz,
				e[3] * lx + e[4] * ly + e[5] * lz,
				e[6] * lx + e[7] * ly + e[8] * lz);
	}

	public Vec3 toWorldPrevious(double lx, double ly, double lz) {
		double[] e = this.mo;
		return new Vec3(this.pcx + e[0] * lx + e[1] * ly + e[2] * lz,
				this.pcy + e[3] * lx + e[4] * ly + e[5] * lz,
				this.pcz + e[6] * lx + e[7] * ly + e[8] * lz);
	}

	public Vec3 toLocalPrevious(double wx, double wy, double wz) {
		double dx = wx - this.pcx, dy = wy - this.pcy, dz = wz - this.pcz;
		double[] e = this.mo;
		return new Vec3(e[0] * dx + e[3] * dy + e[6] * dz,
				e[1] * dx + e[4] * dy + e[7] * dz,
				e[2] * dx + e[5] * dy + e[8] * dz);
	}

	/** A cell's current world position. */
	public Vec3 cellWorld(int idx) {
		return this.toWorld(this.grid.cx(idx), this.grid.cy(idx), this.grid.cz(idx));
	}

	/** A block's current world position, from its integer coordinate. */
	public Vec3 blockWorld(PlanetBlock b) {
		double c = this.cellSize();
		return this.toWorld(b.x * c, b.y * c, b.z * c);
	}

	/** Cast a world-space ray through the local grid; {@code collider} limits hits to colliding cells. */
	public PlanetGrid.@Nullable Hit clipLocal(Vec3 from, Vec3 to, boolean collider) {
		Vec3 a = this.toLocal(from.x, from.y, from.z);
		Vec3 b = this.toLocal(to.x, to.y, to.z);
		return this.grid.clip(a.x, a.y, a.z, b.x, b.y, b.z, collider);
	}

	/** Same, as a world point; empty {@link Optional} if the ray passed clean through. */
	public Optional<Vec3> clip(Vec3 from, Vec3 to, boolean collider) {
		PlanetGrid.Hit h = this.clipLocal(from, to, collider);
		return h == null ? Optional.empty() : Optional.of(this.toWorld(h.x(), h.y(), h.z()));
	}

	/** Highest origin y recorded for world column (x,z), or {@link Integer#MIN_VALUE} if none. */
	public int columnTop(int x, int z) {
		return this.columnTop.get(BlockPos.asLong(x, 0, z));
	}

	/** Whether a block belongs in the shell right now, judged from its tick stamps. */
	public boolean present(PlanetBlock b) {
		if (b.gone || b.failed) return false;
		if (b.isPlaced()) return true;
		int phase = this.phase();
		if (phase == FORMING) {
			// A negative land tick keeps the block out of the forming shell for good.
			return b.landTick >= 0 && (int) this.level().getGameTime() - this.startTime() >= b.landTick;
		}
		if (phase == PLANET) return true;
		// During the homecoming a block stays until its launch tick, counted from PHASE_START; a
		// negative launch tick keeps it for the whole phase.
		return b.launchTick < 0 || (int) this.level().getGameTime() - this.phaseStart() < b.launchTick;
	}

	/** Flip the grid cells whose presence changed. Cheap to call every frame / every tick. */
	public void refreshShell() {
		for (PlanetBlock b : this.blocks) {
			boolean want = this.present(b);
			// The applied bit mirrors what is written into the grid, so only changes touch it.
			// Each block index must be unique, because it doubles as the bit position.
			if (want == this.applied.get(b.index)) continue;
			this.applied.set(b.index, want);
			if (want) this.grid.place(b);
			else this.grid.remove(b);
		}
	}

	/** The block with an index, from the grid first, falling back to a scan of the list. */
	public @Nullable PlanetBlock block(int index) {
		PlanetBlock b = this.grid.block(index);
		if (b != null) return b;
		// The fallback scans the whole list, so it costs O(n) for blocks the grid does not
		// resolve.
		for (PlanetBlock o : this.blocks) if (o.index == index) return o;
		return null;
	}

	/** Block-list indices in peel order. */
	public int[] byPeel() { this.ensureSchedule(); return this.byPeel; }

	public int[] byLand() { this.ensureSchedule(); return this.byLand; }

	private void ensureSchedule() {
		if (this.scheduleVersion == this.blocksVersion) return;
		// The server builds its schedule once, from the whole layout; clients rebuild whenever the
		// block list changes.
		if (!this.level().isClientSide() && this.scheduleVersion >= 0) return;
		// On the server, setup's computeSchedule fixes the arrays that peelCursor and landCursor
		// walk; later version bumps leave them alone, so the cursors never index a reshuffled
		// array.
		this.computeSchedule();
	}

	/** Rebuild both schedules and the column index from the current stamps. */
	private void computeSchedule() {
		this.scheduleVersion = this.blocksVersion;
		// Placed blocks have no peel/land schedule, so only the other blocks are sorted.
		List<Integer> taken = new ArrayList<>();
		for (int i = 0; i < this.blocks.size(); i++) if (!this.blocks.get(i).isPlaced()) taken.add(i);
		Integer[] a = taken.toArray(new Integer[0]);
		// Ties break by block index, so server and client derive the same order from the same
		// stamps.
		Arrays.sort(a, Comparator.comparingInt((Integer i) -> this.blocks.get(i).peelTick)
				.thenComparingInt((Integer i) -> i));
		this.byPeel = Arrays.stream(a).mapToInt(Integer::intValue).toArray();
		Arrays.sort(a, Comparator.comparingInt((Integer i) -> this.blocks.get(i).landTick)
				.thenComparingInt((Integer i) -> i));
		this.byLand = Arrays.stream(a).mapToInt(Integer::intValue).toArray();

		this.columnTop.clear();
		for (PlanetBlock b : this.blocks) {
			if (b.origin == null) continue;
			long k = BlockPos.asLong(b.origin.getX(), 0, b.origin.getZ());
			// Columns are keyed with y = 0, so each (x, z) column keeps only its highest origin y.
			this.columnTop.put(k, Math.max(this.columnTop.get(k), b.origin.getY()));
		}
	}

	/* ─── tick ─── */

	@Override
	public void tick() {
		long t0 = PlanetProfile.start();
		if (this.level().isClientSide()) {
			super.tick();
			this.clientRefresh();
			this.refreshShell();
			Consumer<PersonalPlanet> c = clientTick;
			if (c != null) c.accept(this);
			PlanetProfile.add(PlanetProfile.Kind.CLIENT_TICK, t0);
			return;
		}

		// Snapshot the pose before this tick's motion, so the previous pose is exactly last tick's
		// pose for interpolation.
		this.rotO.set(this.rot);
		this.pcx = this.cx; this.pcy = this.cy; this.pcz = this.cz;

		super.tick();
		if (this.level() instanceof ServerLevel sl) this.serverTick(sl);
		PlanetProfile.add(PlanetProfile.Kind.SERVER_TICK, t0);
	}

	/** Client: read the synced centre and rotation, keeping the previous ones for interpolation. */
	public void clientRefresh() {
		if (!this.level().isClientSide()) return;
		// Skip repeat refreshes within the same game tick.
		long now = this.level().getGameTime();
		if (this.refreshedAt == now) return;
		this.refreshedAt = now;
		BlockPos o = this.entityData.get(ORIGIN);
		Vector3fc off = this.entityData.get(OFFSET);
		double nx = (double) o.getX() + off.x(), ny = (double) o.getY() + off.y(), nz = (double) o.getZ() + off.z();
		// On the first refresh the previous pose is set equal to the current one, so nothing
		// interpolates from the zero defaults.
		if (!this.centreKnown) {
			this.cx = nx; this.pcx = nx; this.cy = ny; this.pcy = ny; this.cz = nz; this.pcz = nz;
			this.rot.set(this.entityData.get(ROT));
			this.rotO.set(this.rot);
			this.centreKnown = true;
		} else {
			this.pcx = this.cx; this.pcy = this.cy; this.pcz = this.cz;
			this.cx = nx; this.cy = ny; this.cz = nz;
			this.rotO.set(this.rot);
			this.rot.set(this.entityData.get(ROT));
		}
		this.refreshMatrices();
		// Rebuild the grid once the synced size no longer matches it.
		if (this.grid.n != Math.min(PlanetGrid.MAX_HALF, this.half())
				|| Math.abs(this.grid.cell - this.cellSize()) > 1.0e-9) {
			this.setGrid(new PlanetGrid(this.cellSize(), this.half()));
		}
		// Keep the entity box around the body, its base a boxHalf below the centre.
		double h = this.boxHalf();
		// The entity position is the box base, a boxHalf below the centre. The old-position fields
		// follow the previous centre, so the entity's own interpolation matches the body.
		this.setPos(this.cx, this.cy - h, this.cz);
		this.xo = this.pcx; this.yo = this.pcy - h; this.zo = this.pcz;
		this.xOld = this.xo; this.yOld = this.yo; this.zOld = this.zo;
	}

	private void serverTick(ServerLevel level) {
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		// With no dart loaded, or with no blocks outside the homecoming, the planet ends at once.
		// An empty homecoming still ticks so the host can float out.
		if (dart == null || (this.blocks.isEmpty() && this.phase() != HOMECOMING)) {
			this.finish(level);
			return;
		}

		LivingEntity h = this.host;
		// Losing the host brings everything home.
		boolean hostGone = h == null || !h.isAlive() || h.isRemoved()
				|| h.level() != level;
		// beginHomecoming ignores repeat calls, so this may fire on every tick the host stays
		// gone.
		if (hostGone && this.phase() != HOMECOMING) this.beginHomecoming(level);

		switch (this.phase()) {
			case FORMING -> this.tickForming(level, dart);
			case PLANET -> this.tickPlanet(level, dart);
			default -> this.tickHomecoming(level, dart);
		}

		// Shell, containers and buttons update after the phase step, and flushSync runs last, so
		// every markDirty from this tick goes out in the same batch.
		this.refreshShell();
		this.saveContainers(level, false);
		// Release timed button presses.
		this.tickButtons(level);

		// Keep the host's planet visual set.
		if (h != null && h.isAlive() && !this.ended) {
			// This uses h captured before the phase step, so the value set is the phase after this
			// tick's step.
			DartDataManager.setVisual(h, VISUAL, this.phase() + 1); // visual value is phase + 1
		}

		this.flushSync();
	}

	/** Queue one block for the next sync broadcast. */
	private void markDirty(PlanetBlock b) {
		this.dirty.add(b.index);
	}

	/** Broadcast this tick's block changes: a full stream when requested, otherwise one partial
	 *  stream carrying only the dirty blocks. */
	private void flushSync() {
		// A full sync carries every block, so any queued dirty indices are dropped instead of sent
		// twice.
		if (this.syncAll) {
			this.syncAll = false;
			this.dirty.clear();
			this.blocksVersion++;
			for (PlanetSyncPayload p : PlanetSyncPayload.full(this)) {
				FwipNetwork.INSTANCE.sendToTracking(this, p);
			}
			return;
		}
		if (this.dirty.isEmpty()) return;
		List<PlanetBlock> changed = new ArrayList<>(this.dirty.size());
		for (int i : this.dirty) {
			PlanetBlock b = this.block(i);
			// Dirty indices that no longer resolve to a block are dropped silently.
			if (b != null) changed.add(b);
		}
		this.dirty.clear();
		this.blocksVersion++;
		for (PlanetSyncPayload p : PlanetSyncPayload.partial(this, changed)) {
			FwipNetwork.INSTANCE.sendToTracking(this, p);
		}
	}

	/* ─── forming ─── */

	/** Blocks peel out of the world and land on the shell at their scheduled ticks, while the host
	 *  shrinks into the core. */
	private void tickForming(ServerLevel level, PersonalPlanetDart dart) {
		int age = (int) (level.getGameTime() - this.startTime());

		// Peel every block whose peel tick has come.
		int[] peelOrder = this.byPeel();
		// The cursor advances past every due entry, failed or already peeled, so each block is
		// tried at most once.
		while (this.peelCursor < peelOrder.length && this.blocks.get(peelOrder[this.peelCursor]).peelTick <= age) {
			PlanetBlock b = this.blocks.get(peelOrder[this.peelCursor++]);
			if (b.peeled || b.failed) continue;
			if (!this.peel(level, b)) {
				// A block that can't be taken stays in the world.
				b.failed = true;
				this.markDirty(b);
			}
		}

		// One landing sound per tick, louder the more blocks landed.
		int[] landOrder = this.byLand();
		PlanetBlock lastLanded = null;
		int landedNow = 0;
		// Landings are only counted here; whether a block shows comes from present() comparing its
		// land tick.
		while (this.landCursor < landOrder.length && this.blocks.get(landOrder[this.landCursor]).landTick <= age) {
			PlanetBlock b = this.blocks.get(landOrder[this.landCursor++]);
			if (b.peeled && !b.failed) {
				lastLanded = b;
				landedNow++;
			}
		}
		if (lastLanded != null) {
			Vec3 at = this.center();
			// For example, 10 blocks landing in one tick give 0.15 + 10 * 0.02 = 0.35. The 0.6 cap
			// is reached at 23 blocks.
			level.playSound(null, at.x, at.y, at.z, PlanetSounds.THOCK.get(), SoundSource.BLOCKS,
					Math.min(0.6f, 0.15f + landedNow * 0.02f),
					thockPitch(lastLanded.state.getSoundType()) * 1.4f + FwipRandom.get(level).nextFloat() * 0.1f);
		}

		// The host shrinks to one cell and floats into the core.
		LivingEntity h = this.host;
		if (h != null) {
			float t = (float) (age - dart.crackTicks.i()) / Math.max(1, dart.floatUpTicks.i());
			double e = easeInOut(Mth.clamp(t, 0f, 1f));
			// exp(ln(cell) * e) is cell^e, so the scale shrinks geometrically from 1 at e = 0 to
			// cell at e = 1. With cell 0.0125 and e = 0.5 it is about 0.112. The 1.0e-4 floor
			// keeps log away from zero.
			double size = Math.exp(Math.log(Math.max(1.0e-4, this.cellSize())) * e);
			PlanetGravity.setScale(h, PlanetGravity.CORE_SHRINK, size);
			double hx = Mth.lerp(e, this.hostStartX, this.coreX);
			double hy = Mth.lerp(e, this.hostStartY, this.coreY - h.getBbHeight() * 0.5);
			double hz = Mth.lerp(e, this.hostStartZ, this.coreZ);
			pin(h, hx, hy, hz);
		}

		// FORM_END is the last land tick + 1, so by now every scheduled landing has passed.
		if (age >= this.formEnd()) {
			this.entityData.set(PHASE, (byte) PLANET);
			this.entityData.set(PHASE_START, (int) level.getGameTime());
			// Release the host's hold; it stays shrunk to one cell inside the core.
			if (h != null) {
				MobControl.release(h, VISUAL);
				PlanetGravity.setScale(h, PlanetGravity.CORE_SHRINK, this.cellSize());
			}
			// Start the roll airborne, so the motion finds its own ground.
			this.motion.onGround = false;
			// The planet's own weather starts clear.
			this.ownWeatherUntil = level.getGameTime() + Mth.nextInt(FwipRandom.get(level),
					dart.clearTicksMin.i(), Math.max(dart.clearTicksMin.i(), dart.clearTicksMax.i()));
		}
	}

	/** Take a block out of the world, leaving a hollow recorded in the ledger. False if the block
	 *  changed since the layout or its position is already recorded. */
	private boolean peel(ServerLevel level, PlanetBlock b) {
		// A block with no origin was never in the world, so it counts as peeled with nothing
		// taken.
		if (b.origin == null) {
			b.peeled = true;
			return true;
		}
		BlockState now = level.getBlockState(b.origin);
		// The state must still equal the layout's exactly, and the position must not already be
		// recorded in the ledger. Otherwise the block is left where it is.
		if (!now.equals(b.state) || WorldChangeLedger.isRecorded(level, b.origin)) return false;

		WorldChangeLedger.take(level, b.origin,
				PersonalPlanetDart.HOLLOW.get().defaultBlockState(),
				"fwip:personal_planet", this.handle, PersonalPlanetDart.TAKE_FLAGS);
		WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, b.origin);
		b.blockEntity = e != null ? e.blockEntity().orElse(null) : null;
		b.peeled = true;
		// Only a block that carries block-entity data needs a resend after peeling.
		if (b.blockEntity != null) this.markDirty(b);
		return true;
	}

	/* ─── planet: the roll ─── */

	/** Roll the planet by the host's movement input. */
	private void tickPlanet(ServerLevel level, PersonalPlanetDart dart) {
		this.tickWeather(level, dart);
		LivingEntity h = this.host;
		if (h == null) return;

		// The motion's settings are reloaded every tick, so changes to the dart's settings apply
		// while rolling.
		double reach = this.radius() + this.cushion();
		this.motion.radius = reach;
		this.motion.gravity = dart.planetGravity.d();
		this.motion.drag = dart.planetDrag.d();
		this.motion.stepHeight = dart.stepHeight.d();
		this.motion.climbSpeed = dart.climbSpeed.d();
		this.motion.floatAbove = dart.floatAbove.d();
		this.motion.bob = dart.bobHeight.d();
		this.motion.bobPeriod = dart.bobPeriod.i();
		this.motion.lavaSink = dart.lavaSinkSpeed.d();

		double wantX = 0.0, wantZ = 0.0;
		float fwd = h.zza, side = h.xxa;
		double len = Math.sqrt(fwd * fwd + side * side);
		// zza is forward input and xxa is strafe. Below a length of 0.001, or while the host may
		// not move, the planet only coasts.
		if (len > 0.001 && MobControl.mayMove(h) && dart.rolls.on()) {
			// Input strength is its length relative to the host's speed, capped at 1.
			double strength = Math.min(1.0, len / Math.max(0.001, h.getSpeed()));
			double speed = dart.speedFactor.d() * h.getAttributeValue(Attributes.MOVEMENT_SPEED) * strength;
			// Mini planets move at proportionate speed; tests can switch that off.
			if (dart.miniSpeed.on() && !this.testWorldSpeed) speed *= this.cellSize();
			float yr = h.getYRot() * (float) (Math.PI / 180.0);
			double sin = Mth.sin(yr), cos = Mth.cos(yr);
			double ix = side / len, iz = fwd / len;
			// This rotates the (strafe, forward) input by the host's yaw into world x and z. At
			// yaw 0, pure forward input gives wantX = 0 and wantZ = speed.
			wantX = (ix * cos - iz * sin) * speed;
			wantZ = (iz * cos + ix * sin) * speed;
		}

		this.motion.x = this.centerX();
		this.motion.y = this.centerY();
		this.motion.z = this.centerZ();
		this.motion.step(level, wantX, wantZ, dart.acceleration.d(), level.getGameTime());
		// The motion was loaded from the centre just before stepping, so a centre moved by
		// testPlaceAt is honoured.
		this.setCenter(this.motion.x, this.motion.y, this.motion.z);

		double moved = Math.sqrt(this.motion.movedX * this.motion.movedX
				+ this.motion.movedZ * this.motion.movedZ);
		if (moved > 1.0e-7) {
			// Rotate by the distance actually moved, about the horizontal axis perpendicular to it.
			float angle = (float) (moved / Math.max(1.0e-4, this.radius()));
			// Rolling without slipping turns the body by distance / radius. The axis (movedZ, 0,
			// -movedX) is horizontal and perpendicular to the motion. For motion along +x it is
			// -z, which carries the top of the body toward +x.
			Quaternionf d = new Quaternionf().rotateAxis(angle,
					(float) (this.motion.movedZ / moved), 0f, (float) (-this.motion.movedX / moved));
			// Normalising after every multiply keeps rounding from building up over long rolls.
			this.rot.premul(d).normalize();
			// SynchedEntityData marks a value dirty only when it no longer equals the stored one.
			// Handing over the live rot would make the stored value the same object, which never
			// differs, so a copy is set.
			this.entityData.set(ROT, new Quaternionf(this.rot));
			this.refreshMatrices();
			// Roll sounds only while on the ground, spaced by distance rolled.
			if (this.motion.onGround) {
				// Distance is counted in cells, so sound spacing is the same for every planet
				// size.
				this.rollDistance += moved / Math.max(1.0e-6, this.cellSize());
				if (this.rollDistance >= dart.rollSoundSpacing.d()) {
					this.rollDistance = 0.0;
					// Loudness and pitch follow the speed, with a little randomisation.
					float sp = (float) Math.min(1.0, moved / Math.max(1.0e-6, 0.15 * (dart.miniSpeed.on() ? this.cellSize() : 1.0)));
					// sp is speed relative to 0.15 blocks per tick, scaled by the cell size under
					// mini speed. For example, moving 0.075 with mini speed off gives sp = 0.5,
					// volume 0.475 and pitch about 1.35.
					level.playSound(null, this.motion.x, this.motion.y - this.radius(), this.motion.z,
							PlanetSounds.ROLL.get(), SoundSource.NEUTRAL,
							0.25f + 0.45f * sp, 1.1f + 0.5f * sp + FwipRandom.get(level).nextFloat() * 0.1f);
				}
			}
		}
		if (this.motion.leftLedge) {
			level.playSound(null, this.motion.x, this.motion.y, this.motion.z,
					PlanetSounds.WHOOSH.get(), SoundSource.NEUTRAL, 0.8f, 1.2f);
		}

		if (this.motion.landed && this.motion.landSpeed >= dart.thudSpeed.d()) {
			level.playSound(null, this.motion.x, this.motion.y - reach, this.motion.z,
					PlanetSounds.THUD.get(), SoundSource.NEUTRAL, 1.2f, 1.0f);
			// The impact kicks up particles of the ground block, more for bigger planets.
			BlockPos under = BlockPos.containing(this.motion.x, this.motion.y - reach - 0.5, this.motion.z);
			BlockState ground = level.getBlockState(under);
			// The count is 0 at radius 0.25 or less, 6 at radius 0.75, and 12 from radius 1.25
			// upward.
			int crumbs = (int) Math.round(12.0 * Mth.clamp(this.radius() - 0.25, 0.0, 1.0));
			if (!ground.isAir() && crumbs > 0) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
						this.motion.x, this.motion.y - reach + 0.02, this.motion.z,
						crumbs, 0.1 * this.radius(), 0.01, 0.1 * this.radius(), 0.05);
			}
			PersonalPlanetDart.shake(level, this.center(),
					dart.thudShake.d(), 12, dart.shakeRadius.d());
		}

		this.pushEntities(level, dart);
		// Head home before the planet rolls out of entity-ticking chunks.
		if (!level.isPositionEntityTicking(BlockPos.containing(this.motion.x + this.motion.vx * 8.0,
				this.motion.y, this.motion.z + this.motion.vz * 8.0))
				|| !level.isPositionEntityTicking(BlockPos.containing(
						this.centerX(), this.centerY(), this.centerZ()))) {
			// The check looks about 8 ticks ahead along the velocity, and also at the centre
			// itself.
			this.beginHomecoming(level);
		}
	}

	private void setCenter(double x, double y, double z) {
		this.cx = x; this.cy = y; this.cz = z;
		this.setPos(x, y - this.boxHalf(), z);
		BlockPos o = this.entityData.get(ORIGIN);
		// Once any axis drifts more than 64 from the origin, the origin is re-based to the block
		// containing the centre. This keeps the float offset small far from the world origin. For
		// example, x = 30000123.4 with origin 30000100 sends offset 23.4.
		if (Math.abs(x - o.getX()) > 64.0 || Math.abs(y - o.getY()) > 64.0 || Math.abs(z - o.getZ()) > 64.0) {
			o = BlockPos.containing(x, y, z);
			this.entityData.set(ORIGIN, o);
		}
		this.entityData.set(OFFSET,
				new Vector3f((float) (x - o.getX()), (float) (y - o.getY()), (float) (z - o.getZ())));
	}

	/* ─── entity push ─── */

	/** Push overlapping entities out of the planet's sphere. */
	private void pushEntities(ServerLevel level, PersonalPlanetDart dart) {
		double r = this.radius() + this.cushion();
		Vec3 c = this.center();
		AABB box = new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r);
		for (Entity e : level.getEntities(this, box, e -> e != this.host
				&& !(e instanceof PersonalPlanet)
				&& !e.isSpectator() && !e.noPhysics && !(e instanceof Projectile)
				&& !e.isPassenger())) {
			// Players on this planet, or in any planet phase, are left alone.
			if (e instanceof Player p
					&& (PlanetGravity.planetOf(p) == this
					|| PlanetGravity.phaseOf(p) != 0)) continue;

			AABB eb = e.getBoundingBox();
			// Clamping the centre to the entity's box gives the box point nearest the centre.
			double qx = Mth.clamp(c.x, eb.minX, eb.maxX);
			double qy = Mth.clamp(c.y, eb.minY, eb.maxY);
			double qz = Mth.clamp(c.z, eb.minZ, eb.maxZ);
			double dx = qx - c.x, dy = qy - c.y, dz = qz - c.z;
			double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (d >= r) continue;
			// With the centre inside the box there is no direction to push along, so the push goes
			// straight up.
			if (d < 1.0e-6) { dx = 0; dy = 1; dz = 0; d = 1; }
			// The push is the depth inside the sphere plus 0.001, so the entity ends just outside
			// it.
			double push = r - d + 0.001;
			double nx = dx / d, ny = dy / d, nz = dz / d;

			// A player's position is driven by their own client, so players get velocity; their
			// vertical push is only upward, at half strength.
			if (e instanceof Player) {
				// Players are pushed by velocity rather than moved.
				Movement1.addVelocity(e, new Vec3(nx * push * dart.pushStrength.d(),
						Math.max(0, ny) * push * 0.5, nz * push * dart.pushStrength.d()));
			} else {
				// After moving the entity, the component of its velocity that points into the
				// sphere is removed, so it does not push straight back in.
				e.move(MoverType.SHULKER, new Vec3(nx * push, ny * push, nz * push));
				Vec3 v = e.getDeltaMovement();
				double into = v.x * nx + v.y * ny + v.z * nz;
				if (into < 0) e.setDeltaMovement(v.subtract(nx * into, ny * into, nz * into));
				e.needsSync = true;
				// An entity lying mostly above the centre (ny > 0.6) has its fall distance
				// cleared.
				if (ny > 0.6) e.resetFallDistance();
			}
		}
	}

	/* ─── the planet's own weather ─── */

	/** Advance the planet's own weather clock and sync the weather shown, per the dart's weather
	 *  settings; thunder also brings lightning. */
	private void tickWeather(ServerLevel level, PersonalPlanetDart dart) {
		long now = level.getGameTime();
		RandomSource random = FwipRandom.get(level);

		if (now >= this.ownWeatherUntil) {
			if (this.ownWeather == CLEAR) {
				// The own clock alternates clear and precipitation. Each wet spell is thunder with
				// thunderChance, otherwise rain. A max below the min is raised to the min so the
				// range never inverts.
				this.ownWeather = random.nextDouble() < dart.thunderChance.d() ? THUNDER : RAIN;
				this.ownWeatherUntil = now + Mth.nextInt(random,
						dart.rainTicksMin.i(), Math.max(dart.rainTicksMin.i(), dart.rainTicksMax.i()));
			} else {
				this.ownWeather = CLEAR;
				this.ownWeatherUntil = now + Mth.nextInt(random,
						dart.clearTicksMin.i(), Math.max(dart.clearTicksMin.i(), dart.clearTicksMax.i()));
			}
		}

		int w = this.ownWeather;
		int real = level.isThundering() ? THUNDER : level.isRaining() ? RAIN : CLEAR;
		// BOTH shows real rain or thunder when there is any, and the planet's own weather
		// otherwise.
		w = switch (dart.weatherMode.get()) {
			case OWN -> w;
			case REAL -> real;
			case BOTH -> real != CLEAR ? real : w;
			case CLEAR -> CLEAR;
			case RAIN -> RAIN;
			case THUNDER -> THUNDER;
		};
		if (!dart.weather.on()) w = CLEAR;
		// Forced weather is applied last, so a test value wins even with weather switched off.
		if (this.forcedWeather >= 0) w = this.forcedWeather;

		boolean snow = switch (dart.precipitation.get()) {
			case SNOW -> true;
			case RAIN -> false;
			case BIOME -> {
				BlockPos at = BlockPos.containing(this.centerX(), this.centerY(), this.centerZ());
				Biome biome = level.getBiome(at).value();
				yield biome.getPrecipitationAt(at, level.getSeaLevel()) == Biome.Precipitation.SNOW;
			}
		};
		if (this.forcedSnow >= 0) snow = this.forcedSnow == 1;
		// Snow is only flagged while something is falling.
		if (!snow || w == CLEAR) snow = false;

		// For example, rain as snow is 1 | 4 = 5.
		byte value = (byte) (w | (snow ? SNOW_BIT : 0));
		if (this.entityData.get(WEATHER) != value) this.entityData.set(WEATHER, value);

		// Lightning during thunder; the first bolt comes 10-40 ticks after the thunder starts.
		if ((w & 3) == THUNDER && dart.lightning.on()) {
			// A nextLightning of 0 means no bolt is armed, and one more than 400 ticks behind
			// counts as stale. Both re-arm with a 10 to 40 tick delay.
			if (this.nextLightning <= 0L || this.nextLightning < now - 400L) {
				this.nextLightning = now + Mth.nextInt(random, 10, 40);
			}
			if (now >= this.nextLightning) {
				this.nextLightning = now + Mth.nextInt(random,
						dart.lightningMin.i(), Math.max(dart.lightningMin.i(), dart.lightningMax.i()));
				// A uniformly random direction on the sphere.
				double th = Math.acos(1.0 - 2.0 * random.nextDouble());
				// Taking cos(theta) uniform in [-1, 1] via acos(1 - 2u) spreads directions evenly
				// over the sphere rather than bunching them at the poles.
				double ph = random.nextDouble() * Math.PI * 2.0;
				Vec3 dir = new Vec3(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
				// Game time is masked to a non-negative int for the payload.
				FwipNetwork.INSTANCE.sendToTracking(this, new DartFxPayload(PersonalPlanetDart.FX_LIGHTNING,
						this.getId(), random.nextInt(), this.center(), dir, (int) (now & 0x7FFFFFFFL)));
				Vec3 at = this.center();
				level.playSound(null, at.x, at.y, at.z, PlanetSounds.THUNDER.get(), SoundSource.WEATHER,
						0.9f, 0.9f + random.nextFloat() * 0.3f);
			}
		} else {
			this.nextLightning = 0L;
		}
	}

	/** Test hook: force the weather and snow; -1 leaves them automatic. */
	private int forcedWeather = -1;
	/**
	 * Values from 0 up force snow only when equal to 1; any other such value forces no snow.
	 */
	private int forcedSnow = -1;
	/** Test hook: roll at full speed even with mini speed on. */
	private boolean testWorldSpeed;
	/** Restore flags for untouched terrain going home. */
	private static final int SILENT_HOME = 530;

	public void testWorldSpeed(boolean on) { this.testWorldSpeed = on; }

	/** Test hook: move the planet to a point and stop it there. */
	public void testPlaceAt(double x, double y, double z) {
		this.setCenter(x, y, z);
		// Setting the previous centre to the new one stops the jump from interpolating as a
		// streak.
		this.pcx = x; this.pcy = y; this.pcz = z;
		this.motion.vx = this.motion.vy = this.motion.vz = 0.0;
		this.motion.onGround = false;
		// A support top of negative infinity makes the motion look for its ground again.
		this.motion.supportTop = Double.NEGATIVE_INFINITY;
	}

	public void forceWeather(int weather, int snow) {
		this.forcedWeather = weather;
		this.forcedSnow = snow;
	}

	/** Keep the host in the core while the planet rolls, or floating out during the homecoming. */
	void pinHost() {
		LivingEntity h = this.host;
		// While forming, tickForming places the host itself.
		if (h == null || !h.isAlive() || this.phase() == FORMING) return;
		if (this.phase() == HOMECOMING) { floatOut(h); return; }
		pin(h, this.centerX(), this.centerY() - h.getBbHeight() * 0.5, this.centerZ());
	}

	private static void pin(LivingEntity h, double x, double y, double z) {
		h.setPos(x, y, z);
		h.setDeltaMovement(Vec3.ZERO);
		h.resetFallDistance();
		h.setOnGround(true);
		// needsSync sends the forced position to clients.
		h.needsSync = true;
	}

	/**
	 * Homecoming: the host grows back to full size while floating from the core to where it started.
	 * Afterwards it is held there while the hollow below it remains, and released once that is filled.
	 */
	private void floatOut(LivingEntity h) {
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		if (dart == null) return;
		long t = this.level().getGameTime() - this.homeStart;
		int ticks = Math.max(1, dart.floatOutTicks.i());
		double e = easeInOut(Mth.clamp((float) t / ticks, 0f, 1f));
		// This mirrors the shrink: cell^(1 - e) grows the scale from cell back to 1.
		double size = Math.exp(Math.log(Math.max(1.0e-4, this.cellSize())) * (1.0 - e));
		PlanetGravity.setScale(h, PlanetGravity.CORE_SHRINK, size);

		// Up to floatOutTicks the host is moved along the path. After that it is held at its start
		// while the block below that spot is still a hollow, and released once it is not.
		if (t <= ticks) {
			pin(h,
					Mth.lerp(e, this.coreX, this.hostStartX),
					Mth.lerp(e, this.coreY - h.getBbHeight() * 0.5, this.hostStartY),
					Mth.lerp(e, this.coreZ, this.hostStartZ));
			return;
		}

		BlockPos below = BlockPos.containing(this.hostStartX, this.hostStartY - 0.05, this.hostStartZ);
		if (this.level().getBlockState(below).is(PersonalPlanetDart.HOLLOW.get())) {
			pin(h, this.hostStartX, this.hostStartY, this.hostStartZ);
		} else {
			MobControl.release(h, VISUAL);
		}
	}

	/* ─── homecoming ─── */

	/** Start the homecoming: every block flies back to its hole in reverse build order, each flight
	 *  sized to its distance. {@code homeEnd} tells the renderer when every block is back. */
	public void beginHomecoming(ServerLevel level) {
		// A planet that is already homecoming or has ended never schedules a second return.
		if (this.phase() == HOMECOMING || this.ended) return;
		PersonalPlanetDart dart = PersonalPlanetDart.get();

		long now = level.getGameTime();
		this.homeStart = now;
		// The host floats out from where the core is now.
		this.coreX = this.centerX();
		this.coreY = this.centerY();
		this.coreZ = this.centerZ();
		boolean forming = this.phase() == FORMING;
		this.entityData.set(PHASE, (byte) HOMECOMING);
		this.entityData.set(PHASE_START, (int) now);
		// Containers are saved before anything is given back or scheduled, so the latest contents
		// travel with their blocks.
		this.saveContainers(level, true); // bank live container contents first
		// Blocks forming never peeled were never taken; they just drop out.
		for (PlanetBlock b : this.blocks) {
			// Blocks never peeled, only possible when forming is cut short, were never taken from
			// the world, so they just leave the shell.
			if (!b.isPlaced() && !b.peeled && !b.failed) {
				b.home = true;
				b.gone = true;
				this.markDirty(b);
			}
		}
		// Placed blocks without a hole to keep them go back to their placer.
		boolean keep = dart == null || dart.placedBlocks.get() == PersonalPlanetDart.PlacedBlocks.KEEP;
		// With no dart loaded, placed blocks bound to a hole are kept.
		for (PlanetBlock b : this.blocks) {
			if (!b.isPlaced() || b.gone) continue;
			if (!keep || !this.placedHome.containsKey(b.index)) {
				this.giveBack(level, b, this.blockWorld(b));
				b.gone = true;
				this.markDirty(b);
			}
		}

		// Return order: reverse build order. A block already home (mined) hands its turn to the
		// placed block bound to its hole.
		List<PlanetBlock> going = new ArrayList<>();
		Map<BlockPos, PlanetBlock> keptByHole = new HashMap<>();
		for (Map.Entry<Integer, BlockPos> en : this.placedHome.entrySet()) {
			PlanetBlock pb = this.block(en.getKey());
			if (pb != null && !pb.gone) keptByHole.put(en.getValue(), pb);
		}
		// Walking the build order backwards returns the last-built blocks first. Blocks that
		// failed or were never peeled have nothing to return.
		for (int k = this.buildOrder.length - 1; k >= 0; k--) {
			PlanetBlock b = this.blocks.get(this.buildOrder[k]);
			if (b.failed || !b.peeled) continue;
			if (b.home) {
				// remove() hands each kept block at most one turn, even if several home blocks
				// share an origin.
				PlanetBlock kept = b.origin == null ? null : keptByHole.remove(b.origin);
				if (kept != null) going.add(kept);
			} else {
				going.add(b);
			}
		}
		// Remaining kept blocks go last.
		for (PlanetBlock kept : keptByHole.values()) going.add(kept);

		int n = going.size();
		// The launch window leaves room for the shortest flight. With no dart loaded it is 140 -
		// 20 = 120 ticks, but the rate is then a fixed 32.
		int window = Math.max(1, (dart == null ? 140 : dart.returnTicks.i())
				- (dart == null ? 20 : dart.returnFlightMin.i()));
		// For example, 1000 blocks over a 120-tick window need ceil(8.33) = 9 launches per tick,
		// before the clamp to the configured rate range.
		int rate = dart == null ? 32
				: Mth.clamp((int) Math.ceil((double) n / window),
						dart.returnRateMin.i(), Math.max(dart.returnRateMin.i(), dart.returnRateMax.i()));
		int last = 0;
		for (int i = 0; i < n; i++) {
			PlanetBlock b = going.get(i);
			// Launch ticks count from homeStart, which matches PHASE_START, so present() drops a
			// block from the shell as it launches.
			b.launchTick = i / Math.max(1, rate);
			BlockPos home = this.homeOf(b);
			Vec3 from = this.blockWorld(b);
			double dist = home == null ? 0.0 : from.distanceTo(Vec3.atCenterOf(home));
			// Each flight is the minimum plus a per-block time for its distance, kept within [min,
			// max]. A block with no home gets the minimum.
			int flight = dart == null ? 16 : (int) Mth.clamp(
					dart.returnFlightMin.i() + dist * dart.returnFlightPerBlock.d(),
					dart.returnFlightMin.i(), dart.returnFlightMax.i());
			if (forming) flight = Math.max(6, flight / 2); // cut short while forming: faster flights
			b.arriveTick = b.launchTick + flight;
			// Without fly-home, everything returns at once.
			if (dart != null && !dart.flyHome.on()) {
				b.arriveTick = b.launchTick = 0;
			}
			last = Math.max(last, b.arriveTick);
			this.markDirty(b);
		}
		// byArrive must be sorted by arrive tick, because tickHomecoming stops at the first entry
		// not yet due.
		going.sort(Comparator.comparingInt((PlanetBlock b) -> b.arriveTick).thenComparingInt(b -> b.index));
		this.byArrive = going.stream().mapToInt(b -> b.index).toArray();
		this.arriveCursor = 0;
		// HOME_END is the last arrive tick + 1, so by then every block is home.
		this.entityData.set(HOME_END, last + 1);

		// Hold the host still while it floats out.
		LivingEntity h = this.host;
		if (h != null && h.isAlive()) {
			MobControl.hold(h, VISUAL, MobControl.Hold.FROZEN);
		}

		// No fall damage for a while, and entities in the crater are lifted onto the shell's footprint.
		PlanetGravity.setDown(level, this, dart == null ? 200 : dart.noFallTicks.i());
		// This must follow beginning the homecoming, because columnTop and the origins stay as
		// laid out.
		this.liftOutOfCrater(level);

		level.playSound(null, this.centerX(), this.centerY(), this.centerZ(),
				PlanetSounds.RUMBLE.get(), SoundSource.NEUTRAL, 0.7f, 1.4f);
		// Send every block's return schedule.
		this.syncAll = true;
	}

	/** Where a block returns to: its origin, or for a placed block the hole it is bound to. */
	private @Nullable BlockPos homeOf(PlanetBlock b) {
		return b.isPlaced() ? this.placedHome.get(b.index) : b.origin;
	}

	/**
	 * Entities (not players) standing in the crater are lifted to just above the highest origin of
	 * their column and held there without gravity until their ground is back; see {@link #tickSetDown}.
	 */
	private void liftOutOfCrater(ServerLevel level) {
		AABB area = null;
		for (PlanetBlock b : this.blocks) {
			if (b.origin == null) continue;
			AABB one = new AABB(b.origin);
			// The search area is the box around every origin, grown by half a block below.
			area = area == null ? one : area.minmax(one);
		}
		if (area == null) return;
		for (Entity e : level.getEntities(this, area.inflate(0.5), e -> !(e instanceof Player)
				&& !(e instanceof PersonalPlanet) && e != this.host
				&& !e.isPassenger() && !e.isSpectator())) {
			int top = this.columnTop(Mth.floor(e.getX()), Mth.floor(e.getZ()));
			// An entity in a column with no origin, or already above that column's top, is left
			// alone.
			if (top == Integer.MIN_VALUE || e.getY() >= top + 1.0) continue;
			double y = top + 1.0;
			e.teleportTo(e.getX(), y, e.getZ());
			e.setDeltaMovement(Vec3.ZERO);
			// Gravity stays off until tickSetDown sees the ground back.
			e.setNoGravity(true);
			this.setDown.put(e, new double[]{e.getX(), y, e.getZ()});
		}
	}

	/** Hold set-down entities until the block under them is back (or {@code all}), then release them. */
	private void tickSetDown(ServerLevel level, boolean all) {
		if (this.setDown.isEmpty()) return;
		Iterator<Map.Entry<Entity, double[]>> it = this.setDown.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Entity, double[]> en = it.next();
			Entity e = en.getKey();
			double[] p = en.getValue();
			// Settled once the block under the hold position is no longer a hollow.
			BlockPos under = BlockPos.containing(p[0], p[1] - 0.5, p[2]);
			boolean back = !level.getBlockState(under).is(PersonalPlanetDart.HOLLOW.get());
			// On release, gravity returns and fall distance is cleared, so the short drop does no
			// harm.
			if (all || back || e.isRemoved()) {
				e.setNoGravity(false);
				e.resetFallDistance();
				it.remove();
				continue;
			}
			// Still waiting: keep them at the hold height.
			e.setPos(e.getX(), Math.max(e.getY(), p[1]), e.getZ());
			// While held, horizontal speed is halved each tick and any downward speed is cut.
			Vec3 v = e.getDeltaMovement();
			e.setDeltaMovement(v.x * 0.5, Math.max(0.0, v.y), v.z * 0.5);
			e.resetFallDistance();
		}
	}

	private void tickHomecoming(ServerLevel level, PersonalPlanetDart dart) {
		int t = (int) (level.getGameTime() - this.homeStart);

		// Put back every block whose arrive tick has come.
		int landedNow = 0;
		PlanetBlock lastLanded = null;
		while (this.arriveCursor < this.byArrive.length) {
			PlanetBlock b = this.block(this.byArrive[this.arriveCursor]);
			if (b == null) {
				this.arriveCursor++;
				continue;
			}
			// byArrive is sorted, so the first entry not yet due ends this tick's arrivals.
			if (b.arriveTick > t) break;
			this.arriveCursor++;
			if (this.arriveHome(level, b)) {
				landedNow++;
				lastLanded = b;
			}
		}
		if (lastLanded != null && lastLanded.origin != null) {
			// One thock per tick, at the last arrival.
			Vec3 at = Vec3.atCenterOf(lastLanded.origin);
			// For example, 5 arrivals give 0.25 + 5 * 0.03 = 0.4. The 0.7 cap is reached at 15.
			level.playSound(null, at.x, at.y, at.z, PlanetSounds.THOCK.get(), SoundSource.BLOCKS,
					Math.min(0.7f, 0.25f + landedNow * 0.03f),
					thockPitch(lastLanded.state.getSoundType()) + FwipRandom.get(level).nextFloat() * 0.08f);
		}
		this.tickSetDown(level, false);

		LivingEntity h = this.host;
		boolean floating = h != null && h.isAlive() && t <= dart.floatOutTicks.i();
		// The planet ends only once every block has arrived and the host is no longer floating
		// out.
		if (this.arriveCursor >= this.byArrive.length && !floating) this.finish(level);
	}

	/** Put one returning block back into the world; true if it was written. */
	private boolean arriveHome(ServerLevel level, PlanetBlock b) {
		// A non-placed block that is already gone has already been handled, so it is not written
		// twice.
		if (b.gone && !b.isPlaced()) return false;
		BlockPos home = this.homeOf(b);
		// The block leaves the shell even when it has no home to go to.
		b.gone = true;
		b.home = true;
		this.markDirty(b);
		if (home == null) return false;
		// An unloaded home is left to the ledger to restore.
		if (!level.isLoaded(home)) {
			// An expiry of 0 leaves the restore of an unloaded home to the ledger.
			WorldChangeLedger.setExpiry(level, home, 0);
			return false;
		}
		BlockState before = level.getBlockState(home);
		WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, home);
		WorldChangeLedger.restore(level, home, homeFlags(b));
		// Entities inside the restored space are pushed up out of the new block.
		if (e != null) Block.pushEntitiesUp(before, e.original(), level, home);
		return true;
	}

	/** Restore flags for a block going home: untouched terrain goes back quietly, changed or placed
	 *  blocks with full updates. */
	private static int homeFlags(PlanetBlock b) {
		// A changed or placed block is restored with full updates, so its neighbours react.
		// Untouched terrain uses SILENT_HOME.
		if (b.isPlaced() || b.changed) return Block.UPDATE_ALL;
		return SILENT_HOME;
	}

	/** Landing-sound pitch per material: dense blocks low, light and hollow ones high. */
	static float thockPitch(SoundType st) {
		float base = st == SoundType.STONE
				|| st == SoundType.DEEPSLATE
				|| st == SoundType.NETHERRACK
				|| st == SoundType.BASALT
				|| st == SoundType.TUFF ? 0.8f
				: st == SoundType.METAL
				|| st == SoundType.ANVIL
				|| st == SoundType.COPPER
				|| st == SoundType.HEAVY_CORE ? 0.65f
				: st == SoundType.WOOD
				|| st == SoundType.CHERRY_WOOD
				|| st == SoundType.BAMBOO_WOOD
				|| st == SoundType.NETHER_WOOD ? 1.0f
				: st == SoundType.GRAVEL
				|| st == SoundType.ROOTED_DIRT
				|| st == SoundType.MUD
				|| st == SoundType.PACKED_MUD ? 1.1f
				: st == SoundType.GRASS
				|| st == SoundType.MOSS
				|| st == SoundType.MOSS_CARPET
				|| st == SoundType.AZALEA ? 1.2f
				: st == SoundType.SAND
				|| st == SoundType.SNOW
				|| st == SoundType.POWDER_SNOW ? 1.3f
				: st == SoundType.GLASS
				|| st == SoundType.AMETHYST
				|| st == SoundType.AMETHYST_CLUSTER ? 1.5f
				: st == SoundType.WOOL ? 1.4f : 1.0f;
		// The material factor scales the sound type's own pitch. For a type whose pitch is 1.0,
		// stone gives 0.8 and glass 1.5.
		return base * st.getPitch();
	}

	private void finish(ServerLevel level) {
		// ended makes finish safe to reach from both serverTick and tickHomecoming.
		if (this.ended) return;
		this.ended = true;
		// Bank live container contents before restoring.
		this.saveContainers(level, true);
		// Restore every block that hasn't gone home yet.
		for (PlanetBlock b : this.blocks) {
			BlockPos home = this.homeOf(b);
			// A mined block is still restored here, because its ledger entry now holds air or the
			// placed block bound to the hole.
			if (home == null || (b.home && !b.mined) || b.failed || (!b.peeled && !b.isPlaced())
					|| (b.isPlaced() && b.gone)) continue; // already home, failed, or given back
			if (level.isLoaded(home)) {
				WorldChangeLedger.restore(level, home, homeFlags(b));
			} else {
				WorldChangeLedger.setExpiry(level, home, 0);
			}
			b.home = true;
		}
		// Restore the holes still recorded in the ledger.
		for (BlockPos hole : this.holes) {
			// Free holes come from blocks that were mined or eaten, and from removed placed
			// blocks. Only those still recorded are written back.
			if (!WorldChangeLedger.isRecorded(level, hole)) continue;
			if (level.isLoaded(hole)) WorldChangeLedger.restore(level, hole, Block.UPDATE_ALL);
			else WorldChangeLedger.setExpiry(level, hole, 0);
		}
		// Every entity still held over the crater is released, whether or not its ground is back.
		this.tickSetDown(level, true);

		LivingEntity h = this.host;
		if (h != null) {
			MobControl.release(h, VISUAL);
			PlanetGravity.setScale(h, PlanetGravity.CORE_SHRINK, 1.0);
			h.resetFallDistance();
			DartDataManager.clearVisual(h, VISUAL);
		}
		if (this.handle != null) WorldChangeLedger.releaseHandle(this.handle);
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		if (dart != null) dart.forget(this);
		this.discard();
	}

	/**
	 * End without returning anything: the ledger keeps its entries and restores the holes on its own;
	 * held entities and the host's scale are released.
	 */
	void abandon() {
		// This ends without any restore; the ledger keeps its entries, and only the handle, held
		// entities, the host's scale and its visual are let go.
		if (this.ended) return;
		this.ended = true;
		if (this.handle != null) WorldChangeLedger.releaseHandle(this.handle);
		for (Entity e : this.setDown.keySet()) e.setNoGravity(false);
		this.setDown.clear();
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		LivingEntity h = this.host;
		if (h != null) PlanetGravity.setScale(h, PlanetGravity.CORE_SHRINK, 1.0);
		if (dart != null) {
			dart.forget(this);
			if (h != null) {
				dart.dropEffectLater(h);
				DartDataManager.clearVisual(h, VISUAL);
			}
		}
	}

	public boolean isEnded() { return this.ended; }
	public @Nullable UUID ledgerHandle() { return this.handle; }

	/* ─── server: setup ─── */

	/** Wire a freshly laid-out planet and schedule its forming. */
	void setup(ServerLevel level, LivingEntity host, @Nullable Entity shooter, PlanetLayout.Result layout,
			List<PlanetLayout.Lifted> lifted, double coreX, double coreY, double coreZ, PersonalPlanetDart dart) {
		this.host = host;
		this.shooter = shooter == null ? null : shooter.getUUID();
		this.handle = WorldChangeLedger.newHandle();
		this.hostStartX = host.getX(); this.hostStartY = host.getY(); this.hostStartZ = host.getZ();
		this.coreX = coreX; this.coreY = coreY; this.coreZ = coreZ;

		long now = level.getGameTime();
		this.entityData.set(HOST, host.getId());
		this.entityData.set(START, (int) now);
		this.entityData.set(PHASE_START, (int) now);
		this.entityData.set(PHASE, (byte) FORMING);
		this.entityData.set(RADIUS, (float) layout.physicalRadius());
		this.entityData.set(CELL, (float) layout.cell());
		this.entityData.set(HALF, layout.n());
		this.entityData.set(SEED, FwipRandom.get(level).nextInt());
		// ORIGIN is set before setCenter, so the first offset is measured from the block
		// containing the core and stays under 1 on each axis.
		this.entityData.set(ORIGIN, BlockPos.containing(coreX, coreY, coreZ));
		this.refreshDimensions();
		this.setCenter(coreX, coreY, coreZ);
		// The previous centre is set equal to the current one, so the first frames do not
		// interpolate from zero.
		this.pcx = this.cx; this.pcy = this.cy; this.pcz = this.cz;
		this.setOldPosAndRot();

		this.blocks.clear();
		this.blocks.addAll(layout.blocks());
		this.setGrid(new PlanetGrid(this.cellSize(), layout.n()));
		// nextIndex starts above the highest layout index, so placed blocks never reuse an index.
		for (PlanetBlock b : this.blocks) this.nextIndex = Math.max(this.nextIndex, b.index + 1);

		// Landings follow the build order at a rate that fits the wanted forming time, starting after
		// the crack and float-up; each block peels early enough for its distance-scaled flight.
		this.buildOrder = layout.buildOrder();
		int n = this.buildOrder.length;
		int crack = dart.crackTicks.i();
		// For example, crack 10, float-up 20 and peel flight 15 give firstLand 30. With 90 wanted
		// ticks the window is 60, so 300 blocks land at 5 per tick. The last lands at 30 + 59 =
		// 89, and FORM_END is 90.
		int firstLand = crack + Math.max(dart.floatUpTicks.i(), dart.peelFlightTicks.i());
		int window = Math.max(1, dart.formTicksWanted() - firstLand);
		int rate = Mth.clamp((int) Math.ceil((double) n / window),
				dart.peelRateMin.i(), Math.max(dart.peelRateMin.i(), dart.peelRateMax.i()));
		int lastLand = 0;
		Vec3 core = new Vec3(coreX, coreY, coreZ);
		double c = layout.cell();
		for (int k = 0; k < n; k++) {
			PlanetBlock b = this.blocks.get(this.buildOrder[k]);
			b.landTick = firstLand + k / Math.max(1, rate);
			double dist = b.origin == null ? 0.0
					: Vec3.atCenterOf(b.origin).distanceTo(core.add(b.x * c, b.y * c, b.z * c));
			int flight = (int) Mth.clamp(dart.peelFlightTicks.i() + dist * dart.peelFlightPerBlock.d(),
					dart.peelFlightTicks.i(), Math.max(dart.peelFlightTicks.i(), dart.peelFlightMax.i()));
			// Nothing peels before the crack, so a block scheduled early can get a shorter flight
			// than its distance asks for.
			b.peelTick = Math.max(crack, b.landTick - flight);
			lastLand = Math.max(lastLand, b.landTick);
		}
		this.entityData.set(FORM_END, lastLand + 1);
		this.rot.identity();
		this.rotO.identity();
		this.entityData.set(ROT, new Quaternionf());
		this.refreshMatrices();
		this.motion.radius = layout.physicalRadius() + dart.cushion.d() * c;

		// Hold the host still while the planet forms.
		MobControl.hold(host, VISUAL, MobControl.Hold.FROZEN);
		this.blocksVersion++;
		// This builds the schedule directly; on the server, ensureSchedule will not rebuild it
		// afterwards.
		this.computeSchedule();
		this.peelCursor = 0;
		this.landCursor = 0;
		this.dirty.clear();
		this.syncAll = false;
	}

	/** Swap in a new grid and register every block with it; cells are applied again by the next
	 *  {@link #refreshShell}. */
	private void setGrid(PlanetGrid g) {
		this.grid = g;
		// The new grid starts empty, so the applied bits are cleared to match.
		this.applied.clear();
		for (PlanetBlock b : this.blocks) this.grid.register(b);
	}

	/* ─── server: survival mining ─── */

	void mine(ServerPlayer player, int cellKey, int action) {
		if (!(this.level() instanceof ServerLevel level) || this.phase() != PLANET) return;
		// Mining only works in the planet phase. The cell key is resolved against the current
		// grid, so a stale key finds no block.
		int idx = this.grid.indexOfKey(cellKey);
		PlanetBlock b = idx < 0 ? null : this.grid.at(idx);
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		if (b == null || b.isFluid() || !player.mayBuild()
				|| !this.inReach(player, idx) || dart != null && !dart.digging.on()) {
			this.mining.remove(player.getUUID()); // stop tracking an invalid dig
			return;
		}
		// A finish only counts for the same cell the dig started on.
		switch (action) {
			case PlanetActionPayload.MINE_START -> {
				this.mining.put(player.getUUID(), new long[]{idx, level.getGameTime()});
				// Creative, or a block that breaks in one tick, pops at once.
				if (player.getAbilities().instabuild
						|| destroyProgress(player, b.state) >= 1.0f) this.popOff(level, idx, player);
			}
			case PlanetActionPayload.MINE_ABORT -> this.mining.remove(player.getUUID());
			case PlanetActionPayload.MINE_FINISH -> {
				long[] rec = this.mining.remove(player.getUUID());
				if (rec == null || rec[0] != idx) return;
				float perTick = destroyProgress(player, b.state);
				// The start tick is included in the count. For example, at 0.05 progress per tick,
				// a finish 13 ticks after the start gives 14 * 0.05 = 0.7, which passes.
				long ticks = level.getGameTime() - rec[1] + 1;
				// Some slack for packet timing.
				if (player.getAbilities().instabuild || perTick * ticks >= 0.7f) {
					this.popOff(level, idx, player);
				}
			}
			default -> {}
		}
	}

	/** Per-tick destroy progress of a block for a player, as in vanilla block breaking. */
	public static float destroyProgress(Player player, BlockState state) {
		// Hardness is read away from any world position, so it depends on the state alone.
		float hardness = state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
		if (hardness < 0.0f) return 0.0f;
		if (hardness == 0.0f) return 1.0f;
		int div = state.requiresCorrectToolForDrops()
				&& !player.hasCorrectToolForDrops(state) ? 100 : 30;
		// For example, speed 1 on hardness 1.5 with the right tool gives 1 / 1.5 / 30, about 0.022
		// per tick, or about 45 ticks.
		return player.getDestroySpeed(state) / hardness / div;
	}

	/**
	 * Break one shell block: drops (or, without mined drops, a peeled block goes straight home), the
	 * break sound and effect, then the neighbours hanging on it and the other half of a double block.
	 *
	 * @param player  the miner, or null
	 */
	public void popOff(ServerLevel level, int idx, @Nullable ServerPlayer player) {
		PlanetBlock b = this.grid.at(idx);
		if (b == null) return;
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		Vec3 at = this.cellWorld(idx);

		// The cell is cleared first, so a neighbour popped by recursion finds it empty and never
		// comes back to it.
		this.grid.clear(idx);
		this.applied.clear(b.index);
		b.gone = true;
		this.markDirty(b);
		// closeMenus looks up the live block entity, so it must run before that entity is removed
		// below.
		this.closeMenus(b);

		// Save a live container's contents before anything reads them.
		BlockEntity be = this.live.remove(b.index);
		// The live entity's state is written into the block, so drops and restores see the
		// contents as they are now.
		if (be != null) b.blockEntity = be.saveWithFullMetadata(level.registryAccess());

		// Placed blocks always drop.
		boolean drops = dart == null || dart.minedDrops.on() || b.isPlaced();
		if (!drops) {
			// No drops: the peeled block goes straight back to its origin.
			if (!b.home && b.peeled && !b.failed && b.origin != null) {
				// The ledger gets the block entity first, so the restore writes back the container
				// contents.
				if (b.blockEntity != null) WorldChangeLedger.updateBlockEntity(level, b.origin, b.blockEntity);
				if (level.isLoaded(b.origin)) WorldChangeLedger.restore(level, b.origin, Block.UPDATE_ALL);
				else WorldChangeLedger.setExpiry(level, b.origin, 0);
				b.home = true;
				level.playSound(null, at.x, at.y, at.z, PlanetSounds.BOING.get(), SoundSource.BLOCKS,
						0.7f, 1.2f + FwipRandom.get(level).nextFloat() * 0.2f);
				Vec3 home = Vec3.atCenterOf(b.origin);
				level.sendParticles(PersonalPlanetDart.STAR.get(), home.x, home.y, home.z,
						8, 0.35, 0.35, 0.35, 0.02);
			}
		} else {
			this.giveDrops(level, b, at, player);
			if (b.isPlaced()) {
				this.placedItems.remove(b.index);
				BlockPos hole = this.placedHome.remove(b.index);
				if (hole != null) {
					// The hole goes back to air, free for another placed block.
					WorldChangeLedger.updateOriginal(level, hole, Blocks.AIR.defaultBlockState(), null);
					// A hole freed by a placed block goes to the front of the list, so it is
					// reused before older holes.
					this.holes.add(0, hole);
					this.bindWaiting(level);
				}
			} else if (b.peeled && !b.failed && b.origin != null) {
				// The hole now restores to air; a placed block may take it over.
				b.mined = true;
				b.home = true;
				// The hole now restores to air; bindWaiting may then bind it to a placed block.
				WorldChangeLedger.updateOriginal(level, b.origin, Blocks.AIR.defaultBlockState(), null);
				this.holes.add(b.origin);
				this.bindWaiting(level);
			}
		}

		SoundType st = b.state.getSoundType();
		level.playSound(null, at.x, at.y, at.z, st.getBreakSound(), SoundSource.BLOCKS,
				(st.getVolume() + 1.0f) / 2.0f * 0.6f, st.getPitch() * 1.4f);
		// Bit 30 of the last value marks the no-drops case.
		FwipNetwork.INSTANCE.sendToTracking(this, new DartFxPayload(PersonalPlanetDart.FX_MINED, this.getId(),
				Block.getId(b.state), at,
				b.origin != null ? Vec3.atCenterOf(b.origin) : at,
				this.grid.keyOf(idx) | (drops ? 0 : (1 << 30))));

		// Pop neighbours supported by this block, and the other half of a double block.
		int x = this.grid.xOf(idx), y = this.grid.yOf(idx), z = this.grid.zOf(idx);
		for (Direction d : Direction.values()) {
			int nIdx = this.grid.indexOrNone(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
			PlanetBlock o = nIdx < 0 ? null : this.grid.at(nIdx);
			if (o == null || o.isFluid() || o.kind == 0) continue;
			Direction support = PlanetSupport.supportOf(o.state);
			if (support == null) continue;
			Direction toward = PlanetRotations.rotate(o.rot, support);
			// A neighbour whose support face, turned by its rotation, points back at this cell
			// falls with it, and its drops go to the same player.
			if (toward == d.getOpposite()) this.popOff(level, nIdx, player);
		}
		if (b.state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
			Direction up = PlanetRotations.rotate(b.rot, b.state.getValue(
					BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN);
			int oIdx = this.grid.indexOrNone(x + up.getStepX(), y + up.getStepY(), z + up.getStepZ());
			PlanetBlock o = oIdx < 0 ? null : this.grid.at(oIdx);
			// The other half pops with no player, so it drops at its cell and costs no stat,
			// exhaustion or tool wear.
			if (o != null && o.state.is(b.state.getBlock())) this.popOff(level, oIdx, null);
		}
	}

	/**
	 * Drops of a broken block, with the player's tool as loot context, plus container contents; the
	 * player also gets the mining stat, exhaustion and tool wear. Creative players get nothing.
	 */
	private void giveDrops(ServerLevel level, PlanetBlock b, Vec3 at, @Nullable ServerPlayer player) {
		// A placed block has no origin, so loot uses the block containing its cell position.
		BlockPos pos = b.origin != null ? b.origin : BlockPos.containing(at);
		ItemStack tool = player != null ? player.getMainHandItem() : ItemStack.EMPTY;
		BlockEntity be = b.blockEntity != null
				? BlockEntity.loadStatic(pos, b.state, b.blockEntity, level.registryAccess()) : null;
		List<ItemStack> stacks = new ArrayList<>();
		if (player == null || !player.getAbilities().instabuild) {
			if (b.isPlaced()) {
				// A placed block gives back the stack it was placed from.
				ItemStack placed = this.placedItems.get(b.index);
				if (placed != null) stacks.add(placed.copy());
				else stacks.addAll(Block.getDrops(b.state, level, pos, be, player, tool));
			} else {
				stacks.addAll(Block.getDrops(b.state, level, pos, be, player, tool));
			}
		}
		// Container contents are given as copies of each non-empty slot, and never to a creative
		// player.
		if (be instanceof Container c && (player == null || !player.getAbilities().instabuild)) {
			for (int i = 0; i < c.getContainerSize(); i++) {
				ItemStack s = c.getItem(i);
				if (!s.isEmpty()) stacks.add(s.copy());
			}
		}
		for (ItemStack s : stacks) give(level, player, s, at);
		if (player != null && !player.getAbilities().instabuild) {
			player.awardStat(Stats.BLOCK_MINED.get(b.state.getBlock()));
			player.causeFoodExhaustion(0.005f);
			if (!tool.isEmpty()) tool.mineBlock(level, b.state, pos, player);
			b.state.spawnAfterBreak(level, player.blockPosition(), tool, true);
		}
	}

	/** Player's inventory first (with the pickup sound), dropped at the player if full; dropped at
	 *  {@code at} when there is no living player. */
	private static void give(ServerLevel level, @Nullable ServerPlayer player, ItemStack stack, Vec3 at) {
		if (stack.isEmpty()) return;
		if (player == null || !player.isAlive()) {
			level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, stack));
			return;
		}
		if (!player.getInventory().add(stack)) { // add() consumes what it took
			ItemEntity item = new ItemEntity(level, player.getX(), player.getY(), player.getZ(), stack);
			// Overflow is dropped at the player with no pickup delay, so it can be picked up again
			// at once.
			item.setNoPickUpDelay();
			level.addFreshEntity(item);
		} else {
			level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_PICKUP,
					SoundSource.PLAYERS, 0.2f,
					((level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 0.7f + 1.0f) * 2.0f);
		}
	}

	/* ─── survival placing ─── */

	/**
	 * Return one placed block to its placer: the stack it was placed from (or a fresh one of its block)
	 * and any container contents. The second half of a two-part block carries an empty stack.
	 */
	private void giveBack(ServerLevel level, PlanetBlock b, Vec3 at) {
		ItemStack stack = this.placedItems.remove(b.index);
		// A placed block with no recorded stack gives a fresh one of its block. A second half's
		// empty stack makes give() return at once.
		if (stack == null) stack = new ItemStack(b.state.getBlock().asItem());
		// A placer in another level gets nothing in hand; the items drop here instead.
		ServerPlayer placer = b.placer == null ? null : level.getServer().getPlayerList().getPlayer(b.placer);
		if (placer != null && placer.level() != level) placer = null;
		give(level, placer, stack, at);
		BlockEntity be = this.live.remove(b.index);
		if (be == null && b.blockEntity != null) {
			be = BlockEntity.loadStatic(BlockPos.containing(at), b.state, b.blockEntity, level.registryAccess());
		}
		if (be instanceof Container c) {
			for (int i = 0; i < c.getContainerSize(); i++) give(level, placer, c.getItem(i).copy(), at);
			// The container is emptied once its items are given, so it cannot be given again.
			c.clearContent();
		}
	}

	/** Bind free holes to placed blocks that have none, in block order (only when placed blocks are kept). */
	private void bindWaiting(ServerLevel level) {
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		// With no dart loaded, holes are bound as in KEEP mode.
		if (dart != null && dart.placedBlocks.get() != PersonalPlanetDart.PlacedBlocks.KEEP) return;
		for (PlanetBlock b : this.blocks) {
			if (this.holes.isEmpty()) return;
			if (!b.isPlaced() || b.gone || this.placedHome.containsKey(b.index)) continue;
			// Holes are taken from the front. Placed blocks are served in block-list order.
			BlockPos hole = this.holes.remove(0);
			this.placedHome.put(b.index, hole);
			b.homePos = hole;
			this.markDirty(b);
			// The hole now restores to the placed block.
			WorldChangeLedger.updateOriginal(level, hole, b.state, b.blockEntity);
		}
	}

	/* ─── server: surface use (open / toggle / press / eat) ─── */

	/** Right-click: open a container, else use the block, else place a held BlockItem. Sneaking with
	 *  an item in hand skips straight to placing. */
	void use(ServerPlayer player, InteractionHand hand, int cellKey, Direction face) {
		if (!(this.level() instanceof ServerLevel level) || this.phase() != PLANET) return;
		int idx = this.grid.indexOfKey(cellKey);
		PlanetBlock b = idx < 0 ? null : this.grid.at(idx);
		if (b == null || !this.inReach(player, idx)) return;
		ItemStack stack = player.getItemInHand(hand);
		PersonalPlanetDart dart = PersonalPlanetDart.get();
		// Using the block is skipped only when sneaking with an item in hand; sneaking
		// empty-handed still uses it.
		if ((!player.isSecondaryUseActive() || stack.isEmpty()) && (dart == null || dart.usingBlocks.on())) {
			if (this.openContainer(level, player, b)) return;
			if (this.useBlock(level, player, b, idx)) return;
		}
		if (stack.getItem() instanceof BlockItem bi && player.mayBuild()
				&& (dart == null || dart.building.on())) this.placeOn(level, player, hand, idx, face, stack, bi);
	}

	/** Whether right-clicking the block does something on the planet. */
	public static boolean usable(BlockState s) {
		// This list must name the same blocks useBlock handles. Iron doors and iron trapdoors are
		// left out, as useBlock leaves them out.
		var block = s.getBlock();
		return block instanceof DoorBlock door && door.type().canOpenByHand()
				|| block instanceof TrapDoorBlock && !s.is(Blocks.IRON_TRAPDOOR)
				|| block instanceof FenceGateBlock
				|| block instanceof LeverBlock
				|| block instanceof ButtonBlock
				|| block instanceof RepeaterBlock
				|| block instanceof ComparatorBlock
				|| block instanceof DaylightDetectorBlock
				|| block instanceof CakeBlock
				|| menuBlock(s)
				|| s.is(Blocks.ENDER_CHEST)
				|| s.is(Blocks.BELL);
	}

	private static boolean menuBlock(BlockState s) {
		return s.is(Blocks.CRAFTING_TABLE) || s.is(Blocks.STONECUTTER) || s.is(Blocks.LOOM)
				|| s.is(Blocks.CARTOGRAPHY_TABLE) || s.is(Blocks.SMITHING_TABLE)
				|| s.is(Blocks.ENCHANTING_TABLE);
	}

	/** One vanilla right-click, applied to the block's own state in its planet-local cell. */
	private boolean useBlock(ServerLevel level, ServerPlayer player, PlanetBlock b, int idx) {
		BlockState s = b.state;
		Block block = s.getBlock();
		Vec3 at = this.cellWorld(idx);

		if (block instanceof DoorBlock door && door.type().canOpenByHand()) {
			BlockState next = s.cycle(BlockStateProperties.OPEN);
			this.setState(level, b, next);
			// The other half sits up or down in the block's rotated frame.
			Direction toOther = PlanetRotations.rotate(b.rot, s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
					== DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN);
			PlanetBlock o = this.grid.at(b.x + toOther.getStepX(), b.y + toOther.getStepY(), b.z + toOther.getStepZ());
			if (o != null && o.state.is(block)) {
				// The other half copies the new OPEN value instead of cycling its own, so both
				// halves end in step.
				this.setState(level, o, o.state.setValue(BlockStateProperties.OPEN, next.getValue(BlockStateProperties.OPEN)));
			}
			sound(level, at, next.getValue(BlockStateProperties.OPEN)
					? door.type().doorOpen() : door.type().doorClose());
			return true;
		}
		if (block instanceof TrapDoorBlock && !s.is(Blocks.IRON_TRAPDOOR)) {
			BlockState next = s.cycle(BlockStateProperties.OPEN);
			this.setState(level, b, next);
			boolean copper = s.getSoundType() == SoundType.COPPER || s.getSoundType() == SoundType.COPPER_BULB;
			sound(level, at, next.getValue(BlockStateProperties.OPEN)
					? (copper ? SoundEvents.COPPER_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_OPEN)
					: (copper ? SoundEvents.COPPER_TRAPDOOR_CLOSE : SoundEvents.WOODEN_TRAPDOOR_CLOSE));
			return true;
		}
		if (block instanceof FenceGateBlock) {
			BlockState next = s.cycle(BlockStateProperties.OPEN);
			this.setState(level, b, next);
			sound(level, at, next.getValue(BlockStateProperties.OPEN)
					? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE);
			return true;
		}
		if (block instanceof LeverBlock) {
			BlockState next = s.cycle(BlockStateProperties.POWERED);
			this.setState(level, b, next);
			sound(level, at, SoundEvents.LEVER_CLICK, next.getValue(BlockStateProperties.POWERED) ? 0.6f : 0.5f);
			return true;
		}
		if (block instanceof ButtonBlock) {
			// A button that is already pushed still takes the click, so nothing is placed against
			// it.
			if (s.getValue(BlockStateProperties.POWERED)) return true; // already pushed
			this.setState(level, b, s.setValue(BlockStateProperties.POWERED, true));
			// Any sound type other than stone counts as wood, for both the sound and the press
			// time.
			boolean wood = s.getSoundType() != SoundType.STONE;
			sound(level, at, wood ? SoundEvents.WOODEN_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_ON);
			// Released after 30 ticks (wood) or 20 (stone).
			this.buttons.put(b.index, level.getGameTime() + (wood ? 30 : 20));
			return true;
		}
		if (block instanceof RepeaterBlock) {
			this.setState(level, b, s.cycle(BlockStateProperties.DELAY));
			sound(level, at, SoundEvents.COMPARATOR_CLICK, 0.55f);
			return true;
		}
		if (block instanceof ComparatorBlock) {
			BlockState next = s.cycle(BlockStateProperties.MODE_COMPARATOR);
			this.setState(level, b, next);
			sound(level, at, SoundEvents.COMPARATOR_CLICK,
					next.getValue(BlockStateProperties.MODE_COMPARATOR) == ComparatorMode.SUBTRACT ? 0.55f : 0.5f);
			return true;
		}
		if (block instanceof DaylightDetectorBlock) {
			this.setState(level, b, s.cycle(BlockStateProperties.INVERTED));
			return true;
		}
		if (s.is(Blocks.BELL)) {
			// Just the ring.
			sound(level, at, SoundEvents.BELL_BLOCK, 2.0f);
			return true;
		}
		if (block instanceof CakeBlock) {
			if (!player.canEat(false)) return false; // not hungry
			player.getFoodData().eat(2, 0.1f);
			player.awardStat(Stats.EAT_CAKE_SLICE);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EAT.value(),
					SoundSource.PLAYERS, 0.6f, 1.4f);
			int bites = s.getValue(CakeBlock.BITES);
			// BITES goes from 0 to 6. The click at 6 eats the last slice and removes the cake.
			if (bites < 6) {
				this.setState(level, b, s.setValue(CakeBlock.BITES, bites + 1));
			} else {
				// Last slice: the cake is gone; its hole stays empty.
				this.grid.clear(idx);
				this.applied.clear(b.index);
				b.gone = true;
				this.markDirty(b);
				if (!b.isPlaced() && b.origin != null) {
					b.mined = true;
					b.home = true;
					WorldChangeLedger.updateOriginal(level, b.origin, Blocks.AIR.defaultBlockState(), null);
					this.holes.add(b.origin);
					this.bindWaiting(level);
				} else if (b.isPlaced()) {
					this.placedItems.remove(b.index); // eaten, nothing to give back
					BlockPos hole = this.placedHome.remove(b.index);
					if (hole != null) {
						WorldChangeLedger.updateOriginal(level, hole, Blocks.AIR.defaultBlockState(), null);
						this.holes.add(0, hole);
						this.bindWaiting(level);
					}
				}
			}
			return true;
		}
		if (s.is(Blocks.ENDER_CHEST)) {
			BlockEntity be = this.liveBlockEntity(level, b);
			if (be instanceof EnderChestBlockEntity ec) {
				PlayerEnderChestContainer inv = player.getEnderChestInventory();
				// The player's own ender inventory is opened, tied to this block entity as its
				// active chest.
				inv.setActiveChest(ec);
				player.openMenu(new SimpleMenuProvider((id, pinv, p) -> ChestMenu.threeRows(id, pinv, inv),
						Component.translatable("container.enderchest")));
				return true;
			}
			return false;
		}
		// Work-station menus, bound to this cell.
		if (menuBlock(s)) {
			// The menu's access points at this planet cell, with the block containing the cell's
			// world position.
			PlanetMenus.Access access = new PlanetMenus.Access(this, b.index, BlockPos.containing(at));
			MenuProvider provider = s.is(Blocks.CRAFTING_TABLE)
					? new SimpleMenuProvider((id, inv, p) -> new CraftingMenu(id, inv, access),
							Component.translatable("container.crafting"))
					: s.is(Blocks.STONECUTTER)
					? new SimpleMenuProvider((id, inv, p) -> new StonecutterMenu(id, inv, access),
							Component.translatable("container.stonecutter"))
					: s.is(Blocks.LOOM)
					? new SimpleMenuProvider((id, inv, p) -> new LoomMenu(id, inv, access),
							Component.translatable("container.loom"))
					: s.is(Blocks.CARTOGRAPHY_TABLE)
					? new SimpleMenuProvider((id, inv, p) -> new CartographyTableMenu(id, inv, access),
							Component.translatable("container.cartography_table"))
					: s.is(Blocks.SMITHING_TABLE)
					? new SimpleMenuProvider((id, inv, p) -> new SmithingMenu(id, inv, access),
							Component.translatable("container.upgrade"))
					: new SimpleMenuProvider((id, inv, p) -> new EnchantmentMenu(id, inv, access),
							Component.translatable("container.enchant"));
			player.openMenu(provider);
			return true;
		}
		return false;
	}

	/** A block sound at a cell, pitched up by 1.3. */
	private static void sound(ServerLevel level, Vec3 at, SoundEvent e) {
		sound(level, at, e, 1.0f);
	}

	private static void sound(ServerLevel level, Vec3 at, SoundEvent e, float pitch) {
		// Every block sound here is played at volume 0.6 with its pitch raised by 1.3.
		level.playSound(null, at.x, at.y, at.z, e, SoundSource.BLOCKS, 0.6f, pitch * 1.3f);
	}

	/** Commit a shell block's state change, keeping the ledger's record of its hole in step. */
	private void setState(ServerLevel level, PlanetBlock b, BlockState next) {
		b.state = next;
		b.changed = true;
		this.markDirty(b);
		// The ledger entry for the block's hole is updated too, so a restore writes the new state.
		// Mined blocks are skipped, because their hole now holds air or a placed block.
		if (!b.isPlaced() && b.origin != null && b.peeled && !b.mined) {
			WorldChangeLedger.updateOriginal(level, b.origin, next, b.blockEntity);
		} else if (b.isPlaced()) {
			BlockPos hole = this.placedHome.get(b.index);
			if (hole != null) WorldChangeLedger.updateOriginal(level, hole, next, b.blockEntity);
		}
	}

	/** Release any buttons whose timed press has elapsed. */
	private void tickButtons(ServerLevel level) {
		if (this.buttons.isEmpty()) return;
		long now = level.getGameTime();
		Iterator<Map.Entry<Integer, Long>> it = this.buttons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Long> en = it.next();
			if (en.getValue() > now) continue;
			// The entry is removed before the checks, so a button that is gone or has been
			// replaced is simply dropped.
			it.remove();
			PlanetBlock b = this.block(en.getKey());
			if (b == null || b.gone || !(b.state.getBlock() instanceof ButtonBlock)) continue;
			this.setState(level, b, b.state.setValue(ButtonBlock.POWERED, false));
			boolean wood = b.state.getSoundType() != SoundType.STONE;
			sound(level, this.blockWorld(b), wood ? SoundEvents.WOODEN_BUTTON_CLICK_OFF : SoundEvents.STONE_BUTTON_CLICK_OFF);
		}
	}

	/* ─── server: containers ─── */

	/** The block's live block entity, created on first use and kept while the planet lives. */
	private @Nullable BlockEntity liveBlockEntity(ServerLevel level, PlanetBlock b) {
		if (!b.state.hasBlockEntity() || !(b.state.getBlock() instanceof EntityBlock eb)) return null;
		BlockEntity be = this.live.get(b.index);
		if (be == null) {
			// A placed block has no origin, so its block entity is given the block containing its
			// world position.
			BlockPos pos = b.origin != null ? b.origin : BlockPos.containing(this.blockWorld(b));
			be = b.blockEntity != null
					? BlockEntity.loadStatic(pos, b.state, b.blockEntity, level.registryAccess())
					: eb.newBlockEntity(pos, b.state);
			if (be == null) return null;
			be.setLevel(level);
			this.live.put(b.index, be);
			// The live entity is kept until popOff or giveBack removes it.
			PlanetContainers.track(be, this, b.index);
		}
		return be;
	}

	private boolean openContainer(ServerLevel level, ServerPlayer player, PlanetBlock b) {
		if (b.state.is(Blocks.ENDER_CHEST)) return false; // handled by useBlock
		BlockEntity be = this.liveBlockEntity(level, b);
		if (be instanceof MenuProvider provider) {
			player.openMenu(provider);
			return true;
		}
		return false;
	}

	/** May this player keep a container menu open on this block? Not once the planet ends or leaves
	 *  the planet phase, the block is gone, or the player is out of reach. */
	boolean containerValid(int index, Player player) {
		if (this.ended || this.phase() != PLANET) return false;
		PlanetBlock b = this.block(index);
		if (b == null || b.gone) return false;
		Vec3 c = this.blockWorld(b);
		// Shrink adds up to 4 blocks of reach here, against up to 1 in inReach.
		double reach = player.blockInteractionRange()
				+ 4.0 * Math.min(1.0, PlanetGravity.shrinkOf(player));
		return player.getEyePosition().distanceToSqr(c) <= reach * reach;
	}

	/** Save live container contents into their blocks — every 20 ticks, or at once when forced. */
	private void saveContainers(ServerLevel level, boolean force) {
		if (this.live.isEmpty()) return;
		// Without force, contents are saved only on ticks divisible by 20.
		if (!force && level.getGameTime() % 20L != 0L) return;
		for (Map.Entry<Integer, BlockEntity> en : this.live.entrySet()) {
			PlanetBlock b = this.block(en.getKey());
			if (b == null) continue;
			CompoundTag tag = en.getValue().saveWithFullMetadata(level.registryAccess());
			// Saving an unchanged tag is skipped, so the block is not marked changed needlessly.
			if (tag.equals(b.blockEntity)) continue; // unchanged
			b.blockEntity = tag;
			b.changed = true;
			// Keep the ledger's copy current so the return restores the contents.
			if (b.origin != null && !b.mined) WorldChangeLedger.updateBlockEntity(level, b.origin, tag);
			BlockPos hole = b.isPlaced() ? this.placedHome.get(b.index) : null;
			if (hole != null) WorldChangeLedger.updateBlockEntity(level, hole, tag);
		}
	}

	/** Close any menu open on this block's live block entity. */
	private void closeMenus(PlanetBlock b) {
		BlockEntity be = this.live.get(b.index);
		if (be == null || !(this.level() instanceof ServerLevel level)) return;
		for (ServerPlayer p : level.players()) {
			// A player with only their own inventory open has no block menu to close.
			if (p.containerMenu != p.inventoryMenu && PlanetContainers.isMenuOf(p.containerMenu, be)) {
				p.closeContainer();
			}
		}
	}

	/* ─── server: placing ─── */

	private void placeOn(ServerLevel level, ServerPlayer player, InteractionHand hand,
			int on, Direction face, ItemStack stack, BlockItem item) {
		int tx, ty, tz;
		// Clicking a replaceable planted block puts the new block in its cell.
		PlanetBlock clicked = this.grid.at(on);
		// Replacing is limited to a clicked block of kind 2 whose state can be replaced.
		boolean replace = clicked != null && clicked.kind == 2
				&& clicked.state.canBeReplaced();
		if (replace) {
			tx = clicked.x; ty = clicked.y; tz = clicked.z;
		} else {
			tx = this.grid.xOf(on) + face.getStepX();
			ty = this.grid.yOf(on) + face.getStepY();
			tz = this.grid.zOf(on) + face.getStepZ();
		}
		int target = this.grid.indexOrNone(tx, ty, tz);
		// The target must lie in the grid and, unless it is being replaced, be empty.
		if (target < 0 || !replace && this.grid.at(target) != null) return; // outside, or occupied
		// Nobody gets buried in the shell — the players nor the host.
		if (!this.freeForPlacing(player, tx, ty, tz)) return;

		// The view vector is turned into planet-local space, so the block is oriented against the
		// shell, not the world.
		Vec3 look = this.dirToLocal(player.getViewVector(1.0f).x, player.getViewVector(1.0f).y,
				player.getViewVector(1.0f).z);
		// A replaced cell stands the block on its outward direction; otherwise on the clicked face.
		Direction standOn = replace ? PlanetLayout.outward(tx, ty, tz) : face;
		BlockState state = PlanetPlacement.stateFor(item.getBlock(), standOn, look);
		int rotation = PlanetPlacement.rotationFor(state, standOn, look);

		// Two-part blocks need their second cell free too.
		int sx = 0, sy = 0, sz = 0;
		BlockState second = null;
		if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
			Direction up = PlanetRotations.rotate(rotation, Direction.UP);
			sx = tx + up.getStepX();
			sy = ty + up.getStepY();
			sz = tz + up.getStepZ();
			second = state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
		} else if (state.hasProperty(BlockStateProperties.BED_PART)
				&& state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			Direction ahead = PlanetRotations.rotate(rotation, state.getValue(BlockStateProperties.HORIZONTAL_FACING));
			sx = tx + ahead.getStepX();
			sy = ty + ahead.getStepY();
			sz = tz + ahead.getStepZ();
			second = state.setValue(BlockStateProperties.BED_PART, BedPart.HEAD);
		}
		// Every check runs before anything changes, so a failed placement never destroys a block
		// it would have replaced.
		if (second != null && (this.grid.indexOrNone(sx, sy, sz) < 0 || this.grid.at(sx, sy, sz) != null
				|| !freeForPlacing(player, sx, sy, sz))) return;

		// The replaced block pops with no player, so its drops fall at its cell.
		if (replace) this.popOff(level, on, null);
		PlanetBlock b = this.addPlaced(state, tx, ty, tz, rotation, player);
		// The first half carries the item; the second returns nothing.
		this.placedItems.put(b.index, stack.copyWithCount(1));
		if (second != null) {
			PlanetBlock b2 = this.addPlaced(second, sx, sy, sz, rotation, player);
			this.placedItems.put(b2.index, ItemStack.EMPTY);
		}

		// The recorded stack was copied at count 1 before this shrink.
		if (!player.getAbilities().instabuild) stack.shrink(1);
		// Newly placed blocks may take free holes at once.
		this.bindWaiting(level);
		Vec3 cellW = this.toWorld(tx * this.grid.cell, ty * this.grid.cell, tz * this.grid.cell);
		SoundType st = state.getSoundType();
		level.playSound(null, cellW.x, cellW.y, cellW.z, st.getPlaceSound(), SoundSource.BLOCKS,
				(st.getVolume() + 1.0f) / 2.0f * 0.7f, st.getPitch() * 1.3f);
		player.swing(hand, stack.getInteractAnimation(), true);
	}

	/** A cell is free for placing when neither the host nor any player overlaps it. */
	private boolean freeForPlacing(ServerPlayer player, int tx, int ty, int tz) {
		LivingEntity h = this.host;
		Vec3 cellW = this.toWorld(tx * this.grid.cell, ty * this.grid.cell, tz * this.grid.cell);
		double half = this.grid.cell * 0.5;
		AABB cellBox = new AABB(cellW.x - half, cellW.y - half, cellW.z - half,
				cellW.x + half, cellW.y + half, cellW.z + half);
		// Shrinking the cell box by a tenth of a cell on each side lets the host just touch a cell
		// without blocking it.
		if (h != null && h.getBoundingBox().intersects(cellBox.deflate(this.grid.cell * 0.1))) return false;
		for (ServerPlayer p : ((ServerLevel) this.level()).players()) {
			if (PlanetWalker.overlapsPlayer(this, p, tx, ty, tz)) return false;
		}
		return true;
	}

	/** Add one placed block to the shell, with the next free index. */
	private PlanetBlock addPlaced(BlockState state, int tx, int ty, int tz, int rotation, ServerPlayer player) {
		PlanetBlock b = new PlanetBlock(this.nextIndex++, PlanetBlock.PLACED, state, null, null);
		b.x = tx; b.y = ty; b.z = tz; b.rot = rotation;
		b.peeled = true; b.placer = player.getUUID();
		this.blocks.add(b);
		this.grid.register(b);
		// The block is applied at once, so grid lookups later in the same tick already find it.
		this.refreshShell();
		this.markDirty(b);
		return b;
	}

	/** Eye-to-cell distance test against the cell's current world position, widened by the player's
	 *  shrink (up to one block) and one cell. */
	private boolean inReach(ServerPlayer player, int idx) {
		Vec3 c = this.cellWorld(idx);
		// For example, range 4.5, shrink 0.5 and cell 0.0125 give a reach of 5.0125.
		double reach = player.blockInteractionRange()
				+ Math.min(1.0, PlanetGravity.shrinkOf(player)) + this.grid.cell;
		return player.getEyePosition().distanceToSqr(c) <= reach * reach;
	}

	/* ─── Entity overrides ─── */

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		// Only the client handles this click; the server always answers PASS here.
		return this.level().isClientSide() && PlanetClientBridge.use(this, player, hand)
				? InteractionResult.SUCCESS : InteractionResult.PASS;
	}

	/**
	 * A planet with an empty grid is neither picked nor hit by projectiles.
	 */
	@Override
	public boolean isPickable() { return !this.grid.isEmpty(); }

	@Override
	public boolean canBeHitByProjectile() { return !this.grid.isEmpty(); }

	@Override
	public boolean isAttackable() { return false; }

	@Override
	public boolean skipAttackInteraction(Entity source) { return true; }

	@Override
	public final boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }

	@Override
	public boolean ignoreExplosion(Explosion explosion) { return true; }

	@Override
	public boolean isPushedByFluid() { return false; }

	@Override
	public boolean isPushable() { return false; }

	@Override
	public boolean canUsePortal(boolean ignorePassenger) { return false; }

	@Override
	public boolean fireImmune() { return true; }

	@Override
	public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }

	@Override
	public boolean isIgnoringBlockTriggers() { return true; }

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Rendered up to 160 blocks away.
		return distance < 160.0 * 160.0;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) { return false; }

	@Override
	protected boolean couldAcceptPassenger() { return false; }

	@Override
	public int lifetime() { return 0; }

	/**
	 * The planet is never saved, in line with the empty read and write methods below.
	 */
	@Override
	public boolean savesToDisk() { return false; }

	@Override
	public boolean shouldBeSaved() { return false; }

	@Override
	protected void readAdditionalSaveData(ValueInput in) {}

	@Override
	protected void addAdditionalSaveData(ValueOutput out) {}

	@Override
	public void remove(RemovalReason reason) {
		// The client hook runs after the entity has been removed.
		super.remove(reason);
		// Let the client renderer release this planet.
		if (this.level().isClientSide()) {
			Consumer<PersonalPlanet> c = clientRemoved;
			if (c != null) c.accept(this);
		}
	}

	/* ─── client: consumer for {@link PlanetSyncPayload} ─── */

	/**
	 * Apply a sync burst. Full syncs replace the block list; partial ones
	 * splice changed blocks by index so the blocks they didn't carry stay put. Position/phase data
	 * arrives through synched fields, not this path.
	 */
	public void acceptSync(List<PlanetBlock> list, boolean full, boolean first) {
		// Later packets of the same full sync are appended, because no slot map is built for a
		// full sync.
		if (full && first) {
			// The first packet of a full sync starts a fresh block list.
			this.blocks.clear();
			this.setGrid(new PlanetGrid(this.cellSize(), this.half()));
		}
		// A partial packet is a diff: find each changed block's slot in the list.
		Map<Integer, Integer> at = null;
		if (!full) {
			at = new HashMap<>();
			for (int i = 0; i < this.blocks.size(); i++) at.put(this.blocks.get(i).index, i);
		}
		for (PlanetBlock b : list) {
			// An index the client does not know yet is appended, even in a partial sync.
			Integer i = at == null ? null : at.get(b.index);
			if (i != null) {
				PlanetBlock old = this.blocks.get(i);
				// A block that moved cell must leave its old cell before the new copy replaces it.
				if (this.applied.get(old.index) && (old.x != b.x || old.y != b.y || old.z != b.z)) {
					this.grid.remove(old);
					this.applied.clear(old.index);
				}
				this.blocks.set(i, b);
			} else {
				this.blocks.add(b);
			}
			// Register the new block; if its index was applied, take it out so refreshShell reapplies it.
			this.grid.register(b);
			if (this.applied.get(b.index)) { this.grid.remove(b); this.applied.clear(b.index); }
		}
		// Rebuild the grid if the synced size changed.
		if (this.grid.n != this.half() || Math.abs(this.grid.cell - this.cellSize()) > 1.0e-9) {
			this.setGrid(new PlanetGrid(this.cellSize(), this.half()));
		}
		// Bumping the version tells the renderer to rebuild, and on clients makes ensureSchedule
		// rebuild.
		this.blocksVersion++;
		this.refreshShell();
	}

	/** Has the shell arrived (server list filled / client table received)? */
	public boolean hasShape() { return !this.blocks.isEmpty() && this.grid.n > 1; }

	/* ─── helpers ─── */

	static double easeInOut(double t) {
		// This is a cubic ease: 0 maps to 0, 0.5 to 0.5 and 1 to 1. For example, t = 0.25 gives 4
		// * 0.25^3 = 0.0625.
		return t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3.0) / 2.0;
	}

	public PlanetMotion motion() { return this.motion; }

	public @Nullable UUID shooterId() { return this.shooter; }

	public List<BlockPos> testHoles() { return List.copyOf(this.holes); }
	public Map<Integer, BlockPos> testPlacedHome() { return Map.copyOf(this.placedHome); }
	public int[] testBuildOrder() { return this.buildOrder.clone(); }

	public int pendingLandings() {
		int n = 0;
		// This counts non-placed, non-failed blocks whose land tick is still ahead of the forming
		// age.
		int age = (int) (this.level().getGameTime() - this.startTime());
		for (PlanetBlock b : this.blocks) {
			if (!b.isPlaced() && !b.failed && b.landTick > age) n++;
		}
		return n;
	}
}
