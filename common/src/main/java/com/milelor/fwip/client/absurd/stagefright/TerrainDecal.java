package com.milelor.fwip.client.absurd.stagefright;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cached surface heights under a ground decal, drawn as a grid of quads that follows the terrain.
 *
 * <p>The heights are re-sampled only when
 * <ul>
 *   <li>the grid's origin or size changes,</li>
 *   <li>the reference Y drifts by more than half a block,</li>
 *   <li>20 ticks have passed, or</li>
 *   <li>{@link #invalidate()} was called.</li>
 * </ul>
 * Everything a frame needs afterwards is pure arithmetic against the cached heights.
 *
 * <p>The grid has {@value #CELLS} vertices per block in x and z. A grid cell is skipped as a whole when
 * its corners span more than {@code MAX_STEP}: that is a steep bank or a wall, where no single heightfield
 * fits.
 */
final class TerrainDecal {

	/** Grid density: vertices per block, i.e. one every {@code 1/CELLS} block, uniform in x and z. */
	static final int CELLS = 4;

	/**
	 * One grid cell is 0.25 blocks wide at CELLS = 4.
	 */
	private static final float STEP = 1f / CELLS;
	/**
	 * Each vertex is raised this far above the sampled surface, so the decal does not lie exactly
	 * in the block's top face.
	 */
	private static final float LIFT = 0.015f;
	/** The most a cell may span before its quad is treated as a cliff and skipped. */
	private static final float MAX_STEP = 1.25f;
	/** Search window above the reference Y. */
	private static final float WINDOW_UP = 1.6f;
	/** Search window below the reference Y. */
	private static final float WINDOW_DOWN = 2.6f;

	// Grid origin and vertex counts in cell coordinates, and the reference Y the heights were sampled at.
	private int ox = Integer.MIN_VALUE;
	private int oz;
	private int nx;
	private int nz;
	private double refY = Double.NaN;

	/** Row-major ({@code x} outer) grid of surface Ys; {@code NaN} where no in-window floor exists. */
	private float[] heights = new float[0];

	/** Tick of the last full resample; {@code Long.MIN_VALUE} = never (forces one on the first frame). */
	private long sampledAt = Long.MIN_VALUE;

	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

	/**
	 * Re-samples the cache if the grid moved, the reference height changed, the TTL ran out, or it was
	 * {@linkplain #invalidate() invalidated} — doing nothing at all on an ordinary frame.
	 */
	void cover(Level level, double minX, double minZ, double maxX, double maxZ, double refY, long gameTick) {
		// The origin sits one cell before the covered area: minX = 10.3 gives floor(41.2) - 1 =
		// 40, i.e. x = 10.0.
		int newOx = Mth.floor(minX * CELLS) - 1;
		int newOz = Mth.floor(minZ * CELLS) - 1;
		// The last vertex is also one cell past the area: with minX = 10.3 and maxX = 12.1,
		// ceil(48.4) + 1 = 50, so 50 - 40 + 1 = 11 vertices spanning x = 10.0 to 12.5.
		int newNx = Mth.ceil(maxX * CELLS) + 1 - newOx + 1; // vertices = cells + 1
		int newNz = Mth.ceil(maxZ * CELLS) + 1 - newOz + 1;

		// A NaN refY means nothing has been sampled yet, so the first call always resamples.
		boolean stale = newOx != ox || newOz != oz || newNx != nx || newNz != nz
				|| Double.isNaN(this.refY) || Math.abs(this.refY - refY) > 0.5;
		// A tick earlier than the last sample also counts as expired.
		if (!stale && sampledAt != Long.MIN_VALUE && gameTick - sampledAt < 20 && gameTick >= sampledAt) return;

		ox = newOx;
		oz = newOz;
		nx = newNx;
		nz = newNz;
		this.refY = refY;
		sampledAt = gameTick;

		// The array only ever grows, so it can be longer than nx * nz. Reads must use the nz
		// stride and never its length.
		if (heights.length < nx * nz) heights = new float[nx * nz];
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < nz; j++) {
				heights[i * nz + j] = surface(
						level,
						(ox + i) * (double) STEP,
						refY,
						(oz + j) * (double) STEP);
			}
		}
	}

	/** Forces a resample on the next {@link #cover}. */
	void invalidate() {
		sampledAt = Long.MIN_VALUE;
	}

	/**
	 * Finds the surface Y for an {@code (x, z)} column near {@code refY}: scanning top-down through the
	 * search window, the first collision top under the point that is not above the window wins.
	 *
	 * @return the surface Y, or {@code NaN} when no floor sits in the window.
	 */
	private float surface(Level level, double x, double refY, double z) {
		int bx = Mth.floor(x);
		int bz = Mth.floor(z);
		double fx = x - bx;
		double fz = z - bz;
		// With refY = 64.3 the scan runs from layer floor(65.9) = 65 down to floor(61.7) = 61,
		// five layers.
		int top = Mth.floor(refY + WINDOW_UP);
		int bottom = Mth.floor(refY - WINDOW_DOWN);

		for (int y = top; y >= bottom; y--) {
			cursor.set(bx, y, bz);
			BlockState state = level.getBlockState(cursor);
			if (state.isAir()) continue;
			VoxelShape shape = state.getCollisionShape(level, cursor);
			if (shape.isEmpty()) continue;

			// Each box keeps its own footprint: only boxes under the point count.
			double best = Double.NEGATIVE_INFINITY;
			List<AABB> boxes = shape.toAabbs();
			for (int i = 0; i < boxes.size(); i++) {
				AABB b = boxes.get(i);
				// The 1.0e-4 tolerance lets a grid vertex that lies exactly on a box edge still
				// count as over that box.
				if (fx >= b.minX - 1.0e-4 && fx <= b.maxX + 1.0e-4 && fz >= b.minZ - 1.0e-4 && fz <= b.maxZ + 1.0e-4) best = Math.max(best, b.maxY);
			}
			// No box lies under this point, so this layer is passed over and the scan goes on
			// downward.
			if (best == Double.NEGATIVE_INFINITY) {
				if (shape.max(Direction.Axis.Y) > 0.999) {}
				continue;
			}
			double t = y + best;
			// A box top above the window is skipped and the scan goes on. With refY = 64.3, a full
			// cube at y = 65 gives 66 > 65.9, so the cube at y = 64 can still yield 65.
			if (t > refY + WINDOW_UP) continue;
			return (float) t;
		}
		return Float.NaN;
	}

	/**
	 * Maps world x/z onto decal UVs: u runs along {@code (ux, uz)} scaled by {@code width}, v along
	 * {@code (vx, vz)} scaled by {@code length}, both measured from {@code (cx, cz)} and offset by
	 * {@code (u0, v0)}. UVs are clamped to {@code [0,1]}. Mutable so one instance can be reused.
	 */
	static final class Mapping {
		double cx, cz;
		double ux = 1, uz = 0;
		double vx = 0, vz = 1;
		double width = 1, length = 1;
		/** The UV at the anchor point {@code (cx, cz)}. */
		double u0 = 0.5, v0 = 0.5;

		/**
		 * The u axis is (cos, sin) and the v axis (-sin, cos), an orthonormal pair. At yaw 0, u
		 * follows +x and the point cx + width/2 maps to u = 1.
		 */
		Mapping centred(double cx, double cz, double yawRad, double width, double length) {
			this.cx = cx;
			this.cz = cz;
			double c = Math.cos(yawRad), s = Math.sin(yawRad);
			this.ux = c;
			this.uz = s;
			this.vx = -s;
			this.vz = c;
			this.width = width;
			this.length = length;
			u0 = 0.5;
			v0 = 0.5;
			return this;
		}

		/**
		 * A patch along a path: u runs across the path, v runs <em>along</em> it starting at v = 0 at
		 * {@code (cx, cz)}.
		 */
		Mapping strip(double cx, double cz, double pathX, double pathZ, double width, double length) {
			// Distances scale with the length of (pathX, pathZ). Only at unit length does v reach
			// 1 exactly length blocks along the path.
			this.cx = cx;
			this.cz = cz;
			this.vx = pathX;
			this.vz = pathZ; // v follows the path
			this.ux = pathZ;
			this.uz = -pathX; // u = the perpendicular

			this.width = width;
			this.length = length;

			u0 = 0.5;
			v0 = 0.0;
			return this;
		}

		float u(double x, double z) {
			// Clamping gives points beyond the patch its edge texels. Quads that lie wholly
			// outside are culled by near() instead.
			return (float) Mth.clamp(((x - cx) * ux + (z - cz) * uz) / width + u0, 0, 1);
		}

		float v(double x, double z) {
			return (float) Mth.clamp(((x - cx) * vx + (z - cz) * vz) / length + v0, 0, 1);
		}

		/** True if the point's UVs lie within one grid cell of the {@code [0,1]} patch. */
		boolean near(double x, double z) {
			double u = ((x - cx) * ux + (z - cz) * uz) / width + u0;
			double v = ((x - cx) * vx + (z - cz) * vz) / length + v0;
			// For example, width 3 allows u down to -0.083 and up to 1.083.
			double mu = STEP / width, mv = STEP / length; // one grid cell of slack per axis
			return u >= -mu && u <= 1 + mu && v >= -mv && v <= 1 + mv;
		}
	}

	/**
	 * Submits the cached surface as decal quads, positioned relative to
	 * {@code (originX, originY, originZ)}. A quad is skipped when a corner has no sampled height, when its
	 * corners span more than {@link #MAX_STEP}, or when its centre is not near the mapping.
	 */
	void submit(PoseStack pose, SubmitNodeCollector collector, RenderType type, Mapping mapping,
			double originX, double originY, double originZ, int color, int light) {
		// nx <= 1 covers a grid that has never been sampled (nx = 0) as well as one without a full
		// cell.
		if (nx <= 1 || nz <= 1 || (color >>> 24 & 0xFF) == 0) return; // nothing valid to draw

		// The callback uses the grid dimensions as they are now, even if cover changes the fields
		// first. The heights array is shared and is overwritten in place unless it has to grow.
		int fnx = nx;
		int fnz = nz;
		int cox = ox;
		int coz = oz;
		float[] heights = this.heights;
		collector.submitCustomGeometry(pose, type, (entry, vertices) -> {
			for (int i = 0; i < fnx - 1; i++) {
				for (int j = 0; j < fnz - 1; j++) {
					float h00 = heights[i * fnz + j];
					float h10 = heights[(i + 1) * fnz + j];
					float h11 = heights[(i + 1) * fnz + j + 1];
					float h01 = heights[i * fnz + j + 1];
					if (Float.isNaN(h00) || Float.isNaN(h10) || Float.isNaN(h11) || Float.isNaN(h01)) continue;
					float lo = Math.min(Math.min(h00, h10), Math.min(h11, h01));
					float hi = Math.max(Math.max(h00, h10), Math.max(h11, h01));
					if (hi - lo > MAX_STEP) continue; // a cliff
					double x0 = (cox + i) * (double) STEP;
					double x1 = x0 + STEP;
					double z0 = (coz + j) * (double) STEP;
					double z1 = z0 + STEP;
					// Cull by the quad's centre rather than its corners.
					double mx = 0.5 * (x0 + x1), mz = 0.5 * (z0 + z1);
					if (!mapping.near(mx, mz)) continue;

					// Seen from above, the corners run counter-clockwise, which matches the +Y
					// normal.
					vertex(vertices, entry, x0, h00, z0, mapping, originX, originY, originZ, color, light);
					vertex(vertices, entry, x0, h01, z1, mapping, originX, originY, originZ, color, light);
					vertex(vertices, entry, x1, h11, z1, mapping, originX, originY, originZ, color, light);
					vertex(vertices, entry, x1, h10, z0, mapping, originX, originY, originZ, color, light);
				}
			}
		});
	}

	private static void vertex(VertexConsumer vertices, PoseStack.Pose entry, double x, float y, double z,
			Mapping mapping, double originX, double originY, double originZ, int color, int light) {
		vertices.addVertex(entry, (float) (x - originX), (float) (y + LIFT - originY), (float) (z - originZ))
				.setColor(color)
				.setUv(mapping.u(x, z), mapping.v(x, z))
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(entry, 0f, 1f, 0f);
	}
}
